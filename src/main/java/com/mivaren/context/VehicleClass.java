/*
 * VehicleClass stores a class definition in the inherited JSON object: its id, region id, region
 * label, label and minimum and maximum weight. The constructor writes all six keys. The accessors
 * read them back with "" or 0.0 as the default. equals compares five of the six fields, leaving
 * out the region label.
 */
package com.mivaren.context;

import org.json.JSONException;

public class VehicleClass extends CkBase {
    private VehicleClass(String str){
        super (str);
    }

    private static final String TAG = "VehicleClass";

    /**
     * org.json refuses NaN or infinite doubles, so a non-finite weight throws at that put. The
     * exception is only logged, and the keys after it stay unset.
     */
    public VehicleClass(String id, String regionId, double minWeight, double maxWeight, String regionLabel, String label){
        try {
            jsonObj.put("id", id);
            jsonObj.put("regionId", regionId);
            jsonObj.put("minWeight", minWeight);
            jsonObj.put("maxWeight", maxWeight);
            jsonObj.put("regionLabel", regionLabel);
            jsonObj.put("label", label);
        } catch (JSONException e) {
            Diag.w(TAG, "Failed to create vehicle", e);
        }
    }

    public String Id(){ return jsonObj.optString("id", ""); }

    public String Label(){ return jsonObj.optString("label", ""); }

    /**
     * Returns 0.0 when the key is missing or not numeric, which is the same value an explicit zero
     * weight gives.
     */
    public double MaxWeight(){ return jsonObj.optDouble("maxWeight", 0.0); }

    public double MinWeight(){ return jsonObj.optDouble("minWeight", 0.0); }

    public String RegionLabel(){ return jsonObj.optString("regionLabel", ""); }

    @Override
    public boolean equals(Object o) {
        boolean eq = true;
        if (this != o) {
            if (o == null || getClass() != o.getClass()){
                eq = false;
            }else {
                VehicleClass vc = (VehicleClass) o;
                // The weights are compared with exact double equality. regionLabel is not checked,
                // so two classes that differ only in region label are equal.
                if(!Id().equals(vc.Id()) || !Label().equals(vc.Label()) ||
                        !regionId().equals(vc.regionId()) || MinWeight() != vc.MinWeight()
                        || MaxWeight() != vc.MaxWeight())
                    eq = false;
            }
        }
        return eq;
    }

    public String regionId(){
        // With no default given, org.json's optString returns "" for a missing key, so the equals
        // call in equals() gets a non-null value here.
        return jsonObj.optString("regionId");
    }

    @Override
    public String toString() {
        return "VehicleClass{ " + ToJsonStr() + " }";
    }
}

/*
 * Vehicle keeps its data in the JSON object inherited from CkBase: the id, label, vehicle class id
 * and the active and default flags. The public constructor writes these fields under fixed keys.
 * The accessors read them back, falling back to false or "" when a key is absent. equals compares
 * the five accessor values, so two vehicles are equal when all of their stored fields match.
 */
package com.mivaren.context;

import java.util.UUID;

import org.json.JSONException;

public class Vehicle extends CkBase {

    private Vehicle(String str){
        super (str);
    }

    private static final String TAG = "Vehicle";

    /**
     * Each value goes under its own key, and id goes through SetUuid. If a put throws
     * JSONException, the error is only logged and the later keys stay unset, so their accessors
     * return the fallback values.
     */
    public Vehicle(UUID id, String label, String vehicleClassId, boolean active, boolean defaultt){
        try {
            SetUuid("id", id);
            jsonObj.put("vehicleClassId", vehicleClassId);
            jsonObj.put("label", label);
            jsonObj.put("isActive", active);
            jsonObj.put("isDefault", defaultt);
        } catch (JSONException e) {
            Diag.w(TAG, "Exception in ctor", e);
        }
    }


    /**
     * Returns false when the key is missing or not boolean-like, so a vehicle built from partial
     * JSON reads as inactive.
     */
    public boolean Active(){ return jsonObj.optBoolean("isActive", false); }

    public boolean Default(){ return jsonObj.optBoolean("isDefault", false); }

    public UUID Id(){ return GetUuid("id"); }

    public String Label(){ return jsonObj.optString("label", ""); }

    public String VehicleClassId(){ return jsonObj.optString("vehicleClassId", ""); }

    @Override
    public boolean equals(Object o) {
        boolean eq = true;
        if (this != o) {
            if (o == null || getClass() != o.getClass()){
                eq = false;
            }else {
                Vehicle vehicle = (Vehicle) o;
                // Missing fields compare by their fallback values, so two vehicles that both lack
                // a label still match on that field.
                if(!Id().equals(vehicle.Id()) || !Label().equals(vehicle.Label()) ||
                        !VehicleClassId().equals(vehicle.VehicleClassId()) || Active() != vehicle.Active()
                        || Default() != vehicle.Default())
                    eq =  false;
            }
        }
        return eq;
    }

    @Override
    public String toString() {
        return "Vehicle{ " + ToJsonStr() + " }";
    }

}

package com.beldario.cityguides.map_module.search;

/**
 * One address found by the address search (offline tables or a geocoder): text and point.
 */
public class AddressItem {

    private static final String TAG = "AddressItem";
    private String address;
    private double latitude;
    private double longitude;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}

package com.beldario.cityguides.objects;

import android.util.Log;

import java.util.HashMap;

/**
 * A point of interest (a favourite of type 1): a row of the markers or easy_search table, or a
 * record of the user's Firebase favourites.
 */
public class Marker extends Favorite {

    private static final String TAG = "Marker";

    private double latitude;
    private double longitude;
    private String moreInfoUrl = "";
    private String mapId = "";
    private String address = "";
    private String description = "";
    private String telExt = "";
    private String website = "";
    private String email = "";
    private String openingHours = "";

    public Marker() {
        setType(1);
    }

    /**
     * Takes a row as select() gives it: every value a string or null, keyed by column.
     */
    public Marker(HashMap<String, String> row) {
        super(row.get("name"), 1, row.get("server_id"));
        setIconUrl(row.get("icon_url"));
        latitude = toDouble(row.get("latitude"));
        longitude = toDouble(row.get("longitude"));
        setMoreInfoUrl(row.get("more_info_url"));
        setMapId(row.get("map_id"));
        setAddress(row.get("address"));
        setDescription(row.get("description"));
        setTelExt(row.get("tel_ext"));
        setWebsite(row.get("website"));
        setEmail(row.get("email"));
        setOpeningHours(row.get("opening_hours"));
    }

    private static double toDouble(String value) {
        try {
            return value == null ? 0 : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            Log.d(TAG, "coordinate is not a number: " + value);
            return 0;
        }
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

    public String getMoreInfoUrl() {
        return moreInfoUrl;
    }

    public void setMoreInfoUrl(String moreInfoUrl) {
        this.moreInfoUrl = moreInfoUrl == null ? "" : moreInfoUrl;
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId == null ? "" : mapId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address == null ? "" : address;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    public String getTelExt() {
        return telExt;
    }

    public void setTelExt(String telExt) {
        this.telExt = telExt == null ? "" : telExt;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website == null ? "" : website;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email == null ? "" : email;
    }

    public String getOpeningHours() {
        return openingHours;
    }

    public void setOpeningHours(String openingHours) {
        this.openingHours = openingHours == null ? "" : openingHours;
    }
}

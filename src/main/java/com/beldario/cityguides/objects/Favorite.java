package com.beldario.cityguides.objects;

import android.util.Log;

import java.io.Serializable;

/**
 * One entry of the user's favourites: an attraction (type 0) or a point of interest (type 1),
 * with the place and contact details that both carry.
 * Read from and written to Firebase, so it keeps a no-arg constructor and bean accessors.
 */
public class Favorite implements Serializable {

    private static final String TAG = "Favorite";

    private String name = "";
    private String iconUrl = "";
    private String serverId = "";
    /**
     * Defaults to 0, so a bare Favorite reads as an attraction until setType changes it.
     */
    private int type;
    private double latitude;
    private double longitude;
    private String moreInfoUrl = "";
    private String address = "";
    private String description = "";
    private String telExt = "";
    private String email = "";
    private String website = "";
    private String openingHours = "";

    /**
     * Leaves every field at its default: empty strings, type 0 and coordinates 0.
     */
    public Favorite() {
    }

    /**
     * name and serverId go through the setters so that null becomes empty. type is stored as
     * given, with no check that it is 0 or 1.
     */
    public Favorite(String name, int type, String serverId) {
        setName(name);
        this.type = type;
        setServerId(serverId);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl == null ? "" : iconUrl;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId == null ? "" : serverId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Null gives 0, and "52.52" gives 52.52. Unparsable text such as "n/a" is logged and also
     * gives 0 rather than throwing, so a bad row never stops construction.
     */
    protected static double toDouble(String value) {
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

    /**
     * No range check is made: any double, including values outside the usual coordinate ranges, is
     * stored as it is.
     */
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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email == null ? "" : email;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website == null ? "" : website;
    }

    public String getOpeningHours() {
        return openingHours;
    }

    public void setOpeningHours(String openingHours) {
        this.openingHours = openingHours == null ? "" : openingHours;
    }
}

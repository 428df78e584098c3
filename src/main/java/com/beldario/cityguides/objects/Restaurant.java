/*
 * Stands alone rather than extending Favorite, and reads a fousquare row through its own null and
 * number helpers. The six-argument constructor fixes identity, position, rate and address, which
 * have no setters afterwards. Phone, site, menu and price stay settable, and every string field is
 * kept non-null.
 */
package com.beldario.cityguides.objects;

import android.util.Log;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A restaurant (a Foursquare venue of the city database's fousquare table).
 */
public class Restaurant implements Serializable {

    private static final String TAG = "Restaurant";

    private String serverId = "";
    private String name = "";
    private double latitude;
    private double longitude;
    private double rate;
    private String address = "";
    private String phone = "";
    private String site = "";
    private String menu = "";
    private int price;

    public Restaurant(String serverId, String name, double latitude, double longitude, double rate,
                      String address) {
        // nonNull turns a null argument into empty, so a partial venue still has usable strings.
        this.serverId = nonNull(serverId);
        this.name = nonNull(name);
        this.latitude = latitude;
        this.longitude = longitude;
        this.rate = rate;
        this.address = nonNull(address);
    }

    /**
     * Takes a fousquare row as select() gives it: every value a string or null, keyed by column.
     */
    public Restaurant(HashMap<String, String> row) {
        // Column names differ from the field names here: ratingPlus feeds rate, and
        // formattedAddress feeds address. Missing numeric columns become 0.
        this(row.get("server_id"), row.get("name"), toDouble(row.get("latitude")),
                toDouble(row.get("longitude")), toDouble(row.get("ratingPlus")),
                row.get("formattedAddress"));
        setPhone(row.get("phone"));
        setSite(row.get("site"));
        setMenu(row.get("menu"));
        // price is parsed as a double and truncated toward zero, so "2" and "2.0" both give 2, and
        // "2.7" also gives 2. A missing or bad price gives 0.
        setPrice((int) toDouble(row.get("price")));
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    private static double toDouble(String value) {
        try {
            return value == null ? 0 : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            Log.d(TAG, "not a number: " + value);
            return 0;
        }
    }

    public String getServerId() {
        return serverId;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * The venue's score; 0 means no reviews.
     */
    public double getRate() {
        return rate;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = nonNull(phone);
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = nonNull(site);
    }

    public String getMenu() {
        return menu;
    }

    public void setMenu(String menu) {
        this.menu = nonNull(menu);
    }

    /**
     * The price level, 0 to 4.
     */
    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        // The value is not clamped, so anything outside 0 to 4 is kept as it is.
        this.price = price;
    }
}

package com.beldario.cityguides.objects;

import android.util.Log;

import java.util.HashMap;

/**
 * An attraction of the guide (a favourite of type 0): a row of the city database's markers table,
 * or a record of the user's Firebase favourites. toMap() gives the row back under the markers
 * column names, so Attraction(toMap()) makes the same attraction.
 */
public class Attraction extends Favorite {

    private static final String TAG = "Attraction";

    private double latitude;
    private double longitude;
    private int rating;
    private String moreInfoUrl = "";
    private String address = "";
    private String author = "";
    private String description = "";
    private String descriptionAuthor = "";
    private String descriptionUrl = "";
    private String telExt = "";
    private String email = "";
    private String website = "";
    private String galleryAuthor = "";
    private String openingHours = "";
    private String lang = "";

    public Attraction() {
        setType(0);
    }

    public Attraction(String name, double latitude, double longitude, String serverId, String lang) {
        super(name, 0, serverId);
        this.latitude = latitude;
        this.longitude = longitude;
        setLang(lang);
    }

    /**
     * Takes a markers row as select() gives it: every value a string or null, keyed by column.
     */
    public Attraction(HashMap<String, String> row) {
        this(row.get("name"), toDouble(row.get("latitude")), toDouble(row.get("longitude")),
                row.get("server_id"), row.get("lang"));
        setIconUrl(row.get("icon_url"));
        setMoreInfoUrl(row.get("more_info_url"));
        setAddress(row.get("address"));
        setAuthor(row.get("author"));
        setDescription(row.get("description"));
        setDescriptionAuthor(row.get("descriptionAuthor"));
        setDescriptionUrl(row.get("descriptionUrl"));
        setTelExt(row.get("tel_ext"));
        setEmail(row.get("email"));
        setWebsite(row.get("website"));
        setGalleryAuthor(row.get("gallery_author"));
        setOpeningHours(row.get("opening_hours"));
        setLang(row.get("lang"));
        try {
            rating = row.get("ratingPlus") == null ? 0 : Integer.parseInt(row.get("ratingPlus"));
        } catch (NumberFormatException e) {
            Log.d(TAG, "rating is not a number: " + row.get("ratingPlus"));
        }
    }

    private static double toDouble(String value) {
        try {
            return value == null ? 0 : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            Log.d(TAG, "coordinate is not a number: " + value);
            return 0;
        }
    }

    /**
     * The attraction as a markers row (column name to value), as the lists and the map read it.
     */
    public HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("name", getName());
        map.put("latitude", String.valueOf(latitude));
        map.put("longitude", String.valueOf(longitude));
        map.put("server_id", getServerId());
        map.put("icon_url", getIconUrl());
        map.put("more_info_url", moreInfoUrl);
        map.put("address", address);
        map.put("author", author);
        map.put("description", description);
        map.put("descriptionAuthor", descriptionAuthor);
        map.put("descriptionUrl", descriptionUrl);
        map.put("tel_ext", telExt);
        map.put("email", email);
        map.put("website", website);
        map.put("gallery_author", galleryAuthor);
        map.put("opening_hours", openingHours);
        map.put("lang", lang);
        map.put("ratingPlus", String.valueOf(rating));
        return map;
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

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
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

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author == null ? "" : author;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    public String getDescriptionAuthor() {
        return descriptionAuthor;
    }

    public void setDescriptionAuthor(String descriptionAuthor) {
        this.descriptionAuthor = descriptionAuthor == null ? "" : descriptionAuthor;
    }

    public String getDescriptionUrl() {
        return descriptionUrl;
    }

    public void setDescriptionUrl(String descriptionUrl) {
        this.descriptionUrl = descriptionUrl == null ? "" : descriptionUrl;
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

    public String getGalleryAuthor() {
        return galleryAuthor;
    }

    public void setGalleryAuthor(String galleryAuthor) {
        this.galleryAuthor = galleryAuthor == null ? "" : galleryAuthor;
    }

    public String getOpeningHours() {
        return openingHours;
    }

    public void setOpeningHours(String openingHours) {
        this.openingHours = openingHours == null ? "" : openingHours;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang == null ? "" : lang;
    }
}

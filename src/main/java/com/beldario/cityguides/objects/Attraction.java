/*
 * Adds author, description credits, gallery author, language and a rating to the Favorite fields,
 * and fixes the type at 0. The rating travels as the ratingPlus column in both directions. Every
 * string setter turns null into empty, so the getters and every toMap value are never null.
 */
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

    private int rating;
    private String author = "";
    private String descriptionAuthor = "";
    private String descriptionUrl = "";
    private String galleryAuthor = "";
    private String lang = "";

    public Attraction() {
        // Marks a bare Attraction, such as one Firebase builds, with the attraction type.
        setType(0);
    }

    public Attraction(String name, double latitude, double longitude, String serverId, String lang) {
        // Favorite's constructor takes no coordinates, so they are set through the setters
        // afterwards.
        super(name, 0, serverId);
        setLatitude(latitude);
        setLongitude(longitude);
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
            // A missing ratingPlus gives 0. A non-numeric value such as "4.5" makes parseInt
            // throw; the error is logged and rating stays at its default 0, so construction never
            // fails on it.
            rating = row.get("ratingPlus") == null ? 0 : Integer.parseInt(row.get("ratingPlus"));
        } catch (NumberFormatException e) {
            Log.d(TAG, "rating is not a number: " + row.get("ratingPlus"));
        }
    }

    /**
     * The attraction as a markers row (column name to value), as the lists and the map read it.
     */
    public HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("name", getName());
        map.put("latitude", String.valueOf(getLatitude()));
        map.put("longitude", String.valueOf(getLongitude()));
        map.put("server_id", getServerId());
        map.put("icon_url", getIconUrl());
        map.put("more_info_url", getMoreInfoUrl());
        map.put("address", getAddress());
        map.put("author", author);
        map.put("description", getDescription());
        map.put("descriptionAuthor", descriptionAuthor);
        map.put("descriptionUrl", descriptionUrl);
        map.put("tel_ext", getTelExt());
        map.put("email", getEmail());
        map.put("website", getWebsite());
        map.put("gallery_author", galleryAuthor);
        map.put("opening_hours", getOpeningHours());
        map.put("lang", lang);
        // The rating is written back under ratingPlus, the column the row constructor reads it
        // from; a rating of 0 becomes "0".
        map.put("ratingPlus", String.valueOf(rating));
        return map;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Null becomes empty here and in the other string setters, which keeps toMap free of null
     * values.
     */
    public void setAuthor(String author) {
        this.author = author == null ? "" : author;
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

    public String getGalleryAuthor() {
        return galleryAuthor;
    }

    public void setGalleryAuthor(String galleryAuthor) {
        this.galleryAuthor = galleryAuthor == null ? "" : galleryAuthor;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang == null ? "" : lang;
    }
}

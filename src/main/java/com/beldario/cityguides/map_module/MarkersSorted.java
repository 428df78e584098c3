package com.beldario.cityguides.map_module;

import java.util.HashMap;

/**
 * Sort wrapper for a marker row and its distance. sortType is static, so changing it affects every
 * comparison in the process.
 */
public class MarkersSorted implements Comparable {
    static final String TAG = "MarkersSorted";
    public HashMap<String, String> item;
    public float distance = 0;
    static final int SORT_BY_DISTANCE = 1;
    public static final int SORT_BY_NAME = 2;
    public static final int SORT_BY_RATING = 0;
    public static int sortType = SORT_BY_DISTANCE;
    private boolean isRecommended = false;

    public MarkersSorted(HashMap<String, String> marker, float distance, boolean isRecommended) {
        this.item = marker;
        this.distance = distance;
        this.isRecommended = isRecommended;
    }

    @Override
    public int compareTo(Object another) {
        MarkersSorted markersSorted = (MarkersSorted) another;
        // A recommended item compares greater than one that is not, whatever sortType is.
        if (isRecommended != markersSorted.isRecommended) {
            return isRecommended ? 1 : -1;
        }
        // Names compare the other's name against this one, the reverse of ascending order. A
        // marker without a name compares greater than one with a name; if both names are
        // missing, the distance comparison below is used instead.
        if (sortType == SORT_BY_NAME && (markersSorted.item.get("name") != null || this.item.get("name") != null)) {
            String thisName = this.item.get("name");
            String otherName = markersSorted.item.get("name");
            if (thisName == null || otherName == null) {
                return thisName == null ? 1 : -1;
            }
            return otherName.compareToIgnoreCase(thisName);
        } else if (sortType == SORT_BY_RATING) {
            // A missing or unparsable ratingPlus counts as 0. Ratings compare this against the
            // other, in ascending order.
            double thisRating = 0;
            String ratingString = this.item.get("ratingPlus");
            if (ratingString != null) {
                try {
                    thisRating = Double.parseDouble(ratingString);
                } catch (NumberFormatException nfe) {
                }
            }
            double eachRating = 0;
            ratingString = markersSorted.item.get("ratingPlus");
            if (ratingString != null) {
                try {
                    eachRating = Double.parseDouble(ratingString);
                } catch (NumberFormatException nfe) {
                }
            }
            if (thisRating > eachRating) {
                return 1;
            } else if (thisRating < eachRating) {
                return -1;
            } else {
                return 0;
            }
        } else {
            // Like names, distance compares the other against this, the reverse of ascending
            // order.
            return Float.compare(markersSorted.distance, this.distance);
        }
    }
}

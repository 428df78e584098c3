/*
 * Turns the JSON text of a Bing Maps Locations answer into AddressItem objects, one for each
 * resource in each resource set. Any shape mismatch met while walking ends the whole parse with
 * null rather than a partial list. An answer with no resources gives an empty list, so a caller
 * can tell a foreign answer from an empty one.
 */
package com.beldario.cityguides.network.address_search;

import android.util.Log;

import com.beldario.cityguides.map_module.search.AddressItem;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * Reads the answer of the Bing Maps Locations API: every resourceSets[].resources[] entry gives
 * one address (address.formattedAddress, else name) at point.coordinates [latitude, longitude].
 */
public class BingResultParser {

    private static final String TAG = "BingResultParser";

    /** Null when the text is not a Bing answer. */
    public ArrayList<AddressItem> parseBingAddress(String json) {
        try {
            ArrayList<AddressItem> items = new ArrayList<>();
            // parse accepts any JSON text, but getAsJsonObject throws IllegalStateException when
            // the top level is an array or a primitive, and the catch below turns that into null.
            JsonObject root = new JsonParser().parse(json).getAsJsonObject();
            // A missing resourceSets or resources member yields a null array, and iterating it
            // throws NullPointerException, which also ends in null.
            for (JsonElement set : root.getAsJsonArray("resourceSets")) {
                for (JsonElement element : set.getAsJsonObject().getAsJsonArray("resources")) {
                    JsonObject resource = element.getAsJsonObject();
                    AddressItem item = new AddressItem();
                    JsonObject address = resource.getAsJsonObject("address");
                    // A resource with neither formattedAddress nor name keeps whatever address
                    // AddressItem starts with, and it is still added to the list.
                    if (address != null && address.has("formattedAddress")) {
                        item.setAddress(address.get("formattedAddress").getAsString());
                    } else if (resource.has("name")) {
                        item.setAddress(resource.get("name").getAsString());
                    }
                    JsonObject point = resource.getAsJsonObject("point");
                    if (point != null) {
                        // Bing puts latitude first, so coordinates [52.52, 13.40] give latitude
                        // 52.52 and longitude 13.40. A resource without a point keeps the item's
                        // initial coordinates.
                        item.setLatitude(point.getAsJsonArray("coordinates").get(0).getAsDouble());
                        item.setLongitude(point.getAsJsonArray("coordinates").get(1).getAsDouble());
                    }
                    items.add(item);
                }
            }
            return items;
        } catch (RuntimeException e) {
            // Catching RuntimeException covers JsonSyntaxException, IllegalStateException, a
            // NullPointerException from an absent member, and an index error from a coordinates
            // array shorter than two.
            Log.d(TAG, "not a Bing answer", e);
            return null;
        }
    }
}

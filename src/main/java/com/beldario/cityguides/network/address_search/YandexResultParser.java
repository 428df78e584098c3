/*
 * Turns the JSON text of a Yandex geocoder answer into AddressItem objects, one for each
 * featureMember entry. Unlike the Bing reader, every entry must carry both the address text and a
 * position. Any missing piece fails the whole parse and returns null instead of a partial list.
 */
package com.beldario.cityguides.network.address_search;

import android.util.Log;

import com.beldario.cityguides.map_module.search.AddressItem;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

/**
 * Reads the answer of the Yandex geocoder: every
 * response.GeoObjectCollection.featureMember[].GeoObject gives one address
 * (metaDataProperty.GeocoderMetaData.text) at Point.pos ("longitude latitude").
 */
public class YandexResultParser {

    private static final String TAG = "YandexResultParser";

    /** Null when the text is not a Yandex answer. */
    public ArrayList<AddressItem> parseYandexAddress(String json) {
        try {
            ArrayList<AddressItem> items = new ArrayList<>();
            JsonObject root = new JsonParser().parse(json).getAsJsonObject();
            // An empty featureMember array gives an empty list, not null.
            for (JsonElement member : root.getAsJsonObject("response").getAsJsonObject("GeoObjectCollection")
                    .getAsJsonArray("featureMember")) {
                JsonObject geoObject = member.getAsJsonObject().getAsJsonObject("GeoObject");
                AddressItem item = new AddressItem();
                item.setAddress(geoObject.getAsJsonObject("metaDataProperty")
                        .getAsJsonObject("GeocoderMetaData").get("text").getAsString());
                // pos holds longitude, then latitude, separated by spaces. "37.62 55.75" splits
                // into ["37.62", "55.75"], giving longitude 37.62 and latitude 55.75. trim stops a
                // leading space from producing an empty first element, and " +" absorbs repeated
                // spaces.
                String[] pos = geoObject.getAsJsonObject("Point").get("pos").getAsString().trim().split(" +");
                item.setLongitude(Double.parseDouble(pos[0]));
                item.setLatitude(Double.parseDouble(pos[1]));
                items.add(item);
            }
            return items;
        } catch (RuntimeException e) {
            // A non-numeric or single-value pos throws NumberFormatException or
            // ArrayIndexOutOfBoundsException. Both are RuntimeExceptions, so they end in null too.
            Log.d(TAG, "not a Yandex answer", e);
            return null;
        }
    }
}

package com.beldario.cityguides.objects;

import java.util.HashMap;

/**
 * A point of interest (a favourite of type 1): a row of the markers or easy_search table, or a
 * record of the user's Firebase favourites.
 */
public class Marker extends Favorite {

    private static final String TAG = "Marker";

    private String mapId = "";

    public Marker() {
        setType(1);
    }

    /**
     * Takes a row as select() gives it: every value a string or null, keyed by column.
     */
    public Marker(HashMap<String, String> row) {
        super(row.get("name"), 1, row.get("server_id"));
        setIconUrl(row.get("icon_url"));
        setLatitude(toDouble(row.get("latitude")));
        setLongitude(toDouble(row.get("longitude")));
        setMoreInfoUrl(row.get("more_info_url"));
        setMapId(row.get("map_id"));
        setAddress(row.get("address"));
        setDescription(row.get("description"));
        setTelExt(row.get("tel_ext"));
        setWebsite(row.get("website"));
        setEmail(row.get("email"));
        setOpeningHours(row.get("opening_hours"));
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId == null ? "" : mapId;
    }

}

package com.beldario.cityguides.objects;

import java.io.Serializable;

/**
 * One entry of the user's favourites: an attraction (type 0) or a point of interest (type 1).
 * Read from and written to Firebase, so it keeps a no-arg constructor and bean accessors.
 */
public class Favorite implements Serializable {

    private String name = "";
    private String iconUrl = "";
    private String serverId = "";
    private int type;

    public Favorite() {
    }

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
}

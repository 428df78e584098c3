package com.beldario.cityguides.objects;

import java.io.Serializable;

/**
 * A gallery picture: its URL, the owner, the licence and the link to the original.
 */
public class Pic implements Serializable {

    private final String url;
    private final String owner;
    private final String licence;
    private final String originPic;

    public Pic(String url, String owner, String licence, String originPic) {
        this.url = url;
        this.owner = owner;
        this.licence = licence;
        this.originPic = originPic;
    }

    public String getUrl() {
        return url;
    }

    public String getOwner() {
        return owner;
    }

    public String getLicence() {
        return licence;
    }

    public String getOriginPic() {
        return originPic;
    }
}

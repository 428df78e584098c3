package com.beldario.cityguides.objects;

/**
 * An attraction category of the city database's catname table (id and name in one language).
 */
public class AttrCat {

    private final int catId;
    private final String name;

    public AttrCat(int catId, String name) {
        this.catId = catId;
        this.name = name == null ? "" : name;
    }

    public int getCatId() {
        return catId;
    }

    public String getName() {
        return name;
    }
}

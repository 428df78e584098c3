package com.beldario.cityguides.objects;

/**
 * A chapter of the guide's menu: its title, its index in the guide array and its type.
 */
public class GuideMenu {

    private final String name;
    private final int index;
    private final String type;

    public GuideMenu(String name, int index, String type) {
        this.name = name;
        this.index = index;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public String getType() {
        return type;
    }
}

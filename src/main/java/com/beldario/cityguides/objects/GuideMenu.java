package com.beldario.cityguides.objects;

/**
 * A chapter of the guide's menu; the menu list shows its title.
 */
public class GuideMenu {

    private final String name;

    public GuideMenu(String name, int index, String type) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

package com.beldario.cityguides.objects;

/**
 * A user's route (e.g. "Day 3", type "user"), stored in Firebase under routes/<uid>/<appId>.
 */
public class Route {

    private String name = "";
    private String type = "";

    public Route() {
    }

    public Route(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}

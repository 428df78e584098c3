package com.beldario.cityguides.objects;

/**
 * A tile of the main screen's attraction-category strip: its title, the server ids of the
 * category's attractions, and the picture (a local picture by server id, else the URL).
 */
public class AttrMenu {

    public String title = "";
    public String[] serverIds;
    public String iconServerId = "";
    public String iconUrl = "";
}

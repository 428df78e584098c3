// Stand-in for the not-served com.mobotex.zim library: one guide chapter of a language's menu.
package com.mobotex.zim.objects;

/**
 * A guide chapter (Gson): id is the article's URL inside the .zim file.
 */
public class ZimMenu {

    private static final String TAG = "ZimMenu";
    private String id = "";
    private String title = "";
    private String type = "";

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }
}

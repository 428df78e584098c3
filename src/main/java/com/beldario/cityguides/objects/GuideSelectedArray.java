package com.beldario.cityguides.objects;

import com.beldario.cityguides.helpers.GuideHelper;

import org.json.simple.JSONArray;

import java.io.Serializable;

/**
 * The entries of one guide chapter handed to a guide screen: the layout type, the entries, their
 * pictures and titles, and the picture title.
 */
public class GuideSelectedArray implements Serializable {

    private final GuideHelper.DetailTypes type;
    private final JSONArray selectedArray;
    private final Pic[] pics;
    private final String[] texts;
    private final String picTitle;

    public GuideSelectedArray(GuideHelper.DetailTypes type, JSONArray selectedArray, Pic[] pics,
                              String[] texts, String picTitle) {
        this.type = type;
        this.selectedArray = selectedArray;
        this.pics = pics;
        this.texts = texts;
        this.picTitle = picTitle;
    }

    public GuideHelper.DetailTypes getType() {
        return type;
    }

    public JSONArray getSelectedArray() {
        return selectedArray;
    }

    public Pic[] getPics() {
        return pics;
    }

    public String[] getTexts() {
        return texts;
    }

    public String getPicTitle() {
        return picTitle;
    }
}

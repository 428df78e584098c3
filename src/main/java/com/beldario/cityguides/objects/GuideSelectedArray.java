package com.beldario.cityguides.objects;

import com.beldario.cityguides.helpers.GuideHelper;

import org.json.simple.JSONArray;

import java.io.Serializable;

/**
 * One guide chapter handed to a guide screen: its pictures, their titles and the picture title.
 */
public class GuideSelectedArray implements Serializable {

    private final Pic[] pics;
    private final String[] texts;
    private final String picTitle;

    public GuideSelectedArray(GuideHelper.DetailTypes type, JSONArray selectedArray, Pic[] pics,
                              String[] texts, String picTitle) {
        this.pics = pics;
        this.texts = texts;
        this.picTitle = picTitle;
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

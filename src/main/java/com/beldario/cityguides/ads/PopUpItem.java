/*
 * Serializable holder for one in-house promotion: its texts, a target whose meaning depends on
 * type, its drawable IDs and a background color.
 */
package com.beldario.cityguides.ads;

import android.support.annotation.DrawableRes;

import java.io.Serializable;

public class PopUpItem implements Serializable {
    public String title = "";
    public String subtitle = "";
    public String uri = "";
    public int type = 0;
    public int icon = 0;
    public int bigIcon = 0;
    public int bg = 0;

    /**
     * These are the values for type. NativeAdsHelper's click handler acts on 0, 1, 2 and 5. For 3
     * it only relabels the button, and 4 gets no handling there.
     */
    static final public int OPEN_IN_STORE = 0;
    static final public int OPEN_ACTIVITY = 1;
    static final public int OPEN_LINK = 2;
    static final public int SHOW_GAMES = 3;
    static final public int PREMIUM = 4;
    static final public int OPEN_IN_STORE_ALL_IN_ONE = 5;

    public PopUpItem(String title, String subtitle, String uri, int type, int icon, @DrawableRes int bigIcon, int bg) {
        this.title = title;
        this.subtitle = subtitle;
        this.uri = uri;
        this.type = type;
        this.icon = icon;
        this.bigIcon = bigIcon;
        this.bg = bg;
    }

}

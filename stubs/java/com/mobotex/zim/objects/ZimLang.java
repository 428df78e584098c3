// Stand-in for the not-served com.mobotex.zim library: one language's .zim file of a guide.
package com.mobotex.zim.objects;

/**
 * A guide language (Gson, from the main JSON): the language code, the md5 of its <lang>.zim
 * file and its chapter menu.
 */
public class ZimLang {

    private static final String TAG = "ZimLang";
    private String lang = "";
    private String md5 = "";
    private ZimMenu[] menu;

    public String getLang() {
        return lang;
    }

    public String getMd5() {
        return md5;
    }

    public ZimMenu[] getMenu() {
        return menu;
    }
}

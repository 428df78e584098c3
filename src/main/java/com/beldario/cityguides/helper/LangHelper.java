/*
 * Holds the default language codes stored as a JSON array string in the start_default_languages
 * preference, parsed once when constructed, and answers whether a given code is among them.
 * Helper.getLang uses that answer to choose "zz" over "en".
 */
package com.beldario.cityguides.helper;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Хелпер по определению дефолтного языка
 */
public class LangHelper {

    private static final String TAG = "LangHelper";

    /**
     * Stays null when the preference is missing, empty or not a JSON array; isLangDefLang then
     * returns false for every input.
     */
    private JsonArray langArray = null;

    public LangHelper(MyPreferencesManager myPreferencesManager) {
        String langJson = myPreferencesManager.loadStringPreferences("start_default_languages");
        if (langJson != null && !langJson.isEmpty()) {
            JsonParser jsonParser = new JsonParser();
            JsonElement jsonElement = jsonParser.parse(langJson);
            if (jsonElement.isJsonArray()) {
                langArray = jsonElement.getAsJsonArray();
            }
        }
    }

    public boolean isLangDefLang(String lang) {
        Log.d(TAG, "isLangDefLang: " + lang);
        Log.d(TAG, "langArray: " + langArray);
        if (langArray != null) {

            for (int i = 0; i < langArray.size(); i++) {
                JsonElement arrayItem = langArray.get(i);
                String itemString = arrayItem.getAsString();
                // The comparison is exact and case-sensitive, so "PL" does not match "pl".
                if (itemString.equals(lang)) {
                    return true;
                }
            }
        }
        return false;
    }

}

package com.beldario.cityguides.fragments;

import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;

/**
 * Fills the text rows of the detail pages (AttractionFragment, ContactPageFragment): a row
 * without a value is hidden.
 */
class DetailTexts {

    private static final String TAG = "DetailTexts";

    static void set(View root, int id, String text) {
        TextView textView = (TextView) root.findViewById(id);
        boolean empty = text == null || text.isEmpty();
        textView.setText(empty ? "" : text);
        textView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    /**
     * The string member of a JSON object, "" when there is none.
     */
    static String string(JsonElement json, String member) {
        if (json == null || !json.isJsonObject()) {
            return "";
        }
        JsonElement value = json.getAsJsonObject().get(member);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }
}

package com.beldario.cityguides.interfaces;

import org.json.simple.JSONArray;

/**
 * Receives the guide's chapter array once it is loaded, to show its menu.
 */
public interface OnGuideManager {
    void openMenuFragment(JSONArray guideArray);
}

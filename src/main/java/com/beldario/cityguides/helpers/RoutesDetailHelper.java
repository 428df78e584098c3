/*
 * Holds a list of attractions passed in through setAttractions. The field stays null until that
 * setter is called.
 */
package com.beldario.cityguides.helpers;

import com.beldario.cityguides.objects.Attraction;

import java.util.ArrayList;

public class RoutesDetailHelper {

    private ArrayList<Attraction> attractions;

    public RoutesDetailHelper() {

    }

    public void setAttractions(ArrayList<Attraction> attractions) {
        // Keeps the caller's list itself, not a copy, so later changes made by the caller are
        // visible here.
        this.attractions = attractions;
    }

}

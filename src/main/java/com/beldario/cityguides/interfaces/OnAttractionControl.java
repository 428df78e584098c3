package com.beldario.cityguides.interfaces;

import com.beldario.cityguides.objects.Attraction;

/**
 * A screen that opens an attraction's detail page (AttractionsActivity).
 */
public interface OnAttractionControl {
    void openDetailAttraction(Attraction attraction);
}

package com.beldario.cityguides.interfaces;

/**
 * A screen whose toolbar a detail page fades in and titles.
 */
public interface OnDesign {
}

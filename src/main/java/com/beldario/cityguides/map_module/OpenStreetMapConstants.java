package com.beldario.cityguides.map_module;

/**
 * Marker interface of the OpenStreetMap screens (the offline map fragment implements it); it
 * holds no constants the code uses.
 */
public interface OpenStreetMapConstants {
}

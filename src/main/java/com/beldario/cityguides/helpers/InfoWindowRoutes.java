/*
 * Declares an empty public class in the helpers package with no members.
 */
package com.beldario.cityguides.helpers;

public class InfoWindowRoutes {
}

/*
 * Holds one offer as plain fields with setters; the text fields start empty rather than null, and
 * the rooms list shows a price of 0 as a blank price.
 */
package com.evrotro.hotels;

import java.io.Serializable;

/**
 * One offer for a hotel room: the agency, its price, what it includes and the booking link.
 */
public class Room implements Serializable {

    private static final String TAG = "Room";
    private int price;
    /**
     * When set, breakfast and wifi are joined into one options text on the room row.
     */
    private boolean breakfast;
    private boolean wifi;
    private String description = "";
    private String fullBookingUrl = "";
    private String agentName = "";

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public boolean isBreakfast() {
        return breakfast;
    }

    public void setBreakfast(boolean breakfast) {
        this.breakfast = breakfast;
    }

    public boolean isWifi() {
        return wifi;
    }

    public void setWifi(boolean wifi) {
        this.wifi = wifi;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The room row's book button opens this link with a view intent.
     */
    public String getFullBookingUrl() {
        return fullBookingUrl;
    }

    public void setFullBookingUrl(String fullBookingUrl) {
        this.fullBookingUrl = fullBookingUrl;
    }

    public String getAgentName() {
        return agentName;
    }

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }
}

/*
 * Holds one hotel of a search result as plain fields filled through setters, plus its offers as
 * Room objects added one by one. Sorting a list of hotels uses compareTo, which reads a single
 * static sort mode. So setSort must be called before sorting, and that mode then holds for every
 * hotel in the process. Being Serializable, a hotel carries its rooms along, but not the sort
 * mode, because it is static.
 */
package com.evrotro.hotels;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A hotel of the search results with its cheapest offer and all its rooms. The natural order is the
 * one chosen with setSort: 0 price (cheapest first, no price last), 1 popularity, 2 distance
 * (nearest first), 3 guest score.
 */
public class Hotel implements Serializable, Comparable<Hotel> {

    private static final String TAG = "Hotel";
    /**
     * Shared by all hotels; it starts at 1, so popularity order holds until setSort is called.
     */
    private static int sort = 1;
    private long hotelLookId;
    private String nameEn = "";
    private String addressEn = "";
    private String iconUrl = "";
    private int photoCount;
    private double latitude;
    private double longitude;
    private int score;
    private int popularity;
    private int stars;
    private double distance;
    private int price;
    private String fullBookingUrl = "";
    private String agentName = "";
    private ArrayList<Room> rooms = new ArrayList<>();

    public static void setSort(int sortType) {
        sort = sortType;
    }

    /**
     * Picks the comparison by the current sort value; 1 and any value outside 0 to 3 fall to the
     * popularity branch.
     */
    @Override
    public int compareTo(Hotel other) {
        switch (sort) {
            case 0:
                // A price of 0 means no price: comparing true with false gives 1, so a hotel at 0
                // sorts after one at 80, and two hotels at 0 compare equal.
                if (price == 0 || other.price == 0) return Boolean.compare(price == 0, other.price == 0);
                return Integer.compare(price, other.price);
            case 2:
                return Double.compare(distance, other.distance);
            case 3:
                // The arguments are swapped so a higher score comes first; the popularity branch
                // below does the same.
                return Integer.compare(other.score, score);
            default:
                return Integer.compare(other.popularity, popularity);
        }
    }

    /** The name shown (the search gives the English one). */
    public String getName() {
        return nameEn;
    }

    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public String getAddressEn() {
        return addressEn;
    }

    public void setAddressEn(String addressEn) {
        this.addressEn = addressEn;
    }

    public long getHotelLookId() {
        return hotelLookId;
    }

    public void setHotelLookId(long hotelLookId) {
        this.hotelLookId = hotelLookId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public void setPhotoCount(int photoCount) {
        this.photoCount = photoCount;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setPopularity(int popularity) {
        this.popularity = popularity;
    }

    public int getStars() {
        return stars;
    }

    public void setStars(int stars) {
        this.stars = stars;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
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

    /**
     * Returns the list itself, so rows added through it, like those from addRoom, change this
     * hotel.
     */
    public ArrayList<Room> getRooms() {
        return rooms;
    }

    public void addRoom(Room room) {
        rooms.add(room);
    }
}

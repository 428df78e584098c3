package com.evrotro.hotels;

/**
 * A city of the hotel search: its search id, name, country and number of hotels. The natural order
 * is by hotel count, so the reverse order puts the city with most hotels first.
 */
public class City implements Comparable<City> {

    private static final String TAG = "City";
    private String cityId;
    private String name;
    private String country;
    private int count;

    public City(String cityId, String name, String country, int count) {
        this.cityId = cityId;
        this.name = name;
        this.country = country;
        this.count = count;
    }

    public String getCityId() {
        return cityId;
    }

    public String getName() {
        return name;
    }

    public String getCountry() {
        return country;
    }

    public int getCount() {
        return count;
    }

    @Override
    public int compareTo(City other) {
        return Integer.compare(count, other.count);
    }
}

package com.beldario.cityguides.objects;

import java.util.ArrayList;

/**
 * The forecast of one day: the day of month and the temperatures (Kelvin) given for it.
 */
public class MyWeather {

    private final int day;
    private final ArrayList<Float> temps = new ArrayList<Float>();

    public MyWeather(int day) {
        this.day = day;
    }

    public int getDay() {
        return day;
    }

    public ArrayList<Float> getTemps() {
        return temps;
    }
}

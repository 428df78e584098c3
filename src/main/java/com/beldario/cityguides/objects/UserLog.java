/*
 * Plain location record: a time in seconds with a latitude and longitude, plus a no-argument
 * constructor and setters so Firebase's object mapper can rebuild a user_log entry field by field.
 */
package com.beldario.cityguides.objects;

/**
 * Where the user was at a time (seconds): one record of user_log/<uid>/<appId> in Firebase.
 */
public class UserLog {

    private long date;
    private double latitude;
    private double longitude;

    /**
     * Needed by the Firebase mapper; fields stay 0 until their setters run.
     */
    public UserLog() {
    }

    public UserLog(long date, double latitude, double longitude) {
        this.date = date;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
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
}

package com.evrotro.hotels;

/**
 * A currency that the hotel prices can be asked in: its code, its name and whether it is the chosen
 * one.
 */
public class Currency {

    private static final String TAG = "Currency";
    private String code;
    private String description;
    private boolean checked;

    public Currency(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}

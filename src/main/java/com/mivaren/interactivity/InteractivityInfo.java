/*
 * Holds whether the screen is on when reported.
 */
package com.mivaren.interactivity;

public class InteractivityInfo {
    public boolean state;
    public InteractivityInfo(boolean state) {
        this.state = state;
    }
}

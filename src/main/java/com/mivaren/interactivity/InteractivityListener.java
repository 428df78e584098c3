/*
 * Receives the new screen state on each screen on or off broadcast.
 */
package com.mivaren.interactivity;

public interface InteractivityListener {
    public void OnInteractivityChange(InteractivityInfo active);
}

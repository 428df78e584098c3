package com.beldario.cityguides.interfaces;

import java.io.File;

/**
 * The map screen as the offline map and the map unzip see it.
 */
public interface OnSuperMap {
    boolean isInternetAvailable();

    boolean checkGpsPermission();

    void requestGpsPermission();

    File getMapFile(String fileName);

    void hideInfoWindow();

    void checkDownloadButton();

    void updateOfflineMap();
}

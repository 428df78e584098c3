package com.beldario.cityguides.interfaces;

/**
 * Sends an analytics event (category, key, value).
 */
public interface OnEventSend {
    void sendEvent(String category, String key, String type);
}

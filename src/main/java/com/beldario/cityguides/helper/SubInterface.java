package com.beldario.cityguides.helper;

/**
 * Interface for sub-screens to set up 
 * action bar params.
 *
 */
public interface SubInterface {
    /**
     * Lets each sub-screen set up its own action bar.
     */
    void setBarParams();
}

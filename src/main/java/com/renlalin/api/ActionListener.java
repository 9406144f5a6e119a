package com.renlalin.api;

/**
 * This listener will be invoked after toggling the state of the VPN
 */
public interface ActionListener {
    /**
     * This method is called when the listener is successful
     */
    public void onComplete();

    /**
     * This method is called when the listener is failed
     */
    public void onFailure(String error);
}

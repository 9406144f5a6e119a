package com.renlalin.api;

/**
 * This listener will be invoked after connection status changed
 */
public interface ConnectListener {
    /**
     * This method is called when the listener is successful
     */
    public void onConnected();

    /**
     * This method is called when the listener is failed
     */
    public void onConnectFailed(String error);
}

package com.renlalin.api;

/**
 * This listener will be invoked upon toggling request
 */
public interface ToggleListener {

    /**
     * This will call the toggled state is now running
     */
    public void onStart();

    /**
     * This will call while the toggled state is stopped
     */
    public void onStop();
}

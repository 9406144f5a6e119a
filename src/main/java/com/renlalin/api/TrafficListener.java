package com.renlalin.api;

/**
 * This listener will return the results of the traffic
 */
public interface TrafficListener {

    /**
     * This method is called when the listener is successful
     * @param upload_spd upload speed in bytes
     * @param download_spd download speed in bytes
     * @param upload_total total upload amount of bytes
     * @param download_total total download amount of bytes
     */
    public void onTraffic(long upload_spd,long download_spd,long upload_total,long download_total);


}

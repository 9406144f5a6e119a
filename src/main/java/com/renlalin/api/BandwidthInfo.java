package com.renlalin.api;

import com.google.gson.annotations.SerializedName;

/**
 * This Object will store the bandwidth information
 */
public final class BandwidthInfo {
    @SerializedName("bw")
    String bandwidth;

    /**
     * This will return the bandwidth of the connected VPN
     *
     * @return the bandwidth value
     */
    public final String getBandwidth() {
        return bandwidth;
    }
}

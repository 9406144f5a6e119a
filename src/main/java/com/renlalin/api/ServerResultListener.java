package com.renlalin.api;

import com.renlalin.vpnsdk.VpnState;

/**
 * This listener will return the state of the VPN
 */
public interface ServerResultListener {
    /**
     * This method is called when the listener is successful
     * @param status the status of the VPN
     */
    public void onResult(VpnState status);

}

/*
 * Turns the IP-info lookup started by VpnClient.checkBandwidth into a ConnectListener call. A
 * non-empty list reports onConnectFailed with the first entry's bandwidth. An empty or missing
 * body, or a failed request, reports onConnected. The listener is called without a null check, so
 * it must be non-null.
 */
package com.renlalin.vpnsdk;

import com.renlalin.api.BandwidthInfo;
import com.renlalin.api.ConnectListener;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

final class ServerAddressCallback implements Callback<List<BandwidthInfo>> {

    private ConnectListener listener;
    private VpnClient client;

    ServerAddressCallback(VpnClient client, ConnectListener listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public void onResponse(Call<List<BandwidthInfo>> call, Response<List<BandwidthInfo>> response) {
        List<BandwidthInfo> bandwidth = response.body();
        if (bandwidth != null && bandwidth.size() > 0) {
            listener.onConnectFailed(bandwidth.get(0).getBandwidth());
        } else {
            listener.onConnected();
        }
    }

    @Override
    public void onFailure(Call<List<BandwidthInfo>> call, Throwable t) {
        listener.onConnected();
    }

}

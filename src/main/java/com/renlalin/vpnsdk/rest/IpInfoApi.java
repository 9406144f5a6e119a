/*
 * Retrofit interface fetching a list of bandwidth records for the IP given as the path.
 */
package com.renlalin.vpnsdk.rest;

import com.renlalin.api.BandwidthInfo;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface IpInfoApi {
    @GET("{ip}")
    Call<List<BandwidthInfo>> getIpInfo(@Path("ip") String ip);
}

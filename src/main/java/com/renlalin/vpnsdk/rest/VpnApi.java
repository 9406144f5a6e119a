/*
 * Retrofit endpoints of the VPN backend, resolved against the base URL of the client from
 * ApiClient, so responses pass through its unquoting interceptor. The two file downloads are
 * streamed, and the form-encoded posts send either named fields or an arbitrary field map.
 */
package com.renlalin.vpnsdk.rest;

import com.renlalin.api.AccountDetails;
import com.renlalin.api.ProductsResponse;
import com.renlalin.api.ServerInfo;
import com.renlalin.api.UpdateInfo;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface VpnApi {
    @GET("serverlist/")
    Call<List<ServerInfo>> getServerList();

    /**
     * VpnConnector calls this only for TCP on port 443, passing the server IP as a query
     * parameter.
     */
    @GET("panel/tlscrypt.php")
    @Streaming
    Call<ResponseBody> downloadTlsCrypt(@Query("ip") String ip);

    @FormUrlEncoded
    @POST("publicApi/v1/packages")
    Call<ProductsResponse> login(@Field("email") String email, @Field("password") String password);

    @FormUrlEncoded
    @POST("panel/RAPI.php")
    Call<AccountDetails> callRapi(@FieldMap Map<String, Object> fields);

    @GET("freevpn_serverlist/v3/")
    Call<List<ServerInfo>> getFreeServerList();

    @FormUrlEncoded
    @POST("publicApi/v1/save_log")
    Call<ResponseBody> saveLog(@FieldMap Map<String, Object> fields);

    @GET("serverlist/timestamp-ip.php")
    Call<UpdateInfo> getTimestamp();

    @GET("config/openvpn-android.tpl")
    @Streaming
    Call<ResponseBody> downloadConfigTemplate();
}

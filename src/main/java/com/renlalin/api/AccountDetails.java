/*
 * Gson maps an account JSON reply onto these fields. Only result, message and the product list can
 * be read from outside the package; the credential fields stay package-private.
 */
package com.renlalin.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class AccountDetails {
    @SerializedName("result") String result;
    @SerializedName("vpn_username") String vpn_username;
    @SerializedName("vpn_password") String vpn_password;
    @SerializedName("username") String username;
    @SerializedName("password") String password;
    @SerializedName("message") String message;
    @SerializedName("error") String error;
    @SerializedName("product") public List<ServiceProduct> product;


    public final String getResult() {
        return result;
    }

    public final String getMessage() {
        return message;
    }
}

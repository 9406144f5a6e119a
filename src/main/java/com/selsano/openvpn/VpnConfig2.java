package com.selsano.openvpn;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Gson fills declared fields only, and this class declares none.
 */
public class VpnConfig2 implements Serializable {
    public static VpnConfig2 fromJson2(String jsonString) {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, VpnConfig2.class);
    }
}

/*
 * Gives a Gson-based factory that builds a ManagementInfo from a JSON string; the class declares
 * no fields.
 */
package com.selsano.openvpn;

import com.google.gson.Gson;

import java.io.Serializable;

public class ManagementInfo implements Serializable {
    public static ManagementInfo fromJson(String jsonString) {
        Gson gson = new Gson();
        return gson.fromJson(jsonString, ManagementInfo.class);
    }
}

/*
 * Gson type token for ArrayList<ServerInfo>, used by ServerListLoader to parse the cached list
 * after the timestamp request fails.
 */
package com.renlalin.vpnsdk;

import com.google.gson.reflect.TypeToken;
import com.renlalin.api.ServerInfo;

import java.util.ArrayList;

final class ServerListFailureTypeToken extends TypeToken<ArrayList<ServerInfo>> {

    private ServerListLoader outer;

    ServerListFailureTypeToken(ServerListLoader l) {
        outer = l;
    }
}

/*
 * Gson type token for ArrayList<ServerInfo>, used by ServerListLoader to parse the cached list
 * when the server has nothing newer.
 */
package com.renlalin.vpnsdk;

import com.google.gson.reflect.TypeToken;
import com.renlalin.api.ServerInfo;

import java.util.ArrayList;

final class ServerListTypeToken extends TypeToken<ArrayList<ServerInfo>> {
    private ServerListLoader outer;

    ServerListTypeToken(ServerListLoader l) {
        outer = l;
    }
}

package com.renlalin.api;

import java.util.List;

/**
 * This listener is designed to return the list of servers
 */
public interface ServerListListener {

    /**
     * This will call when server list is built
     */
    public void onServersLoaded(List<ServerInfo> serverlist);

    /**
     * This will call while the list comes back error
     */
    public void onError();
}

/*
 * Maps VPN state names to numeric codes through stateTable. The first request for a known name
 * creates its VpnState and caches it in a static map. Unknown names log an error and return
 * UNKNOWN, which has an empty label and code 0. Several names share a code; for example,
 * CONNECTING, WAIT and AUTH all give 1.
 */
package com.renlalin.vpnsdk;

import android.util.Log;

import java.util.HashMap;

public final class VpnState {
    private static final Object[][] stateTable = {
            {"CONNECTING", 1},
            {"WAIT", 1},
            {"AUTH", 1},
            {"GET_CONFIG", 2},
            {"TCP_CONNECT", 2},
            {"ASSIGN_IP", 2},
            {"ADD_ROUTES", 2},
            {"CONNECTED", 3},
            {"RECONNECTING", 4},
            {"EXITING", 0},
            {"FINISHED", 0}
    };
    public static final VpnState UNKNOWN = new VpnState("", 0);
    private int code;
    private String label;
    private static HashMap<String, VpnState> registry;

    private VpnState(String label, int code)
    {
        this.label = label;
        this.code = code;
        // The map is created here because UNKNOWN is built during class initialization, before the
        // later static fields; an initializer on registry would run afterwards and drop UNKNOWN's
        // entry.
        if (registry == null)
        {
            registry = new HashMap<String, VpnState>();
        }
        registry.put(this.label, this);
    }

    public static VpnState fromName(String name)
    {
        if (!VpnState.registry.containsKey(name))
        {
            for(Object[] item : stateTable)
            {
                if (item[0].toString().equals(name))
                {
                    return new VpnState(item[0].toString(), (Integer)item[1]);
                }
            }
            Log.e("VPN State", "Unknown state " + name);
            return VpnState.UNKNOWN;
        }
        else
        {
            return VpnState.registry.get(name);
        }
    }

    public int getCode()
    {
        return this.code;
    }

    @Override
    public String toString()
    {
        return this.label;
    }
}

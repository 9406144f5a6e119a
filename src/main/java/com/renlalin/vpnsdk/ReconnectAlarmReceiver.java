/*
 * Restarts an active VPN connection with the settings carried in the reconnect intent. If VPNSDK
 * is initialized, it asks for the status, and only when that succeeds with VPN_Status equal to 2
 * does it disconnect. The disconnect callback then applies the cipher and XOR settings and
 * connects to the given server, protocol and port. Chaining through callbacks makes the connect
 * run only after the disconnect has reported back.
 */
package com.renlalin.vpnsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Map;

public class ReconnectAlarmReceiver extends BroadcastReceiver {
    public ReconnectAlarmReceiver() {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d("RECONNECT", "Reconnect intent received. Server is " + intent.getStringExtra("serverName"));
        if (VPNSDK.isInitialized()) {
            Log.d("RECONNECT", "SDK Initialized");
            VPNSDK.CmdProc(VPNSDK.OVS_CMD_CODES.OVS_CMD_GET_STATUS, new VPNSDK.CommandNotifyCB() {
                @Override
                public void onNotify(int code, int err_code, Object cmd_data)
                {
                    if (err_code == VPNSDK.OVS_ERROR_CODES.OVS_ERR_OK)
                    {
                        Map<String, Object> data = (Map<String, Object>)cmd_data;
                        // Any other status, or a failed status request, leaves the connection as
                        // it is.
                        if (data.containsKey("VPN_Status") && (Integer)data.get("VPN_Status") == 2)
                        {
                            VPNSDK.CmdProc(VPNSDK.OVS_CMD_CODES.OVS_CMD_DISCONNECT, new VPNSDK.CommandNotifyCB() {
                                @Override
                                public void onNotify(int code, int err_code, Object cmd_data) {
                                    // Runs whatever err_code the disconnect reports. The ipv6_leak
                                    // and killSwitch extras default to 1 when absent.
                                    VPNSDK.CmdProc(VPNSDK.OVS_CMD_CODES.OVS_CMD_SET_ENCRYPTION, null, intent.getStringExtra("cipher"));
                                    VPNSDK.CmdProc(VPNSDK.OVS_CMD_CODES.OVS_CMD_ENABLE_XOR, null, intent.getBooleanExtra("xor", false));
                                    VPNSDK.CmdProc(VPNSDK.OVS_CMD_CODES.OVS_CMD_CONNECT, null,
                                            intent.getStringExtra("serverName"),
                                            intent.getStringExtra("serverProtocol"),
                                            intent.getStringExtra("serverPort"),
                                            intent.getIntExtra("ipv6_leak",1),
                                            intent.getIntExtra("killSwitch",1));
                                }
                            });
                        }
                    }
                }
            });

        }

    }
}

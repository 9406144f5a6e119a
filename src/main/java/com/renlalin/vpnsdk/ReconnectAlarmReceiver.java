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
            VPNSDK.CmdProc(5, new VPNSDK.CommandNotifyCB() {
                @Override
                public void onNotify(int msg_type, int cmd_type, Object cmd_data)
                {
                    if (cmd_type == 0)
                    {
                        Map<String, Object> data = (Map<String, Object>)cmd_data;
                        if (data.containsKey("VPN_Status") && (Integer)data.get("VPN_Status") == 2)
                        {
                            VPNSDK.CmdProc(4, new VPNSDK.CommandNotifyCB() {
                                @Override
                                public void onNotify(int msg_type, int cmd_type, Object cmd_data) {
                                    VPNSDK.CmdProc(14, null, intent.getStringExtra("cipher"));
                                    VPNSDK.CmdProc(29, null, intent.getBooleanExtra("xor", false));
                                    VPNSDK.CmdProc(3, null,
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

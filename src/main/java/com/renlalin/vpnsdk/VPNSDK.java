/*
 * Drives a VPN client through numbered commands and reports every outcome as a numbered
 * notification, with all state held in one static singleton. A host first calls InitOVSCore to
 * give a context and a JSON-string or typed callback. It then sends commands through CmdProc,
 * either as a code with positional arguments or as a JSON message. Each command runs on its own
 * thread in handleCommand, which checks named parameters through runParamCommand and calls the
 * VpnClient. Results, errors and VPN state changes all end in notifyListeners, which passes each
 * one to the registered callbacks and to one-shot callbacks waiting on that notify code. When
 * Android has not yet granted VPN permission, a connect first goes through the nested VPNActivity.
 */
package com.renlalin.vpnsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.renlalin.api.ActionListener;
import com.renlalin.api.ConnectListener;
import com.renlalin.api.CredentialsListener;
import com.renlalin.api.ServerInfo;
import com.renlalin.api.ServerListListener;
import com.renlalin.api.ServerResultListener;
import com.renlalin.api.StateListener;
import com.renlalin.api.ToggleListener;
import com.renlalin.api.TrafficListener;
import com.renlalin.vpnsdk.rest.ApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The public static methods are the entry points, and each forwards to the single static instance.
 * The instance methods and fields do the work and hold the connection settings, callbacks and
 * pending commands.
 */
public class VPNSDK {

    /**
     * Receives each notification after notifyListeners serializes it with Gson as a JSON object
     * with the keys code, err and data, e.g. {"code":8,"err":0,"data":{"VPN_Status":2}} for a
     * status answer.
     */
    public interface OVSNotifyCB {
        void onNotify(String s);
    }

    /**
     * Receives the same notifications without serialization: the notify code, an OVS_ERROR_CODES
     * value and the payload object. Depending on the code, the payload is a map, a map of lists, a
     * map of ServerInfo objects or null.
     */
    public interface CommandNotifyCB {
        void onNotify(int code, int err_code, Object data);
    }

    // Only relevent for OpenVPN
    private String cipher = "BF-CBC";
    /**
     * Set by OVS_CMD_ENABLE_XOR, either from a Boolean argument or as true only for the string
     * "enable".
     */
    private boolean xorEnabled = false;
    /**
     * Holds the kill_switch argument of OVS_CMD_CONNECT as an int. connectOpenVpn passes true to
     * the service only when it equals 1, so 0, 2 or any other value passes false.
     */
    private int killSwitch = 0;
    /**
     * Holds the ipv6_leak argument of OVS_CMD_CONNECT, converted from Double, Integer or a numeric
     * string in the same way as the kill switch.
     */
    private int ipv6Leak = 0;

    /**
     * Created when the class loads. Every static entry point and both static listeners reach the
     * fields through this one object, so there is one set of callbacks, pending commands and
     * connection settings for the whole class.
     */
    private static VPNSDK instance = new VPNSDK();
    /**
     * Turns credential events from the service into notifications, chosen by the type string.
     * "request" forwards the parsed data as OVS_NOTIFY_SEND_NOTIFICATION, "display" forwards a URL
     * as OVS_NOTIFY_SHOW_NOTIFICATION, and "expire" sends OVS_NOTIFY_EXPIRED. Any other type is
     * ignored.
     */
    private static CredentialsListener credentialsListener = new CredentialsListener() {
        @Override
        public void onCredentials(String type, String data) {
            if ("request".equals(type)) {
                // Gson reads the data string as a JSON object into a map. Input that is not valid
                // JSON throws here, and this listener does not catch the exception.
                Map<String, String> credentials = new Gson().fromJson(data, Map.class);
                instance.notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_SEND_NOTIFICATION, 0, credentials);
            } else if ("display".equals(type)) {
                // The URL travels under the key "url", with "window_size" always set to an empty
                // string, so the payload has the same two keys every time.
                Map<String, Object> notify = new HashMap<>();
                notify.put("url", data);
                notify.put("window_size", "");
                instance.notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_SHOW_NOTIFICATION, 0, notify);
            } else if ("expire".equals(type)) {
                // Sends an empty map rather than null, so a typed callback receives a data object
                // it can read without a null check.
                instance.notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_EXPIRED, 0, new HashMap<String, Object>());
            }
        }
    };

    /**
     * Handles every VPN state change the service reports, in one of two modes. While a status
     * query is pending, it answers that query once with a VPN_Status number. Otherwise it turns
     * the state code into a connecting, connected or disconnected notification.
     */
    private static ServerResultListener statusResultListener = new ServerResultListener() {
        @Override
        public void onResult(VpnState vpnState) {
            Log.d("VPNSDK", "State changed: "+vpnState.toString());
            // vpnStarting is true only after OVS_CMD_GET_STATUS, so exactly one state change after
            // that command is sent as the status answer.
            if (instance.vpnStarting) {
                int state = 5;
                // Chooses the VPN_Status number: null or code 0 gives 0, code 3 gives 2, then by
                // state name AUTH gives 5, ASSIGN_IP gives 6 and GET_CONFIG gives 7, and anything
                // else gives 1. For example, a state named ASSIGN_IP with code 2 gives
                // {VPN_Status: 6}. Every branch assigns a value, so the starting 5 is never
                // reported unchanged.
                if (vpnState == null || vpnState.getCode() == 0) {
                    state = 0;
                } else if (vpnState.getCode() == 3) {
                    state = 2;
                } else if ("AUTH".equals(vpnState.toString())) {
                    state = 5;
                } else if ("ASSIGN_IP".equals(vpnState.toString())) {
                    state = 6;
                } else if ("GET_CONFIG".equals(vpnState.toString())) {
                    state = 7;
                } else {
                    state = 1;
                }
                instance.notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_GET_STATUS, 0, toSingleEntryMap("VPN_Status", state));
                // Clearing the flag here means later state changes fall through to the switch
                // below until another status query sets it.
                instance.vpnStarting = false;
            } else {
                // Codes 1 and 2 both map to connecting, and codes outside 0 to 3 produce no
                // notification. These notifications also answer pending OVS_CMD_CONNECT and
                // OVS_CMD_DISCONNECT callbacks, whose specs list these notify codes.
                switch (vpnState.getCode()) {
                    case 0:
                        instance.notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_DISCONNECTED, 0, null);
                        break;
                    case 1:
                    case 2:
                        instance.notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECTING, 0, null);
                        break;
                    case 3:
                        instance.notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECTED, 0, null);
                        break;
                }
            }
        }
    };
    /**
     * Per-call callbacks registered by the positional CmdProc. Each one waits for the first
     * notification whose code is in its list and is then dropped. A copy-on-write list lets
     * notifyListeners iterate over it while command threads add entries.
     */
    private List<PendingCommand> pendingCommands = new CopyOnWriteArrayList<>();
    /**
     * Set by OVS_CMD_GET_STATUS and cleared by statusResultListener after it answers. Both happen
     * on different threads without synchronization.
     */
    private boolean vpnStarting = false;
    /**
     * Does all VPN, account, network and API work for this class. InitOVSCore initialises it and
     * attaches both listeners.
     */
    VpnClient service = new VpnClient();
    /**
     * Target of the last connect command. It is an address for OpenVPN and a server name for
     * IPsec, read by connectOpenVpn, connectIpsec and OVS_CMD_GET_CURRENT_PROFILE.
     */
    String serverIp;
    /**
     * Port from OVS_CMD_CONNECT as a decimal string, e.g. 443.0 parsed from JSON is stored as
     * "443". OVS_CMD_CHANGE_VPN_SERVER reuses it for its reconnect.
     */
    private String port;
    private String protocol;
    /**
     * Set by InitOVSCore. When it is an Activity, notifications run on its UI thread and the
     * permission screen opens in its task; otherwise a new task flag is added.
     */
    private Context context;
    /**
     * JSON-string callback set by the first InitOVSCore overload; it is skipped when null.
     */
    private OVSNotifyCB notifyCallback;
    /**
     * Typed callback set by the second InitOVSCore overload. It can coexist with the JSON
     * callback, and each non-null one receives every notification.
     */
    private CommandNotifyCB commandCallback;
/**
 * Values sent as the err field of each notification, where 0 means success. The codes are shared
 * across commands: OVS_ERR_MISSING_PARAMS also reports an invalid value, a rejected protocol, a
 * JSON parse failure or any exception thrown while handling a command.
 */
public static class OVS_ERROR_CODES {
    public static final int OVS_ERR_OK =                        0;
    public static final int OVS_ERR_MISSING_PARAMS =            1;
    public static final int OVS_ERR_WEB_API =                   2;
    public static final int OVS_ERR_RESP_INVALID =              3;
    public static final int OVS_ERR_LOGIN_FAILED =              4;
    public static final int OVS_ERR_INTERNET_DISCONNECTED =     5;
    public static final int OVS_ERR_FAILED_GET_DEVICEID =       6;
    public static final int OVS_ERR_PORT_CLOSED =               7;
    public static final int OVS_ERR_SET_FAILED =                8;
    public static final int OVS_ERR_FAILED_ADD_CLIENT = 9;
    public static final int OVS_ERR_VPN_DISCONNECTED = 10;
    /**
     * Sent when a login listener reports onEnabledChanged(false), and with
     * OVS_NOTIFY_VPN_DISCONNECTED when the user declines the VPN permission in VPNActivity.
     */
    public static final int OVS_ERR_NO_PERMISSION = 99;

}
    /**
     * Codes that identify each notification, numbered apart from the command codes. For example,
     * OVS_CMD_LOGOUT is 38 but is answered as OVS_NOTIFY_LOGOUT 46, and commandTable links each
     * command to its codes. The values have gaps and are not listed in numeric order, e.g.
     * OVS_NOTIFY_CHECK_PORT 11 follows 21.
     */
    public static class OVS_NOTIFY_CODES {
        public static final int OVS_NOTIFY_UNKNOWN =                0;
        public static final int OVS_NOTIFY_LOGIN =                  1;
        public static final int OVS_NOTIFY_GET_SERVLIST =           2;
        public static final int OVS_NOTIFY_VPN_CONNECTING =         3;
        public static final int OVS_NOTIFY_VPN_CONNECTED =          4;
        public static final int OVS_NOTIFY_VPN_DISCONNECTED =       5;
        public static final int OVS_NOTIFY_VPN_CONNECT_FAILED =     6;
        public static final int OVS_NOTIFY_VPN_ABNOMARLY_DISCONNECTED = 7;
        public static final int OVS_NOTIFY_GET_STATUS =             8;
        public static final int OVS_NOTIFY_CHECK_INTERNET =         9;
        public static final int OVS_NOTIFY_GET_DEVICEID =           10;
        public static final int OVS_NOTIFY_SET_API_DOMAIN =         12;
        public static final int OVS_NOTIFY_SET_API_KEY =            13;
        public static final int OVS_NOTIFY_GET_PING_RESULT =        14;
        public static final int OVS_NOTIFY_CHECK_AES =              15;
        public static final int OVS_NOTIFY_GET_BANDWIDTH =          16;
        public static final int OVS_NOTIFY_SET_ENCRYPTION =         17;
        public static final int OVS_NOTIFY_SET_IOCOUNT =            18;
        /**
         * Pushed repeatedly from the traffic listener that OVS_CMD_SET_IOCOUNT installs.
         * OVS_NOTIFY_IOCOUNT answers only the one-off OVS_CMD_IOCOUNT query.
         */
        public static final int OVS_NOTIFY_VPN_IOCOUNT =            19;
        public static final int OVS_NOTIFY_GET_CONNECTION_SPEED =   20;
        public static final int OVS_NOTIFY_GET_CURRENT_PROFILE =    21;
        public static final int OVS_NOTIFY_CHECK_PORT =             11;
        public static final int OVS_NOTIFY_GET_ACCOUNT_TYPE =       22;
        public static final int OVS_NOTIFY_GET_ACCOUNT_CREDENTIAL = 23;
        public static final int OVS_NOTIFY_GET_ACCOUNT_EXP_DATE =   24;
        public static final int OVS_NOTIFY_ADD_CLIENT =             25;
        public static final int OVS_NOTIFY_CLOSE_CLIENT =           26;
        public static final int OVS_NOTIFY_RESET_PASSWORD =         27;
        public static final int OVS_NOTIFY_LOGIN_REQUEST =          28;
        public static final int OVS_NOTIFY_GET_SERVLIST_BYGEO =     29;
        public static final int OVS_NOTIFY_GET_SERVLIST_BYCOUNTRY = 30;
        public static final int OVS_NOTIFY_START_NOTIFICATIONS =    31;
        public static final int OVS_NOTIFY_WRITE_NOTIFICATION_CONFIG = 32;
        public static final int OVS_NOTIFY_SEND_NOTIFICATION =      33;
        public static final int OVS_NOTIFY_ENABLE_XOR =             34;
        public static final int OVS_NOTIFY_SET_LOGGING =            35;
        public static final int OVS_NOTIFY_WAKEUP =                 36;
        public static final int OVS_NOTIFY_UNSECURE_WIFI =          37;
        public static final int OVS_NOTIFY_SHOW_NOTIFICATION =      43;
        public static final int OVS_NOTIFY_STOP_NOTIFICATIONS =     44;
        public static final int OVS_NOTIFY_EXPIRED =                45;
        public static final int OVS_NOTIFY_LOGOUT =                 46;
        public static final int OVS_NOTIFY_GET_LOGS =               53;
        public static final int OVS_NOTIFY_IOCOUNT =                52;
        public static final int OVS_NOTIFY_PAUSE =                  51;
        public static final int OVS_NOTIFY_POST_LOGS =              54;
        public static final int OVS_NOTIFY_DISALLOW_PACKAGES =      55;
        public static final int OVS_NOTIFY_CHANGE_PLAN =            50;
    }

    /**
     * Codes accepted by CmdProc. The positional CmdProc drops any code without a commandTable
     * entry, such as OVS_CMD_GET_CONNECTION_SPEED or OVS_CMD_UNKNOWN, and sends no notification.
     * The JSON CmdProc passes such a code to handleCommand, whose switch has no case for it.
     */
    public static class OVS_CMD_CODES {
        public static final int OVS_CMD_UNKNOWN =                0;
        public static final int OVS_CMD_LOGIN =                  1;
        public static final int OVS_CMD_GET_SERVLIST =           2;
        public static final int OVS_CMD_CONNECT =                3;
        public static final int OVS_CMD_DISCONNECT =             4;
        public static final int OVS_CMD_GET_STATUS =             5;
        public static final int OVS_CMD_CHECK_INTERNET =         6;
        public static final int OVS_CMD_GET_DEVICEID =           7;
        public static final int OVS_CMD_CHECK_PORT =             8;
        public static final int OVS_CMD_SET_API_DOMAIN =         9;
        public static final int OVS_CMD_SET_API_KEY =            10;
        public static final int OVS_CMD_GET_PING_RESULT =        11;
        public static final int OVS_CMD_CHECK_AES =              12;
        public static final int OVS_CMD_GET_BANDWIDTH =          13;
        public static final int OVS_CMD_SET_ENCRYPTION =         14;
        public static final int OVS_CMD_SET_IOCOUNT =            15;
        public static final int OVS_CMD_GET_CONNECTION_SPEED =   16;
        public static final int OVS_CMD_GET_CURRENT_PROFILE =    17;
        public static final int OVS_CMD_GET_ACCOUNT_TYPE =       18;
        public static final int OVS_CMD_GET_ACCOUNT_CREDENTIAL = 19;
        public static final int OVS_CMD_GET_ACCOUNT_EXP_DATE =   20;
        public static final int OVS_CMD_ADD_CLIENT =             21;
        public static final int OVS_CMD_CLOSE_CLIENT =           22;
        public static final int OVS_CMD_RESET_PASSWORD =         23;
        public static final int OVS_CMD_GET_SERVLIST_BYGEO =     24;
        public static final int OVS_CMD_GET_SERVLIST_BYCOUNTRY = 25;
        public static final int OVS_CMD_START_NOTIFICATIONS =    26;
        public static final int OVS_CMD_WRITE_NOTIFICATION_CONFIG = 27;
        public static final int OVS_CMD_ENABLE_XOR =             29;
        public static final int OVS_CMD_CONNECT_IKEV2 = 30;
        public static final int OVS_CMD_DISCONNECT_IKEV2 = 31;
        public static final int OVS_CMD_PAUSE = 28;
        public static final int OVS_CMD_SET_LOGGING = 33;
        public static final int OVS_CMD_IOCOUNT = 34;
        public static final int OVS_CMD_STOP_NOTIFICATIONS = 37;
        public static final int OVS_CMD_LOGOUT = 38;
        public static final int OVS_CMD_POST_LOGS = 39;
        public static final int OVS_CMD_GET_LOGS = 40;
        public static final int OVS_CMD_CHANGE_VPN_SERVER = 41;
        public static final int OVS_CMD_DISALLOW_PACKAGES = 42;
        public static final int OVS_CMD_CHANGE_PLAN = 50;
    }

    /**
     * For each command, the notify codes that answer it and its parameter names in positional
     * order. The positional CmdProc uses the names to build the parameter map and the codes to
     * register the caller's pending callback. handleCommand's catch block reports failures under
     * the first listed code.
     */
    private static Map<Integer, CommandSpec> commandTable;
    static {
        commandTable = new HashMap<>();
        // Positional arguments for login are username then password, e.g. CmdProc(OVS_CMD_LOGIN,
        // cb, "u", "p") builds {username: "u", password: "p"}.
        commandTable.put(OVS_CMD_CODES.OVS_CMD_LOGIN, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_LOGIN},
                new String[]{"username", "password"}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_GET_SERVLIST, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_GET_SERVLIST},
                new String[]{"premium"}));
        // A connect's pending callback is answered by the first of these five codes to arrive and
        // is then removed. For example, if the status listener reports code 1, the callback gets
        // OVS_NOTIFY_VPN_CONNECTING and never sees the later OVS_NOTIFY_VPN_CONNECTED.
        commandTable.put(OVS_CMD_CODES.OVS_CMD_CONNECT, new CommandSpec(new Integer[]{
                OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECTING,
                OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECTED,
                OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECT_FAILED,
                OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_DISCONNECTED,
                OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_ABNOMARLY_DISCONNECTED}, new String[] {"ip_addr", "proto", "port", "ipv6_leak", "kill_switch"}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_CONNECT_IKEV2, new CommandSpec(new Integer[]{
                OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECTING,
                OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECTED,
                OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECT_FAILED,
                OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_DISCONNECTED,
                OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_ABNOMARLY_DISCONNECTED}, new String[] {"server_name"}));
        // Positional order is ip_addr then server_name. handleCommand requires both keys but
        // connects using only ip_addr.
        commandTable.put(OVS_CMD_CODES.OVS_CMD_CHANGE_VPN_SERVER, new CommandSpec(new Integer[]{
                OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECTING,
                OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECTED,
                OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECT_FAILED,
                OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_DISCONNECTED,
                OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_ABNOMARLY_DISCONNECTED}, new String[] {"ip_addr", "server_name"}));
        // No notification is sent directly for a disconnect. The callback waits until the status
        // listener reports code 0 as OVS_NOTIFY_VPN_DISCONNECTED.
        commandTable.put(OVS_CMD_CODES.OVS_CMD_DISCONNECT, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_DISCONNECTED}, new String[] {}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_DISCONNECT_IKEV2, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_DISCONNECTED}, new String[] {}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_LOGOUT, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_LOGOUT}, new String[] {}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_DISALLOW_PACKAGES, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_DISALLOW_PACKAGES}, new String[] {"packages"}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_GET_SERVLIST_BYGEO, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_GET_SERVLIST_BYGEO}, new String[] {"premium"}));
        // Positional order is country then premium, but handleCommand requires only country and
        // treats a missing premium as true.
        commandTable.put(OVS_CMD_CODES.OVS_CMD_GET_SERVLIST_BYCOUNTRY, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_GET_SERVLIST_BYCOUNTRY}, new String[] {"country", "premium"}));
        // Answered through statusResultListener once the service reports its next state after
        // updateState.
        commandTable.put(OVS_CMD_CODES.OVS_CMD_GET_STATUS, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_GET_STATUS}, new String[] {}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_GET_DEVICEID, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_GET_DEVICEID}, new String[] {}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_CHECK_INTERNET, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_CHECK_INTERNET}, new String[] {}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_SET_API_DOMAIN, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_SET_API_DOMAIN}, new String[] {"api_domain"}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_SET_API_KEY, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_SET_API_KEY}, new String[] {"api_key"}));
        // The positional order here puts proto before port. The handler lists port first, but
        // runParamCommand looks values up by name, so the difference in order has no effect.
        commandTable.put(OVS_CMD_CODES.OVS_CMD_CHECK_PORT, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_CHECK_PORT}, new String[] {"ip_addr", "proto", "port"}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_CHECK_AES, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_CHECK_AES}, new String[] {}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_GET_PING_RESULT, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_GET_PING_RESULT}, new String[] {"ip_addr"}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_GET_BANDWIDTH, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_GET_BANDWIDTH}, new String[] {"ip_addr"}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_IOCOUNT, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_IOCOUNT}, new String[] {}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_SET_ENCRYPTION, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_SET_ENCRYPTION}, new String[] {"cipher"}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_SET_IOCOUNT, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_SET_IOCOUNT}, new String[] {"status"}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_GET_CURRENT_PROFILE, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_GET_CURRENT_PROFILE}, new String[] {}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_GET_ACCOUNT_TYPE, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_GET_ACCOUNT_TYPE}, new String[] {}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_GET_ACCOUNT_CREDENTIAL, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_GET_ACCOUNT_CREDENTIAL}, new String[] {}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_GET_ACCOUNT_EXP_DATE, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_GET_ACCOUNT_EXP_DATE}, new String[] {}));
        // Positional order is email, password, countrycode, type. The handler asks for email,
        // password, type, countrycode by name, so its args[3] is the country code.
        commandTable.put(OVS_CMD_CODES.OVS_CMD_ADD_CLIENT, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_ADD_CLIENT}, new String[] {"email", "password", "countrycode", "type"}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_CLOSE_CLIENT, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_CLOSE_CLIENT}, new String[] {"email"}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_RESET_PASSWORD, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_RESET_PASSWORD}, new String[] {"email"}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_START_NOTIFICATIONS, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_START_NOTIFICATIONS}, new String[] {}));
        // Both timestamps must be numbers, because the handler casts each to Number before writing
        // them.
        commandTable.put(OVS_CMD_CODES.OVS_CMD_WRITE_NOTIFICATION_CONFIG, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_WRITE_NOTIFICATION_CONFIG}, new String[] {"next_request_ts", "next_display_ts"}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_SET_LOGGING, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_SET_LOGGING}, new String[] {"status"}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_STOP_NOTIFICATIONS, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_STOP_NOTIFICATIONS}, new String[] {}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_GET_LOGS, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_GET_LOGS}, new String[] {}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_PAUSE, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_PAUSE}, new String[]{"status"}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_POST_LOGS, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_POST_LOGS}, new String[]{"data"}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_ENABLE_XOR, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_ENABLE_XOR}, new String[] {"status"}));
        commandTable.put(OVS_CMD_CODES.OVS_CMD_CHANGE_PLAN, new CommandSpec(new Integer[]{OVS_NOTIFY_CODES.OVS_NOTIFY_CHANGE_PLAN}, new String[] {"email", "type"}));
    }

    /**
     * Registers the JSON-string callback and sets up the service. It must run before any command,
     * since commands use the context, the initialised service and its listeners. It sets only
     * notifyCallback, leaving any typed callback in place.
     */
    public static int InitOVSCore(final OVSNotifyCB onNotify, Context context) {
        instance.notifyCallback = onNotify;
        instance.context = context;
        // The service is initialised before the listeners are attached, and both listeners are the
        // shared static ones, so state and credential events always go through notifyListeners.
        instance.service.init(context, "");
        instance.service.setStatusListener(statusResultListener);
        instance.service.setNotificationListener(credentialsListener);

        return 0;
    }

    /**
     * Same setup as the JSON overload but for the typed callback. Calling both overloads leaves
     * both callbacks registered.
     */
    public static int InitOVSCore(final CommandNotifyCB commandNotifyCB, Context context) {
        instance.commandCallback = commandNotifyCB;
        instance.context = context;
        instance.service.init(context, "");
        instance.service.setStatusListener(statusResultListener);
        instance.service.setNotificationListener(credentialsListener);

        return 0;
    }

    /**
     * Only unregisters and unbinds the service. The callbacks, pending commands and stored
     * connection settings stay on the instance.
     */
    public static void FinalizeOVSCore() {
        instance.service.unregisterAndUnbind();
    }

    protected static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Asks the service whether a VPN is active. The null checks make it return false rather than
     * throw when the instance or service is missing.
     */
    public static boolean isVpnActive() {
        return instance != null && instance.service != null && instance.service.isActive();
    }

    /**
     * Perform a command
     */
    public static void CmdProc(final int commandCode, CommandNotifyCB commandNotifyCB, Object... params) {
        // Filled from the positional arguments and captured by the command thread below. The map
        // is new for each call, so concurrent calls do not share parameters.
        final Map<String, Object> paramsMap = new HashMap<>();
        // An unknown code returns without registering a callback or starting a thread, so the
        // caller hears nothing back.
        if (commandTable.containsKey(commandCode)) {
            final CommandSpec spec = commandTable.get(commandCode);
            // The callback is queued before the command thread starts, so a fast notification
            // cannot arrive before it is registered. It matches any notification carrying one of
            // the spec's codes, including one caused by another command or by a state change.
            if (commandNotifyCB != null) {
                instance.pendingCommands.add(new PendingCommand(commandNotifyCB, spec.commandCodes));
            }
            // Maps argument i to name i and drops extra arguments. For example, CHECK_PORT with
            // ("host", "tcp", 443, "x") gives {ip_addr: "host", proto: "tcp", port: 443}. With too
            // few arguments, the missing names are absent and runParamCommand reports
            // OVS_ERR_MISSING_PARAMS.
            if (spec.paramNames != null && params != null) {
                for (int i=0; i<spec.paramNames.length; i++) {
                    if (i < params.length) {
                        paramsMap.put(spec.paramNames[i], params[i]);
                    }
                }
            }
            // Each command gets its own thread, so commands sent close together may run and finish
            // in any order.
            final Thread commandThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    instance.handleCommand(commandCode, paramsMap);
                }
            });
            commandThread.start();
        }
    }

    /**
     * Takes a JSON command message on a new thread. This overload registers no pending callback,
     * so only the callbacks from InitOVSCore receive the result.
     */
    public static void CmdProc(final String jsonString) {
        final Thread commandThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Gson fills cmd and data from the message. JSON numbers in the untyped data
                    // map arrive as Double, which is why the handlers convert Double values for
                    // ports and options.
                    IntentCredentials.CommandMessage commandMsg = new Gson().fromJson(jsonString, IntentCredentials.CommandMessage.class);
                    instance.handleCommand(commandMsg.cmd, commandMsg.data);
                } catch (Exception ex) {
                    // A parse failure or any other exception is reported as OVS_NOTIFY_UNKNOWN
                    // with OVS_ERR_MISSING_PARAMS, because the command code may not be known.
                    instance.notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_UNKNOWN, OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS, null);
                    ex.printStackTrace();
                }
            }
        });
        commandThread.start();
    }

    /**
     * Notify callback(s) when notifications are triggered
     */
    final void notifyListeners(final int code, final int errCode, final Object data) {
        // Wrapped in a Runnable so the same delivery can run either on an Activity's UI thread or
        // on the current thread. The order is: JSON callback, typed callback, then matching
        // pending callbacks.
        Runnable notifyRunnable = new Runnable() {
            @Override
            public void run() {
                if (notifyCallback != null) {
                    // A fresh map is serialized for each notification, so the JSON callback always
                    // receives code, err and data together.
                    HashMap<String, Object> notifyParams = new HashMap<>();
                    notifyParams.put("code", code);
                    notifyParams.put("err", errCode);
                    notifyParams.put("data", data);

                    notifyCallback.onNotify(new Gson().toJson(notifyParams));
                }
                if (commandCallback != null) {
                    commandCallback.onNotify(code, errCode, data);
                }

                // Matches are collected first and notified afterwards. A pending command counts
                // once even if several of its codes equal this one, because of the break.
                List<PendingCommand> resolvedCommands = new ArrayList<>();
                for (PendingCommand pendingCommand : pendingCommands) {
                    for (Integer pendingCode : pendingCommand.codes) {
                        if (pendingCode.intValue() == code) {
                            resolvedCommands.add(pendingCommand);
                            break;
                        }
                    }
                }
                // Each matched callback runs once and is then removed, so a connect callback does
                // not hear later state changes. A callback added while this loop runs is not
                // checked until the next notification.
                for (PendingCommand pendingCommand : resolvedCommands) {
                    pendingCommand.callback.onNotify(code, errCode, data);
                    pendingCommands.remove(pendingCommand);
                }
            }
        };
        // With an Activity context, delivery is posted to the UI thread and this method returns at
        // once. Otherwise the callbacks run synchronously on the calling thread, which is often a
        // command thread.
        if (context != null && context instanceof Activity) {
            ((Activity) context).runOnUiThread(notifyRunnable);
        } else {
            notifyRunnable.run();
        }
    }

    /**
     * Builds a one-key mutable map used as a payload, e.g. toSingleEntryMap("exp_date", d) gives
     * {exp_date: d}.
     */
    private static Map toSingleEntryMap(String key, Object value) {
        Map<String, Object> newMap = new HashMap<String, Object>();
        newMap.put(key, value);
        return newMap;
    }

    // Collects the named parameters and hands them to the handler; reports missing ones as an error
    private void runParamCommand(String[] paramNames, int notifyCode, Map<String, Object> params, IntentCredentials.CommandHandler commandHandler) {
        // A null map fails only when names are required. With no required names and a null map,
        // the loop below runs zero times and the handler gets an empty array.
        if (params == null && paramNames.length > 0) {
            notifyListeners(notifyCode, OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS, null);
        } else {
            Object[] paramValues = new Object[paramNames.length];
            for (int i=0; i<paramNames.length; i++) {
                // Only the key's presence is checked, so a key mapped to null passes with a null
                // value. OVS_CMD_POST_LOGS relies on this to choose a full log upload.
                if (params.containsKey(paramNames[i])) {
                    paramValues[i] = params.get(paramNames[i]);
                } else {
                    notifyListeners(notifyCode, OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS, null);
                    return;
                }
            }
            // A handler returns a response when it finishes synchronously, and that response is
            // sent under notifyCode. A null return means the handler or its asynchronous listener
            // sends the notification itself, so nothing is sent here.
            IntentCredentials.CommandResponse response = commandHandler.handle(notifyCode, paramValues);
            if (response != null) {
                notifyListeners(notifyCode, response.getCode(), response.getPayload());
            }
        }
    }

    /**
     * Runs one command on the thread started by CmdProc. Each case either answers at once through
     * notifyListeners, runs a handler through runParamCommand, or starts asynchronous service work
     * whose listener notifies later. Handlers receive the notify code as their commandCode
     * argument, so their notifications go out under notify codes.
     */
    private void handleCommand(final int commandCode, Map<String, Object> params) {
        try {
            switch (commandCode) {
                case OVS_CMD_CODES.OVS_CMD_LOGIN:
                    Log.d("VPNSDK", "Login command received");
                    // Login finishes asynchronously. The handler returns null, and the
                    // StateListener reports success or failure under OVS_NOTIFY_LOGIN.
                    runParamCommand(new String[]{"username", "password"}, OVS_NOTIFY_CODES.OVS_NOTIFY_LOGIN, params, new IntentCredentials.CommandHandler() {
                                @Override
                                public IntentCredentials.CommandResponse handle(final int commandCode, final Object[] args) {
                                    service.loadAccount((String) args[0], (String) args[1], new StateListener() {
                                        @Override
                                        public void onEnabledChanged(boolean invalidCredentials) {
                                            // A true flag reports OVS_ERR_LOGIN_FAILED, and false
                                            // reports OVS_ERR_NO_PERMISSION. Both results carry no
                                            // data.
                                            if (invalidCredentials) {
                                                notifyListeners(commandCode, OVS_ERROR_CODES.OVS_ERR_LOGIN_FAILED, null);
                                            } else {
                                                notifyListeners(commandCode, OVS_ERROR_CODES.OVS_ERR_NO_PERMISSION, null);
                                            }
                                        }

                                        @Override
                                        public void onStateChanged(AccountInfo account) {
                                            // The full account, including its password and expiry
                                            // fields, is copied into the result map under these
                                            // key names.
                                            Map<String, Object> accountMap = new HashMap<>();
                                            accountMap.put("email", account.email);
                                            accountMap.put("username", account.username);
                                            accountMap.put("password", account.password);
                                            accountMap.put("name", account.name);
                                            accountMap.put("nextduedate", account.nextDueDate);
                                            accountMap.put("status", account.status);
                                            accountMap.put("free", account.free);
                                            accountMap.put("debug", account.debug);
                                            accountMap.put("expired_ts", account.expiredTs);
                                            notifyListeners(commandCode, OVS_ERROR_CODES.OVS_ERR_OK, accountMap);
                                        }
                                    });
                                    return null;
                                }
                            }
                    );
                    break;
                case OVS_CMD_CODES.OVS_CMD_GET_ACCOUNT_CREDENTIAL:
                    // The three account queries answer from the stored session without contacting
                    // the server, and report OVS_ERR_LOGIN_FAILED when no session exists.
                    if (service.hasSession()) {
                        AccountInfo vpnSession = service.getSession();
                        Map<String, Object> credentialsMap = new HashMap<>();
                        credentialsMap.put("username", vpnSession.username);
                        credentialsMap.put("password", vpnSession.password);
                        notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_GET_ACCOUNT_CREDENTIAL, OVS_ERROR_CODES.OVS_ERR_OK, credentialsMap);
                    } else {
                        notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_GET_ACCOUNT_CREDENTIAL, OVS_ERROR_CODES.OVS_ERR_LOGIN_FAILED, null);
                    }
                    break;
                case OVS_CMD_CODES.OVS_CMD_GET_ACCOUNT_EXP_DATE:
                    if (service.hasSession()) {
                        String expDate = service.getSession().nextDueDate;
                        notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_GET_ACCOUNT_EXP_DATE, OVS_ERROR_CODES.OVS_ERR_OK, toSingleEntryMap("exp_date", expDate));
                    } else {
                        notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_GET_ACCOUNT_EXP_DATE, OVS_ERROR_CODES.OVS_ERR_LOGIN_FAILED, null);
                    }
                    break;
                case OVS_CMD_CODES.OVS_CMD_GET_ACCOUNT_TYPE:
                    if (service.hasSession()) {
                        notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_GET_ACCOUNT_TYPE, OVS_ERROR_CODES.OVS_ERR_OK, toSingleEntryMap("account_type", service.getSession().name));
                    } else {
                        notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_GET_ACCOUNT_TYPE, OVS_ERROR_CODES.OVS_ERR_LOGIN_FAILED, null);
                    }
                    break;
                case OVS_CMD_CODES.OVS_CMD_ADD_CLIENT:
                    // The type value is required but not passed on. The country code at args[3] is
                    // given to addClient.
                    runParamCommand(new String[]{"email", "password", "type", "countrycode"}, OVS_NOTIFY_CODES.OVS_NOTIFY_ADD_CLIENT, params, new IntentCredentials.CommandHandler() {
                                @Override
                                public IntentCredentials.CommandResponse handle(final int commandCode, final Object[] args) {
                                    service.addClient((String) args[0], (String) args[1], (String) args[3], new ActionListener() {
                                        @Override
                                        public void onComplete() {
                                            // On success, the email is sent back as username
                                            // together with the password, so the caller gets the
                                            // new client's login.
                                            Map<String, Object> resultMap = new HashMap<>();
                                            resultMap.put("result", "success");
                                            resultMap.put("username", args[0]);
                                            resultMap.put("password", args[1]);
                                            notifyListeners(commandCode, OVS_ERROR_CODES.OVS_ERR_OK, resultMap);
                                        }

                                        @Override
                                        public void onFailure(String message) {
                                            // Service failure messages are sent under the key
                                            // "err", with OVS_ERR_FAILED_ADD_CLIENT as the error
                                            // code.
                                            notifyListeners(commandCode, OVS_ERROR_CODES.OVS_ERR_FAILED_ADD_CLIENT, toSingleEntryMap("err", message));
                                        }
                                    });
                                    return null;
                                }
                            }
                    );
                    break;
                case OVS_CMD_CODES.OVS_CMD_CHANGE_PLAN:
                    // Upgrades the account identified by email to the given type. A failure
                    // message is returned under the key "message", unlike the other account
                    // commands, which use "err".
                    runParamCommand(new String[]{"email", "type"}, OVS_NOTIFY_CODES.OVS_NOTIFY_CHANGE_PLAN, params, new IntentCredentials.CommandHandler() {
                                @Override
                                public IntentCredentials.CommandResponse handle(final int commandCode, final Object[] args) {
                                    service.upgradeProduct((String) args[0], (String) args[1], new ActionListener() {
                                        @Override
                                        public void onComplete() {
                                            notifyListeners(commandCode, OVS_ERROR_CODES.OVS_ERR_OK, null);
                                        }

                                        @Override
                                        public void onFailure(String message) {
                                            Map<String, String> data = new HashMap<String, String>();
                                            data.put("message", message);
                                            notifyListeners(commandCode, OVS_ERROR_CODES.OVS_ERR_WEB_API, data);
                                        }
                                    });
                                    return null;
                                }
                            }
                    );
                    break;
                case OVS_CMD_CODES.OVS_CMD_CLOSE_CLIENT:
                    // Close-client and reset-password both take only an email. They report
                    // OVS_ERR_OK on completion and OVS_ERR_WEB_API with the failure message under
                    // "err".
                    runParamCommand(new String[]{"email"}, OVS_NOTIFY_CODES.OVS_NOTIFY_CLOSE_CLIENT, params, new IntentCredentials.CommandHandler() {
                                @Override
                                public IntentCredentials.CommandResponse handle(final int commandCode, final Object[] args) {
                                    service.closeClient((String) args[0], new ActionListener() {
                                        @Override
                                        public void onComplete() {
                                            notifyListeners(commandCode, OVS_ERROR_CODES.OVS_ERR_OK, null);
                                        }

                                        @Override
                                        public void onFailure(String message) {
                                            notifyListeners(commandCode, OVS_ERROR_CODES.OVS_ERR_WEB_API, toSingleEntryMap("err", message));
                                        }
                                    });
                                    return null;
                                }
                            }
                    );
                    break;
                case OVS_CMD_CODES.OVS_CMD_RESET_PASSWORD:
                    runParamCommand(new String[]{"email"}, OVS_NOTIFY_CODES.OVS_NOTIFY_RESET_PASSWORD, params, new IntentCredentials.CommandHandler() {
                                @Override
                                public IntentCredentials.CommandResponse handle(final int commandCode, final Object[] args) {
                                    service.resetPassword((String) args[0], new ActionListener() {
                                        @Override
                                        public void onComplete() {
                                            notifyListeners(commandCode, OVS_ERROR_CODES.OVS_ERR_OK, null);
                                        }

                                        @Override
                                        public void onFailure(String message) {
                                            notifyListeners(commandCode, OVS_ERROR_CODES.OVS_ERR_WEB_API, toSingleEntryMap("err", message));
                                        }
                                    });
                                    return null;
                                }
                            }
                    );
                    break;
                case OVS_CMD_CODES.OVS_CMD_GET_DEVICEID:
                    // Answers at once with the Android ID that the service reads, under the key
                    // "device_id".
                    notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_GET_DEVICEID, OVS_ERROR_CODES.OVS_ERR_OK,
                            toSingleEntryMap("device_id", service.getAndroidId()));
                    break;
                case OVS_CMD_CODES.OVS_CMD_CONNECT:
                    // required params
                    // ip_addr String
                    // proto String
                    // port int
                    runParamCommand(new String[]{"ip_addr", "proto", "port", "ipv6_leak", "kill_switch"}, OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECT_FAILED, params, new IntentCredentials.CommandHandler() {
                                @Override
                                public IntentCredentials.CommandResponse handle(int commandCode, Object[] rawArgs) {
                                    // Missing connect parameters are reported as
                                    // OVS_NOTIFY_VPN_CONNECT_FAILED with OVS_ERR_MISSING_PARAMS,
                                    // which also answers a pending connect callback.
                                    String portVal;
                                    int optionVal;
                                    // The port is turned into a decimal string: 443.0 (Double from
                                    // JSON) gives "443", 443 (Integer) gives "443", and anything
                                    // else uses toString, e.g. "443" stays "443".
                                    if (rawArgs[2] instanceof Double) {
                                        portVal = Integer.toString(((Double) rawArgs[2]).intValue());
                                    } else if (rawArgs[2] instanceof Integer) {
                                        portVal = Integer.toString(((Integer) rawArgs[2]).intValue());
                                    } else {
                                        portVal = rawArgs[2].toString();
                                    }
                                    // The target, port and protocol are stored on the instance
                                    // before the permission check, because VPNActivity later
                                    // connects from these fields after the user answers.
                                    serverIp = (String) rawArgs[0];
                                    port = portVal;
                                    protocol = (String) rawArgs[1];
                                    // A Double or Integer is truncated to an int, and any other
                                    // value is parsed from its text. For example, "1" gives 1,
                                    // while a non-numeric string throws and handleCommand's catch
                                    // reports it.
                                    if (rawArgs[4] instanceof Double) {
                                        optionVal = ((Double) rawArgs[4]).intValue();
                                    } else if (rawArgs[4] instanceof Integer) {
                                        optionVal = (Integer) rawArgs[4];
                                    } else {
                                        optionVal = Integer.parseInt(rawArgs[4].toString());
                                    }
                                    killSwitch = optionVal;
                                    if (rawArgs[3] instanceof Double) {
                                        optionVal = ((Double) rawArgs[3]).intValue();
                                    } else if (rawArgs[3] instanceof Integer) {
                                        optionVal = (Integer) rawArgs[3];
                                    } else {
                                        optionVal = Integer.parseInt(rawArgs[3].toString());
                                    }
                                    ipv6Leak = optionVal;
                                    // VpnService.prepare returns null once the app holds VPN
                                    // permission, so the connection starts here directly;
                                    // otherwise the user is asked first.
                                    Intent intentPrepare = VpnService.prepare(context);
                                    if (intentPrepare != null) {
                                        // No "VPN" extra is set, so VPNActivity uses request code
                                        // 999 and calls connectOpenVpn after permission is
                                        // granted.
                                        final Intent newIntent = new Intent(context, VPNActivity.class);
                                        startPermissionActivity(newIntent);
                                    } else {
                                        connectOpenVpn();
                                    }
                                    return null;
                                }
                            }
                    );
                    break;
                case OVS_CMD_CODES.OVS_CMD_CONNECT_IKEV2:
                    // required params
                    // server_name String
                    runParamCommand(new String[]{"server_name"}, OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECT_FAILED, params, new IntentCredentials.CommandHandler() {
                                @Override
                                public IntentCredentials.CommandResponse handle(int commandCode, Object[] rawArgs) {
                                    // For IPsec, the server name is stored in serverIp, which
                                    // connectIpsec passes to the service as the host.
                                    serverIp = (String) rawArgs[0];
                                    Intent intentPrepare = VpnService.prepare(context);
                                    if (intentPrepare != null) {
                                        final Intent newIntent = new Intent(context, VPNActivity.class);
                                        // The extra 998 makes VPNActivity use that request code
                                        // and call connectIpsec instead of connectOpenVpn once
                                        // permission is granted.
                                        newIntent.putExtra("VPN", 998);
                                        startPermissionActivity(newIntent);
                                    } else {
                                        connectIpsec();
                                    }
                                    return null;
                                }
                            }
                    );
                    break;
                case OVS_CMD_CODES.OVS_CMD_DISCONNECT:
                    // Both disconnect commands call the same service method. Their result arrives
                    // later as OVS_NOTIFY_VPN_DISCONNECTED from the status listener.
                    service.disconnect();
                    break;
                case OVS_CMD_CODES.OVS_CMD_DISCONNECT_IKEV2:
                    service.disconnect();
                    break;
                case OVS_CMD_CODES.OVS_CMD_GET_STATUS:
                    // The next state change is reported as the status
                    vpnStarting = true;
                    // The flag is set before the state refresh, so the resulting state reaches
                    // statusResultListener in query mode.
                    service.updateState();
                    break;
                case OVS_CMD_CODES.OVS_CMD_DISALLOW_PACKAGES:
                    // The packages value is passed to setProfile as one string, and success is
                    // reported at once.
                    runParamCommand(new String[]{"packages"}, OVS_NOTIFY_CODES.OVS_NOTIFY_DISALLOW_PACKAGES, params, new IntentCredentials.CommandHandler() {
                                @Override
                                public IntentCredentials.CommandResponse handle(int commandCode, Object[] args) {
                                    service.setProfile((String) args[0]);
                                    return new IntentCredentials.CommandResponse(OVS_ERROR_CODES.OVS_ERR_OK);
                                }
                            });
                    break;
                case OVS_CMD_CODES.OVS_CMD_CHANGE_VPN_SERVER:
                    // Switches server by disconnecting and reconnecting to ip_addr. It reuses the
                    // protocol, port, cipher and kill switch stored by the last connect.
                    // server_name must be present but is not used.
                    runParamCommand(new String[]{"ip_addr", "server_name"}, OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECT_FAILED, params, new IntentCredentials.CommandHandler() {
                                @Override
                                public IntentCredentials.CommandResponse handle(int commandCode, Object[] rawArgs) {
                                    serverIp = (String) rawArgs[0];
                                    service.disconnect();
                                    // The wait runs on its own thread so this command thread can
                                    // return, and the handler returns null so nothing is sent
                                    // until the state listener reports.
                                    Thread connectThread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Wait until vpn is disconnected
                                            while (service.isActive()) {
                                                try {
                                                    // Checks every 100 ms. An interrupt is only logged,
                                                    // and the loop keeps polling until the service is
                                                    // inactive.
                                                    Thread.sleep(100);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            connectOpenVpn();
                                        }
                                    });
                                    connectThread.start();
                                    return null;
                                }
                            }
                    );
                    break;
                case OVS_CMD_CODES.OVS_CMD_ENABLE_XOR:
                    runParamCommand(new String[]{"status"}, OVS_NOTIFY_CODES.OVS_NOTIFY_ENABLE_XOR, params, new IntentCredentials.CommandHandler() {
                        @Override
                        public IntentCredentials.CommandResponse handle(int commandCode, Object[] args) {
                            // A Boolean sets the value directly. Any other value enables XOR only
                            // if it equals "enable", so "disable", "true" or 1 all disable it.
                            if (args[0] instanceof Boolean) {
                                xorEnabled = (Boolean) args[0];
                            } else {
                                xorEnabled = "enable".equals(args[0]);
                            }
                            return new IntentCredentials.CommandResponse(OVS_ERROR_CODES.OVS_ERR_OK);
                        }
                    });
                    break;
                case OVS_CMD_CODES.OVS_CMD_GET_CURRENT_PROFILE:
                    // Reports the settings stored by the last connect, not settings read from the
                    // service, and only while the service is active. After an IPsec connect,
                    // server_ip holds the server name.
                    if (service.isActive()) {
                        // Return profile info
                        Map<String, String> profileInfo = new HashMap<>();
                        profileInfo.put("server_ip", serverIp);
                        profileInfo.put("protocol", protocol);
                        profileInfo.put("server_port", port);
                        notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_GET_CURRENT_PROFILE, OVS_ERROR_CODES.OVS_ERR_OK, profileInfo);
                    } else {
                        notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_GET_CURRENT_PROFILE, OVS_ERROR_CODES.OVS_ERR_VPN_DISCONNECTED, null);
                    }
                    break;
                case OVS_CMD_CODES.OVS_CMD_GET_SERVLIST:
                    // A missing premium flag means true. A present value must be a Boolean,
                    // otherwise the cast throws and the catch block reports
                    // OVS_ERR_MISSING_PARAMS.
                    boolean premium = params != null && params.containsKey("premium") ? ((Boolean) params.get("premium")).booleanValue() : true;
                    service.fetchServerList(premium, new ServerListListener() {
                        @Override
                        public void onServersLoaded(List<ServerInfo> servers) {
                            // Build Map and return result to listener
                            Map<String, List<Map<String, Object>>> serverListMap = new LinkedHashMap<>();
                            // Each server becomes a list of four one-key maps: ip, tcp_ports,
                            // upd_ports and flag. The lists are keyed by server name in the order
                            // they were loaded.
                            for (ServerInfo server : servers) {
                                List<Map<String, Object>> serverInfoList = new ArrayList<>();
                                serverInfoList.add(toSingleEntryMap("ip", server.getIp()));
                                serverInfoList.add(toSingleEntryMap("tcp_ports", server.getCipherTcpPorts()));
                                serverInfoList.add(toSingleEntryMap("upd_ports", server.getCipherUdpPorts()));
                                serverInfoList.add(toSingleEntryMap("flag", server.getFlagUrl()));
                                // Two servers with the same name share one key. The later server's
                                // list replaces the earlier one, which keeps its first position in
                                // the map.
                                serverListMap.put(server.getName(), serverInfoList);
                            }
                            notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_GET_SERVLIST, OVS_ERROR_CODES.OVS_ERR_OK, serverListMap);
                        }

                        @Override
                        public void onError() {
                            notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_GET_SERVLIST, OVS_ERROR_CODES.OVS_ERR_WEB_API, null);
                        }
                    });
                    break;
                case OVS_CMD_CODES.OVS_CMD_GET_SERVLIST_BYCOUNTRY:
                    // Computed before runParamCommand and captured by the handler below. A missing
                    // premium flag means true.
                    boolean allServers = params != null && params.containsKey("premium") ? ((Boolean) params.get("premium")).booleanValue() : true;
                    // Only country is required, so a message with just a country still fetches the
                    // list with premium treated as true.
                    runParamCommand(new String[]{"country"}, OVS_NOTIFY_CODES.OVS_NOTIFY_GET_SERVLIST_BYCOUNTRY, params, new IntentCredentials.CommandHandler() {
                            @Override
                            public IntentCredentials.CommandResponse handle(final int commandCode, final Object[] args) {
                                service.fetchServerList(allServers, new ServerListListener() {
                                    @Override
                                    public void onServersLoaded(List<ServerInfo> servers) {
                                        // Build Map and return result to listener
                                        Map<String, ServerInfo> serverListMap = new LinkedHashMap<>();
                                        for (ServerInfo server : servers) {
                                            // Keeps servers whose country equals the argument
                                            // exactly, including case. The ServerInfo objects are
                                            // keyed by IP, so duplicate IPs keep the last server.
                                            if (server.getCountry().equals(args[0])) {
                                                serverListMap.put(server.getIp(), server);
                                            }
                                        }
                                        notifyListeners(commandCode, OVS_ERROR_CODES.OVS_ERR_OK, serverListMap);
                                    }

                                    @Override
                                    public void onError() {
                                        notifyListeners(commandCode, OVS_ERROR_CODES.OVS_ERR_WEB_API, null);
                                    }
                                });
                                return null;
                            }
                        });
                    break;
                case OVS_CMD_CODES.OVS_CMD_GET_SERVLIST_BYGEO:
                    // Returns every fetched server as ServerInfo objects keyed by IP, with no
                    // filtering. A later server with the same IP replaces an earlier one.
                    boolean premiumServers = params != null && params.containsKey("premium") ? ((Boolean) params.get("premium")).booleanValue() : true;
                    service.fetchServerList(premiumServers, new ServerListListener() {
                        @Override
                        public void onServersLoaded(List<ServerInfo> servers) {
                            // Build Map and return result to listener
                            Map<String, ServerInfo> serverListMap = new LinkedHashMap<>();
                            for (ServerInfo server : servers) {
                                serverListMap.put(server.getIp(), server);
                            }
                            notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_GET_SERVLIST_BYGEO, OVS_ERROR_CODES.OVS_ERR_OK, serverListMap);
                        }

                        @Override
                        public void onError() {
                            notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_GET_SERVLIST_BYGEO, OVS_ERROR_CODES.OVS_ERR_WEB_API, null);
                        }
                    });
                    break;
                case OVS_CMD_CODES.OVS_CMD_SET_LOGGING:
                    runParamCommand(new String[]{"status"}, OVS_NOTIFY_CODES.OVS_NOTIFY_SET_LOGGING, params, new IntentCredentials.CommandHandler() {
                            @Override
                            public IntentCredentials.CommandResponse handle(final int commandCode, final Object[] args) {
                                // The value must be the string "enable" or "disable". Any other
                                // string returns OVS_ERR_MISSING_PARAMS, and a non-string throws
                                // on the cast and is reported by the catch block.
                                String stateName = (String) args[0];
                                if (!"enable".equals(stateName) && !"disable".equals(stateName)) {
                                    // invalid state value
                                    return new IntentCredentials.CommandResponse(OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS);
                                }
                                ApiClient.setLoggingEnabled("enable".equals(stateName));
                                return new IntentCredentials.CommandResponse(OVS_ERROR_CODES.OVS_ERR_OK);
                            }
                        });
                    break;
                case OVS_CMD_CODES.OVS_CMD_CHECK_AES:
                    notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_CHECK_AES, OVS_ERROR_CODES.OVS_ERR_OK,
                            toSingleEntryMap("AES_Support", service.supportsAes()));
                    break;
                case OVS_CMD_CODES.OVS_CMD_CHECK_INTERNET:
                    // The result is carried only in the error code: OVS_ERR_OK or
                    // OVS_ERR_INTERNET_DISCONNECTED, with no data.
                    if (service.isNetworkAvailable()) {
                        notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_CHECK_INTERNET, OVS_ERROR_CODES.OVS_ERR_OK, null);
                    } else {
                        notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_CHECK_INTERNET, OVS_ERROR_CODES.OVS_ERR_INTERNET_DISCONNECTED, null);
                    }
                    break;
                case OVS_CMD_CODES.OVS_CMD_CHECK_PORT:
                    runParamCommand(new String[]{"ip_addr", "port", "proto"}, OVS_NOTIFY_CODES.OVS_NOTIFY_CHECK_PORT, params, new IntentCredentials.CommandHandler() {
                            @Override
                            public IntentCredentials.CommandResponse handle(final int commandCode, final Object[] args) {
                                // Only "tcp" is accepted. Any other protocol returns
                                // OVS_ERR_MISSING_PARAMS without probing the port.
                                if (!"tcp".equals(args[2])) {
                                    return new IntentCredentials.CommandResponse(OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS);
                                }
                                int port;
                                if (args[1] instanceof Double) {
                                    port = ((Double) args[1]).intValue();
                                } else if (args[1] instanceof Integer) {
                                    port = ((Integer) args[1]).intValue();
                                } else {
                                    port = Integer.parseInt(args[1].toString());
                                }
                                // The probe runs synchronously on the command thread. Its result
                                // becomes OVS_ERR_OK or OVS_ERR_PORT_CLOSED under
                                // OVS_NOTIFY_CHECK_PORT.
                                if (VpnClient.isPortOpen((String) args[0], port)) {
                                    return new IntentCredentials.CommandResponse(OVS_ERROR_CODES.OVS_ERR_OK);
                                } else {
                                    return new IntentCredentials.CommandResponse(OVS_ERROR_CODES.OVS_ERR_PORT_CLOSED);
                                }
                            }
                        });
                    break;
                case OVS_CMD_CODES.OVS_CMD_SET_API_DOMAIN:
                    runParamCommand(new String[]{"api_domain"}, OVS_NOTIFY_CODES.OVS_NOTIFY_SET_API_DOMAIN, params, new IntentCredentials.CommandHandler() {
                            @Override
                            public IntentCredentials.CommandResponse handle(int commandCode, Object[] args) {
                                service.setBaseUrl((String) args[0]);
                                return new IntentCredentials.CommandResponse(OVS_ERROR_CODES.OVS_ERR_OK);
                            }
                        });
                    break;
                case OVS_CMD_CODES.OVS_CMD_SET_API_KEY:
                    runParamCommand(new String[]{"api_key"}, OVS_NOTIFY_CODES.OVS_NOTIFY_SET_API_KEY, params, new IntentCredentials.CommandHandler() {
                            @Override
                            public IntentCredentials.CommandResponse handle(int commandCode, Object[] args) {
                                service.setApiKey((String) args[0]);
                                return new IntentCredentials.CommandResponse(OVS_ERROR_CODES.OVS_ERR_OK);
                            }
                        });
                    break;
                case OVS_CMD_CODES.OVS_CMD_GET_PING_RESULT:
                    runParamCommand(new String[]{"ip_addr"}, OVS_NOTIFY_CODES.OVS_NOTIFY_GET_PING_RESULT, params, new IntentCredentials.CommandHandler() {
                                @Override
                                public IntentCredentials.CommandResponse handle(int commandCode, Object[] args) {
                                    // Ping the server ip and return the result
                                    String host = (String) args[0];
                                    // average time, statistics line, packet loss
                                    String[] pingResult = new String[3];
                                    // Runs the system ping with a count of 4 and parses its text
                                    // output. The command thread blocks until ping exits.
                                    String output = VpnClient.runCommand("/system/bin/ping", "-c " + 4, host);
                                    double defaultTime = SdkConstants.threshold;
                                    // Finds four slash-separated tokens between whitespace, which
                                    // matches the summary line of ping's round-trip statistics
                                    // (min/avg/max/mdev).
                                    Pattern statsPattern = Pattern.compile("\\s\\S+/\\S+/\\S+/\\S+\\s");
                                    Pattern lossPattern = Pattern.compile("\\d+%\\spacket\\sloss");
                                    Pattern numberPattern = Pattern.compile("\\d+");
                                    if (!TextUtils.isEmpty(output)) {
                                        Matcher statsMatcher = statsPattern.matcher(output);
                                        String loss = "";
                                        String stats = "";
                                        // Keeps the last match. The header " min/avg/max/mdev "
                                        // also matches, but the numeric line follows it, so the
                                        // numbers win.
                                        while (statsMatcher.find()) {
                                            stats = statsMatcher.group();
                                        }
                                        if (!TextUtils.isEmpty(stats)) {
                                            pingResult[1] = stats.trim();
                                            // For example, " 10.1/12.3/15.0/1.2 " splits into "
                                            // 10.1", "12.3", "15.0" and "1.2 ". Part 1, "12.3", is
                                            // the average round-trip time and is kept untrimmed as
                                            // text.
                                            String[] statParts = stats.split("/");
                                            if (statParts != null && statParts.length > 2) {
                                                pingResult[0] = statParts[1];
                                            }
                                        }
                                        // Takes the last "N% packet loss" phrase, then the last
                                        // number in it, e.g. "25% packet loss" gives "25".
                                        Matcher lossMatcher = lossPattern.matcher(output);
                                        String lossText = "";
                                        while (lossMatcher.find()) {
                                            lossText = lossMatcher.group();
                                        }
                                        if (!TextUtils.isEmpty(lossText)) {
                                            Matcher numberMatcher = numberPattern.matcher(lossText);
                                            while (numberMatcher.find()) {
                                                loss = numberMatcher.group();
                                            }
                                            if (!TextUtils.isEmpty(loss)) {
                                                pingResult[2] = loss;
                                            }
                                        }
                                    }
                                    // Without an average time, such as when ping fails or prints
                                    // nothing, the command reports OVS_ERR_WEB_API. Otherwise it
                                    // returns the IP and the time string.
                                    if (pingResult[0] == null) {
                                        return new IntentCredentials.CommandResponse(OVS_ERROR_CODES.OVS_ERR_WEB_API);
                                    }
                                    Map<String, Object> resultMap = new HashMap<>();
                                    resultMap.put("ip_addr", args[0]);
                                    resultMap.put("time", pingResult[0]);
                                    return new IntentCredentials.CommandResponse(OVS_ERROR_CODES.OVS_ERR_OK, resultMap);
                                }
                        });
                    break;
                case OVS_CMD_CODES.OVS_CMD_GET_BANDWIDTH:
                    runParamCommand(new String[]{"ip_addr"}, OVS_NOTIFY_CODES.OVS_NOTIFY_GET_BANDWIDTH, params, new IntentCredentials.CommandHandler() {
                                @Override
                                public IntentCredentials.CommandResponse handle(int commandCode, Object[] args) {
                                    // Check the bandwidth and return a map with the result
                                    service.checkBandwidth((String) args[0], new ConnectListener() {
                                        @Override
                                        public void onConnected() {
                                            notifyListeners(commandCode, OVS_ERROR_CODES.OVS_ERR_WEB_API, null);
                                        }

                                        @Override
                                        public void onConnectFailed(String message) {
                                            notifyListeners(commandCode, OVS_ERROR_CODES.OVS_ERR_OK, toSingleEntryMap("bandwidth", message));
                                        }
                                    });
                                    // Returns null, so the listener callbacks send the result
                                    // under OVS_NOTIFY_GET_BANDWIDTH.
                                    return null;
                                }
                        });
                    break;
                case OVS_CMD_CODES.OVS_CMD_SET_ENCRYPTION:
                    runParamCommand(new String[]{"cipher"}, OVS_NOTIFY_CODES.OVS_NOTIFY_SET_ENCRYPTION, params, new IntentCredentials.CommandHandler() {
                                @Override
                                public IntentCredentials.CommandResponse handle(int commandCode, Object[] args) {
                                    // The cipher is used only on the next OpenVPN connect.
                                    // connectOpenVpn pairs BF-CBC with SHA1 and any other cipher
                                    // with SHA512.
                                    cipher = (String) args[0];
                                    return new IntentCredentials.CommandResponse(OVS_ERROR_CODES.OVS_ERR_OK);
                                }
                        });
                    break;
                case OVS_CMD_CODES.OVS_CMD_SET_IOCOUNT: {
                    // One object both handles the command and serves as the traffic listener it
                    // installs. A new instance is created for each call, and a later call with
                    // false clears whichever listener is installed.
                    class ByteCountHandler implements TrafficListener, IntentCredentials.CommandHandler {
                        @Override
                        public IntentCredentials.CommandResponse handle(int commandCode, Object[] args) {
                            if ((Boolean) args[0]) {
                                // The status must be a Boolean. True installs this handler so
                                // traffic updates flow as OVS_NOTIFY_VPN_IOCOUNT, and false
                                // removes the listener.
                                service.setByteCountListener(this);
                            } else {
                                service.setByteCountListener(null);
                            }
                            return new IntentCredentials.CommandResponse(OVS_ERROR_CODES.OVS_ERR_OK);
                        }

                        @Override
                        public void onTraffic(long in, long out, long diffIn, long diffOut) {
                            // Reports the in and out totals as data_in and data_out, and the
                            // differences since the last update as speed_in and speed_out.
                            Map<String, Object> vpnBytes = new HashMap<>();
                            vpnBytes.put("data_in", in);
                            vpnBytes.put("speed_in", diffIn);
                            vpnBytes.put("data_out", out);
                            vpnBytes.put("speed_out", diffOut);
                            notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_IOCOUNT, OVS_ERROR_CODES.OVS_ERR_OK, vpnBytes);
                        }
                    }
                    runParamCommand(new String[]{"status"}, OVS_NOTIFY_CODES.OVS_NOTIFY_SET_IOCOUNT, params, new ByteCountHandler());
                    break;
                }
                case OVS_CMD_CODES.OVS_CMD_IOCOUNT:
                    // Takes no parameters. The handler sends the byte totals itself and returns
                    // null, so only one notification goes out.
                    runParamCommand(new String[]{}, OVS_NOTIFY_CODES.OVS_NOTIFY_IOCOUNT, params, new IntentCredentials.CommandHandler() {
                                @Override
                                public IntentCredentials.CommandResponse handle(int commandCode, Object[] args) {
                                    Map<String, Object> vpnBytes = new HashMap<>();
                                    vpnBytes.put("data_in", instance.service.getBytesIn());
                                    vpnBytes.put("data_out", instance.service.getBytesOut());
                                    notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_IOCOUNT, OVS_ERROR_CODES.OVS_ERR_OK, vpnBytes);
                                    return null;
                                }
                        });
                    break;
                case OVS_CMD_CODES.OVS_CMD_GET_LOGS:
                    runParamCommand(new String[]{}, OVS_NOTIFY_CODES.OVS_NOTIFY_GET_LOGS, params, new IntentCredentials.CommandHandler() {
                            @Override
                            public IntentCredentials.CommandResponse handle(final int commandCode, final Object[] args) {
                                // The service log is returned as one value under "data" in an OK
                                // response.
                                return new IntentCredentials.CommandResponse(OVS_ERROR_CODES.OVS_ERR_OK, toSingleEntryMap("data", service.readLog()));
                            }
                        });
                    break;
                case OVS_CMD_CODES.OVS_CMD_POST_LOGS:
                    // The listener is shared by both upload paths. onStart reports OVS_ERR_OK and
                    // onStop reports OVS_ERR_WEB_API, both under OVS_NOTIFY_POST_LOGS.
                    ToggleListener logUploadListener = new ToggleListener() {
                        @Override
                        public void onStart() {
                            notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_POST_LOGS, OVS_ERROR_CODES.OVS_ERR_OK, null);
                        }

                        @Override
                        public void onStop() {
                            notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_POST_LOGS, OVS_ERROR_CODES.OVS_ERR_WEB_API, null);
                        }
                    };
                    runParamCommand(new String[]{"data"}, OVS_NOTIFY_CODES.OVS_NOTIFY_POST_LOGS, params, new IntentCredentials.CommandHandler() {
                            @Override
                            public IntentCredentials.CommandResponse handle(final int commandCode, final Object[] args) {
                                // The "data" key must be present. A null value uploads the service
                                // log, and any other value is cast to String and uploaded as
                                // given.
                                if (args[0] == null) {
                                    service.uploadLog(logUploadListener);
                                } else {
                                    service.uploadData((String) args[0], logUploadListener);
                                }
                                return null;
                            }
                        });
                    break;
                case OVS_CMD_CODES.OVS_CMD_START_NOTIFICATIONS:
                    // Start and stop simply call the service and report OVS_ERR_OK. Any later
                    // notification events come back through credentialsListener.
                    runParamCommand(new String[]{}, OVS_NOTIFY_CODES.OVS_NOTIFY_START_NOTIFICATIONS, params, new IntentCredentials.CommandHandler() {
                            @Override
                            public IntentCredentials.CommandResponse handle(final int commandCode, final Object[] args) {
                                service.startNotifications();
                                return new IntentCredentials.CommandResponse(OVS_ERROR_CODES.OVS_ERR_OK);
                            }
                        });
                    break;
                case OVS_CMD_CODES.OVS_CMD_WRITE_NOTIFICATION_CONFIG:
                    runParamCommand(new String[]{"next_request_ts", "next_display_ts"}, OVS_NOTIFY_CODES.OVS_NOTIFY_WRITE_NOTIFICATION_CONFIG, params, new IntentCredentials.CommandHandler() {
                                @Override
                                public IntentCredentials.CommandResponse handle(final int commandCode, final Object[] args) {
                                    // Accepts any Number, so a Double from JSON or an Integer or
                                    // Long from positional arguments works. Both times are written
                                    // through NotificationScheduler with the stored context.
                                    NotificationScheduler.writeNextTimes(context, ((Number) args[0]).longValue(), ((Number) args[1]).longValue());
                                    Log.e("NOTIFICAtIONS", "Write notification config");
                                    return new IntentCredentials.CommandResponse(OVS_ERROR_CODES.OVS_ERR_OK);
                                }
                            });
                    break;
                case OVS_CMD_CODES.OVS_CMD_PAUSE:
                    runParamCommand(new String[]{"status"}, OVS_NOTIFY_CODES.OVS_NOTIFY_PAUSE, params, new IntentCredentials.CommandHandler() {
                                @Override
                                public IntentCredentials.CommandResponse handle(int commandCode, Object[] args) {
                                    // The status must be a Boolean. True pauses by unregistering
                                    // the service's receivers, and false registers them again.
                                    if ((Boolean) args[0]) {
                                        service.unregisterReceivers();
                                    } else {
                                        service.registerReceivers();
                                    }
                                    return new IntentCredentials.CommandResponse(OVS_ERROR_CODES.OVS_ERR_OK);
                                }
                            });
                    break;
                case OVS_CMD_CODES.OVS_CMD_STOP_NOTIFICATIONS:
                    runParamCommand(new String[]{}, OVS_NOTIFY_CODES.OVS_NOTIFY_STOP_NOTIFICATIONS, params, new IntentCredentials.CommandHandler() {
                                @Override
                                public IntentCredentials.CommandResponse handle(int commandCode, Object[] args) {
                                    service.stopNotifications();
                                    return new IntentCredentials.CommandResponse(OVS_ERROR_CODES.OVS_ERR_OK);
                                }
                            });
                    break;
                case OVS_CMD_CODES.OVS_CMD_LOGOUT:
                    runParamCommand(new String[]{}, OVS_NOTIFY_CODES.OVS_NOTIFY_LOGOUT, params, new IntentCredentials.CommandHandler() {
                                @Override
                                public IntentCredentials.CommandResponse handle(int commandCode, Object[] args) {
                                    // Logs out through the service and reports OVS_ERR_OK without
                                    // waiting for any result.
                                    service.logout();
                                    return new IntentCredentials.CommandResponse(OVS_ERROR_CODES.OVS_ERR_OK);
                                }
                            });
                    break;
            }
        } catch (Exception ex) {
            // Reported under the command's own notify code, so its pending callback is answered.
            notifyListeners(commandTable.containsKey(commandCode) ? commandTable.get(commandCode).commandCodes[0] : OVS_NOTIFY_CODES.OVS_NOTIFY_UNKNOWN, OVS_ERROR_CODES.OVS_ERR_MISSING_PARAMS, null);
            ex.printStackTrace();
        }
    }

    // The permission screen; from a context that is not an Activity it needs a task of its own.
    private void startPermissionActivity(Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Connects with the protocol "ipsec", port "0", no extra setup and the kill switch off, using
     * the server name stored in serverIp.
     */
    protected final void connectIpsec() {
        service.connect(serverIp, "ipsec", "0", "", false, statusResultListener);
    }

    /**
     * Builds extra OpenVPN directives from the stored cipher, e.g. "cipher BF-CBC\nauth SHA1\n"
     * for the default, or "cipher AES-256-CBC\nauth SHA512\n" for any other cipher. It then
     * connects with the stored target, protocol and port.
     */
    protected final void connectOpenVpn() {
        String setupExtras = "";
        setupExtras += "cipher " + cipher + "\n";
        if (("BF-CBC".equals(cipher))) {
            setupExtras += "auth SHA1\n";
        } else {
            setupExtras += "auth SHA512\n";
        }
        // Passes statusResultListener again, so connect progress reaches the same state handler
        // that InitOVSCore installed.
        service.connect(serverIp, protocol, port, setupExtras, killSwitch == 1, statusResultListener);
    }

    /**
     * Pairs a caller's callback with the notify codes that answer its command. notifyListeners
     * calls it once on the first matching code and then removes it.
     */
    static final class PendingCommand {
        CommandNotifyCB callback;
        Integer[] codes;

        public PendingCommand(CommandNotifyCB callback, Integer[] codes) {
            this.callback = callback;
            this.codes = codes;
        }
    }

    /**
     * One commandTable entry. commandCodes are the notify codes that answer the command, and the
     * first is used for errors; paramNames give the order of positional arguments.
     */
    static final class CommandSpec {
        Integer[] commandCodes;
        String[] paramNames;
        public CommandSpec(Integer[] commandCodes, String[] params) {
            this.commandCodes = commandCodes;
            this.paramNames = params;
        }
    }


    /**
     * Transparent step that asks the user for VPN permission and then connects on the instance.
     * Request code 999 means OpenVPN and 998 means IPsec, taken from the "VPN" extra.
     */
    public static class VPNActivity extends Activity {

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Results for other request codes are ignored, and the activity stays open for them.
            if (requestCode == 999 || requestCode == 998) {
                if(resultCode==RESULT_OK){
                    if (requestCode == 999) {
                        // The connection starts on a new thread so service work and notifications
                        // do not run on this activity's UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                instance.connectOpenVpn();
                            }
                        }).start();
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                instance.connectIpsec();
                            }
                        }).start();
                    }
                }else{
                    // A refusal is reported as OVS_NOTIFY_VPN_DISCONNECTED with
                    // OVS_ERR_NO_PERMISSION, which also answers a pending connect callback.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            instance.notifyListeners(OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_DISCONNECTED, OVS_ERROR_CODES.OVS_ERR_NO_PERMISSION, null);
                        }
                    }).start();
                }
                // The activity closes after either outcome, so control returns to the screen that
                // started it.
                finish();
            }
        }

        @Override
        protected void onStart() {
            super.onStart();
            // Checks permission again on start. If it is already granted, the activity finishes
            // without connecting, because connecting happens only in onActivityResult.
            Intent permissionIntent = VpnService.prepare(this);

            // Ask the user for the VPN permission if it is still needed
            if (permissionIntent != null) {
                // Defaults to 999 when the intent has no "VPN" extra, so the OpenVPN path needs no
                // extra.
                startActivityForResult(permissionIntent, getIntent().getIntExtra("VPN", 999));
            }else{
                finish();
            }
        }
    }

}

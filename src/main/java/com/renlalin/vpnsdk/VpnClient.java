/*
 * Central SDK object that ties account management, server list loading and VPN connection control
 * to one Android Context. init must run first: it stores the context and API key, restores the
 * saved session and builds the VpnConnector endpoint from it, registers the status, byte-count and
 * notification broadcast receivers, and starts and binds the VPN service, whose binder later
 * arrives in vpnService. Account calls go through ApiClient, either asynchronously (loadAccount,
 * whose AccountCallback fills endpoint and session) or synchronously with execute (addClient,
 * closeClient, resetPassword, upgradeProduct). Broadcasts from the service update state and the
 * traffic counters and are passed on to whichever listeners are set.
 */
package com.renlalin.vpnsdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;

import com.selsano.openvpn.OpenVPNService;
import com.selsano.openvpn.OpenVPNServiceInternal;
import com.renlalin.api.AccountDetails;
import com.renlalin.api.ActionListener;
import com.renlalin.api.ConnectListener;
import com.renlalin.api.CredentialsListener;
import com.renlalin.api.ProductsResponse;
import com.renlalin.api.ServerInfo;
import com.renlalin.api.ServerListListener;
import com.renlalin.api.ServerResultListener;
import com.renlalin.api.StateListener;
import com.renlalin.api.ToggleListener;
import com.renlalin.api.TrafficListener;
import com.renlalin.api.UpdateInfo;
import com.renlalin.vpnsdk.rest.ApiClient;
import com.renlalin.vpnsdk.rest.VpnApi;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@SuppressWarnings({"WeakerAccess", "ConstantConditions"})
final class VpnClient {
    /* Internal objects*/

    VpnConnector endpoint;
    // Current account. init restores it, AccountCallback replaces it after login, and logout
    // clears it. getUsername and getPassword return "" while it is null.
    AccountInfo session;
    // Set only by init. Most methods dereference it, so init must have run before they are called.
    Context context;
    // Binder interface to the VPN service. It is non-null only between onServiceConnected and
    // onServiceDisconnected.
    OpenVPNServiceInternal vpnService;

    /* Listeners*/
    private ServerResultListener statusListener;

    /* Update listeners*/
    private TrafficListener byteCountListener = null;
    // Millisecond time of the previous byte-count broadcast. It starts at 0, so the first rate is
    // spread over the whole time since the epoch.
    private long lastByteCountTime;
    // Last cumulative counters from the service. connect resets them to 0, and byteCountReceiver
    // uses them to compute per-second deltas.
    private long bytesIn, bytesOut;

    // Receives the action and data extras of notification broadcasts.
    private CredentialsListener notificationListener;


    /* States*/
    private VpnState state = VpnState.UNKNOWN;

    /* Settings*/
    private String apiKey = "";
    private String baseUrl = "";
    // Passed unchanged to VpnConnector.connect.
    private String profile;

    public VpnClient() {
    }


    public long getBytesIn() {
        return bytesIn;
    }

    public long getBytesOut() {
        return bytesOut;
    }

    /************************************* Setters / getters:
     ******************************************/

    public void setByteCountListener(TrafficListener byteCountListener) {
        this.byteCountListener = byteCountListener;
    }

    public void setStatusListener(ServerResultListener statusListener) {
        this.statusListener = statusListener;
    }


    /************************************* Account methods
     ******************************************/

    public void loadAccount(final String username, final String userPassword, final StateListener listener) {
        final String productName = baseUrl.replaceAll(".com", "").toLowerCase();
        // Login runs asynchronously. AccountCallback, given this client, sets endpoint and session
        // and saves the account before calling the listener.
        final VpnApi api = ApiClient.getDefaultVpnApi();
        final Call<ProductsResponse> call = api.login(username, userPassword);
        call.enqueue(new AccountCallback(VpnClient.this, username, listener));
    }


    // Runs the request with execute, so it blocks the calling thread until the reply or an I/O
    // error. The listener gets onComplete only when HTTP succeeds and the body's result equals
    // "success". Otherwise it gets onFailure with the server message, or with "" on an I/O or HTTP
    // error.
    public void addClient(String email, String userPassword, String country, final ActionListener listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("password", userPassword);
        params.put("country", country);
        params.put("apikey", apiKey);
        // modact selects the remote action, and apikey is the value from init or setApiKey.
        params.put("modact", "AddClient");
        final VpnApi api = ApiClient.getDefaultVpnApi();
        final Call<AccountDetails> call = api.callRapi(params);

        Response<AccountDetails> response = null;

        try {
            response = call.execute();
        } catch (IOException e) {
            listener.onFailure("");
            return;
        }

        if (response != null && response.isSuccessful()) {
            if (response.body().getResult().equals("success")) {
                listener.onComplete();
            } else {
                listener.onFailure(response.body().getMessage());
            }
        } else {
            listener.onFailure("");
        }
    }

    // Same synchronous request-and-report pattern as addClient, with the CloseClient action.
    public void closeClient(String email, final ActionListener listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("apikey", apiKey);
        params.put("modact", "CloseClient");
        final VpnApi api = ApiClient.getDefaultVpnApi();
        final Call<AccountDetails> call = api.callRapi(params);

        Response<AccountDetails> response = null;

        try {
            response = call.execute();
        } catch (IOException e) {
            listener.onFailure("");
            return;
        }

        if (response != null && response.isSuccessful()) {
            if (response.body().getResult().equals("success")) {
                listener.onComplete();
            } else {
                listener.onFailure(response.body().getMessage());
            }
        } else {
            listener.onFailure("");
        }
    }


    // Same synchronous request-and-report pattern as addClient, with the ResetPassword action.
    public void resetPassword(String email, final ActionListener listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("apikey", apiKey);
        params.put("modact", "ResetPassword");
        final VpnApi api = ApiClient.getDefaultVpnApi();
        final Call<AccountDetails> call = api.callRapi(params);

        Response<AccountDetails> response = null;

        try {
            response = call.execute();
        } catch (IOException e) {
            listener.onFailure("");
            return;
        }

        if (response != null && response.isSuccessful()) {
            if (response.body().getResult().equals("success")) {
                listener.onComplete();
            } else {
                listener.onFailure(response.body().getMessage());
            }
        } else {
            listener.onFailure("");
        }
    }


    public void uploadLog(final ToggleListener listener) {
        // An empty or missing log gives "", which splitData turns into no chunks, so no request is
        // made and the listener is never called.
        final String logData = readLog();
        uploadData(logData, listener);
    }

    // Cuts data into consecutive pieces of at most chunkSize characters, the last possibly
    // shorter. For example, length 2,500,000 with 1,000,000 gives 1,000,000, 1,000,000 and
    // 500,000. chunkSize must be positive or i never advances.
    private static List<String> splitData(String data, int chunkSize) {
        int len = data.length();
        List<String> chunk = new ArrayList<>();

        for (int i = 0; i < len; i += chunkSize) {
            chunk.add(data.substring(i, Math.min(len, i + chunkSize)));
        }
        return chunk;
    }

    // Each chunk is sent as a separate asynchronous saveLog request with its own timestamp. The
    // listener therefore gets one onStart or onStop per chunk, in whatever order the replies
    // arrive. Nothing is sent while endpoint is null.
    public void uploadData(String data, final ToggleListener listener) {
        if (endpoint != null) {
            final List<String> chunks = splitData(data, 1000000);
            for (String chunk : chunks) {
                final Map<String, Object> params = new HashMap<>();
                // Server address and port are added only when the endpoint knows them, and
                // client_email only when a session exists.
                if (endpoint.getServerIp() != null) {
                    params.put("server_ip", endpoint.getServerIp());
                }
                if (endpoint.getPort() != null) {
                    params.put("server_port", endpoint.getPort());
                }

                params.put("timestamp", System.currentTimeMillis());
                if (session != null) {
                    params.put("client_email", session.email);
                }
                params.put("data", chunk);

                ApiClient.getDefaultVpnApi().saveLog(params).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            if (listener != null) {
                                listener.onStart();
                            }
                        } else {
                            if (listener != null) {
                                listener.onStop();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        if (listener != null) {
                            listener.onStop();
                        }
                    }
                });
            }
        }
    }

    public final AccountInfo getSession() {
        return session;
    }

    public final String getUsername() {
        return session != null ? session.username : "";
    }

    public final String getPassword() {
        return session != null ? session.password : "";
    }


    // GET_BANDWIDTH: asks the IP-info server about ip; ServerAddressCallback reports the answer.
    public void checkBandwidth(String ip, ConnectListener listener) {
        ApiClient.getIpInfoApi().getIpInfo(ip).enqueue(new ServerAddressCallback(this, listener));
    }

    /************************************* Server list:
     ******************************************/

    /**
     * Loads server list.
     * You may choose which server list will be loaded (premium/free)
     *
     * @param premium  Choose between premium and free servers
     * @param listener ServerListListener to receive servers this method
     */

    public void fetchServerList(Boolean premium, final ServerListListener listener) {

        final VpnApi api = ApiClient.getVpnApi(ApiClient.baseUrl);
        final Call<UpdateInfo> updateInfo = api.getTimestamp();

        // The suffix separates the cache keys: premium uses SERVER_LIST and SERVER_LIST_TS, and
        // free uses SERVER_LIST_NP and SERVER_LIST_TS_NP.
        String post = "";
        final Call<List<ServerInfo>> call;

        // premium is a Boolean that is unboxed here, so passing null throws NullPointerException.
        if (premium) {
            // The list call is only created here. ServerListLoader enqueues it only when the
            // remote timestamp is newer than the cached one.
            call = api.getServerList();
        } else {
            post = "_NP";
            call = api.getFreeServerList();
        }


        RegistryDbHelper registry = new RegistryDbHelper(context);
        // Null when this list was never downloaded.
        String updateTs = registry.getValue("SERVER_LIST_TS" + post);

        updateInfo.enqueue(new ServerListLoader(VpnClient.this, updateTs, call, registry, post, listener));

    }


    /************************************* Connection methods
     ******************************************/


    public void connect(String remote, String protocol, String port, String ciphers, boolean killSwitch, ServerResultListener listener) {
        // The listener is stored even when no endpoint exists, so later status broadcasts still
        // reach it.
        statusListener = listener;
        if (endpoint != null) {
            // The counters are reset so the first byte-count broadcast of the new connection is
            // measured from zero.
            bytesIn = 0;
            bytesOut = 0;
            endpoint.connect(context, remote, protocol, port, killSwitch, ciphers, profile);
        }
    }

    public void disconnect() {
        // With a bound service, stopVPN is called and nothing is reported here. Without one, the
        // listener is told UNKNOWN directly.
        if (vpnService != null) {
            try {
                vpnService.stopVPN();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else if (statusListener != null) {
            statusListener.onResult(VpnState.UNKNOWN);
        }
    }



    /*Initialization service and setup init settings*/

    public void init(Context context, String apiKey) {
        // The context must be set first, because loading the account, registering the receivers
        // and starting the service all use it.
        this.context = context;
        this.apiKey = apiKey;

        this.session = AccountStorage.loadAccount(this.context);

        // Building the endpoint from the stored credentials lets connect work without a new login.
        if (this.session != null) {
            this.endpoint = new VpnConnector(this.session.username, this.session.password);
        } else {
            this.endpoint = null;
        }

        // The receivers are registered before the service is started and bound, so broadcasts sent
        // after binding can be received.
        registerAppReceiver(this.statusReceiver, "com.keenow.openvpn.VPN_STATUS");
        registerAppReceiver(this.byteCountReceiver, "com.keenow.openvpn.BYTECOUNT");
        registerAppReceiver(this.notificationReceiver, "com.keenow.openvpn.NOTIFICATION");

        Intent svc = new Intent(context, OpenVPNService.class);
        // Starting the service keeps it running independently of the binding, and BIND_AUTO_CREATE
        // creates it if it is not running.
        this.context.startService(svc);

        this.context.bindService(svc, serviceConnection, Context.BIND_AUTO_CREATE);
    }




    /************************** Utils methods *****************/

    public boolean isActive() {
        // Uses the last state received by statusReceiver. It stays UNKNOWN until the first status
        // broadcast arrives.
        return state.getCode() > 0;
    }

    public boolean hasSession() {
        return session != null;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which gives false.
        return connMgr.getActiveNetworkInfo() != null
                && connMgr.getActiveNetworkInfo().isConnected();
    }

    public String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    // Runs cat on /proc/cpuinfo and appends stdout in reads of up to 1024 bytes. On an I/O error
    // it returns what was read so far, possibly "".
    private static String readCpuInfo() {
        ProcessBuilder cmd;
        String result = "";

        String[] args = {"/system/bin/cat", "/proc/cpuinfo"};
        cmd = new ProcessBuilder(args);

        try {
            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[1024];
            int count;
            while ((count = in.read(re)) != -1) {
                result = result + new String(re, 0, count);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean supportsAes() {
        // A plain substring test on the lowercased text, so any occurrence of "aes", such as in a
        // CPU flags line, counts.
        return readCpuInfo().toLowerCase().contains("aes");
    }

    // Returns stdout with each line ending in "\n". stderr is not read, and an I/O error returns
    // whatever was collected so far.
    public static String runCommand(String... args) {
        String rtr = "";
        try {
            ProcessBuilder builder = new ProcessBuilder(args);
            Process process = builder.start();

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            while (line != null) {
                rtr += line + "\n";
                line = reader.readLine();
            }
            reader.close();


        } catch (IOException e) {
            e.printStackTrace();
        }
        return rtr;
    }

    /************************************* Setters
     ******************************************/

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public void setBaseUrl(String baseUrl) {
        // Passes the URL to ApiClient as well as keeping a copy here.
        ApiClient.setBaseUrl(baseUrl);
        this.baseUrl = baseUrl;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    /************************************* LOG manipulation
     ******************************************/
    public String readLog() {
        // Returns "" when there is no context, when openvpn.log is absent from the cache
        // directory, or when reading fails.
        String data = "";

        if (context != null) {
            String logFile = context.getCacheDir().getAbsolutePath() + File.separator + "openvpn.log";
            if (new File(logFile).exists()) {
                try {
                    File file = new File(logFile);
                    InputStream inputStream = new FileInputStream(file);
                    data = readStream(inputStream);
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }

        return data;
    }

    // Rebuilds the text line by line, so every line, including the last, ends with "\n".
    private static String readStream(InputStream is) throws Exception {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
            sb.append("\n");
        }
        br.close();
        return sb.toString();
    }

    // Connects over TCP with no explicit timeout, blocking the caller. Any error, including an
    // unknown host, gives false, and a failure while closing the socket also turns a success into
    // false.
    public static boolean isPortOpen(String ip, int port) {

        boolean res = false;
        Socket sock = null;

        try {
            sock = new Socket(ip, port);
            res = true;
        } catch (Throwable ignored) {

        } finally {
            try {
                if (sock != null) {
                    sock.close();
                }
            } catch (Exception e) {
                res = false;
            }
        }

        return res;
    }
    /************************************* Service methods
     ******************************************/

    public void updateState() {
        // Without a bound service the request is only logged.
        if (vpnService != null) {
            try {
                vpnService.updateState();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.d("VPNSDK", "Update state requested, but no service is connected");
        }
    }

    // IllegalArgumentException, thrown when the receiver is not registered, is ignored, so
    // repeated calls do not throw.
    private void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignore) {

        }
    }

    public void unregisterReceivers() {
        unregisterReceiver(this.statusReceiver);
        unregisterReceiver(this.byteCountReceiver);
        unregisterReceiver(this.notificationReceiver);
    }


    public void registerReceivers() {
        // Registers the same three receivers as init, for use after unregisterReceivers.
        registerAppReceiver(this.statusReceiver, "com.keenow.openvpn.VPN_STATUS");
        registerAppReceiver(this.byteCountReceiver, "com.keenow.openvpn.BYTECOUNT");
        registerAppReceiver(this.notificationReceiver, "com.keenow.openvpn.NOTIFICATION");
    }

    private void registerAppReceiver(BroadcastReceiver receiver, String action) {
        IntentFilter filter = new IntentFilter(action);
        // From Android 13 on, the receiver is registered as not exported, so broadcasts from other
        // apps do not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Unregister outer receivers and service connection
     */
    public void unregisterAndUnbind() {
        // Each step has its own try, so an unregistered receiver does not stop the remaining
        // receivers or the unbind.
        try {
            context.unregisterReceiver(statusReceiver);
        } catch (IllegalArgumentException ignored) {
            Log.d("VPNSDK", "Receiver not registered");
        }

        try {
            context.unregisterReceiver(byteCountReceiver);
        } catch (IllegalArgumentException ignored) {
            Log.d("VPNSDK", "Receiver not registered");
        }

        try {
            context.unregisterReceiver(notificationReceiver);
        } catch (IllegalArgumentException ignored) {
            Log.d("VPNSDK", "Receiver not registered");
        }

        try {
            context.unbindService(serviceConnection);
        } catch (IllegalArgumentException ignored) {
            Log.d("VPNSDK", "Service not registered");
        }
    }


    /************************************* Services methods
     ******************************************/

    /**
     * Starts the notification service
     *
     * @see NotificationService
     */
    public void startNotifications() {
        Log.d("NOTIFICATIONS", "Attempt to start alarm manager");
        Intent intent = new Intent(context, NotificationService.class);
        context.startService(intent);
    }

    /**
     * Stops the notification service
     *
     * @see NotificationService
     */
    public void stopNotifications() {
        Log.d("NOTIFICATIONS", "Attempt to stop alarm manager");
        Intent intent = new Intent(context, NotificationService.class);
        context.stopService(intent);
    }

    public void setNotificationListener(CredentialsListener listener) {
        this.notificationListener = listener;
    }

    public void upgradeProduct(String email, String type, final ActionListener listener) {
        Map<String, Object> params = new HashMap<>();
        params.put("email", email);
        params.put("type", type);
        params.put("apikey", apiKey);
        params.put("modact", "UpgradeProduct");
        final VpnApi api = ApiClient.getDefaultVpnApi();
        final Call<AccountDetails> call = api.callRapi(params);

        Response<AccountDetails> response = null;

        try {
            response = call.execute();
        } catch (IOException e) {
            listener.onFailure("");
            return;
        }

        if (response != null && response.isSuccessful()) {
            // A null result goes to onFailure with the server message.
            if ("success".equals(response.body().getResult())) {
                listener.onComplete();
            } else {
                listener.onFailure(response.body().getMessage());
            }
        } else {
            listener.onFailure("");
        }

    }

    public void logout() {
        // Clears the stored account and the session but not endpoint, so connect keeps the last
        // credentials until init or a new login replaces them.
        AccountStorage.clearAccount(context);
        session = null;
    }


    /* Notification receiver */
    private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (notificationListener != null) {
                // Missing extras arrive as null.
                notificationListener.onCredentials(intent.getStringExtra("action"), intent.getStringExtra("data"));
            }
        }
    };


    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            Log.d("VPNSDK", "Service connected");
            // Right after binding, the service is asked to update its state.
            vpnService = OpenVPNServiceInternal.Stub.asInterface(service);
            if (vpnService != null) {
                try {
                    vpnService.updateState();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.d("VPNSDK", "Service disconnected");
            // While vpnService is null, disconnect reports UNKNOWN and updateState only logs.
            vpnService = null;
        }
    };


    /**
     * Receives state of the VPN.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("status");
            // The state is kept so that isActive reflects the last broadcast.
            state = VpnState.fromName(status);

            if (statusListener != null) {
                statusListener.onResult(state);
            }
        }
    };

    /**
     * Receives up and download traffic counters
     */
    private BroadcastReceiver byteCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cumulative totals from the service. Missing extras read as 0.
            long in = intent.getLongExtra("bytesIn", 0);
            long out = intent.getLongExtra("bytesOut", 0);

            long curByteCountTime = System.currentTimeMillis();

            long timeDiff = curByteCountTime - lastByteCountTime;
            long inPerSecond = 0, outPerSecond = 0;

            // For example, a previous bytesIn of 10,000, a new value of 15,000 and a 500 ms gap
            // give inDiff 5,000 and a rate of 5,000 × 1000 / 500 = 10,000 bytes per second.
            long inDiff = in - bytesIn;
            long outDiff = out - bytesOut;

            // The counters are stored before the listener call, so getBytesIn and getBytesOut
            // already return the new totals inside onTraffic.
            bytesIn = in;
            bytesOut = out;
            lastByteCountTime = curByteCountTime;

            // Two broadcasts in the same millisecond would divide by zero, so the rates stay 0 in
            // that case.
            if (timeDiff != 0) {
                inPerSecond = inDiff * 1000 / timeDiff;
                outPerSecond = outDiff * 1000 / timeDiff;
            }

            if (byteCountListener != null) {
                byteCountListener.onTraffic(in, out, inPerSecond, outPerSecond);
            }
        }
    };


}

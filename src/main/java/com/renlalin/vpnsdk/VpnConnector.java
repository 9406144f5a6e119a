/*
 * Downloads an OpenVPN configuration template from the default API, fills it in for one chosen
 * server, and hands the result with the stored credentials to the OpenVPN service. Each connect
 * call records the server, port, protocol and options in fields, fetches the template, and for TCP
 * on port 443 also fetches a tls-crypt block for that server. Every HTTP call is synchronous, so
 * connect blocks and must run off the Android main thread. Network or HTTP failures clear the
 * stored config and send a status broadcast with status FINISHED instead of starting the service.
 */
package com.renlalin.vpnsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.selsano.openvpn.OpenVPNService;
import com.renlalin.vpnsdk.rest.ApiClient;

import java.io.File;
import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public final class VpnConnector {

    /**
     * Holds the last assembled configuration; it is reset to null whenever a download fails.
     */
    private String config = null;
    private String username;
    private String password;
    private String serverIp;
    private String port;
    private String protocol;
    private String extraConfig;
    private String disallowedPackages;

   /**
    * Return the values from the latest connect call, or null before the first one.
    */
   public final String getServerIp() { return serverIp; }
   public final String getPort() { return port; }

    /**
     * Credentials are fixed per instance and forwarded to the service on every connect.
     */
    VpnConnector(String username, String password) {
        this.username = username;
        this.password = password;

    }

    public final void connect(Context fromContext, String serverIp, String protocol, String port, boolean killSwitch, String extraConfig, String disallowedPackages) {

        // The fields are overwritten before any request is made, so the getters reflect this
        // attempt even if it fails.
        this.serverIp = serverIp;
        this.port = port;
        this.protocol = protocol;
        this.extraConfig = extraConfig;
        this.disallowedPackages = disallowedPackages;

        Call<ResponseBody> request = ApiClient.getDefaultVpnApi().downloadConfigTemplate();
        Response<ResponseBody> response;
        try {
            // A transport error here, such as having no network, ends the attempt with the
            // FINISHED broadcast.
            response = request.execute();
        } catch (IOException e) {
            Intent intent = new Intent();
            intent.setAction("com.keenow.openvpn.VPN_STATUS");
            intent.putExtra("status", "FINISHED");
            fromContext.sendBroadcast(intent);
            this.config = null;
            return;
        }

        // A non-2xx template response falls through to the final else branch, which also reports
        // FINISHED.
        if (response.isSuccessful()) {
            String tlsCrypt = "";

            // The match is exact and case-sensitive: port "443" with protocol "tcp" fetches a key
            // block for this server, while "TCP" or port "1194" skip it, so tlsCrypt stays empty
            // and appending it later changes nothing.
            if (this.port.equals("443") && this.protocol.equals("tcp")) {
                Call<ResponseBody> tlsCryptRequest = ApiClient.getDefaultVpnApi().downloadTlsCrypt(this.serverIp);
                try {
                    Response<ResponseBody> tlsCryptResponse = tlsCryptRequest.execute();
                    if (tlsCryptResponse.isSuccessful()) {
                        try {
                            tlsCrypt = tlsCryptResponse.body().string();
                        } catch (IOException e) {
                            this.config = null;
                            Intent intent = new Intent();
                            intent.setAction("com.keenow.openvpn.VPN_STATUS");
                            intent.putExtra("status", "FINISHED");
                            fromContext.sendBroadcast(intent);
                            return;
                        }
                    } else {
                        this.config = null;
                        Intent intent = new Intent();
                        intent.setAction("com.keenow.openvpn.VPN_STATUS");
                        intent.putExtra("status", "FINISHED");
                        fromContext.sendBroadcast(intent);
                        return;
                    }
                } catch (IOException e) {
                    this.config = null;
                    Intent intent = new Intent();
                    intent.setAction("com.keenow.openvpn.VPN_STATUS");
                    intent.putExtra("status", "FINISHED");
                    fromContext.sendBroadcast(intent);
                    return;
                }
            }

            try {
                // Both paths point into the app cache directory and fill the status and log
                // placeholders of the template.
                String statusFile = fromContext.getCacheDir().getAbsolutePath() + File.separator + "openvpn_status.log";
                String logFile = fromContext.getCacheDir().getAbsolutePath() + File.separator + "openvpn.log";

                String config = "";
                // These directives are placed ahead of the template text.
                config += "machine-readable-output\n";
                config += "allow-recursive-routing\n";
                config += "ifconfig-nowarn\n";
                config += "tun-ipv6\n";
                // Comments out the block-outside-dns option and fills the protocol, IP, port,
                // status-file and log-file placeholders; each replace affects every occurrence.
                config += response.body().string().replace("setenv opt block-outside-dns", "#setenv opt block-outside-dns")
                        .replace("%%server-proto%%", this.protocol)
                        .replace("%%server-ip%%", this.serverIp)
                        .replace("%%server-port%%", this.port)
                        .replace("%%server-status%%", statusFile)
                        .replace("%%server-log%%", logFile);
                if (killSwitch) {
                    // This only takes effect if the template contains an exact comp-lzo line; the
                    // persistence and retry directives are inserted right after it.
                    config = config.replace("comp-lzo\n", "comp-lzo\npersist-tun\nconnect-retry-max infinite\npreresolve\n");
                }
                if (extraConfig != null) {
                    // Appended as is, with no separator, so any newline between it and the
                    // template must come from one of the two strings.
                    config += extraConfig;
                }
                // The key block goes last, after any extra configuration.
                config += tlsCrypt;
                this.config = config;
                Log.d("VPNSDK", "Attempting to start openvpn for architecture " + System.getProperty("os.arch").toString());
                Log.d("VPNSDK", "Android version " + Integer.toString(Build.VERSION.SDK_INT));

                // The service receives the full config text and the credentials as extras on an
                // explicit intent; the disallowed packages string is passed through unparsed.
                Intent openVpnService = new Intent(fromContext, OpenVPNService.class);
                openVpnService.setAction("OPENVPN_SERVICE_CONNECT");
                openVpnService.putExtra("protocol", this.protocol);
                openVpnService.putExtra("config", this.config);
                openVpnService.putExtra("username", username);
                openVpnService.putExtra("password", password);
                openVpnService.putExtra("disallowed_packages", this.disallowedPackages);

                fromContext.startService(openVpnService);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        } else {
            Intent intent = new Intent();
            intent.setAction("com.keenow.openvpn.VPN_STATUS");
            intent.putExtra("status", "FINISHED");
            fromContext.sendBroadcast(intent);
            this.config = null;
            return;
        }
    }
}

/*
 * Wraps raw config text. writeConfig saves it with added management lines that point the daemon at
 * a unix control socket, and getManagementInfo passes the same text to ManagementInfo.fromJson.
 */
package com.selsano.openvpn;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class OpenVPNConfig {
    private String config;

    public OpenVPNConfig(String config) {
        this.config = config;
    }

    public final ManagementInfo getManagementInfo() {
        return ManagementInfo.fromJson(this.config);
    }

    public final void writeConfig(File file, String controlSocketPath, Context context) throws IOException {
        // try-with-resources closes the stream even when the write fails.
        try (FileOutputStream config = new FileOutputStream(file)) {
            // These lines follow the user's text. management-hold makes OpenVPN wait until it is
            // released over the control socket. getBytes uses the platform's default charset.
            String openvpnConfig = this.config + "\nmanagement " + controlSocketPath + " unix\nmanagement-client\nmanagement-query-passwords\nmanagement-hold\nallow-recursive-routing\ntmp-dir " + context.getCacheDir() + "\n";
            config.write(openvpnConfig.getBytes());
        } catch (IOException ex) {
            // The caller stops the session instead of starting the daemon on an old config.
            ex.printStackTrace();
            throw ex;
        }
    }
}

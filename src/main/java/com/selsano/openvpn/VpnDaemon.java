/*
 * Contract for a VPN process: report whether it can run, start from a config and control socket
 * path, report whether it is running, and stop.
 */
package com.selsano.openvpn;

import java.io.IOException;

public interface VpnDaemon {
    boolean isAvailable();

    boolean isRunning();

    void start(OpenVPNConfig config, String managementSocketPath) throws IOException;

    void stop();
}

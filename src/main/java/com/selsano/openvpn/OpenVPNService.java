/*
 * Runs one VPN session at a time, picking an IKEv2 daemon, a tun-to-SOCKS engine or an OpenVPN
 * process from the start intent's protocol extra. Only the OpenVPN process gets a management
 * server, whose socket path goes to the daemon along with the config. Daemons call back into
 * sendStatusBroadcast, sendByteCount and openTUN. The last state and message are kept, so
 * updateState can repeat them on request. startSession and stopVPN are synchronized, so a new
 * session can't start while another is being torn down.
 */
package com.selsano.openvpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.renlalin.vpnsdk.IntentCredentials;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The VPN service. Started with OPENVPN_SERVICE_CONNECT, it runs one daemon session at a time
 * and reports its state and traffic by broadcast; bound, it gives OpenVPNServiceInternal.
 */
public class OpenVPNService extends VpnService {
    /**
     * The tunnel settings the daemon is collecting for the next openTUN.
     */
    VpnConfig vpnInterface = new VpnConfig();
    /**
     * Rules that exclude packages from the tunnel, each as "-P@" plus a package name; kept
     * separately so every new VpnConfig after openTUN keeps the same exclusions.
     */
    private List<String> appRules = new ArrayList<>();
    private String openTunDescription;
    private VpnDaemon daemon;
    private ManagementServer managementServer;
    /**
     * Starts as EXITING, so updateState before any session reports the service as stopped.
     */
    private String lastState = "EXITING";
    private String lastMessage;
    private String lastExitStatus;

    /**
     * Handed to in-process binders that aren't the system's VPN binding; each call just forwards
     * to the service method of the same name.
     */
    private final IBinder binder = new OpenVPNServiceInternal.Stub() {
        @Override
        public void onRevoke() {
            OpenVPNService.this.onRevoke();
        }

        @Override
        public void stopVPN() {
            OpenVPNService.this.stopVPN();
        }

        @Override
        public void updateState() {
            OpenVPNService.this.updateState();
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Any other action, or a null intent from a restart, starts nothing.
        if (intent != null && "OPENVPN_SERVICE_CONNECT".equals(intent.getAction())) {
            startSession(intent);
        }
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }

    private synchronized void startSession(Intent intent) {
        // Tears down any running session first, so starting again replaces the old daemon rather
        // than running two.
        stopSession();
        appRules = new ArrayList<>();
        String disallowed = intent.getStringExtra("disallowed_packages");
        if (disallowed != null) {
            // Entries are trimmed and blank ones skipped: "a, ,b" yields "-P@a" and "-P@b".
            for (String packageName : disallowed.split(",")) {
                if (!packageName.trim().isEmpty()) {
                    appRules.add("-P@" + packageName.trim());
                }
            }
        }
        vpnInterface = new VpnConfig(appRules);
        String protocol = intent.getStringExtra("protocol");
        // Any protocol other than "ipsec" or "ss", including none, starts the OpenVPN process.
        if ("ipsec".equals(protocol)) {
            daemon = new Ikev2Daemon(this, this);
        } else if ("ss".equals(protocol)) {
            daemon = new TunSocksEngine(this, this);
            vpnInterface.setIfconfig(TunSocksEngine.pickTunAddress());
        } else {
            daemon = new OpenVPNProcess(this, this);
        }
        String socketPath = null;
        // The other daemons get a null socket path.
        if (daemon instanceof OpenVPNProcess) {
            managementServer = new ManagementServer(this, this, new IntentCredentials(intent));
            managementServer.start();
            socketPath = managementServer.getSocketPath();
        }
        try {
            daemon.start(new OpenVPNConfig(intent.getStringExtra("config")), socketPath);
        } catch (IOException e) {
            e.printStackTrace();
            stopVPN();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with VpnService.SERVICE_INTERFACE and must get VpnService's own binder;
        // all other binds get the forwarding stub.
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    @Override
    public void onRevoke() {
        stopVPN();
    }

    /**
     * Stops the daemon and the management server; the daemon's own EXITING state then comes back
     * through the management connection. With nothing running, EXITING is reported here.
     */
    public synchronized void stopVPN() {
        if (!stopSession()) {
            sendStatusBroadcast("EXITING");
        }
    }

    /** Stops the daemon and the management server; says whether the daemon was running. */
    private boolean stopSession() {
        // Read before stopping, since stop() may change what isRunning reports.
        boolean wasRunning = daemon != null && daemon.isRunning();
        if (daemon != null) {
            daemon.stop();
            daemon = null;
        }
        if (managementServer != null) {
            managementServer.stop();
            managementServer = null;
        }
        return wasRunning;
    }

    public void updateState() {
        sendStatusBroadcast(lastState, lastMessage);
    }

    public void sendStatusBroadcast(String state) {
        sendStatusBroadcast(state, null);
    }

    /**
     * Records the state before sending, so a later updateState repeats the latest one; a null
     * message is left out of the intent rather than sent as null.
     */
    public void sendStatusBroadcast(String state, String message) {
        lastState = state;
        lastMessage = message;
        Intent intent = new Intent("com.keenow.openvpn.VPN_STATUS");
        intent.putExtra("status", state);
        if (message != null) {
            intent.putExtra("message", message);
        }
        sendBroadcast(intent);
    }

    public void sendByteCount(long in, long out) {
        Intent intent = new Intent("com.keenow.openvpn.BYTECOUNT");
        intent.putExtra("bytesIn", in);
        intent.putExtra("bytesOut", out);
        sendBroadcast(intent);
    }

    public void sendServiceStatusBroadcast(String status) {
        sendBroadcast(new Intent("com.selsano.openvpn.SERVICE_STATUS").putExtra("status", status));
    }

    /**
     * Establishes the tunnel from the collected settings and starts collecting the next ones.
     */
    public ParcelFileDescriptor openTUN() {
        // applyTo can return null, in which case nothing is established and null goes back to the
        // daemon.
        Builder builder = vpnInterface.applyTo(new Builder());
        ParcelFileDescriptor tun = builder == null ? null : builder.establish();
        if (tun != null) {
            // The collected settings are kept as text only once a tunnel opens, so getReopenStatus
            // compares against the tunnel actually in use.
            openTunDescription = vpnInterface.describe();
            vpnInterface = new VpnConfig(appRules);
        }
        return tun;
    }

    public String getReopenStatus() {
        // Answers NOACTION when the settings collected since the last openTUN describe the same
        // tunnel, and OPEN_BEFORE_CLOSE when they differ.
        return vpnInterface.describe().equals(openTunDescription) ? "NOACTION" : "OPEN_BEFORE_CLOSE";
    }

    public void setLastExitStatus(String status) {
        lastExitStatus = status;
    }

    public String getLastExitStatus() {
        return lastExitStatus;
    }
}

/*
 * Listens for management connections on a filesystem local socket in the app's cache directory.
 * start binds the socket with retries, then runs an accept thread that starts one reading thread
 * per client. Each client's ManagementConnection stays in connections only while its processInput
 * runs. disconnectClients asks each listed connection for its state. stop signals each listed
 * connection, waits for it to stop, then clears running and closes the server socket.
 */
package com.selsano.openvpn;

import android.content.Context;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import com.renlalin.vpnsdk.IntentCredentials;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ManagementServer {
    OpenVPNService service;
    LocalServerSocket serverSocket;
    private String socketName;
    /**
     * Copy-on-write, so stop and disconnectClients can iterate while reading threads add and
     * remove entries.
     */
    List<ManagementConnection> connections;
    boolean running;
    IntentCredentials profile;
    private Context context;
    private LocalSocket socket;

    public ManagementServer(final Context aContext, final OpenVPNService vpnService, final IntentCredentials vpnProfile, final String socketName) {
        this.context = aContext;
        this.service = vpnService;
        this.profile = vpnProfile;
        this.running = false;
        // This socket is bound, not connected, in start, and its descriptor then backs the server
        // socket.
        this.socket = new LocalSocket();
        this.connections = new CopyOnWriteArrayList<>();
        this.socketName = socketName;
    }

    public ManagementServer(final Context aContext, final OpenVPNService vpnService, final IntentCredentials vpnProfile) {
        this(aContext, vpnService, vpnProfile, "msocket");
    }

    public final void disconnectClients() {
        if (this.connections.size() > 0) {
            for (final ManagementConnection connection: this.connections) {
                connection.disconnect();
            }
        } else {
            // With no client, EXITING is broadcast directly, since nothing would answer a state
            // query.
            this.service.sendStatusBroadcast("EXITING");
        }
    }

    public final String getSocketPath() {
        // Example: the default name gives the cache directory path followed by /msocket.
        return context.getCacheDir().getAbsolutePath() + "/" + this.socketName;
    }

    public final void start() {
        running = true;
        try {
            final String path = getSocketPath();
            Log.d("OpenVPN", "Trying to connect to socket " + path);
            // Retry binding a few times, the socket file may still be in use
            for (int n = 10; n > 0 && !this.socket.isBound(); --n) {
                try {
                    this.socket.bind(new LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM));
                } catch (IOException ex) {
                    try {
                        Thread.sleep(400L);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            serverSocket = new LocalServerSocket(this.socket.getFileDescriptor());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        new Thread(new Runnable() {
            @Override
            public final void run() {
                try {
                    // The loop ends once stop clears running or sets the server socket to null.
                    while (running && ManagementServer.this.serverSocket != null) {
                        final LocalSocket localSocket = serverSocket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public final void run() {
                                try {
                                    ManagementServer.this.service.sendServiceStatusBroadcast("CONNECTING");
                                    // Each client gets its own connection object built with the
                                    // server's service and profile.
                                    final ManagementConnection managementConnection = new ManagementConnection(localSocket, service, profile);
                                    synchronized (this) {
                                        connections.add(managementConnection);
                                    }
                                    try {
                                        managementConnection.processInput();
                                    } finally {
                                        synchronized (this) {
                                            connections.remove(managementConnection);
                                        }
                                    }
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }).start();
                    }
                    synchronized (this) {
                        if (ManagementServer.this.serverSocket != null) {
                            serverSocket.close();
                        }
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }).start();
    }

    public final void stop() {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                synchronized (this) {
                    // Each connection is signalled and then waited for in turn; awaitStopped
                    // returns only after that connection's reading has ended.
                    for (final ManagementConnection managementConnection : ManagementServer.this.connections) {
                        managementConnection.sendSigint();
                        managementConnection.awaitStopped();
                    }
                    running = false;
                }
                if (ManagementServer.this.serverSocket != null) {
                    try {
                        ManagementServer.this.serverSocket.close();
                        ManagementServer.this.serverSocket = null;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }).start();
    }
}

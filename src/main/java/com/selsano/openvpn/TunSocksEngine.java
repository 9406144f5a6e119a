/*
 * Runs a VpnDaemon that forwards packets from the TUN device into a tun2socks tunnel. start resets
 * the byte counters and starts a timer that reports them to the service once per second. It then
 * launches a thread that opens the TUN device, creates the tunnel and copies each packet read into
 * it until stop clears running or a read fails. The thread alone cancels the timer, disconnects
 * the tunnel, broadcasts FINISHED and closes the descriptors; stop only flips the flag.
 */
package com.selsano.openvpn;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import tun2socks.OutlineHandler;
import tun2socks.OutlineTunnel;
import tun2socks.Tun2socks;

public final class TunSocksEngine implements VpnDaemon {
    /**
     * Also sets the packet buffer size and the most bytes taken in one read. pickTunAddress
     * appends it to the address string.
     */
    private static Integer mtu = 1500;
    private Context context;
    private OpenVPNService service;
    private Thread tunThread;
    private volatile boolean running;
    /**
     * Sums the lengths returned by TUN reads since start. The timer reports the total every
     * second.
     */
    private long bytesSent;
    private long bytesReceived;

    public TunSocksEngine(final Context aContext, final OpenVPNService vpnService) {
        this.context = aContext;
        this.running = false;
        this.service = vpnService;
    }

    // Picks a private address whose first octet is not used by any local interface
    public static String pickTunAddress() {
        final HashMap<Integer, String> candidates = new HashMap<Integer, String>();
        candidates.put(10, "10.111.222.0");
        candidates.put(172, "172.16.9.1");
        candidates.put(192, "192.168.20.1");
        candidates.put(169, "169.254.19.0");
        try {
            final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                final Enumeration<InetAddress> inetAddresses = networkInterfaces.nextElement().getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    final InetAddress inetAddress = inetAddresses.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        candidates.remove(Integer.valueOf(inetAddress.getAddress()[0] & 0xFF));
                    }
                }
            }
        } catch (SocketException ex) {}
        // HashMap order is unspecified, so when several candidates remain, which one is chosen is
        // not fixed.
        final String[] addresses = candidates.values().toArray(new String[0]);
        return addresses.length > 0 ? (addresses[0] + " 255.255.255.255 " + TunSocksEngine.mtu.toString()) : "";
    }

    @Override
    public final void start(final OpenVPNConfig openVPNConfig, final String managementSocketPath) throws IOException {
        bytesSent = 0L;
        bytesReceived = 0L;
        // The timer first fires one second after start. Only the tun thread cancels it, either on
        // tunnel failure or when its loop ends.
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public final void run() {
                service.sendByteCount(TunSocksEngine.this.bytesSent, TunSocksEngine.this.bytesReceived);
            }
        }, 1000L, 1000L);
        final ManagementInfo managementInfo = openVPNConfig.getManagementInfo();
        this.service.sendStatusBroadcast("CONNECTING");
        tunThread = new Thread(new Runnable() {
            @Override
            public final void run() {
                // Runs on the tun thread, so opening the TUN device and building the tunnel do not
                // block the caller of start.
                final ParcelFileDescriptor parcelFileDescriptor = TunSocksEngine.this.service.openTUN();
                final FileInputStream fileInputStream = new FileInputStream(parcelFileDescriptor.getFileDescriptor());
                final FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                // The handler overrides nothing.
                OutlineHandler outlineHandler = new OutlineHandler() {
                };
                OutlineTunnel tunnel;
                try {
                    tunnel = Tun2socks.connectShadowsocksTunnel(outlineHandler, null, Integer.parseInt(null), null, null, true);
                }
                catch (Exception ex) {
                    // If the tunnel cannot be created, the TUN streams are closed, reporting stops
                    // and FINISHED is reported without running ever being set.
                    try {
                        fileInputStream.close();
                        fileOutputStream.close();
                        parcelFileDescriptor.close();
                    }
                    catch (Exception ignored) {}
                    timer.cancel();
                    TunSocksEngine.this.service.sendStatusBroadcast("FINISHED");
                    return;
                }
                TunSocksEngine.this.running = true;
                // CONNECTED is broadcast only once the tunnel exists and running is set.
                TunSocksEngine.this.service.sendStatusBroadcast("CONNECTED");
                final ByteBuffer packet = ByteBuffer.allocate(TunSocksEngine.mtu);
                while (TunSocksEngine.this.running) {
                    try {
                        // Each read fills the buffer from index 0 with up to mtu bytes. A positive
                        // count is copied into an exact-size array for tunnel.write, and a zero
                        // count waits 10 ms before polling again.
                        final int read = fileInputStream.read(packet.array(), 0, TunSocksEngine.mtu);
                        TunSocksEngine.this.bytesSent += read;
                        if (read > 0) {
                            packet.limit(read);
                            tunnel.write(Arrays.copyOf(packet.array(), read));
                            packet.clear();
                        }
                        else {
                            Thread.sleep(10L);
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        // Any exception, including an interrupted sleep, ends the loop and leads
                        // into the shutdown steps below.
                        break;
                    }
                }
                // Shutdown runs in this order: stop reporting, disconnect the tunnel, broadcast
                // FINISHED, then close the streams and the descriptor.
                TunSocksEngine.this.running = false;
                timer.cancel();
                Log.d("THREAD", "Interrupted");
                tunnel.disconnect();
                TunSocksEngine.this.service.sendStatusBroadcast("FINISHED");
                try {
                    fileInputStream.close();
                    fileOutputStream.close();
                    parcelFileDescriptor.close();
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
                try {
                    fileInputStream.close();
                    fileOutputStream.close();
                    parcelFileDescriptor.close();
                }
                catch (Exception ex) {}
            }
        });
        tunThread.start();
    }

    @Override
    public final void stop() {
        Log.d("SS2", "Trying to stop");
        // Only clears the flag. The tun thread notices it on its next loop pass, after its current
        // read returns.
        this.running = false;
    }

    @Override
    public final boolean isAvailable() {
        // Reports availability unconditionally.
        return true;
    }

    @Override
    public final boolean isRunning() {
        // Reads the volatile flag that only the tun thread sets to true, after the tunnel exists.
        return this.running;
    }
}

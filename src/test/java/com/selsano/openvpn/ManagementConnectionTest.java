/*
 * Plays the OpenVPN management daemon against the SDK's ManagementServer. The test connects to the
 * server's Unix socket, writes management lines into it, and collects on a reader thread the
 * command lines the SDK writes back. Results are seen in three places: the status broadcasts
 * recorded by Robolectric, the collected commands, and the server's connection list together with
 * a flag set when the SDK closes the socket. The socket shadows let the server's local sockets be
 * reached from a plain Java Unix channel.
 */
package com.selsano.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.renlalin.vpnsdk.IntentCredentials;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import androidhost.AndroidHost;
import androidhost.ShadowLocalServerSocket;
import androidhost.ShadowLocalSocket;

/**
 * ManagementConnection's reading of what the daemon sends, with the test as the daemon.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalSocket.class, ShadowLocalServerSocket.class})
public class ManagementConnectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidHost host = new AndroidHost(app);
    // The reader thread writes this list and the test thread reads it, hence a concurrent list.
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private ManagementServer server;
    // volatile because the reader thread sets it while host.await polls it from the test thread.
    private volatile boolean closedBySdk;

    private SocketChannel daemon() throws IOException {
        server = new ManagementServer(app, host.vpnService(), new IntentCredentials(new Intent()));
        server.start();
        Path path = Path.of(server.getSocketPath());
        SocketChannel channel = SocketChannel.open(StandardProtocolFamily.UNIX);
        // If the socket path is a symbolic link, its target is resolved before connecting.
        channel.connect(UnixDomainSocketAddress.of(Files.isSymbolicLink(path) ? Files.readSymbolicLink(path) : path));
        Thread reader = new Thread(() -> {
            ByteBuffer buffer = ByteBuffer.allocate(4096);
            try {
                // read returns -1 at end of stream and throws once the channel is closed, and
                // either one ends the loop. The buffer is cleared each pass, so a blocking read
                // always has room.
                while (channel.read(buffer) > 0) {
                    buffer.flip();
                    // Each chunk is split on newlines without carrying a partial line over, so a
                    // command split across two reads would be recorded as two fragments.
                    for (String line : StandardCharsets.UTF_8.decode(buffer).toString().split("\n")) {
                        commands.add(line);
                    }
                    buffer.clear();
                }
            } catch (IOException ignored) {
            }
            // Reached on end of stream or on error, which here means the SDK has closed its end.
            closedBySdk = true;
        });
        // A daemon thread, so a blocked read cannot keep the JVM alive after the test.
        reader.setDaemon(true);
        reader.start();
        return channel;
    }

    private static void send(SocketChannel daemon, String text) throws IOException {
        daemon.write(ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8)));
    }

    private boolean broadcast(String status) {
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> status.equals(i.getStringExtra("status")));
    }

    @Test
    public void lineSplitOverTwoReadsAndTheSixthReconnectOfAConnectedDaemon() throws Exception {
        SocketChannel daemon = daemon();
        // Half a state line with no newline: the SDK must buffer it and broadcast nothing until
        // the rest arrives.
        send(daemon, ">STATE:1,CONN");
        // The plain sleep gives the SDK time to act on the fragment, so a wrong early broadcast
        // would be caught.
        Thread.sleep(200);
        assertFalse(broadcast("CONNECTED"));
        send(daemon, "ECTED,SUCCESS,10.8.0.2\n");
        assertTrue(host.await(() -> broadcast("CONNECTED"), 5000));

        // After a successful connection, five reconnects stay below the limit, and only the sixth
        // makes the SDK send hold on.
        for (int i = 0; i < 5; i++) {
            send(daemon, ">STATE:2,RECONNECTING,ping-restart\n");
        }
        // Lets the host run briefly, so a premature hold on would already be recorded.
        host.await(() -> false, 300);
        assertFalse(commands.contains("hold on"));
        send(daemon, ">STATE:2,RECONNECTING,ping-restart\n");
        assertTrue(host.await(() -> commands.contains("hold on"), 5000));
        // Held for 10 s, then released.
        assertTrue(host.await(() -> commands.contains("hold release"), 20000));
    }

    @Test
    public void malformedByteCountEndsTheConnectionAsTheEndOfInputDoes() throws Exception {
        SocketChannel daemon = daemon();
        // Waits until the connection is registered, so an empty list later means it was removed.
        assertTrue(host.await(() -> !server.connections.isEmpty(), 5000));
        // The byte count is not a number, and the SDK must handle it like end of input, closing
        // the socket and dropping the connection.
        send(daemon, ">BYTECOUNT:many,1\n");
        assertTrue(host.await(() -> closedBySdk && server.connections.isEmpty(), 5000));
    }

    @Test
    public void sixthReconnectOfADaemonThatNeverConnectedStopsIt() throws Exception {
        SocketChannel daemon = daemon();
        // With no CONNECTED state before them, six reconnects stop the daemon with SIGINT instead
        // of holding it.
        for (int i = 0; i < 6; i++) {
            send(daemon, ">STATE:2,RECONNECTING,tls-error\n");
        }
        assertTrue(host.await(() -> commands.contains("signal SIGINT"), 5000));
        assertFalse(commands.contains("hold on"));
        // All six reconnect states are still broadcast, so stopping the daemon does not suppress
        // them.
        assertEquals(6, shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "RECONNECTING".equals(i.getStringExtra("status"))).count());
    }
}

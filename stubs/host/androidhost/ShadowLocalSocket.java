/*
 * Host stand-in: Robolectric cannot create android.net.LocalSocket, so this shadow makes it a real
 * Unix domain socket through Java's own channels. No file descriptors pass through it.
 */
package androidhost;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    /** Bound sockets by the descriptor that LocalServerSocket is built from. */
    static final Map<FileDescriptor, ServerSocketChannel> BOUND = Collections.synchronizedMap(new IdentityHashMap<>());

    private ServerSocketChannel server;
    private FileDescriptor descriptor;
    SocketChannel channel;

    @Implementation
    protected void bind(LocalSocketAddress address) throws IOException {
        Path path = Path.of(address.getName());
        Files.deleteIfExists(path);
        // A Unix socket path has room for about 100 bytes, less than Robolectric's folders take:
        // a longer one is a link to a socket in a short folder, which a peer reaches by name
        // from the link's own folder.
        Path socketPath = path;
        if (path.toString().length() > 100) {
            Path folder = Files.createTempDirectory("ls");
            folder.toFile().deleteOnExit();
            socketPath = folder.resolve("s");
            socketPath.toFile().deleteOnExit();
            Files.createSymbolicLink(path, socketPath);
        }
        ServerSocketChannel channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        channel.bind(UnixDomainSocketAddress.of(socketPath));
        server = channel;
        descriptor = new FileDescriptor();
        BOUND.put(descriptor, server);
    }

    @Implementation
    protected boolean isBound() {
        return server != null;
    }

    @Implementation
    protected FileDescriptor getFileDescriptor() {
        return descriptor;
    }

    // Channels.newInputStream would hold the channel's lock while blocked in a read, stopping
    // writes from other threads, so the streams call the channel directly.
    @Implementation
    protected InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] one = new byte[1];
                return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return channel.read(ByteBuffer.wrap(buffer, offset, length));
            }
        };
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                ByteBuffer data = ByteBuffer.wrap(buffer, offset, length);
                while (data.hasRemaining()) {
                    channel.write(data);
                }
            }
        };
    }

    @Implementation
    protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
    }

    @Implementation
    protected FileDescriptor[] getAncillaryFileDescriptors() {
        return null;
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
        if (server != null) {
            server.close();
            BOUND.remove(descriptor);
        }
    }
}

/*
 * Stand-in for the native tun2socks library's OutlineTunnel: a tunnel that takes packets from
 * the TUN device. This one counts what it is given and forwards nothing.
 */
package tun2socks;

public class OutlineTunnel {
    private long bytesWritten;
    private boolean connected = true;

    public long write(byte[] packet) throws Exception {
        if (!connected) {
            throw new Exception("tunnel disconnected");
        }
        bytesWritten += packet.length;
        return packet.length;
    }

    public void disconnect() {
        connected = false;
    }
}

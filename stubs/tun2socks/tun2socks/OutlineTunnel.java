/*
 * Stand-in for the native tun2socks library's OutlineTunnel: the tunnel that takes packets from
 * the TUN device. There is no Shadowsocks server here, so it takes packets until disconnected
 * and forwards none.
 */
package tun2socks;

public class OutlineTunnel {
    private boolean connected = true;

    public long write(byte[] packet) throws Exception {
        if (!connected) {
            throw new Exception("tunnel disconnected");
        }
        return packet.length;
    }

    public void disconnect() {
        connected = false;
    }
}

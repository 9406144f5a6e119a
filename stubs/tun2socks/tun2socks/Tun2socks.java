/*
 * Stand-in for the native tun2socks library's entry point, which starts a Shadowsocks tunnel.
 * There is no Shadowsocks server here: it checks its arguments and gives a local tunnel.
 */
package tun2socks;

public final class Tun2socks {
    private Tun2socks() {
    }

    public static OutlineTunnel connectShadowsocksTunnel(OutlineHandler handler, String host, int port,
                                                         String password, String cipher, boolean isUdpEnabled) throws Exception {
        if (host == null || port <= 0 || password == null || cipher == null) {
            throw new Exception("invalid Shadowsocks server settings");
        }
        return new OutlineTunnel();
    }
}

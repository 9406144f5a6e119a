/*
 * Host stand-in: Robolectric's VpnService.Builder cannot parse addresses or establish a TUN
 * device. This shadow records each call as "name arguments" and establishes a plain file in
 * place of the TUN descriptor.
 */
package androidhost;

import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** Every call made on any builder, in order. */
    public static final List<String> CALLS = new CopyOnWriteArrayList<>();

    @RealObject
    private VpnService.Builder realBuilder;

    private VpnService.Builder record(String call) {
        CALLS.add(call);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Any value is recorded unchecked, as in addRoute; Android throws IllegalArgumentException
        // for a bad address or prefix.
        return record("addAddress " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return record("addRoute " + address + "/" + prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return record("addDnsServer " + address);
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        return record("setMtu " + mtu);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        return record("addDisallowedApplication " + packageName);
    }

    @Implementation
    protected VpnService.Builder setUnderlyingNetworks(Network[] networks) {
        return record("setUnderlyingNetworks");
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // Always gives a temporary file; Android returns null when the app is not prepared.
        record("establish");
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}

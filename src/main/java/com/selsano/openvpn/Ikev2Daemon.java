/*
 * Runs the IKEv2 native library with the same launch, restart and failure handling as
 * OpenVPNProcess; only the executed file differs.
 */
package com.selsano.openvpn;

import android.content.Context;

public final class Ikev2Daemon extends OpenVPNProcess {
    public Ikev2Daemon(Context context, OpenVPNService service) {
        super(context, service);
    }

    @Override
    protected final String resolveLibraryPath(String libsPath) {
        return libsPath + "/libikev2.so";
    }
}

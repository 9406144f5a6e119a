/*
 * Binder interface for three calls without arguments: stopVPN, onRevoke and updateState. Stub is
 * the receiving side and maps transaction codes 1, 2 and 3 to those methods. Proxy is the calling
 * side and sends the same codes with the same descriptor token, so both sides must agree on codes
 * and descriptor. asInterface returns the local object when it lives in the same process and a
 * Proxy otherwise.
 */
package com.selsano.openvpn;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OpenVPNServiceInternal extends IInterface {
    void onRevoke() throws RemoteException;

    void stopVPN() throws RemoteException;

    void updateState() throws RemoteException;

    /**
     * Subclasses supply the three methods and receive calls through onTransact.
     */
    public static abstract class Stub extends Binder implements OpenVPNServiceInternal {
        public Stub() {
            // Registers the descriptor so that queryLocalInterface in the same process returns
            // this object directly.
            attachInterface(this, "com.selsano.openvpn.IOpenVPNServiceInternal");
        }

        /**
         * Returns null for a null binder. A same-process binder gives a direct call with no
         * parceling; any other binder is wrapped in a Proxy.
         */
        public static OpenVPNServiceInternal asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.selsano.openvpn.IOpenVPNServiceInternal");
            if (iin != null && (iin instanceof OpenVPNServiceInternal)) {
                return (OpenVPNServiceInternal) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != 1) {
                if (code != 2) {
                    if (code != 3) {
                        if (code != INTERFACE_TRANSACTION) {
                            return super.onTransact(code, data, reply, flags);
                        }
                        reply.writeString("com.selsano.openvpn.IOpenVPNServiceInternal");
                        return true;
                    }
                    data.enforceInterface("com.selsano.openvpn.IOpenVPNServiceInternal");
                    updateState();
                    reply.writeNoException();
                    return true;
                }
                data.enforceInterface("com.selsano.openvpn.IOpenVPNServiceInternal");
                onRevoke();
                reply.writeNoException();
                return true;
            }
            data.enforceInterface("com.selsano.openvpn.IOpenVPNServiceInternal");
            stopVPN();
            reply.writeNoException();
            return true;
        }

        /**
         * Holds a remote binder and turns each method into a synchronous transaction.
         */
        static final class Proxy implements OpenVPNServiceInternal {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return this.remote;
            }

            @Override
            public final void stopVPN() throws RemoteException {
                // Parcels come from a pool and are recycled in finally even when transact throws.
                // Flags 0 makes the call wait for the reply, and readException rethrows any
                // exception the remote side wrote.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.selsano.openvpn.IOpenVPNServiceInternal");
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void onRevoke() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.selsano.openvpn.IOpenVPNServiceInternal");
                    // Code 2 matches the onRevoke branch in onTransact.
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void updateState() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.selsano.openvpn.IOpenVPNServiceInternal");
                    // Code 3 matches the updateState branch in onTransact.
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}

package me.dalvebex.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface for receiving VPN events from the VPN Service.
 * <p>
 * Implemented by the client and registered via {@link IVpnAidlService}
 * to receive asynchronous event notifications from the VPN service.
 * </p>
 */
public interface IVpnCallback extends IInterface {

    /**
     * The proxy writes this string as the interface token and the stub checks it, so both sides
     * must use the identical string or every onEvent call fails the check.
     */
    String DESCRIPTOR = "me.dalvebex.app.IVpnCallback";

    /**
     * Called when a VPN event occurs.
     * <ul>
     *   <li>{@code event} — the event type, e.g. "Started", "Connecting",
     *       "Connected", "Stoped", "Error", "Bytes"</li>
     *   <li>{@code data} — JSON-formatted event data</li>
     * </ul>
     *
     * @param event  the event type string
     * @param data   the JSON-formatted event data
     * @throws RemoteException if the remote object is no longer available
     */
    void onEvent(String event, String data) throws RemoteException;

    /**
     * Binder stub for the callback.
     * <p>
     * Extend this class to implement the callback locally.
     * </p>
     */
    abstract class Stub extends Binder implements IVpnCallback {
        /**
         * Transaction codes must agree on both ends of the binder. onEvent takes the first call
         * code, so any later method needs the next code on both sides.
         */
        static final int TRANSACTION_onEvent = IBinder.FIRST_CALL_TRANSACTION;

        /** Construct the stub and attach it to the interface descriptor. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an {@link IBinder} into an {@link IVpnCallback} interface,
         * returning a Proxy if the binder is remote, or the underlying
         * Stub implementation if it is local.
         *
         * @param obj the IBinder to cast
         * @return an IVpnCallback implementation, or null if binder is null
         */
        public static IVpnCallback asInterface(IBinder obj) {
            if (obj == null) return null;
            // When the callback lives in the caller's process, this returns the stub itself and
            // calls skip parceling. Otherwise a Proxy wraps the remote binder.
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface != null && iface instanceof IVpnCallback) {
                return (IVpnCallback) iface;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Only call transactions carry an interface token. System codes such as
            // INTERFACE_TRANSACTION are answered without reading one.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            switch (code) {
                case TRANSACTION_onEvent: {
                    // The read order must mirror the proxy's write order: event first, then data.
                    String event = data.readString();
                    String result = data.readString();
                    this.onEvent(event, result);
                    // This marks the reply as successful, so the proxy's readException returns
                    // normally.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /** Proxy that forwards callback invocations over Binder IPC. */
        private static class Proxy implements IVpnCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onEvent(String event, String result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token goes first, then the arguments in the order onTransact reads them.
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(event);
                    data.writeString(result);
                    // Flags 0 make this a synchronous call. The sending thread blocks until the
                    // receiving onEvent returns.
                    mRemote.transact(Stub.TRANSACTION_onEvent, data, reply, 0);
                    // Any exception the stub recorded in the reply is rethrown here on the
                    // caller's side.
                    reply.readException();
                } finally {
                    // Both parcels come from a pool and go back in finally, even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /** Default implementation that does nothing. */
    class Default implements IVpnCallback {
        @Override
        public void onEvent(String event, String result) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            // There is no binder behind this object, so it cannot be sent across processes.
            return null;
        }
    }
}

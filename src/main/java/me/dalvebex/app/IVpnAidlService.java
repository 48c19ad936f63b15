package me.dalvebex.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the VPN service.
 * <p>
 * The client registers an {@link IVpnCallback} to receive the service's events, and asks the
 * service to stop. The callback crosses the binder as its own binder, since the service runs in
 * another process.
 * </p>
 */
public interface IVpnAidlService extends IInterface {

    /** Both ends write and check this string as the interface token. */
    String DESCRIPTOR = "me.dalvebex.app.IVpnAidlService";

    /** Register a callback that receives every event of the service. */
    void registerCallback(IVpnCallback callback) throws RemoteException;

    /** Stop the VPN and the service. */
    void stop() throws RemoteException;

    /** Binder stub for the service. Extend this class to implement the service side. */
    abstract class Stub extends Binder implements IVpnAidlService {
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /** The local stub itself when the binder lives in this process, else a Proxy. */
        public static IVpnAidlService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface instanceof IVpnAidlService) {
                return (IVpnAidlService) iface;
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
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_registerCallback:
                    this.registerCallback(IVpnCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case TRANSACTION_stop:
                    this.stop();
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /** Proxy that parcels each call over Binder IPC. */
        private static class Proxy implements IVpnAidlService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void registerCallback(IVpnCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                call(TRANSACTION_registerCallback, data);
            }

            @Override
            public void stop() throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                call(TRANSACTION_stop, data);
            }

            /** Sends a call synchronously and rethrows any exception that the stub recorded. */
            private void call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}

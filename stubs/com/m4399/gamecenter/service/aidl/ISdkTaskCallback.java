/* Stand-in for the game-box app's AIDL interface com.m4399.gamecenter.service.aidl.ISdkTaskCallback,
 * written as the AIDL compiler generates it (ISdkTaskCallback.aidl: void onGetUdId(String udid);). */
package com.m4399.gamecenter.service.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISdkTaskCallback extends IInterface {

    public static abstract class Stub extends Binder implements ISdkTaskCallback {
        private static final String DESCRIPTOR = "com.m4399.gamecenter.service.aidl.ISdkTaskCallback";
        static final int TRANSACTION_onGetUdId = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static ISdkTaskCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISdkTaskCallback) {
                return (ISdkTaskCallback) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_onGetUdId:
                    data.enforceInterface(DESCRIPTOR);
                    this.onGetUdId(data.readString());
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Proxies from the AIDL compiler also have getInterfaceDescriptor(), which returns the
         * descriptor. This one lacks it, but marshals onGetUdId the same way.
         */
        private static class Proxy implements ISdkTaskCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onGetUdId(String udid) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(udid);
                    remote.transact(TRANSACTION_onGetUdId, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    void onGetUdId(String udid) throws RemoteException;
}

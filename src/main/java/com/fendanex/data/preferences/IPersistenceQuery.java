/*
 * Binder IPC contract that returns two strings from another component. Stub is the receiving side,
 * and onTransact maps each incoming code to the matching abstract method. asInterface gives
 * callers the Stub itself when it lives in the same process, or a Proxy otherwise. Proxy writes
 * the interface token, sends the code and reads the reply. Default returns null for everything.
 * The descriptor string and the codes must match on both sides.
 */
package com.fendanex.data.preferences;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPersistenceQuery extends IInterface {
    String fetchBypassSnapshot() throws RemoteException;

    String fetchPersistedConfig() throws RemoteException;

    abstract class Stub extends Binder implements IPersistenceQuery {
        /** Transaction codes of the two methods, shared by Proxy and onTransact. */
        static final int TRANSACTION_fetchBypassSnapshot = 2;
        /**
         * Code 1 equals FIRST_CALL_TRANSACTION. Both codes must stay within the call range so that
         * onTransact checks the token for them.
         */
        static final int TRANSACTION_fetchPersistedConfig = 1;

        @Override
        public IBinder asBinder() {
            // Returns itself so that in-process callers reach this object directly, without
            // marshalling.
            return this;
        }

        @Override
        public abstract String fetchBypassSnapshot() throws RemoteException;

        @Override
        public abstract String fetchPersistedConfig() throws RemoteException;

        public static class Proxy implements IPersistenceQuery {
            private IBinder mRemote;

            public Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Not part of the interface. It must match the token written by each call.
             */
            public String getInterfaceDescriptor() {
                return "com.fendanex.data.preferences.IPersistenceQuery";
            }

            @Override
            public String fetchBypassSnapshot() throws RemoteException {
                // The first parcel carries the request and the second carries the reply. Both are
                // recycled in finally, even when transact throws.
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    // onTransact checks this token with enforceInterface, and a mismatch throws
                    // SecurityException on the receiving side.
                    obtain.writeInterfaceToken("com.fendanex.data.preferences.IPersistenceQuery");
                    // Flags 0 make this a blocking two-way call that returns once obtain2 is
                    // filled.
                    this.mRemote.transact(TRANSACTION_fetchBypassSnapshot, obtain, obtain2, 0);
                    // Rethrows any exception that the receiving side wrote in place of
                    // writeNoException. It must come before readString, to match the order of the
                    // reply.
                    obtain2.readException();
                    // Returns null if the implementation returned null.
                    return obtain2.readString();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public String fetchPersistedConfig() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.fendanex.data.preferences.IPersistenceQuery");
                    this.mRemote.transact(TRANSACTION_fetchPersistedConfig, obtain, obtain2, 0);
                    obtain2.readException();
                    return obtain2.readString();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }

        public Stub() {
            // Registers this object under the descriptor, so queryLocalInterface finds it within
            // the same process.
            attachInterface(this, "com.fendanex.data.preferences.IPersistenceQuery");
        }

        public static IPersistenceQuery asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface queryLocalInterface = obj.queryLocalInterface("com.fendanex.data.preferences.IPersistenceQuery");
            if (queryLocalInterface != null && (queryLocalInterface instanceof IPersistenceQuery)) {
                return (IPersistenceQuery) queryLocalInterface;
            }
            // Any binder that is not local to this process, or is of another type, is wrapped.
            // Each call through it then becomes a transaction.
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token is checked only for user call codes, so system codes such as
            // INTERFACE_TRANSACTION skip it.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.fendanex.data.preferences.IPersistenceQuery");
            }
            // Example: code 2 differs from 1, matches TRANSACTION_fetchBypassSnapshot and calls
            // fetchBypassSnapshot. Code 3 matches neither and falls to Binder.onTransact.
            if (code != INTERFACE_TRANSACTION) {
                if (code != TRANSACTION_fetchPersistedConfig) {
                    if (code != TRANSACTION_fetchBypassSnapshot) {
                        return super.onTransact(code, data, reply, flags);
                    }
                    String snapshot = fetchBypassSnapshot();
                    // The status is written before the value, in the same order in which Proxy
                    // reads them.
                    reply.writeNoException();
                    reply.writeString(snapshot);
                } else {
                    String config = fetchPersistedConfig();
                    reply.writeNoException();
                    reply.writeString(config);
                }
                return true;
            }
            // Answers a descriptor query with the interface name.
            reply.writeString("com.fendanex.data.preferences.IPersistenceQuery");
            return true;
        }
    }

    /**
     * Fallback implementation whose methods all return null. Because asBinder is null, it cannot
     * be sent to another process.
     */
    class Default implements IPersistenceQuery {
        @Override
        public final IBinder asBinder() {
            return null;
        }

        @Override
        public final String fetchBypassSnapshot() {
            return null;
        }

        @Override
        public final String fetchPersistedConfig() {
            return null;
        }
    }
}

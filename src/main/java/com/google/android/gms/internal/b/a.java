/*
 * Base for Binder client proxies that keeps the remote IBinder and an interface descriptor. A
 * subclass builds a request with c, then sends it with a when it needs the reply, or with b when
 * it does not. c writes the descriptor as the interface token, so the remote side can check which
 * interface is called. Both send methods recycle the request parcel, so it must not be used after
 * the call.
 */
package com.google.android.gms.internal.b;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class a implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected a(IBinder binder, String descriptor) {
        this.remote = binder;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return this.remote;
    }

    protected final Parcel c() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(this.descriptor);
        return data;
    }

    /**
     * The caller owns and must recycle the returned reply. It is recycled here only when a
     * RuntimeException escapes, including one that readException rethrows from the remote side.
     */
    protected final Parcel a(int transactionCode, Parcel input) throws RemoteException {
        Parcel output = Parcel.obtain();
        try {
            this.remote.transact(transactionCode, input, output, 0);
            output.readException();
            return output;
        } catch (RuntimeException e) {
            output.recycle();
            throw e;
        } finally {
            input.recycle();
        }
    }

    /**
     * Recycles both parcels in finally, so nothing is read from the reply beyond a remote
     * exception.
     */
    protected final void b(int transactionCode, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            this.remote.transact(transactionCode, data, reply, 0);
            reply.readException();
        } finally {
            data.recycle();
            reply.recycle();
        }
    }
}

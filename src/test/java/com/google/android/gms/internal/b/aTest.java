/*
 * Exercises the binder proxy base a with an in-process Binder: Proxy sends calls through a's
 * methods and Service answers them. The test expects a value reply to be read back and a
 * status-only call to reach the service once. It also expects an exception written by the service
 * to be rethrown to the caller.
 */
package com.google.android.gms.internal.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class aTest {
    static final String TOKEN = "test.IService";

    /** Checks the token; call 1 answers a value, 2 only a status, 3 an exception. */
    static class Service extends Binder {
        int statusCalls;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // enforceInterface throws SecurityException when the parcel does not start with TOKEN,
            // so each call that succeeds shows its parcel carried the token.
            data.enforceInterface(TOKEN);
            if (code == 3) {
                reply.writeException(new IllegalStateException("busy"));
                return true;
            }
            reply.writeNoException();
            if (code == 1) {
                // The token has already been consumed, so this reads the caller's int: 41 comes
                // back as 42.
                reply.writeInt(data.readInt() + 1);
            } else {
                statusCalls++;
            }
            return true;
        }
    }

    static class Proxy extends a {
        Proxy(Service service) {
            super(service, TOKEN);
        }

        int next(int n) throws RemoteException {
            Parcel data = c();
            data.writeInt(n);
            Parcel reply = a(1, data);
            try {
                return reply.readInt();
            } finally {
                // Recycled in finally, so the reply parcel goes back to the pool even if readInt
                // throws.
                reply.recycle();
            }
        }
    }

    @Test
    public void callsCarryTheTokenAndRepliesAreRead() throws Exception {
        Service service = new Service();
        Proxy proxy = new Proxy(service);
        assertEquals(42, proxy.next(41));
        proxy.b(2, proxy.c());
        assertEquals(1, service.statusCalls);
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> proxy.a(3, proxy.c()));
        assertEquals("busy", e.getMessage());
    }
}

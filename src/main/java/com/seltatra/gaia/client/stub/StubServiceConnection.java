/*
 * Keeps a process-wide list of guest service connections, each paired with a fresh binder stub
 * that is handed to the system in its place. Entries are matched by the identity of the guest's
 * binder, so repeated binds with one connection get the same entry and proxy from obtain until
 * remove drops it.
 */
package com.seltatra.gaia.client.stub;

import android.app.IServiceConnection;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/** A guest's IServiceConnection as the system knows it: {@link #getProxy()} passes connections on to it. */
public class StubServiceConnection {
    private static final List<StubServiceConnection> ALL = new ArrayList<>();
    public final IServiceConnection original;
    /**
     * Forwards connected calls with their arguments unchanged.
     */
    private final IServiceConnection proxy = new IServiceConnection.Stub() {
        @Override
        public void connected(ComponentName name, IBinder service, boolean dead) throws RemoteException {
            original.connected(name, service, dead);
        }
    };

    private StubServiceConnection(IServiceConnection original) {
        this.original = original;
    }

    public IInterface getProxy() {
        return proxy;
    }

    public static synchronized StubServiceConnection find(IInterface conn) {
        for (StubServiceConnection c : ALL) {
            if (c.original.asBinder() == conn.asBinder()) return c;
        }
        return null;
    }

    public static synchronized StubServiceConnection obtain(IInterface conn) {
        StubServiceConnection c = find(conn);
        // Throws ClassCastException unless conn is an IServiceConnection.
        if (c == null) ALL.add(c = new StubServiceConnection((IServiceConnection) conn));
        return c;
    }

    public static synchronized StubServiceConnection remove(IInterface conn) {
        StubServiceConnection c = find(conn);
        // Returns null and changes nothing when conn has no entry.
        ALL.remove(c);
        return c;
    }
}

/*
 * Checks that registerCallback and stop cross a binder in both directions through Proxy and Stub.
 * The service's AIDL binder and the callback's binder are each wrapped in a binder with no local
 * interface, so every call is parceled, sent to the real stub and unparceled again.
 */
package me.dalvebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import me.dalvebex.app.plugin.PonyVPNService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VpnBinderTest {

    /** A binder of another process: it has no local interface, so calls go through a Proxy. */
    private static IBinder remote(IBinder local) {
        // A bare Binder never calls attachInterface, so queryLocalInterface gives null and
        // asInterface returns a Proxy.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void callbackAndStopCrossTheBinderThroughProxies() throws Exception {
        PonyVPNService service = Robolectric.buildService(PonyVPNService.class).create().get();
        IVpnAidlService proxy = IVpnAidlService.Stub.asInterface(remote(service.onBind(new Intent())));
        // Proves the call path below goes through Proxy.call.
        assertFalse(proxy instanceof IVpnAidlService.Stub);

        List<String> events = new ArrayList<>();
        IVpnCallback callback = new IVpnCallback.Stub() {
            @Override
            public void onEvent(String event, String data) {
                events.add(event + " " + data);
            }
        };
        // The callback is also sent as a remote binder, so the service's side calls it through
        // IVpnCallback's Proxy.
        proxy.registerCallback(IVpnCallback.Stub.asInterface(remote(callback.asBinder())));
        proxy.stop();

        // stop with no tunnel still sends Stoped, and it is the only event.
        assertEquals(List.of("Stoped {\"stoped\":\"stoped\"}"), events);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}

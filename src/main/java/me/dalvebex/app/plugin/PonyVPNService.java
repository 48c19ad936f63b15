/*
 * Runs the VPN in its own process, driven by intents and by binder calls from the app.
 * onStartCommand goes foreground and starts a worker thread that runs connect, which builds the
 * tunnel, starts the core and then reports byte counts in a loop. That loop runs while connected
 * is true, and closeTunnel clears it, either from stop on a binder thread or from connect's own
 * error path, so the worker and the binder threads share tun, connected and the core. Every event
 * from either thread goes through the synchronized send.
 */
package me.dalvebex.app.plugin;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.dalvebex.app.IVpnAidlService;
import me.dalvebex.app.IVpnCallback;

import org.json.JSONObject;

import pv.C;
import pv.Pv;

/**
 * The VPN service, run in its own process.
 * <p>
 * Started with an {@link AccessServer} as the extra "access", it builds the tunnel, hands it to its
 * own core and sends its events ("Started", "Connecting", "Connected", "Error", "Stoped", "Bytes")
 * with JSON data to every callback registered through its {@link IVpnAidlService}.
 */
public class PonyVPNService extends VpnService {
    private static final String CHANNEL_ID = "pony_vpn";
    private static final int NOTIFICATION_ID = 1;

    /**
     * RemoteCallbackList drops a callback when its process dies, so a client that went away is
     * never called again.
     */
    private final RemoteCallbackList<IVpnCallback> callbacks = new RemoteCallbackList<>();
    private final C PonyVPN = Pv.newC();
    /**
     * The tunnel and the flag are volatile because the worker thread writes them and a binder
     * thread clears them in stop.
     */
    private volatile ParcelFileDescriptor tun;
    private volatile boolean connected;

    private final IVpnAidlService.Stub binder = new IVpnAidlService.Stub() {
        @Override
        public void registerCallback(IVpnCallback callback) {
            callbacks.register(callback);
        }

        @Override
        public void stop() {
            PonyVPNService.this.stop();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE and keeps VpnService's own binder.
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        // Any other intent, such as the app's own bind, gets the AIDL stub.
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the extra is missing, access is null and connect fails on access.froutes, which is
        // caught and sent as an Error event.
        AccessServer access = (AccessServer) intent.getSerializableExtra("access");
        NotificationManager nm = getSystemService(NotificationManager.class);
        // The channel must exist before startForeground posts a notification on it.
        nm.createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("VPN")
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        send("Started", Collections.emptyMap());
        // The connect work, including the 5-second loop that follows, runs off the main thread so
        // the service's main-thread callbacks are not blocked.
        new Thread(() -> connect(access)).start();
        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        return START_NOT_STICKY;
    }

    /** Builds the tunnel, connects the core, then reports the byte counts once a second. */
    @SuppressWarnings("unchecked")
    private void connect(AccessServer access) {
        try {
            send("Connecting", Collections.emptyMap());
            Builder builder = new Builder().addAddress(InetAddress.getByName("11.11.11.1"), 24);
            for (String route : (List<String>) Utils.getFroutes(access.froutes, access.localRouteRules)) {
                String[] parts = route.split("/");
                builder.addRoute(InetAddress.getByName(parts[0]), Integer.parseInt(parts[1]));
            }
            builder.addDnsServer(InetAddress.getByName(access.dnsip));
            tun = builder.establish();
            // establish gives null when the app has not been prepared for VPN.
            if (tun == null) throw new IllegalStateException("VPN permission not granted");

            JSONObject config = new JSONObject();
            // getFields lists public fields only, inherited ones included; each name becomes a
            // JSON key, and JSONObject.wrap turns collections into JSON arrays and objects.
            for (Field field : AccessServer.class.getFields()) {
                config.put(field.getName(), JSONObject.wrap(field.get(access)));
            }
            PonyVPN.setPath(getFilesDir().getAbsolutePath(), "INFO");
            PonyVPN.start(tun.getFd(), config.toString());
            // Set only once start returns, so a failed start never enters the loop.
            connected = true;
            send("Connected", Collections.emptyMap());
            while (connected) {
                Thread.sleep(1000);
                Map<String, Object> bytes = new HashMap<>();
                bytes.put("UpBytes", PonyVPN.getUploadBytes());
                bytes.put("DownBytes", PonyVPN.getDownloadBytes());
                // Checked again after the sleep, so no Bytes event follows a stop that came during
                // the wait.
                if (connected) send("Bytes", bytes);
            }
        } catch (Exception e) {
            // Failure sends Error but not Stoped, then closes whatever part of the tunnel was
            // built.
            send("Error", Collections.singletonMap("error", e.toString()));
            closeTunnel();
            end();
        }
    }

    /** Stops the core and the tunnel, tells the callbacks, and ends the service. */
    void stop() {
        closeTunnel();
        send("Stoped", Collections.singletonMap("stoped", "stoped"));
        end();
    }

    private void closeTunnel() {
        // Cleared first, so the worker loop ends within one sleep.
        connected = false;
        PonyVPN.stop();
        try {
            if (tun != null) tun.close();
        } catch (Exception ignored) {
        }
        tun = null;
    }

    private void end() {
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /** Sends an event with its data as a JSON object to every registered callback. */
    private synchronized void send(String event, Map<String, ?> data) {
        String json = new JSONObject(data).toString();
        // beginBroadcast cannot be nested, and send is called from both the worker and binder
        // threads; synchronized keeps broadcasts one at a time.
        int count = callbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                // A RemoteException here means the client is gone; the other callbacks are still
                // called.
                callbacks.getBroadcastItem(i).onEvent(event, json);
            } catch (RemoteException ignored) {
            }
        }
        callbacks.finishBroadcast();
    }

    @Override
    public void onDestroy() {
        // kill unregisters every callback, so no callback is called after destruction.
        callbacks.kill();
        super.onDestroy();
    }
}

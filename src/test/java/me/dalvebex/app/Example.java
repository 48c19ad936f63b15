package me.dalvebex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import me.dalvebex.app.plugin.PlatformChannel;
import me.dalvebex.app.plugin.PonyVPNService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Runs the app the way its users do, with Robolectric as the Android host:
 * {@code mvn -q test -Dtest=Example -Dcalls=FILE}. It starts MainActivity, prints every event of
 * the event channel, and sends the file's calls, one a line, as the Dart side would
 * ({@code method {json arguments}}), printing each result. It also plays Android's part:
 * {@code consent} grants VPN consent, {@code relaunch} starts MainActivity again, {@code wait N}
 * waits N ms while the main looper runs; a started PonyVPNService is created, bound, listed as
 * running until it stops itself, and given a tun device of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static ServiceController<PonyVPNService> service;
    private static Intent startIntent;

    public Consumer<String> out = System.out::println;
    private DartExecutor dart;

    @Test
    public void run() throws Exception {
        launch();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            send(line);
        }
    }

    /** Starts MainActivity and listens on its event channel. */
    public void launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        dart = activity.getFlutterEngine().getDartExecutor();
        dart.listen(PlatformChannel.getInstance().Event, event -> out.accept("event " + event));
        step();
    }

    /** Handles one line of calls. */
    public void send(String line) throws Exception {
        String[] words = line.trim().split(" ", 2);
        String method = words[0];
        if (method.equals("consent")) {
            ShadowVpnService.setPrepareResult(null);
        } else if (method.equals("relaunch")) {
            launch();
        } else if (method.equals("wait")) {
            long end = System.currentTimeMillis() + Long.parseLong(words[1]);
            while (System.currentTimeMillis() < end) {
                Thread.sleep(10);
                step();
            }
        } else if (!method.isEmpty()) {
            Map<String, Object> arguments = new HashMap<>();
            if (words.length > 1) arguments = toJava(new JSONObject(words[1]));
            dart.invokeMethod(PlatformChannel.getInstance().CHANNEL, method, arguments,
                    result -> out.accept("result " + method + ": " + result));
        }
        step();
    }

    /** JSON objects become maps and arrays mutable lists, as the Dart side's codec gives them. */
    @SuppressWarnings("unchecked")
    private static <T> T toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return (T) map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return (T) list;
        }
        return (T) json;
    }

    /** Runs the main looper, delivers a pending start once the bind is through, ends a stopped service. */
    private static void step() {
        ShadowLooper.idleMainLooper();
        if (startIntent != null) {
            service.withIntent(startIntent).startCommand(0, 1);
            startIntent = null;
            ShadowLooper.idleMainLooper();
        }
        if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
            service = null;
            running(Collections.emptyList());
        }
    }

    private static void running(List<ActivityManager.RunningServiceInfo> services) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(services);
    }

    /** Android creating the service that the app starts, and handing its binder to the app's bind. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ServiceStarts extends ShadowContextImpl {
        @Implementation
        @Override
        protected ComponentName startForegroundService(Intent intent) {
            ComponentName name = super.startForegroundService(intent);
            if (service == null) {
                service = Robolectric.buildService(PonyVPNService.class, intent).create();
                ComponentName component = new ComponentName(service.get(), PonyVPNService.class);
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                        intent, component, service.get().onBind(intent));
                ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
                info.service = component;
                running(Collections.singletonList(info));
            }
            startIntent = intent;
            return name;
        }
    }

    /** The tun device: a file descriptor of the host's own. */
    @Implements(VpnService.Builder.class)
    public static class TunDevice {
        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }
}

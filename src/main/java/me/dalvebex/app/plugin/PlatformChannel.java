package me.dalvebex.app.plugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.dalvebex.app.IVpnAidlService;
import me.dalvebex.app.IVpnCallback;

import org.json.JSONObject;

import pv.C;
import pv.Pv;

/**
 * Flutter platform channel bridge for VPN operations.
 * <p>
 * Implements {@link MethodChannel.MethodCallHandler} to handle Flutter
 * method calls (start, stop, GetAllLogs, etc.) and
 * {@link EventChannel.StreamHandler} to push native events
 * (state changes, traffic stats) to the Dart side.
 * <p>
 * Binds to {@link PonyVPNService} to receive VPN events,
 * and forwards them to Flutter via the EventChannel.
 */
public class PlatformChannel implements MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    /**
     * getInstance sets this field. init registers this static field, not the receiver, as both
     * handlers, so getInstance must have run before init.
     */
    public static PlatformChannel instance;
    public String CHANNEL = "a.b.c.d/method";
    public String Event = "a.b.c.d/event";
    public MethodChannel Mchannel;
    public EventChannel Echannel;
    public EventChannel.EventSink eventSink = null;
    public Activity activity;
    private IVpnAidlService AIDLService;
    private final C PonyVPN = Pv.newC();

    public volatile boolean keepPolling = true;

    /** Service connection for binding to {@link PonyVPNService}. */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // In the same process this is the service's stub itself. Across processes it is a
            // proxy.
            AIDLService = IVpnAidlService.Stub.asInterface(binder);
            try {
                // Registration is what routes service events into sendEventToFlutter. If it fails,
                // the exception is swallowed and the binding stays up with no events.
                AIDLService.registerCallback(callback);
            } catch (Exception ignored) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The system calls this when the service's process goes away. With the reference
            // cleared, stopVPN emits "stoped" locally instead of calling the service.
            AIDLService = null;
        }
    };

    /** Callback that receives VPN events from the service and forwards to Flutter. */
    private final IVpnCallback callback = new IVpnCallback.Stub() {
        @Override
        public void onEvent(String event, String result) {
            Log.i("PonyVPNService","✅ Service on" + event +result);
            Log.i("PonyVPNService","✅ Service on" + event +result);
            Log.i("PonyVPNService","✅ Service on" + event +result);
            Log.i("PonyVPNService","✅ Service on" + event +result);
            // Binder callbacks run on a binder thread, but sendToDartData posts the send to the
            // main looper.
            sendEventToFlutter(event, result);
        }
    };

    /**
     * Initialize the platform channel with method and event channels.
     * Passes the files directory to the native core and rebinds to the VPN
     * service if it is still running.
     *
     * @param flutterEngine the Flutter engine to attach channels to
     * @param activity      the current Activity context for service binding
     */
    public void init(FlutterEngine flutterEngine, Activity activity) {
        Mchannel = new MethodChannel(flutterEngine.getDartExecutor(), CHANNEL);
        Echannel = new EventChannel(flutterEngine.getDartExecutor(),Event);
        String filesDir = activity.getFilesDir().getAbsolutePath();
        PonyVPN.setPath(filesDir,"INFO");
        // If instance is still null here, both handlers are cleared instead of set.
        Mchannel.setMethodCallHandler(instance);
        Echannel.setStreamHandler(instance);
        this.activity = activity;


        // 若 VPN 服务仍在运行，重新绑定到该服务
        if (isServiceRunning(activity, PonyVPNService.class)) {
            Intent intent = new Intent(this.activity, PonyVPNService.class);
            this.activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);

            Log.i("VPN", "🔄 主进程恢复，已重新绑定到子进程 VPN");
        }else {
            Log.i("VPN", "⏳ VPN 未运行，先不绑定，等用户 start 时再启动");
        }
    }



    /**
     * Check if a service is currently running.
     *
     * @param context      Application context
     * @param serviceClass the service class to look for
     * @return true if the service is running
     */
    private boolean isServiceRunning(Context context, Class<?> serviceClass) {
        // Since API 26, getRunningServices lists only the caller's own services. That is enough
        // here because PonyVPNService belongs to this app.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // 最大值 Integer.MAX_VALUE 可以拿到所有 service
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo service : services) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** Instance accessor (not thread-safe). */
    public static PlatformChannel getInstance() {
        if (instance == null){
            instance = new PlatformChannel();
        }
        return  instance;
    }

    /**
     * Push a VPN event to the Flutter event stream.
     * Parses the JSON data and maps event types to Flutter-friendly names
     * (started, connecting, connected, stoped, error, bytes).
     *
     * @param event  the native event type (Started, Connecting, Connected, etc.)
     * @param result JSON-formatted event data
     */
    private void sendEventToFlutter(String event, String result) {
        // Unparseable data yields an empty map, so the event is still forwarded, just with empty
        // data.
        Map<String, Object> data = jsonToMap(result);
        // Names match exactly and are case-sensitive, including the spelling "Stoped" sent by the
        // service. Unknown events are dropped silently.
        switch (event) {
            case "Started":
                sendToDartData("started", data);
                break;

            case "Connecting":
                sendToDartData("connecting", data);
                break;

            case "Connected":
                sendToDartData("connected", data);
                break;
            case "Error":
                sendToDartData("error", data);
                break;

            case "Stoped":
                sendToDartData("stoped", data);
                break;

            case "Bytes":
                sendToDartData("bytes", data);
                break;

            default:
                break;
        }
    }

    /** Parse a JSON string into a Map. */
    public Map<String, Object> jsonToMap(String jsonString) {
        Map<String, Object> map = new HashMap<>();
        try {
            // Any failure, such as input that is not a JSON object, is printed and leaves the map
            // empty. Nested values stay JSONObject or JSONArray.
            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObject.get(key);
                map.put(key, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /** Store the EventSink for pushing events to Flutter. */
    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // Only the latest sink is kept. While it is null, sendToDartData drops every event.
        this.eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {
    }

    /**
     * Handle Flutter method calls.
     * Supported methods:
     * <ul>
     *   <li>start — start the VPN tunnel</li>
     *   <li>stop — stop the VPN tunnel</li>
     *   <li>getSig — get signature key from native</li>
     *   <li>GetAllLogs — retrieve all accumulated log entries</li>
     *   <li>addLog — pass a log entry to the native logger</li>
     *   <li>getSerAES — process text with the given key in native code</li>
     *   <li>isChinese — returns a fixed string</li>
     *   <li>getState — query current VPN running state</li>
     *   <li>GetUpDownBytes — push upload/download byte counts as an event</li>
     * </ul>
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        HashMap<String, Object> out;
        HashMap<String, String> map;
        switch (call.method) {
            case "start":
                Start(call,result);
                // "ok" is returned whenever Start returns, including after it asked for VPN
                // consent and emitted "500".
                result.success("ok");
                break;
            case "stop":
                stopVPN();
                result.success("ok");
                break;
            case "getSig":
                String sig = PonyVPN.gKey();
                out = new HashMap<>();
                out.put("event", "sig");
                out.put("data", sig );
                result.success(new JSONObject(out).toString());
                break;
            case "GetAllLogs":
                String logs = PonyVPN.getAllLogs();
                out = new HashMap<>();
                map = new HashMap<>();
                out.put("event", "logs");
                map.put("logs", logs );
                out.put("data", map);
                result.success(new JSONObject(out).toString());
                break;
            case "addLog":
                String level = call.argument("level");
                String msg = call.argument("msg");
                PonyVPN.log( msg , level );
                result.success("ok");
                break;
            case "getSerAES":
                String key = call.argument("key");
                String text = call.argument("text");

                String aesText = PonyVPN.getSerAES(text, key);
                out = new HashMap<>();
                out.put("event", "getSerAES");
                out.put("data", aesText);
                result.success(new JSONObject(out).toString());
                break;
            case "isChinese":
                result.success("isisisisis");
                break;
            case "getState":
                // This only checks whether the service is listed as running, not whether a tunnel
                // is up. isVpnActive checks the network instead.
                boolean running = isServiceRunning(activity, PonyVPNService.class);
                out = new HashMap<>();
                map = new HashMap<>();
                map.put("state", running ? "3" : "0" );
                out.put("event", "state");
                out.put("data", map);
                result.success(new JSONObject(out).toString());
                break;
            case "GetUpDownBytes":
                GetUpDownBytes();
                result.success("ok");
                break;
        }
    }

    /**
     * Stop the VPN via AIDL, unbind from the service, and clean up.
     */
    public void stopVPN() {
        try {
            IVpnAidlService service = AIDLService;
            // With no bound service, a "stoped" event with data {"stoped":"stoped"} is emitted
            // locally.
            if (service != null) {
                service.stop();
            } else {
                Map<String, String> data = new HashMap<>();
                data.put("stoped", "stoped");
                sendToDartData("stoped", data);
            }
        } catch (Exception ignored) {
        }
        try {
            // unbindService throws if nothing is bound, for example after a failed start. The
            // exception is swallowed so stop still completes.
            activity.unbindService(connection);
        } catch (Exception ignored) {
        }
        // This is cleared by hand because onServiceDisconnected is not called for an unbind the
        // client starts itself.
        AIDLService = null;
    }

    /** Get upload/download byte counts from native and push to Flutter. */
    public void GetUpDownBytes() {
        Map<String, Object> data = new HashMap<>();
        data.put("UpBytes", PonyVPN.getUploadBytes() );
        data.put("DownBytes", PonyVPN.getDownloadBytes() );
        sendToDartData("bytes", data);
    }

    /** Push an empty log entry to Flutter via EventChannel. */
    public  void GetAllLogs(){
        Map<String, Object> data = new HashMap<>();
        data.put("logs", "" );
        sendToDartData("logs", data);
    }

    /**
     * Check whether a VPN tunnel is currently active.
     *
     * @return true if a VPN transport is active
     */
    public boolean isVpnActive() {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities nc = cm.getNetworkCapabilities(network);
            // Any network with VPN transport counts, including one set up by another app.
            if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Start the VPN connection.
     * Requests VPN permission via VpnService.prepare() if not already granted,
     * builds the AccessServer config, starts the foreground service,
     * and binds to it.
     *
     * @param call   the Flutter method call containing connection parameters
     * @param result the Flutter result callback
     */
    public void Start(MethodCall call, MethodChannel.Result result ) {
        // prepare returns null once the user has granted VPN consent to this app. Otherwise the
        // consent screen is shown, Dart gets event "500" with empty data, and start must be called
        // again after consent.
        Intent prepare = VpnService.prepare(this.activity);
        if (prepare != null) {
            this.activity.startActivityForResult(prepare, 0);
            sendToDartData("500","");
            return;
        }

        String Endpoint = call.argument("Endpoint");
        String User = call.argument("User");
        String Password = call.argument("Password");
        String deviceId = call.argument("deviceId");
        String token = call.argument("token");
        String sig = call.argument("sig");
        String host = call.argument("host");
        String hosturl = call.argument("hosturl");
        String dnsip = call.argument("dnsip");
        String over = call.argument("over");
        String s1 = call.argument("s1");
        String s2 = call.argument("s2");

        AccessServer access = new AccessServer();
        // The database is read from the same files directory that init passes to the native core,
        // e.g. "<filesDir>/ip.mmdb".
        access.dbPath = this.activity.getFilesDir().getAbsolutePath() + "/ip.mmdb";

        access.endpoint = Endpoint;
        access.user = User;
        access.token = token;
        access.password = Password;
        access.sni = "";
        access.sig = sig;
        access.dnsip = dnsip;
        access.deviceId = deviceId;
        access.host = host;
        access.hosturl = hosturl;
        access.over = over;
        access.s1 = s1;
        access.s2 = s2;

        access.skipSSLVerify = false;
        access.useRemoteRouteRules = true;


        // "rule" must be present and hold four mutable lists: filterIp, filterDomain, lesgoIp and
        // lesgoDomain. The next lines append to them in place.
        Map<String, Object> rule =call.argument("rule");

        access.localRouteRules = new ArrayList<>();
        access.dns = call.argument("dns");

        List<String> filterIp = (List<String>) rule.get("filterIp");
        List<String> filterDomain = (List<String>) rule.get("filterDomain");
        List<String> lesgoIp = (List<String>) rule.get("lesgoIp");
        List<String> lesgoDomain = (List<String>) rule.get("lesgoDomain");
        filterIp.add("11.11.11.53");
        lesgoIp.add("1.1.1.1/32");
        lesgoIp.add("9.9.9.9/32");
        lesgoIp.add("11.11.11.1");
        // listToString leaves a trailing separator, e.g. ["a","b"] gives "a,b,".
        String _filterIp = Utils.listToString(filterIp,",");
        String _filterDomain = Utils.listToString(filterDomain,",");
        String _lesgoIp = Utils.listToString(lesgoIp,",");
        String _lesgoDomain = Utils.listToString(lesgoDomain,",");

        String froutes = PonyVPN.inRoutes(_filterIp,_filterDomain, _lesgoIp, _lesgoDomain);
        // split drops trailing empty strings, so a trailing comma adds no empty route.
        // Arrays.asList gives a fixed-size list.
        access.froutes = Arrays.asList(froutes.split(","));


        access.pkgName = this.activity.getPackageName();

        try {
            Activity context = this.activity;
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(this.activity.getPackageName(), 0);
            String versionName = info.versionName != null ? info.versionName : "";
            long versionCode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    ? info.getLongVersionCode() : info.versionCode;
            access.version = versionName + "." + versionCode;

            Intent intent = new Intent(this.activity, PonyVPNService.class);
            intent.putExtra("access", access);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26 on, the service must be started as a foreground service, and it must
                // call startForeground soon after it starts.
                this.activity.startForegroundService(intent);
            } else {
                this.activity.startService(intent);
            }

            // The service is already started, so binding with BIND_AUTO_CREATE does not create a
            // second copy. The connection then registers the callback.
            this.activity.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            e.printStackTrace();
        }



    }



    void sendToDartData(String event, Object msg) {
        try {
            Map<String, Object> data = new HashMap<>();
            data.put("event", event);
            data.put("data", msg);
            JSONObject json = new JSONObject(data);
            String jsonString = json.toString();

            if (this.eventSink != null) {
                // EventSink must be used on the main thread. The JSON is built on the calling
                // thread and only the send is posted.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> {
                    try {
                        // eventSink is read when the task runs, not when it was posted, so it may
                        // already have been replaced.
                        this.eventSink.success(jsonString);
                    } catch (Exception e) {
                        // 忽略主线程发送异常
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}

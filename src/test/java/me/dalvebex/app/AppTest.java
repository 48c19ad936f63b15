/*
 * Drives the whole app through Example, as the Dart side and Android would, against a VpnServer
 * that listens on a free local port for each test. Every printed event and result line is
 * collected in seen, and await polls it while pumping the main looper. Tests check event order,
 * the state result, logs, the signature key, AES output and the battery prompt.
 */
package me.dalvebex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import me.dalvebex.app.plugin.PlatformChannel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import vpnserver.VpnServer;

/** The app's jobs, sent from the Dart side through MainActivity as the example does. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final List<String> seen = new ArrayList<>();
    private final Example app = new Example();
    private ServerSocket server;

    @Before
    public void launch() throws Exception {
        // Resetting the singleton lets each test's MainActivity bind a fresh PlatformChannel to
        // its new engine.
        PlatformChannel.instance = null;
        // Port 0 makes the system pick a free port.
        server = new ServerSocket(0);
        Thread serving = new Thread(() -> VpnServer.serve(server));
        // A daemon thread does not keep the JVM alive after the tests.
        serving.setDaemon(true);
        serving.start();
        // Lines go into seen instead of standard output.
        app.out = seen::add;
        app.launch();
    }

    @After
    public void closeServer() throws Exception {
        server.close();
    }

    private String start(int port) {
        return "start {\"Endpoint\":\"127.0.0.1:" + port + "\",\"dnsip\":\"8.8.8.8\",\"rule\":{"
                + "\"filterIp\":[\"10.0.0.0/8\"],\"filterDomain\":[],\"lesgoIp\":[],\"lesgoDomain\":[]}}";
    }

    /** Waits while the main looper runs until a line holds text; returns that line. */
    private String await(String text) throws Exception {
        // 100 rounds of "wait 50" give about five seconds before the test fails.
        for (int i = 0; i < 100; i++) {
            for (String line : seen) {
                if (line.contains(text)) return line;
            }
            app.send("wait 50");
        }
        throw new AssertionError("no " + text + " in " + seen);
    }

    private String state() throws Exception {
        seen.clear();
        app.send("getState");
        // A result line reads "result getState: {...}"; splitting at the first ": " leaves the
        // JSON.
        return new JSONObject(await("result getState").split(": ", 2)[1])
                .getJSONObject("data").getString("state");
    }

    @Test
    public void startAsksConsentThenConnectsReportsBytesAndStops() throws Exception {
        app.send(start(server.getLocalPort()));
        // Before consent, the start is answered with event 500 and the state stays "0".
        await("\"event\":\"500\"");
        assertEquals("0", state());

        // Consent makes VpnService.prepare give null, so the next start goes through.
        app.send("consent");
        app.send(start(server.getLocalPort()));
        await("\"event\":\"connected\"");
        assertTrue(seen.indexOf(await("\"event\":\"started\""))
                < seen.indexOf(await("\"event\":\"connecting\"")));
        // 3 matches C.start's count of the one-line OK reply: two bytes plus the line end.
        assertTrue(await("\"event\":\"bytes\"").contains("\"DownBytes\":3"));
        assertEquals("3", state());

        app.send("stop");
        await("result stop: ok");
        await("{\"stoped\":\"stoped\"}");
        assertEquals("0", state());
    }

    @Test
    public void endpointWhereNothingListensGivesErrorAndEndsService() throws Exception {
        // With the socket closed, nothing listens on the port, so connecting is refused.
        server.close();
        app.send("consent");
        app.send(start(server.getLocalPort()));
        assertTrue(await("\"event\":\"error\"").contains("ConnectException"));
        // Gives the service time to stop itself and Example's step to destroy it before the state
        // is read.
        app.send("wait 300");
        assertEquals("0", state());
    }

    @Test
    public void relaunchedAppRebindsToRunningServiceAndStopsIt() throws Exception {
        app.send("consent");
        app.send(start(server.getLocalPort()));
        await("\"event\":\"connected\"");

        PlatformChannel.instance = null;  // a new main process
        app.send("relaunch");
        // Cleared so that only events after the relaunch count.
        seen.clear();
        await("\"event\":\"bytes\"");
        app.send("stop");
        assertEquals("0", state());
    }

    @Test
    public void logsKeepLinesFromTheSetLevelUp() throws Exception {
        // DEBUG is below the set level, so the first line is dropped and the WARN line is kept.
        app.send("addLog {\"level\":\"DEBUG\",\"msg\":\"too fine\"}");
        app.send("addLog {\"level\":\"WARN\",\"msg\":\"kept\"}");
        app.send("GetAllLogs");
        String logs = await("result GetAllLogs");
        assertTrue(logs.contains("[WARN] kept"));
        assertFalse(logs.contains("too fine"));
    }

    @Test
    public void signatureKeyStaysAndAesTextDecryptsWithTheKey() throws Exception {
        app.send("getSig");
        app.send("getSig");
        String sig = new JSONObject(await("result getSig").split(": ", 2)[1]).getString("data");
        assertTrue(sig.matches("[0-9a-f]{32}"));
        // Both calls print the same key, so two lines contain it.
        assertEquals(2, seen.stream().filter(line -> line.contains(sig)).count());

        app.send("getSerAES {\"key\":\"0123456789abcdef\",\"text\":\"hello\"}");
        // "short" is 5 bytes, not an AES key length of 16, 24 or 32, so the result's data is
        // empty.
        app.send("getSerAES {\"key\":\"short\",\"text\":\"hello\"}");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(
                "0123456789abcdef".getBytes(StandardCharsets.UTF_8), "AES"));
        // Results come in call order, so the second-to-last line belongs to the 16-byte key.
        String aes = new JSONObject(seen.get(seen.size() - 2).split(": ", 2)[1]).getString("data");
        assertEquals("hello", new String(cipher.doFinal(Base64.getDecoder().decode(aes)),
                StandardCharsets.UTF_8));
        assertTrue(seen.get(seen.size() - 1).contains("\"data\":\"\""));
    }

    @Test
    public void batteryOptimizationIsAskedOnceAndNotWhenIgnored() throws Exception {
        // The launch in @Before has already asked once.
        Intent asked = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.getAction());
        assertEquals("package:me.dalvebex.app", asked.getDataString());
        app.launch();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Clearing these prefs makes the app ask again, so only the ignoring state can keep the
        // last launch from asking.
        RuntimeEnvironment.getApplication().getSharedPreferences("pony_pref", 0).edit().clear().commit();
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class))
                .setIgnoringBatteryOptimizations("me.dalvebex.app", true);
        app.launch();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}

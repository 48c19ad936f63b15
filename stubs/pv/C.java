// Stand-in for the pv core's connection object (see Pv). It keeps the log file, makes the signature
// key, encrypts with AES, splits routes and connects to the VPN server. Moving packets between the
// tun device and the server is a whole tunnel engine and is not rebuilt: the tun fd is only logged.
package pv;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class C {
    private static final List<String> LEVELS = Arrays.asList("DEBUG", "INFO", "WARN", "ERROR");
    private static String signatureKey;

    private File logFile;
    private int minLevel;
    private volatile Socket socket;
    private volatile long uploadBytes;
    private volatile long downloadBytes;

    /** The log file goes into dir; lines below level are not kept. */
    public void setPath(String dir, String level) {
        logFile = new File(dir, "pv.log");
        minLevel = Math.max(LEVELS.indexOf(level.toUpperCase()), 0);
    }

    public void log(String msg, String level) {
        int rank = LEVELS.indexOf(String.valueOf(level).toUpperCase());
        if (logFile == null || rank < minLevel) return;
        synchronized (C.class) {
            try (Writer out = new FileWriter(logFile, true)) {
                out.write(LocalDateTime.now().withNano(0) + " [" + LEVELS.get(rank) + "] " + msg + "\n");
            } catch (IOException ignored) {
            }
        }
    }

    public String getAllLogs() {
        try {
            return new String(Files.readAllBytes(logFile.toPath()), UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** The signature key: random, made once a process, as hex. */
    public String gKey() {
        synchronized (C.class) {
            if (signatureKey == null) {
                byte[] bytes = new byte[16];
                new SecureRandom().nextBytes(bytes);
                signatureKey = String.format("%032x", new BigInteger(1, bytes));
            }
            return signatureKey;
        }
    }

    /** AES/ECB/PKCS5Padding with the key's UTF-8 bytes, as Base64; "" when the key can't be used. */
    public String getSerAES(String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(UTF_8)));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The routes that go into the tunnel, comma-separated: the filter IPs and the addresses of the
     * filter domains, less every entry that the direct (lesgo) lists name.
     */
    public String inRoutes(String filterIp, String filterDomain, String lesgoIp, String lesgoDomain) {
        Set<String> direct = new HashSet<>();
        for (String route : routes(lesgoIp + "," + lesgoDomain)) {
            direct.add(cidr(route));
        }
        StringBuilder tunnel = new StringBuilder();
        for (String route : routes(filterIp + "," + filterDomain)) {
            if (!route.isEmpty() && !direct.contains(cidr(route))) {
                tunnel.append(route).append(',');
            }
        }
        return tunnel.toString();
    }

    private static String[] routes(String list) {
        return Pv.getRIFD(list.replace(',', '\n')).split("\n");
    }

    private static String cidr(String route) {
        return route.contains("/") ? route : route + "/32";
    }

    /**
     * Connects to the config's endpoint ("host:port"), sends the config as one line and waits for
     * "OK". The connection stays open until stop.
     */
    public void start(long tunFd, String config) throws Exception {
        uploadBytes = 0;
        downloadBytes = 0;
        try {
            String endpoint = new JSONObject(config).getString("endpoint");
            log("connecting to " + endpoint + ", tun fd " + tunFd, "INFO");
            int colon = endpoint.lastIndexOf(':');
            socket = new Socket();
            socket.connect(new InetSocketAddress(endpoint.substring(0, colon),
                    Integer.parseInt(endpoint.substring(colon + 1))), 5000);
            byte[] hello = (config + "\n").getBytes(UTF_8);
            socket.getOutputStream().write(hello);
            uploadBytes += hello.length;
            String answer = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), UTF_8)).readLine();
            if (answer != null) downloadBytes += answer.getBytes(UTF_8).length + 1;
            if (!"OK".equals(answer)) throw new IOException("server answered " + answer);
            log("connected to " + endpoint, "INFO");
        } catch (Exception e) {
            log("connection failed: " + e, "ERROR");
            stop();
            throw e;
        }
    }

    public void stop() {
        Socket open = socket;
        socket = null;
        if (open == null) return;
        try {
            open.close();
        } catch (IOException ignored) {
        }
        log("disconnected", "INFO");
    }

    public long getUploadBytes() {
        return uploadBytes;
    }

    public long getDownloadBytes() {
        return downloadBytes;
    }
}

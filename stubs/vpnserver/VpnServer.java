// Stand-in for the VPN server: it accepts the core's connection, reads its first line (the config),
// answers "OK" and then echoes back whatever it receives. Run: java stubs/vpnserver/VpnServer.java PORT
package vpnserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class VpnServer {
    public static void main(String[] args) throws IOException {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
        System.out.println("VPN server stand-in listening on port " + server.getLocalPort());
        serve(server);
    }

    /** Serves each connection on its own thread until the server socket closes. */
    public static void serve(ServerSocket server) {
        try {
            while (true) {
                Socket client = server.accept();
                new Thread(() -> echo(client)).start();
            }
        } catch (IOException closed) {
        }
    }

    private static void echo(Socket client) {
        try (Socket connection = client) {
            InputStream in = connection.getInputStream();
            StringBuilder config = new StringBuilder();
            for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
                config.append((char) b);
            }
            System.out.println("core connected with " + config);
            connection.getOutputStream().write("OK\n".getBytes(StandardCharsets.UTF_8));
            in.transferTo(connection.getOutputStream());
        } catch (IOException ignored) {
        }
    }
}

// Stand-in for the pv core, a gomobile-built native library that is served nowhere: a small working
// replacement in Java with only the members that the app calls.
package pv;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

public abstract class Pv {
    private static final String OCTET = "(25[0-5]|2[0-4]\\d|1?\\d?\\d)";
    private static final Pattern IPV4 =
            Pattern.compile("(" + OCTET + "\\.){3}" + OCTET + "(/(3[0-2]|[12]?\\d))?");

    public static C newC() {
        return new C();
    }

    /**
     * Rules come one a line: an IPv4 address or CIDR passes through, a host name gives the IPv4
     * addresses that it resolves to, and a line that gives nothing is left out. One route a line.
     */
    public static String getRIFD(String rules) {
        StringBuilder routes = new StringBuilder();
        for (String rule : rules.split("\n")) {
            rule = rule.trim();
            if (IPV4.matcher(rule).matches()) {
                routes.append(rule).append('\n');
            } else if (!rule.isEmpty()) {
                try {
                    for (InetAddress address : InetAddress.getAllByName(rule)) {
                        if (address instanceof Inet4Address) {
                            routes.append(address.getHostAddress()).append('\n');
                        }
                    }
                } catch (UnknownHostException ignored) {
                }
            }
        }
        return routes.toString();
    }
}

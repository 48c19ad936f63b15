package me.dalvebex.app.plugin;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import pv.Pv;

/**
 * VPN utility methods — route list merging and string joining.
 * <p>
 * Both route helpers combine a given route list with the routes that
 * {@link Pv#getRIFD(String)} returns for a list of rules.
 */
public class Utils {

    /**
     * Merge forward routes (given routes + routes from Pv.getRIFD()).
     * Validates CIDR format (max 2 parts separated by "/") and adds "/32"
     * if no mask is specified.
     *
     * @param routes given routes
     * @param rules  rules passed to Pv.getRIFD()
     * @return merged list of valid CIDR strings
     */
    @SuppressWarnings("unchecked")
    public static List getFroutes(List<String> routes, List<String> rules) {
        // Given routes come first, then the getRIFD output, both in their original order.
        // Duplicates are kept.
        List result = new LinkedList<>();
        if (routes != null) {
            for (String r : routes) {
                if (r.equals("")) continue;
                String[] parts = r.split("/");
                if (parts.length > 2 || parts.length < 1) continue;
                if (parts.length == 1) {
                    r += "/32";
                }
                result.add(r);
            }
        }
        if (rules != null) {
            // Rules are sent newline-terminated, and the reply is split on newlines, one route per
            // line.
            String rulesText = listToString(rules, "\n");
            String resolved = Pv.getRIFD(rulesText);
            String[] resolvedRoutes = resolved.split("\n");
            for (String r : resolvedRoutes) {
                if (r.equals("")) continue;
                String[] parts = r.split("/");
                if (parts.length > 2 || parts.length < 1) continue;
                if (parts.length == 1) {
                    r += "/32";
                }
                result.add(r);
            }
        }
        return result;
    }

    /**
     * Merge local routes (given routes + routes from Pv.getRIFD()).
     * Validates CIDR format and adds "/32" if no mask is specified.
     *
     * @param routes given routes
     * @param rules  rules passed to Pv.getRIFD()
     * @return merged list of valid CIDR strings
     */
    @SuppressWarnings("unchecked")
    public static List getLroutes(List<String> routes, List<String> rules) {
        // This has the same steps and order as getFroutes: given routes first, then the getRIFD
        // output.
        List result = new LinkedList<>();
        if (routes != null) {
            for (String r : routes) {
                if (r.equals("")) continue;
                String[] parts = r.split("/");
                if (parts.length > 2 || parts.length < 1) continue;
                if (parts.length == 1) {
                    r += "/32";
                }
                result.add(r);
            }
        }
        if (rules != null) {
            String rulesText = listToString(rules, "\n");
            String resolved = Pv.getRIFD(rulesText);
            String[] resolvedRoutes = resolved.split("\n");
            for (String r : resolvedRoutes) {
                if (r.equals("")) continue;
                String[] parts = r.split("/");
                if (parts.length > 2 || parts.length < 1) continue;
                if (parts.length == 1) {
                    r += "/32";
                }
                result.add(r);
            }
        }
        return result;
    }

    /** Join a list of strings, appending the separator after each element. */
    public static String listToString(List<String> list, String separator) {
        // The separator follows every element, so ["a","b"] with "," gives "a,b,". An empty list
        // gives "", and a null list throws.
        Iterator<String> iterator = list.iterator();
        String str = "";
        while (iterator.hasNext()) {
            str += iterator.next();
            str += separator;
        }
        return str;
    }
}

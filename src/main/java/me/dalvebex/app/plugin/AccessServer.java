package me.dalvebex.app.plugin;

import java.io.Serializable;
import java.util.List;

/**
 * Configuration model for the VPN connection.
 * <p>
 * Carries the parameters needed to establish the VPN tunnel: auth
 * credentials, server endpoint, routing rules, DNS, and feature flags.
 * Implements {@link Serializable} so it can be passed via Intent extras.
 * </p>
 *
 * <p>Field descriptions:</p>
 * <ul>
 *   <li>{@code dbPath} — path to the MMDB IP database on disk</li>
 *   <li>{@code endpoint} — server endpoint</li>
 *   <li>{@code user} — username for authentication</li>
 *   <li>{@code password} — password for authentication</li>
 *   <li>{@code token} — token for server auth</li>
 *   <li>{@code sni} — TLS SNI host override</li>
 *   <li>{@code skipSSLVerify} — skip TLS certificate verification</li>
 *   <li>{@code useRemoteRouteRules} — enable server-side route rules</li>
 *   <li>{@code localRouteRules} — list of local route rules</li>
 *   <li>{@code froutes} — route list computed from the filter and direct rules</li>
 *   <li>Remaining fields are server-specific config</li>
 * </ul>
 */
public class AccessServer implements Serializable {
    /**
     * This object travels as a Serializable Intent extra to PonyVPNService. Every field added must
     * itself be serializable, including the List implementations assigned to froutes and
     * localRouteRules, or writing the extra fails.
     */
    public String dbPath;
    public String endpoint;
    public String user;
    public String password;
    public boolean skipSSLVerify;
    public String token;
    public String pkgName;
    public String version;
    public String sni;
    public String deviceId;
    public String sig;
    public List<String> froutes;
    public boolean useRemoteRouteRules;
    public List<String> localRouteRules;
    public String host;
    public String hosturl;
    public String dns;
    public String dnsip;
    public String ip;
    public String over;
    public String s1;
    public String s2;
}

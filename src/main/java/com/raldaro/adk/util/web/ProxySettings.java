/*
 * Holds one snapshot of proxy configuration: the enabled flag, HTTP and HTTPS host and port, a
 * non-proxy host pattern and an auto-config URL. When that URL is present it also owns a
 * PACFileHandler that answers per-URL lookups. Values are fixed at construction; only the
 * handler's cache changes afterwards.
 */
package com.raldaro.adk.util.web;

import com.sun.deploy.net.proxy.ProxyInfo;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class ProxySettings {

    private boolean proxyEnabled = false;
    private String autoConfigUrl = null;
    private String httpProxyHost = "";
    private String httpsProxyHost = "";
    private int httpProxyPort = 0;
    private int httpsProxyPort = 0;
    private Pattern httpNonProxyHosts = null;
    private PACFileHandler pacFileHandler;

    public ProxySettings( Pattern httpNonProxyHosts, String autoConfigUrl, String httpProxyHost,
                          Integer httpProxyPort, String httpsProxyHost, Integer httpsProxyPort,
                          boolean proxyEnabled ) {

        this.httpNonProxyHosts = httpNonProxyHosts;
        this.autoConfigUrl = autoConfigUrl;
        this.httpProxyHost = httpProxyHost;
        // Null ports become 0, the same value used when no proxy is configured.
        this.httpProxyPort = httpProxyPort != null ? httpProxyPort.intValue() : 0;
        this.httpsProxyHost = httpsProxyHost;
        this.httpsProxyPort = httpsProxyPort != null ? httpsProxyPort.intValue() : 0;
        this.proxyEnabled = proxyEnabled;

        // Only a non-blank URL creates a handler, holding 30 cached answers refreshed every
        // minute. Otherwise pacFileHandler stays null, and findProxyForURL guards against that
        // through the same check.
        if( isUsingProxyAutoConfig() ) {
            pacFileHandler = new PACFileHandler( 30, 1, TimeUnit.MINUTES )
                                    .withAutoConfigUrl( autoConfigUrl );
        }
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    public String getHttpProxyHost() {
        return httpProxyHost;
    }

    public String getHttpsProxyHost() {
        return httpsProxyHost;
    }

    public int getHttpProxyPort() {
        return httpProxyPort;
    }

    public int getHttpsProxyPort() {
        return httpsProxyPort;
    }

    public Pattern getHttpNonProxyHosts() {
        return httpNonProxyHosts;
    }

    public boolean isUsingProxyAutoConfig() {
        // Whitespace-only URLs count as absent, so a URL of only spaces neither creates a handler
        // nor enables lookups.
        return autoConfigUrl != null && !autoConfigUrl.trim().isEmpty();
    }

    /**
     * Returns null only when there is no auto-config URL, regardless of proxyEnabled. Otherwise
     * getProxy() always yields an array, at worst a single DIRECT entry.
     */
    public ProxyInfo[] findProxyForURL( URL url ) {
        ProxyInfo[] result = null;
        if( isUsingProxyAutoConfig() ) {
            result = pacFileHandler.getProxy( url );
        }
        return result;
    }

    /**
     * A null pattern or URL is written as an empty string. Hosts and ports are joined as
     * host:port, so proxy and 3128 give proxy:3128.
     */
    public void addRuntimeStatistics( Map<String, Object> stats ) {
        stats.put( "Proxy enabled", Boolean.toString( proxyEnabled ) );
        stats.put( "Proxy http", httpProxyHost + ":" + httpProxyPort );
        stats.put( "Proxy http nonProxyHosts", httpNonProxyHosts == null ? "" : httpNonProxyHosts.toString() );
        stats.put( "Proxy https", httpsProxyHost + ":" + httpsProxyPort );
        stats.put( "ProxyAutoConfigURL", autoConfigUrl == null ? "" : autoConfigUrl );
    }

    @Override
    public String toString() {
        return "ProxySettings{" +
            "proxyEnabled=" + proxyEnabled +
            ", autoConfigUrl='" + autoConfigUrl + '\'' +
            ", httpProxyHost='" + httpProxyHost + '\'' +
            ", httpsProxyHost='" + httpsProxyHost + '\'' +
            ", httpProxyPort=" + httpProxyPort +
            ", httpsProxyPort=" + httpsProxyPort +
            ", httpNonProxyHosts=" + httpNonProxyHosts +
            '}';
    }

}

package com.sun.deploy.net.proxy;

/**
 * Stand-in for com.sun.deploy.net.proxy.ProxyInfo from the Java 8 deployment library (deploy.jar),
 * which no registry serves: one proxy choice for a URL, an HTTP proxy, a SOCKS proxy or, with
 * neither host set, a direct connection.
 */
public class ProxyInfo {
    private final String proxy;
    private final int port;
    private final String socksProxy;
    private final int socksPort;

    public ProxyInfo(String proxy, int port) {
        this(proxy, port, null, -1);
    }

    public ProxyInfo(String proxy, int port, String socksProxy, int socksPort) {
        this.proxy = proxy;
        this.port = port;
        this.socksProxy = socksProxy;
        this.socksPort = socksPort;
    }

    public String getProxy() { return proxy; }

    public int getPort() { return port; }

    public String getSocksProxy() { return socksProxy; }

    public int getSocksPort() { return socksPort; }

    public boolean isProxyUsed() { return proxy != null; }

    public boolean isSocksUsed() { return socksProxy != null; }

    @Override
    public String toString() {
        return isProxyUsed() ? proxy + ":" + port : isSocksUsed() ? "SOCKS " + socksProxy + ":" + socksPort : "DIRECT";
    }
}

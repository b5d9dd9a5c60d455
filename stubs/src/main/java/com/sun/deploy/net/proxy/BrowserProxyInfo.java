package com.sun.deploy.net.proxy;

/**
 * Stand-in for com.sun.deploy.net.proxy.BrowserProxyInfo from the Java 8 deployment library
 * (deploy.jar), which no registry serves: holds the proxy type and the auto-config (PAC) URL
 * handed to SunAutoProxyHandler.
 */
public class BrowserProxyInfo {
    private int type;
    private String autoConfigURL;


    public void setType(int type) { this.type = type; }

    public String getAutoConfigURL() { return autoConfigURL; }

    public void setAutoConfigURL(String autoConfigURL) { this.autoConfigURL = autoConfigURL; }
}

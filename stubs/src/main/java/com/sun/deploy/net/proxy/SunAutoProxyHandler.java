package com.sun.deploy.net.proxy;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Stand-in for com.sun.deploy.net.proxy.SunAutoProxyHandler from the Java 8 deployment library
 * (deploy.jar), which no registry serves. It loads the proxy auto-config (PAC) script and runs its
 * FindProxyForURL with the JavaScript engine found through javax.script (Java 17 has none of its
 * own: Nashorn, org.openjdk.nashorn:nashorn-core, must be on the class path, or init fails).
 * The PAC helper functions are provided, except weekdayRange, dateRange and timeRange.
 */
public class SunAutoProxyHandler {
    private static final String PAC_FUNCTIONS =
        "function isPlainHostName(h) { return h.indexOf('.') < 0; }\n"
        + "function dnsDomainIs(h, d) { return h.length >= d.length && h.substring(h.length - d.length) == d; }\n"
        + "function localHostOrDomainIs(h, d) { return h == d || (isPlainHostName(h) && d.indexOf(h + '.') == 0); }\n"
        + "function dnsResolve(h) { var ip = pacHelper.dnsResolve(h); return ip == null ? null : '' + ip; }\n"
        + "function myIpAddress() { return '' + pacHelper.myIpAddress(); }\n"
        + "function isResolvable(h) { return dnsResolve(h) != null; }\n"
        + "function isInNet(h, p, m) { return pacHelper.isInNet(h, p, m); }\n"
        + "function dnsDomainLevels(h) { return h.split('.').length - 1; }\n"
        + "function shExpMatch(s, p) { return pacHelper.shExpMatch(s, p); }\n";

    private ScriptEngine engine;

    public void init(BrowserProxyInfo info) throws Exception {
        ScriptEngine js = new ScriptEngineManager().getEngineByName("javascript");
        if (js == null) {
            throw new IllegalStateException("No JavaScript engine on the class path to run " + info.getAutoConfigURL());
        }
        js.put("pacHelper", this);
        js.eval(PAC_FUNCTIONS);
        try (Reader script = new InputStreamReader(new URL(info.getAutoConfigURL()).openStream(), StandardCharsets.UTF_8)) {
            js.eval(script);
        }
        engine = js;
    }

    /**
     * Parses the script's answer, e.g. "PROXY p1:8080; SOCKS s:1080; DIRECT", into one entry per
     * choice, in order.
     */
    public synchronized ProxyInfo[] getProxyInfo(URL url) throws Exception {
        Object answer = ((Invocable) engine).invokeFunction("FindProxyForURL", url.toString(), url.getHost());
        List<ProxyInfo> result = new ArrayList<ProxyInfo>();
        for (String choice : String.valueOf(answer).trim().split("\\s*;\\s*")) {
            String[] words = choice.trim().split("\\s+", 2);
            if (words.length < 2) {
                result.add(new ProxyInfo(null, -1));
                continue;
            }
            boolean socks = words[0].toUpperCase().startsWith("SOCKS");
            int colon = words[1].lastIndexOf(':');
            String host = colon < 0 ? words[1] : words[1].substring(0, colon);
            int port = colon < 0 ? (socks ? 1080 : 80) : Integer.parseInt(words[1].substring(colon + 1));
            result.add(socks ? new ProxyInfo(null, -1, host, port) : new ProxyInfo(host, port));
        }
        return result.toArray(new ProxyInfo[0]);
    }

    /** PAC dnsResolve: the host's first IPv4 address, or null if it does not resolve. */
    public String dnsResolve(String host) {
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address instanceof Inet4Address) {
                    return address.getHostAddress();
                }
            }
        } catch (Exception e) {
            // unresolvable
        }
        return null;
    }

    public String myIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }

    public boolean isInNet(String host, String pattern, String mask) {
        long ip = ipv4(host.matches("[0-9.]+") ? host : dnsResolve(host));
        long m = ipv4(mask);
        return ip >= 0 && m >= 0 && (ip & m) == (ipv4(pattern) & m);
    }

    /** PAC shExpMatch: shell glob where * is any run of characters and ? any one character. */
    public boolean shExpMatch(String s, String glob) {
        StringBuilder regex = new StringBuilder();
        for (char c : glob.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return s.matches(regex.toString());
    }

    private static long ipv4(String dotted) {
        String[] parts = dotted == null ? new String[0] : dotted.trim().split("\\.");
        if (parts.length != 4) {
            return -1;
        }
        long value = 0;
        for (String part : parts) {
            value = value << 8 | (Integer.parseInt(part) & 0xff);
        }
        return value;
    }
}

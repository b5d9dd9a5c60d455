/*
 * Works out the JVM's proxy configuration and exposes it as a shared ProxySettings snapshot. Proxy
 * system properties set by the user take precedence. Otherwise the Windows Internet Settings
 * registry key is queried with the reg tool and parsed, and the result is written back into the
 * standard proxy system properties. Values written back are remembered, so a later reread can tell
 * them apart from user-defined ones. Helpers split host:port strings and turn the non-proxy host
 * list into a case-insensitive regular expression.
 */
package com.raldaro.adk.util.web;

import com.google.common.collect.Sets;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.io.AsynchronousStreamReader;
import com.raldaro.adk.util.log.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Pattern;

public class WebUtils {

    private static final Log log = new Log( WebUtils.class );

    /**
     * TreeSet orders these as 127.*, [::1], localhost, so DEFAULT_PROXY_OVERRIDES is
     * 127.*|[::1]|localhost, the pipe-separated format of http.nonProxyHosts.
     */
    public static final SortedSet<String> DEFAULT_PROXY_OVERRIDE_SET = new TreeSet<String>(
            Arrays.asList( "localhost", "127.*", "[::1]" ) );
    public static final String DEFAULT_PROXY_OVERRIDES = String.join( "|", DEFAULT_PROXY_OVERRIDE_SET );
    public static final int DEFAULT_PROXY_PORT_INT = 8080;
    public static final String DEFAULT_PROXY_PORT = "8080";

    /**
     * Replaced as a whole on each read; both accessors synchronize on the class, so reads and
     * rebuilds do not interleave.
     */
    private static ProxySettings proxySettings;

    /**
     * Values this class wrote back from the registry, so they are not taken as user-defined later.
     */
    private static final Map<String, String> registryWrittenProperties = new HashMap<String, String>();

    /**
     * Reads the settings lazily on the first call and returns the same snapshot afterwards.
     */
    public synchronized static ProxySettings getProxySettings() {
        if( proxySettings == null ) {
            readProxySettings();
        }
        return proxySettings;
    }

    /**
     * Rereads on every call, so changes to the properties or the registry since the last read are
     * picked up, and the new snapshot replaces the shared one.
     */
    public synchronized static ProxySettings getLatestProxySettings() {
        readProxySettings();
        return proxySettings;
    }


    public static URL toURLWithoutQuery( URL originalURL ) {
        if( originalURL.getQuery() != null ) {
            try {
                return new URL( originalURL.getProtocol(), originalURL.getHost(),
                        originalURL.getPort(), originalURL.getPath() );
            }
            catch( MalformedURLException exception ) {
                return originalURL;
            }
        }
        else {
            return originalURL;
        }
    }

    /**
     * Even when a step throws, a snapshot is still built from the values gathered so far,
     * defaulting to a disabled proxy with null hosts and ports.
     */
    private static void readProxySettings() {

        boolean proxyEnabled = false;
        String autoConfigUrlRef = null;
        String httpProxyHostRef = null;
        String httpsProxyHostRef = null;
        Integer httpProxyPortRef = null;
        Integer httpsProxyPortRef = null;
        SortedSet<String> httpNonProxyHostsRef = null;

        // User-defined proxy system properties take precedence; otherwise the settings
        // are read from the registry.
        System.setProperty( "java.net.useSystemProxies", "false" );

        // A property counts as user-defined only if it is non-empty and differs from what this
        // class last wrote for it. If the registry path wrote http.proxyHost=p1 and the user later
        // sets p2, p2 wins on the next read; an unchanged p1 does not.
        Predicate<String> isUserDefinedProperty = key -> Strings.isNotEmpty( System.getProperty( key ) )
                && !System.getProperty( key ).equals( registryWrittenProperties.get( key ) );
        boolean userHttpProxyHost = isUserDefinedProperty.test( "http.proxyHost" );
        boolean userHttpProxyPort = isUserDefinedProperty.test( "http.proxyPort" );
        boolean userHttpsProxyHost = isUserDefinedProperty.test( "https.proxyHost" );
        boolean userHttpsProxyPort = isUserDefinedProperty.test( "https.proxyPort" );
        boolean userNonHttpProxyOverride = isUserDefinedProperty.test( "http.nonProxyHosts" );

        try {
            // Either host being user-defined switches to property mode. Missing ports default to
            // 8080 and a missing host is copied from the other protocol, so both protocols end up
            // with a proxy.
            if( userHttpProxyHost || userHttpsProxyHost ) {
                proxyEnabled = true;
                if( !userHttpProxyPort ) {
                    System.setProperty( "http.proxyPort", DEFAULT_PROXY_PORT );
                }
                if( !userHttpsProxyPort ) {
                    System.setProperty( "https.proxyPort", DEFAULT_PROXY_PORT );
                }
                if( !userHttpProxyHost ) {
                    System.setProperty( "http.proxyHost", System.getProperty( "https.proxyHost" ) );
                }
                else if( !userHttpsProxyHost ) {
                    System.setProperty( "https.proxyHost", System.getProperty( "http.proxyHost" ) );
                }
                if( !userNonHttpProxyOverride ) {
                    System.setProperty( "http.nonProxyHosts", DEFAULT_PROXY_OVERRIDES );
                }
                httpProxyHostRef = System.getProperty( "http.proxyHost" );
                // Integer.getInteger falls back to 8080 when the property is absent or not a
                // number.
                httpProxyPortRef = Integer.getInteger( "http.proxyPort", DEFAULT_PROXY_PORT_INT );
                // String.split takes a regex, hence the escaped pipe; the pieces go into a sorted
                // set.
                httpNonProxyHostsRef = new TreeSet<String>( Arrays.asList( System.getProperty( "http.nonProxyHosts", DEFAULT_PROXY_OVERRIDES  ).split( "\\|" ) ) );
                httpsProxyHostRef = System.getProperty( "https.proxyHost" );
                httpsProxyPortRef = Integer.getInteger( "https.proxyPort", DEFAULT_PROXY_PORT_INT );
            }
            else {
                proxyEnabled = false;
                String httpsProxy = null;
                String httpProxy = null;
                // Read the Internet Settings from the registry
                Process process = Runtime.getRuntime().exec(
                        new String[]{ "Reg",
                                "query",
                                "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings" } );
                // Output is drained on a separate thread so reg cannot stall on a full pipe while
                // this thread waits. If reg does not exit within one minute, nothing is parsed and
                // the disabled defaults are used.
                AsynchronousStreamReader reader = new AsynchronousStreamReader(
                    process.getInputStream(),
                    log
                );
                new Thread( reader, "Reader for Proxy Setting" ).start();
                if( process.waitFor( 1, TimeUnit.MINUTES ) ) {
                    String settings = reader.toString();
                    log.debug( "Internet Settings: " + System.lineSeparator() + settings );
                    // Each output line holds a name, a type and a value separated by runs of
                    // spaces. Only lines that split into exactly three fields are used, so a value
                    // containing spaces is skipped.
                    for( String setting : settings.split( "\\n" ) ) {
                        setting = setting.trim();
                        if( setting.startsWith( "ProxyEnable" ) ) {
                            String[] parts = setting.split( " +" );
                            if( parts.length == 3 ) {
                                // The proxy is enabled when the value parses as 1 through
                                // NumberUtils.parseHexInt, for example 0x1.
                                if( NumberUtils.parseHexInt( parts[ 2 ], 0 ) == 1 ) {
                                    proxyEnabled = true;
                                }
                            }
                        }
                        else if( setting.startsWith( "ProxyServer" ) ) {
                            String[] parts = setting.split( " +" );
                            if( parts.length == 3 ) {
                                // A single entry such as proxy:3128 serves both protocols. A list
                                // such as http=h1:80;https=h2:443 is split per protocol, and
                                // entries for other schemes are ignored.
                                String[] protocols = parts[ 2 ].split( ";" );
                                if( protocols.length == 1 ) {
                                    httpsProxy = protocols[ 0 ];
                                    httpProxy = protocols[ 0 ];
                                }
                                else {
                                    for( String protocol : protocols ) {
                                        // https is tested before http because every https entry
                                        // also starts with http.
                                        if( protocol.startsWith( "https" ) ) {
                                            String[] address = protocol.split( "=" );
                                            if( address.length == 2 ) {
                                                httpsProxy = address[ 1 ];
                                            }
                                        }
                                        else if( protocol.startsWith( "http" ) ) {
                                            String[] address = protocol.split( "=" );
                                            if( address.length == 2 ) {
                                                httpProxy = address[ 1 ];
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else if( setting.startsWith( "ProxyOverride" ) ) {
                            String[] parts = setting.split( " +" );
                            if( parts.length == 3 ) {
                                SortedSet<String> addresses = Sets.newTreeSet();
                                // <local> is expanded to the lowercased defaults joined with
                                // semicolons, so *.corp;<local> becomes the set *.corp, 127.*,
                                // [::1], localhost.
                                String proxyRegStyleDefaultOverrides = Strings
                                        .toLowerCaseInvariant( String.join( ";",
                                                DEFAULT_PROXY_OVERRIDE_SET ) );
                                String replacedLocalProxies = parts[ 2 ]
                                        .replaceAll( "<local>", proxyRegStyleDefaultOverrides );
                                Collections.addAll( addresses, replacedLocalProxies.split( ";" ) );
                                httpNonProxyHostsRef = addresses;
                            }
                        }
                        else if( setting.startsWith( "AutoConfigURL" ) ) {
                            String[] parts = setting.split( " +" );
                            if( parts.length == 3 ) {
                                autoConfigUrlRef = parts[ 2 ];
                                // The URL is kept only if a connection opens within 5 seconds. Any
                                // failure drops it, so an unreachable script disables auto-config
                                // for this snapshot.
                                try {
                                    URL pacUrl = new URL( autoConfigUrlRef );
                                    URLConnection urlConnection = pacUrl.openConnection();
                                    urlConnection.setConnectTimeout( 5000 ); // 5 sec
                                    urlConnection.connect();
                                }
                                catch( Exception e ) {
                                    autoConfigUrlRef = null;
                                }
                            }
                        }
                    }
                    // Without a ProxyOverride value the defaults apply, so http.nonProxyHosts is
                    // always written once reg output is parsed.
                    if( httpNonProxyHostsRef == null ) {
                        httpNonProxyHostsRef = DEFAULT_PROXY_OVERRIDE_SET;
                    }
                    System.setProperty( "http.nonProxyHosts", String.join( "|", httpNonProxyHostsRef ) );
                    // Recording each written value lets isUserDefinedProperty ignore it on the
                    // next read, so registry values are not mistaken for user overrides.
                    registryWrittenProperties.put( "http.nonProxyHosts", System.getProperty( "http.nonProxyHosts" ) );
                    if( proxyEnabled ) {
                        // Each protocol falls back to the other's server, so a single ProxyServer
                        // entry configures both.
                        String[] hostAndPort = decodeProxy( httpProxy != null ? httpProxy : httpsProxy );
                        httpProxyHostRef = hostAndPort[ 0 ];
                        httpProxyPortRef = Integer.valueOf( hostAndPort[ 1 ] );
                        String[] hostAndPortSecured = decodeProxy( httpsProxy != null ? httpsProxy : httpProxy );
                        httpsProxyHostRef = hostAndPortSecured[ 0 ];
                        httpsProxyPortRef = Integer.valueOf( hostAndPortSecured[ 1 ] );
                    }
                    else {
                        // When disabled, empty hosts and port 0 are written and recorded,
                        // overwriting proxy properties left by an earlier registry read.
                        httpProxyHostRef = httpsProxyHostRef = "";
                        httpProxyPortRef = httpsProxyPortRef = 0;
                    }
                    System.setProperty( "http.proxyHost", httpProxyHostRef );
                    System.setProperty( "http.proxyPort", String.valueOf( httpProxyPortRef ) );
                    System.setProperty( "https.proxyHost", httpsProxyHostRef );
                    System.setProperty( "https.proxyPort", String.valueOf( httpsProxyPortRef ) );
                    registryWrittenProperties.put( "http.proxyHost", httpProxyHostRef );
                    registryWrittenProperties.put( "http.proxyPort", String.valueOf( httpProxyPortRef ) );
                    registryWrittenProperties.put( "https.proxyHost", httpsProxyHostRef );
                    registryWrittenProperties.put( "https.proxyPort", String.valueOf( httpsProxyPortRef ) );
                }
            }
        } catch ( Exception exception ) {
            log.error( "Reading proxy settings failed : " + exception, exception );
        }
        proxySettings = new ProxySettings( compileNonProxySet( httpNonProxyHostsRef ), autoConfigUrlRef, httpProxyHostRef, httpProxyPortRef,
            httpsProxyHostRef, httpsProxyPortRef, proxyEnabled );
        log.debug( proxySettings.toString() );
    }

    /**
     * Splits at the last colon: proxy:3128 gives proxy and 3128, and [::1]:3128 gives [::1] and
     * 3128. With no colon, a leading colon or a trailing bracket such as [::1], the whole string
     * is the host and the port is 8080; null gives two empty strings.
     */
    private static String[] decodeProxy( String proxyAddress ) {
        String[] decoded = new String[ 2 ];
        if( proxyAddress == null ) {
            decoded[ 0 ] = "";
            decoded[ 1 ] = "";
        }
        else {
            String hostAndPort = proxyAddress.trim();
            int colonPos = hostAndPort.lastIndexOf( ":" );
            if( colonPos <= 0 || hostAndPort.charAt( hostAndPort.length() - 1 ) == ']' ) {
                // No port given (a trailing closing bracket means an IPv6 address without
                // port number), so the default port is used.
                decoded[ 0 ] = hostAndPort;
                decoded[ 1 ] = DEFAULT_PROXY_PORT;
            }
            else {
                decoded[ 0 ] = hostAndPort.substring( 0, colonPos );
                decoded[ 1 ] = hostAndPort.substring( colonPos + 1 );
            }
        }
        return decoded;
    }

    /**
     * Returns null when there are no hosts. Each host gets an end anchor and the hosts are joined
     * as alternatives. Dots are escaped before * becomes .*?, so the dot inserted for the wildcard
     * stays a wildcard. The defaults give 127\..*?$|\[::1\]$|localhost$, matched without regard to
     * case.
     */
    private static Pattern compileNonProxySet( SortedSet<String> nonProxySet ) {
        if( nonProxySet == null || nonProxySet.isEmpty() ) {
            return null;
        }
        else {
            String disjunction = String.join( "$|", nonProxySet ) + "$";
            return Pattern.compile(
                disjunction.replace( ".", "\\." ).replace( "*", ".*?" ).replace( "[", "\\[" )
                    .replace(
                        "]", "\\]" ),
                Pattern.CASE_INSENSITIVE );
        }
    }


}

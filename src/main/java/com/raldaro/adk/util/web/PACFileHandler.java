/*
 * Resolves which proxies to use for a URL by evaluating a proxy auto-config script through
 * SunAutoProxyHandler, and caches each answer keyed by the URL's string form. The constructor
 * builds the cache and starts a daemon thread that periodically drops old answers. One of the
 * withAutoConfigUrl overloads must then be called to load the script; until then every lookup
 * finds no handler. getProxy reads the cache and falls back to findProxyForURL, which evaluates
 * the script under the cache lock, and substitutes a placeholder entry when nothing was resolved.
 * dispose empties the cache, drops the handler and stops the cleaning thread.
 */
package com.raldaro.adk.util.web;

import com.raldaro.adk.util.log.Log;
import com.sun.deploy.net.proxy.BrowserProxyInfo;
import com.sun.deploy.net.proxy.ProxyInfo;
import com.sun.deploy.net.proxy.SunAutoProxyHandler;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class PACFileHandler {

    private static final Log log = new Log( PACFileHandler.class );

    private URI proxyAutoConfigUrl;
    private SunAutoProxyHandler sunAutoProxyHandler;
    /**
     * Keyed by URL.toString(), so URLs that differ only in path or query are cached and resolved
     * separately.
     */
    private ProxyInfoCache cache;

    /**
     * Uses a single daemon thread, so it never keeps the JVM alive; it is stopped only by dispose.
     */
    private ScheduledExecutorService pacFileHandlerCacheCleanerThread;

    public PACFileHandler( int cacheCapacity, long refreshInterval, TimeUnit refreshIntervalTimeUnit ) {

        this.cache = new ProxyInfoCache( cacheCapacity );

        pacFileHandlerCacheCleanerThread = Executors.newSingleThreadScheduledExecutor( new ThreadFactory() {
            @Override
            public Thread newThread( Runnable r ) {
                Thread t = new Thread( r, "PACFileHandlerCacheCleanerThread" );
                t.setDaemon( true );
                return t;
            }
        } );

        // The first sweep runs one interval after construction and then once per interval. With 1
        // minute, an answer stored at 0:30 survives the 1:00 sweep (age 30 s) and is removed at
        // 2:00 (age 90 s), so entries live between one and two intervals.
        pacFileHandlerCacheCleanerThread.scheduleAtFixedRate( () -> {

            int currCacheSize = cache.size();
            log.debug( "Removing from cache all resolved proxies that are older than " + refreshInterval
                + " " + refreshIntervalTimeUnit.name() + ". Cache contains: " + currCacheSize + " nodes." );

            cache.clear( refreshIntervalTimeUnit.toMillis( refreshInterval ) );

            log.debug( "After clearing old elements, cache contains: " + cache.size() + " nodes." );

        }, refreshInterval, refreshInterval, refreshIntervalTimeUnit );

        log.debug( "PACFileHandler initialized with capacity of " + cacheCapacity
            + " nodes and refresh interval of " + refreshInterval + " "
            + refreshIntervalTimeUnit.name() );
    }

    /**
     * Any exception from parsing the string is logged and the handler is left as it was; returning
     * this keeps chained construction working.
     */
    public PACFileHandler withAutoConfigUrl( String autoConfigUrl ) {
        try {
            withAutoConfigUrl( URI.create( autoConfigUrl ) );
        }
        catch( Exception e ) {
            log.error( "Failed to configure PACFileHandler.", e );
        }
        return this;
    }

    /**
     * A URL that cannot be converted to a URI is logged, and the previous configuration is kept.
     */
    public PACFileHandler withAutoConfigUrl( URL autoConfigUrl ) {
        try {
            return withAutoConfigUrl( autoConfigUrl.toURI() );
        }
        catch( URISyntaxException e ) {
            log.error( "Illegal ProxyAutoConfig URL given: " + autoConfigUrl, e );
            return this;
        }
    }

    /**
     * Stores the URI and loads the script at once; a second call replaces the handler but keeps
     * answers already cached.
     */
    public PACFileHandler withAutoConfigUrl( URI autoConfigUrl ) {
        this.proxyAutoConfigUrl = autoConfigUrl;
        return build();
    }

    /**
     * A null URI leaves any existing handler untouched. If initialising fails, the field is reset
     * to null so lookups return no proxies rather than use a half-built handler.
     */
    private PACFileHandler build() {

        log.debug( "Building a PACFileHandler using the AutoConfig URL: " + proxyAutoConfigUrl );

        if( proxyAutoConfigUrl != null ) {
            try {
                BrowserProxyInfo browserProxyInfo = new BrowserProxyInfo();
                // auto-config proxy type
                browserProxyInfo.setType( 2 );
                browserProxyInfo.setAutoConfigURL( proxyAutoConfigUrl.toString() );

                this.sunAutoProxyHandler = new SunAutoProxyHandler();
                this.sunAutoProxyHandler.init( browserProxyInfo );
            }
            catch( Exception e ) {
                this.sunAutoProxyHandler = null;
                log.error(
                    "Error has occurred while trying to evaluate the JavaScript content "
                        + "received from AutoConfig URL: " + proxyAutoConfigUrl
                        + ". As a result, PACFileHandler will not be in use.", e );
            }
        }
        return this;
    }

    public ProxyInfo[] findProxyForURL( final URL url ) {

        // The supplier runs only on a miss and under the cache lock. Returning null (no handler,
        // or evaluation threw) caches nothing, so the script is tried again on the next call.
        ProxyInfoNode proxyInfoNode = cache.getOrCreate( url, () -> {
            ProxyInfoNode value = null;
            if( sunAutoProxyHandler != null ) {
                try {
                    ProxyInfo[] proxyInfos = sunAutoProxyHandler.getProxyInfo( url );
                    value = new ProxyInfoNode( proxyInfos );
                    log.debug( "FindProxyForURL returned: " + Arrays.toString( proxyInfos ) );
                }
                catch( Exception e ) {
                    log.error( "Failed to evaluate  'FindProxyForURL' js function.", e );
                }
            }
            return value;
        } );
        // Null means no answer; a stored node can also carry a null array if the handler returned
        // one.
        return proxyInfoNode != null ? proxyInfoNode.getProxyInfos() : null;

   }

    /**
     * Never returns null: when neither the cache nor the script yields an array, the result is a
     * single ProxyInfo with a null host and port -1.
     */
    public ProxyInfo[] getProxy( URL url ) {

        ProxyInfo[] proxyInfos = null;

        // A cached node holding a null array falls through to findProxyForURL, which finds that
        // same node and returns null, so the placeholder entry is used.
        ProxyInfoNode proxyInfoNode = cache.get( url );
        if( proxyInfoNode != null && proxyInfoNode.getProxyInfos() != null ) {
            proxyInfos = proxyInfoNode.getProxyInfos();
        }
        else {
            proxyInfos = findProxyForURL( url );
            if( proxyInfos == null ) {
                proxyInfos = new ProxyInfo[]{ new ProxyInfo( null, -1 ) };
            }
        }
        return proxyInfos;
    }

    /**
     * Afterwards the script is no longer consulted and getProxy yields only the placeholder entry.
     * The cleaning thread is interrupted and cannot be restarted.
     */
    public void dispose() {
        try {
            cache.clear();
            sunAutoProxyHandler = null;
            pacFileHandlerCacheCleanerThread.shutdownNow();
        }
        catch( Exception e ) {
            log.warn( "Failed to dispose PACFileHandler.", e );
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " for " + proxyAutoConfigUrl;
    }

    /**
     * Pairs a resolved proxy array with the wall-clock time it was created; neither changes
     * afterwards, and the time drives age-based eviction.
     */
    private static class ProxyInfoNode {

        private ProxyInfo[] proxyInfos;
        private long createTime;

        public ProxyInfoNode( ProxyInfo[] proxyInfos ) {
            this.proxyInfos = proxyInfos;
            this.createTime = System.currentTimeMillis();
        }

        public ProxyInfo[] getProxyInfos() {
            return proxyInfos;
        }

        public long getCreateTime() {
            return createTime;
        }

        @Override
        public String toString() {
            return "ProxyInfoNode{"
                + " createTime=" + createTime
                + ", proxyInfos=" + Arrays.toString( proxyInfos )
                + " }";
        }

    }

    /**
     * Bounded map from URL string to node. Inserts and removals happen while holding lock, and the
     * map keeps insertion order, so the oldest insert is evicted first.
     */
    private static class ProxyInfoCache {

        private LinkedHashMap<String, ProxyInfoNode> cache;
        private Object lock;
        private int capacity;

        public ProxyInfoCache( int capacity ) {
            this.cache = new LinkedHashMap<>( capacity );
            this.lock = new Object();
            this.capacity = capacity;
        }

        /**
         * The second get under the lock makes concurrent callers for the same URL run the supplier
         * once. When the map is full, the first key in insertion order is removed; with capacity
         * 30, storing a 31st URL evicts the earliest stored one, however often it was read.
         */
        public ProxyInfoNode getOrCreate( URL url, Supplier<ProxyInfoNode> supplier ) {
            final String urlString = url.toString();
            ProxyInfoNode result = cache.get( urlString );
            if( result == null ) {
                synchronized( lock ) {
                    result = cache.get( urlString );
                    if( result == null ) {
                        result = supplier.get();
                        if( result != null ) {
                            if( cache.size() == capacity ) {
                                cache.remove( cache.keySet().iterator().next() );
                            }
                            cache.put( urlString, result );
                        }
                    }
                }
            }
            return result;
        }

        public ProxyInfoNode get( URL url ) {
            return cache.get( url.toString() );
        }

        /**
         * Removes entries whose age in milliseconds is greater than ageMillis, so an entry exactly
         * ageMillis old is kept. The check outside the lock skips locking when nothing is cached.
         */
        public void clear( long ageMillis ) {
            if( !cache.isEmpty() ) {

                synchronized( lock ) {

                    if( !cache.isEmpty() ) {
                        long currTime = System.currentTimeMillis();
                        cache.entrySet()
                            .removeIf( currNode -> ( currTime - currNode.getValue().getCreateTime()
                                > ageMillis ) );
                    }

                }
            }
        }

        public void clear() {
            if( !cache.isEmpty() ) {

                synchronized( lock ) {

                    if( !cache.isEmpty() ) {
                        cache.clear();
                    }

                }
            }
        }

        public int size() {
            return cache.size();
        }

        @Override
        public String toString() {
            return "ProxyInfoCache{"
                + " cache=" + cache
                + " }";
        }

    }


    /**
     * Manual check: builds a handler with capacity 30 and a one-minute refresh, resolves two
     * sample URLs and prints both arrays. Any failure is printed with its stack trace instead of
     * propagating.
     */
    public static void main( String[] args ) throws MalformedURLException {

        try {
            System.out.println( "Launching PACFileHandler..." );

            PACFileHandler pacFileHandler =
                new PACFileHandler( 30, 1, TimeUnit.MINUTES )
                    .withAutoConfigUrl( "http://proxyconfig.example/scripts/proxy.pac" );

            URL spotlightUrl = URI.create( "https://api.example/" ).toURL();
            URL inDnsUrl = URI.create( "https://internal.example/" ).toURL();

            ProxyInfo[] proxy = pacFileHandler.getProxy( spotlightUrl );
            ProxyInfo[] direct = pacFileHandler.getProxy( inDnsUrl );

            System.out.println( "Proxy: " + Arrays.toString( proxy ) );
            System.out.println( "Direct: " + Arrays.toString( direct ) );
        }
        catch( Throwable t ) {
            System.err.println( "Error has occurred while trying to test PACFileHandler. Error: " );
            System.err.println( ExceptionUtils.getStackTrace( t ) );
        }

    }
}

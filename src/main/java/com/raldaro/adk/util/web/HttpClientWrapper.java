/*
 * Sends HTTP requests through one shared Apache asynchronous client and tracks each request as an
 * HttpInterchange held in a deque. queueInterchange builds the request message with the auth
 * token, user agent and optional headers. It hands the message to the client, with the interchange
 * as consumer and callback, and then adds the interchange to the deque. A scheduled job calls
 * cleanupHttpClient every five seconds; it sweeps the deque, retrying or counting finished
 * interchanges and cancelling stalled ones, and also closes expired pooled connections. stop
 * disables queuing, cancels what remains, closes the client and unschedules the job, while
 * addRuntimeStatistics reports the counters the sweeps gather.
 */
package com.raldaro.adk.util.web;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.runtime.service.concurrency.IntervalSchedule;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.PeriodicExecutor;
import com.raldaro.adk.runtime.service.concurrency.RunARunnableJob;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;
import com.sun.deploy.net.proxy.ProxyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import org.apache.http.HeaderElement;
import org.apache.http.HeaderElementIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.routing.RouteInfo;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.cookie.CookieSpecProvider;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.cookie.IgnoreSpecProvider;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.ManagedNHttpClientConnectionFactory;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.message.BasicHeaderElementIterator;
import org.apache.http.nio.ContentEncoder;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.conn.NoopIOSessionStrategy;
import org.apache.http.nio.conn.SchemeIOSessionStrategy;
import org.apache.http.nio.conn.ssl.SSLIOSessionStrategy;
import org.apache.http.nio.protocol.BasicAsyncRequestProducer;
import org.apache.http.nio.reactor.ConnectingIOReactor;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.ssl.SSLContexts;

/**
 * A wrapper around an asynchronous Apache HttpClient with a pooled connection
 * manager. It queues HttpInterchanges, periodically cleans up finished or
 * expired ones and collects upload statistics.
 */
public class HttpClientWrapper {
    private static final Log log = new Log(HttpClientWrapper.class);

    /**
     * Read once when the class loads. Boolean.getBoolean is true only when the system property is
     * set to "true" in any case, and then createHttpClient builds its own SSLContext from a trust
     * strategy instead of using the JVM default.
     */
    private static final boolean sslTrustAll = Boolean.getBoolean("com.raldaro.adk.ssl.trust.all");

    /**
     * Holds the current client. createHttpClient swaps in a new one, closing the old, when a queue
     * attempt hits IllegalStateException, so code calls get() each time rather than keeping a
     * copy.
     */
    private final AtomicReference<CloseableHttpAsyncClient> httpClientRef = new AtomicReference<>();
    /**
     * Set by createHttpClient and read by closeExpiredConnections, which does nothing while it is
     * still null.
     */
    private final AtomicReference<PoolingNHttpClientConnectionManager> connectionManagerRef = new AtomicReference<>();
    /**
     * Sent as the x-user-token header on every queued request.
     */
    private String userToken;
    /**
     * When above zero, queued requests carry Connection: keep-alive and a Keep-Alive header with
     * this value; zero or less sends neither header.
     */
    private int keepAliveSeconds;
    /**
     * Cleared by stop so that later queueInterchange calls throw instead of using a closed client;
     * volatile because callers and the scheduler thread both read it.
     */
    private volatile boolean enabled = true;
    /**
     * Used as both the pool's total limit and its per-route limit, so a single host may take every
     * connection.
     */
    private int maxConnections;
    // Queue of HTTPInterchanges that are in progress.
    private final ConcurrentLinkedDeque<HttpInterchange> interchangeQueue = new ConcurrentLinkedDeque<>();
    /**
     * Built with a 30-minute period and driven only from cleanupHttpClient, so expired connections
     * are checked only when the five-second cleanup job runs.
     */
    private final PeriodicExecutor expiredConnectionExecutor;
    private final HttpClientOwner httpClientOwner;
    /**
     * Kept so stop can remove it from the schedule service; it is null after stop and is never set
     * by the no-argument constructor.
     */
    private Job cleanupJob;
    // statistics
    private volatile int statUploadFailures = 0;
    private volatile int statUploadSuccesses = 0;
    private volatile int statUploadRetries = 0;
    /**
     * Snapshot from the latest sweep of interchanges that have started sending; the matching Max
     * field keeps the largest snapshot seen so far.
     */
    private volatile int statUploadInProgress = 0;
    private volatile int statUploadInProgressMax = 0;
    private volatile int statUploadCancellations = 0;
    private volatile long statUploadTime = 0; // Sum total of time from sending
    // HttpInterchange to removing it.
    private volatile long statWaitTime = 0; // Sum total time of waiting for a
    // connection to become
    // available.
    private volatile int statUploadsRequestsWaitingMax = 0;
    /**
     * Snapshot from the latest sweep of queued interchanges that have not yet started sending.
     */
    private volatile int statUploadsRequestsWaiting = 0;
    /**
     * Bytes of successful uploads, summed from getContentLength; addRuntimeStatistics converts it
     * to MB and to an average in kB.
     */
    private double statUploadSize = 0;
    /**
     * Prefix for the cleanup job name and for the reason passed to interchanges cancelled by stop.
     */
    private String name;

    /**
     * Constructor for HttpClient wrapper without an owner; a NullHttpClientOwner is used.
     */
    public HttpClientWrapper(String name, String userToken, int maxConnections, int keepAliveSeconds) throws ADKException {
        // Passing null makes the five-argument constructor substitute a NullHttpClientOwner, whose
        // agent then supplies the schedule service.
        this(name, userToken, maxConnections, keepAliveSeconds, null);
    }

    /**
     * Constructor for HttpClient wrapper.
     * 
     * @param name String identifying this HttpClientWrapper. Used as the basis for
     * 			   a name for cleanupJob.
     * @param userToken String auth token
     * @param maxConnections int max numbers of connections.
     * @param keepAliveSeconds int for keep alive.
     * @param httpClientOwner an implementation of HttpClientOwner to own the HttpInterchanges.
     */
    public HttpClientWrapper(String name, String userToken, int maxConnections, int keepAliveSeconds, HttpClientOwner httpClientOwner) throws ADKException {
        if (log.isDebug()) {
            log.debug(this + " constructor(" + name + ")");
        }

        this.name = name;
        this.userToken = userToken;
        this.maxConnections = maxConnections;
        this.keepAliveSeconds = keepAliveSeconds;

        // The owner is needed for scheduling, cleanup and retry decisions, so a null owner is
        // replaced rather than stored.
        if (httpClientOwner == null) {
            this.httpClientOwner = new NullHttpClientOwner();
        } else {
            this.httpClientOwner = httpClientOwner;
        }

        expiredConnectionExecutor = new PeriodicExecutor(TimeUtils.minutes(30), this::closeExpiredConnections);

        // An ADKException from scheduling or client creation passes through unchanged; any other
        // exception is wrapped in a new ADKException.
        try {
            // A name of "Upload", for example, gives a job and a schedule both called
            // "UploadCleanup", run every five seconds.
            String cleanupName = name + "Cleanup";
            cleanupJob = new RunARunnableJob(cleanupName, this::cleanupHttpClient);
            this.httpClientOwner.getAgent().getEnvironment().getScheduleService().schedule(new IntervalSchedule(cleanupName, TimeUtils.seconds(5)),
                cleanupJob);
            createHttpClient();

        } catch (ADKException adkException) {
            throw adkException;
        } catch (Exception exception) {
            throw new ADKException("HttpClientWrapper creation failed : " + exception, exception);
        }
    }

    /**
     * Leaves the name, token and client unset and schedules no cleanup job; only the owner and the
     * expired-connection executor are prepared.
     */
    public HttpClientWrapper() {
        expiredConnectionExecutor = new PeriodicExecutor(TimeUtils.minutes(30), this::closeExpiredConnections);
        this.httpClientOwner = new NullHttpClientOwner();
    }

    /**
     * Builds the pooled asynchronous client: TLS strategy, keep-alive policy, connection limits,
     * cookie registry, proxy routing and 120-second timeouts. It then closes any previous client
     * and starts the new one, wrapping every failure in ADKException.
     */
    private void createHttpClient() throws ADKException {
        try {

            SSLContext sslcontext = null;
            SSLIOSessionStrategy sslIOSessionStrategy = null;

            // With the property set, the context is built from a custom trust strategy; otherwise
            // the JVM's default SSLContext is used.
            if (sslTrustAll) {
                TrustStrategy acceptingTrustStrategy = new TrustStrategy() {
                    public boolean isTrusted(final X509Certificate[] certificate, final String authType) throws CertificateException {
                        return false;
                    }
                };
                sslcontext = SSLContexts.custom().loadTrustMaterial(acceptingTrustStrategy).build();

                sslIOSessionStrategy = new SSLIOSessionStrategy(sslcontext);
            } else {
                sslIOSessionStrategy = new SSLIOSessionStrategy(SSLContext.getDefault());
            }
                        
            ConnectingIOReactor ioReactor = new DefaultConnectingIOReactor();
            
            // Maps URL schemes to session strategies: https connections go through TLS, and http
            // connections are used as they are.
            Registry<SchemeIOSessionStrategy> sessionStrategyRegistry = RegistryBuilder.<SchemeIOSessionStrategy>create()
                .register("https", sslIOSessionStrategy).register("http", new NoopIOSessionStrategy()).build();

            // Decides how long an idle pooled connection may be kept for reuse after a response.
            ConnectionKeepAliveStrategy keepAlive = new ConnectionKeepAliveStrategy() {

                public long getKeepAliveDuration(final HttpResponse response, final HttpContext context) {
                    /* Honor 'keep-alive' header */
                    HeaderElementIterator headerElementIterator = new BasicHeaderElementIterator(
                        response.headerIterator(HTTP.CONN_KEEP_ALIVE));
                    // A header of Keep-Alive: timeout=15, max=100 yields 15 seconds in
                    // milliseconds. A non-numeric timeout is skipped, and the loop goes on to
                    // later elements.
                    while (headerElementIterator.hasNext()) {
                        HeaderElement he = headerElementIterator.nextElement();
                        String param = he.getName();
                        String value = he.getValue();
                        if (value != null && param.equalsIgnoreCase("timeout")) {
                            try {
                                return Long.parseLong(value) * TimeUtils.SECOND_MS;
                            } catch (NumberFormatException ignore) {
                            }
                        }
                    }
                    // Without a usable timeout element, the connection is kept for one minute.
                    return TimeUtils.MINUTE_MS;
                }
            };

            PoolingNHttpClientConnectionManager connectionManager = new PoolingNHttpClientConnectionManager(ioReactor,
                new ManagedNHttpClientConnectionFactory(), sessionStrategyRegistry, null);

            connectionManager.setMaxTotal(maxConnections);
            connectionManager.setDefaultMaxPerRoute(maxConnections);
            connectionManagerRef.set(connectionManager);

            Registry<CookieSpecProvider> cookieRegistry = RegistryBuilder.<CookieSpecProvider>create()
                .register("IGNORE", new IgnoreSpecProvider()).build();

            // Reactor-level connect and socket timeouts of 120000 ms (two minutes), matching the
            // default request config below.
            IOReactorConfig ioReactorConfig = IOReactorConfig.custom()
                .setConnectTimeout(120000)
                .setSoTimeout(120000).build();

            HttpAsyncClientBuilder httpAsyncClientBuilder;
            httpAsyncClientBuilder = HttpAsyncClients.custom().setConnectionManager(connectionManager)
                .setDefaultCookieSpecRegistry(cookieRegistry).setKeepAliveStrategy(keepAlive)
                .setDefaultIOReactorConfig(ioReactorConfig);

            // Proxy auto-config takes precedence. A fixed HTTPS proxy host is used only without
            // it, and with neither the builder keeps its default route planner.
            ProxySettings proxySettings = WebUtils.getProxySettings();
            if (proxySettings.isUsingProxyAutoConfig()) {
                httpAsyncClientBuilder.setRoutePlanner(getProxyAutoConfigRoutePlanner(proxySettings));
            } else if (Strings.isNotEmpty(proxySettings.getHttpsProxyHost())) {
                httpAsyncClientBuilder.setRoutePlanner(getProxyRoutePlanner(proxySettings));
            }

            // Defaults for requests that carry no config of their own; queueInterchange attaches
            // its own config to every message it builds.
            RequestConfig defaultRequestConfig = RequestConfig.custom()
                .setConnectTimeout(120000)
                .setConnectionRequestTimeout(120000)
                .setSocketTimeout(120000).build();
            httpAsyncClientBuilder.setDefaultRequestConfig(defaultRequestConfig);
            // The previous client is closed before the replacement is published and started, which
            // releases its reactor and pool.
            CloseableHttpAsyncClient oldHttpClient = httpClientRef.get();
            if (oldHttpClient != null) {
                oldHttpClient.close();
            }

            httpClientRef.set(httpAsyncClientBuilder.build());
            // The asynchronous client must be started before execute accepts requests.
            httpClientRef.get().start();

        } catch (Exception exception) {
            throw new ADKException("Creating an HTTPClient failed : " + ADKException.toBetterMessage(exception), exception);
        }
    }

    /**
     * Route planner for a fixed proxy. Hosts matching the non-proxy pattern connect directly, and
     * every other target goes through the HTTPS proxy host and port, addressed with the http
     * scheme.
     */
    private HttpRoutePlanner getProxyRoutePlanner(ProxySettings proxySettings) {
        log.debug("Using Proxy route planner.");
        final HttpHost proxy = new HttpHost(proxySettings.getHttpsProxyHost(), proxySettings.getHttpsProxyPort(), "http");
        final Pattern exceptions = proxySettings.getHttpNonProxyHosts();
        return new HttpRoutePlanner() {
            public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context) throws HttpException {

                // matches() requires the whole host name to fit the pattern, so a pattern such as
                // .*\.internal matches db.internal but not db.internal.net.
                if (exceptions != null && exceptions.matcher(target.getHostName()).matches()) {
                    log.debug("determineRoute for host '" + target.getHostName() + "' is in exceptions. Using DIRECT");
                    return new HttpRoute(target);
                }
                log.debug("determineRoute for host '" + target.getHostName() + "' returned the proxy: " + proxy);
                
                // For https targets the secure flag makes the route tunnel through the proxy and
                // layer TLS over the tunnel; http targets are simply forwarded through the proxy.
                return new HttpRoute(target, null, proxy, "https".equalsIgnoreCase(target.getSchemeName()));
            }
        };
    }

    /**
     * Route planner driven by a proxy auto-config lookup through findProxyForURL; the non-proxy
     * pattern is still checked first and bypasses the lookup.
     */
    private HttpRoutePlanner getProxyAutoConfigRoutePlanner(ProxySettings proxySettings) {
        log.debug("Using ProxyAutoConfig route planner.");
        final Pattern exceptions = proxySettings.getHttpNonProxyHosts();
        return new HttpRoutePlanner() {
            public HttpRoute determineRoute(HttpHost target, HttpRequest request, HttpContext context) throws HttpException {
                HttpRoute httpRoute;
                if (exceptions != null && exceptions.matcher(target.getHostName()).matches()) {
                    log.debug("determineRoute for host '" + target.getHostName() + "' is in exceptions. Using DIRECT");

                    httpRoute = new HttpRoute(target);
                } else {
                    // The target is turned into a URL for the lookup; httpHostToURL returns null
                    // if that conversion fails.
                    ProxyInfo[] proxyForURL = proxySettings.findProxyForURL(httpHostToURL(target));
                    log.debug("determineRoute for host '" + target.getHostName() + "' returned the proxies: " + Arrays.toString(proxyForURL));
                    // A single result yields either a direct route, when the entry names no proxy,
                    // or a one-proxy route secured the same way as in the fixed-proxy planner.
                    if (proxyForURL.length == 1) {
                        ProxyInfo proxyInfo = proxyForURL[0];
                        HttpHost proxy = httpHostFromProxyInfo(proxyInfo);
                        if (proxy == null) {
                            log.debug("FindProxyForURL returned DIRECT. Using DIRECT");
                            httpRoute = new HttpRoute(target);
                        } else {
                            httpRoute = new HttpRoute(target, null, proxy, "https".equalsIgnoreCase(target.getSchemeName()));
                        }
                    } else {
                        // Several results become a proxy chain in the returned order, with any
                        // entry that names no proxy replaced by the target itself. The chain uses
                        // plain tunnel and layer types, and an empty result also ends up here,
                        // with no proxies.
                        HttpHost[] proxies = new HttpHost[proxyForURL.length];
                        int currProxyIndex = 0;
                        for (final ProxyInfo currProxyInfo : proxyForURL) {
                            proxies[currProxyIndex++] = httpHostFromProxyInfoOrTarget(currProxyInfo, target);
                        }
                        httpRoute = new HttpRoute(target, null, proxies,
                            "https".equalsIgnoreCase(target.getSchemeName()),
                            RouteInfo.TunnelType.PLAIN,
                            RouteInfo.LayerType.PLAIN);
                    }
                }
                return httpRoute;
            }
        };
    }

    /**
     * Maps one auto-config entry to a proxy host. An HTTP proxy is preferred over a SOCKS one,
     * both get the http scheme, and null means the entry is DIRECT.
     */
    private static HttpHost httpHostFromProxyInfo(ProxyInfo proxyInfo) {
        HttpHost result = null;
        if (proxyInfo.isProxyUsed()) {
            result = new HttpHost(proxyInfo.getProxy(), proxyInfo.getPort(), "http");
        } else if (proxyInfo.isSocksUsed()) {
            result = new HttpHost(proxyInfo.getSocksProxy(), proxyInfo.getSocksPort(), "http");
        }
        return result;
    }

    /**
     * Used for chain entries, where a DIRECT entry falls back to the target host so that the array
     * has no null slots.
     */
    private static HttpHost httpHostFromProxyInfoOrTarget(ProxyInfo proxyInfo, HttpHost target) {
        HttpHost result = httpHostFromProxyInfo(proxyInfo);
        if (result == null) {
            result = target;
        }
        return result;
    }

    /**
     * Logs and returns null when the host's URI string cannot form a URL.
     */
    private static URL httpHostToURL(HttpHost httpHost) {
        URL url = null;
        try {
            url = URI.create(httpHost.toURI()).toURL();
        } catch (MalformedURLException e) {
            log.error("Failed to convert http host to URL. Http host is: " + httpHost, e);
        }
        return url;
    }

    /**
     * Cleanup a variety of components. If necessary, cancel/remove HttpInterchanges.
     */
    private void cleanupHttpClient() {
        // Runs on the five-second cleanup job: first the interchange sweep, then
        // expired-connection closing if its 30-minute period allows.
        removeInterchanges();
        expiredConnectionExecutor.executeIfTime();
    }

    /**
     * Stop this HttpClientWrapper. Cancels any running HttpInterchanges
     * and clears up HttpClient related items.
     */
    public void stop() throws IOException {
        if (log.isDebug()) {
            log.debug(this + ".stop()");
        }

        // Disabling first makes concurrent queueInterchange calls fail before the queue is drained
        // and the client closed.
        enabled = false;
        cancelHttpInterchanges(name + " is stopping");
        httpClientRef.get().close();
        // Removing the job stops further sweeps from running against the closed client.
        httpClientOwner.getAgent().getEnvironment().getScheduleService().removeJob(cleanupJob);
        cleanupJob = null;
    }

    /**
     * Cancels and removes every queued interchange, giving each the same reason. The outer loop
     * repeats while the deque is non-empty, which picks up interchanges added during an earlier
     * pass, because the deque's iterator is weakly consistent.
     */
    private void cancelHttpInterchanges(String reason) {
        while (interchangeQueue.size() > 0) {
            Iterator<HttpInterchange> iterator = interchangeQueue.iterator();
            while (iterator.hasNext()) {
                HttpInterchange httpInterchange = iterator.next();
                httpInterchange.cancelAndCleanup(httpClientOwner, reason);
                iterator.remove();
            }
        }
    }

    /**
     * Queue the interchange for the result and wait until the result is available.
     * 
     * @param httpRequest The HttpRequest.
     * @param retries The number of retries to attempt.
     * @return HttpResult
     * @throws ADKException if something goes wrong.
     */
    public HttpResult queueInterchangeAndWaitForResult(HttpBaseRequest httpRequest, int retries) throws ADKException {
        // Builds the interchange with a third argument of false, unlike the two-argument form used
        // by queueInterchange, and then blocks the calling thread in waitUntilDone.
        return queueInterchange(new HttpInterchange(httpRequest, retries, false)).waitUntilDone();
    }

    /**
     * Queue a new HttpInterchange to perform the upload of a new HttpRequest.
     * 
     * @param httpRequest HttpRequest
     * @param retries The number of retries to attempt.
     * @return The HttpInterchange.
     * @throws ADKException if something goes wrong.
     */
    public HttpInterchange queueInterchange(HttpBaseRequest httpRequest, int retries) throws ADKException {
        return queueInterchange(new HttpInterchange(httpRequest, retries));
    }

    /**
     * Queue an existing HttpInterchange to be uploaded.
     *
     * @param httpInterchange HttpInterchange
     * @return The HttpInterchange.
     * @throws ADKException if something goes wrong.
     */
    public HttpInterchange queueInterchange(HttpInterchange httpInterchange) throws ADKException {
        if (log.isDebug()) {
            log.debug(this + ".startInterchange(" + httpInterchange + ")");
        }

        // catch any calls when the HttpClientWrapper has been stopped or is not enabled.
        if (!enabled) {
            throw new ADKException("Illegal state - startInterchange called on a stopped HttpClientWrapper");
        }
        try {
            // give the interchange a link to this HttpClientWrapper.
            httpInterchange.setHttpClient(this);

            HttpBaseRequest httpRequest = httpInterchange.getRequest();

            HttpRequest requestMessage = null;
            // Per-request timeouts: the maximum wait becomes the connect timeout, and the request
            // timeout, narrowed from long to int, becomes the socket timeout. This config takes
            // precedence over the client default for this request.
            RequestConfig config = RequestConfig.custom().setConnectTimeout(httpRequest.getMaxWaitMilliseconds())
                .setSocketTimeout((int)httpRequest.getTimeoutMilliseconds()).build();
            // Only GET, POST, PUT, DELETE and HEAD are built, and only POST and PUT carry a body
            // from createEntity. Any other method throws, and the generic catch below wraps that
            // in ADKException.
            switch (httpRequest.getMethod()) {
                case GET:
                    HttpGet get = new HttpGet(httpRequest.getUrl().toString());
                    get.setConfig(config);
                    requestMessage = get;
                    break;
                case POST:
                    HttpPost post = new HttpPost(httpRequest.getUrl().toString());
                    post.setEntity(createEntity(httpRequest));
                    post.setConfig(config);
                    requestMessage = post;
                    break;
                case PUT:
                    HttpPut put = new HttpPut(httpRequest.getUrl().toString());
                    put.setEntity(createEntity(httpRequest));
                    put.setConfig(config);
                    requestMessage = put;
                    break;
                case DELETE:
                    HttpDelete delete = new HttpDelete(httpRequest.getUrl().toString());
                    delete.setConfig(config);
                    requestMessage = delete;
                    break;
                case HEAD:
                    HttpHead head = new HttpHead(httpRequest.getUrl().toString());
                    head.setConfig(config);
                    requestMessage = head;
                    break;
                default:
                    throw new UnsupportedOperationException("No support for HTTP method " + httpRequest.getMethodAsString());
            }

            // Fixed headers are set first; setHeader replaces any earlier header of the same name.
            requestMessage.setHeader("x-user-token", userToken);
            requestMessage.setHeader(HttpHeaders.USER_AGENT, Product.userAgent());

            if (httpRequest.isContentCompressed()) {
                requestMessage.setHeader(HTTP.CONTENT_ENCODING, "gzip");
            }

            if (keepAliveSeconds > 0) {
                requestMessage.setHeader(HTTP.CONN_DIRECTIVE, "keep-alive");
                requestMessage.setHeader(HTTP.CONN_KEEP_ALIVE, Integer.toString(keepAliveSeconds));
            }

            if (httpRequest.getContentType() != null) {
                requestMessage.setHeader(HTTP.CONTENT_TYPE, httpRequest.getContentType());
            }

            // Override with any extra headers that the client requested.
            Map<String, String> headers = httpRequest.getHeaders();
            // Because these headers come last, a caller-supplied header overrides a fixed one; for
            // example, an extra User-Agent entry replaces Product.userAgent().
            if (headers != null) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    requestMessage.setHeader(entry.getKey(), entry.getValue());
                }
            }

            URL url = httpRequest.getUrl();


            // The target host comes from the URL. getPort returns -1 when the URL has no explicit
            // port, and HttpHost treats -1 as the scheme's default port.
            BasicAsyncRequestProducer httpAsyncRequestProducer = new WrappedProducer(httpInterchange, new HttpHost(url.getHost(),
                url.getPort(), url.getProtocol()), requestMessage);
            // The interchange serves as the response consumer, through getResult, and as the
            // completion callback. The returned future is stored on it before the interchange
            // enters the deque.
            httpInterchange
                .setFuture(httpClientRef.get().execute(httpAsyncRequestProducer, httpInterchange.getResult(),
                    new BasicHttpContext(), httpInterchange));

            // Added at the front, so each sweep visits the newest interchanges first.
            interchangeQueue.addFirst(httpInterchange);

        } catch (IllegalStateException illegalStateException) {
            // When the client throws IllegalStateException, it is closed, a new client is built,
            // and the same interchange is queued again through recursion; another
            // IllegalStateException repeats this cycle.
            log.errorFailed("Starting HTTP interchange " + httpInterchange, illegalStateException);
            try {
                httpClientRef.get().close();
            } catch (IOException e) {
                // ignore
            }
            createHttpClient();
            queueInterchange(httpInterchange);

        } catch (Exception exception) {
            // If something goes wrong, forget all about the HTTPInterchange.
            log.debug(this + ".startInterchange " + httpInterchange + " failed with " + exception, exception);
            throw new ADKException("Starting an HTTP interchange failed : " + exception, exception);
        }
        return httpInterchange;
    }

    /**
     * A file takes precedence over a stream. With no stream the entity is empty, and with a stream
     * but a negative length the length stays unknown, so the client sends the body chunked.
     */
    private HttpEntity createEntity(HttpBaseRequest httpRequest) throws ADKException {
        HttpEntity entity;
        if (httpRequest.getFile() == null) {
            BasicHttpEntity basicHttpEntity = new BasicHttpEntity();
            InputStream contentStream = httpRequest.getContentStream();
            if (contentStream != null) {
                basicHttpEntity.setContent(contentStream);
                if (httpRequest.getContentLength() >= 0) {
                    basicHttpEntity.setContentLength(httpRequest.getContentLength());
                }
            }
            entity = basicHttpEntity;
        } else {
            entity = new FileEntity(httpRequest.getFile());
        }
        return entity;
    }

    /**
     * Null-checked because the executor exists before createHttpClient sets the manager, and the
     * no-argument constructor never sets it.
     */
    private void closeExpiredConnections() {
        if (connectionManagerRef.get() != null) {
            connectionManagerRef.get().closeExpiredConnections();
        }
    }

    /**
     * One sweep of the deque. Finished interchanges are removed and, unless cancelled, either
     * retried or counted and cleaned up. Unfinished ones are counted as in progress or waiting and
     * cancelled if they have waited too long. The owner then hears of the first unrecoverable
     * error, or of null.
     */
    private void removeInterchanges() {
        int q = interchangeQueue.size();
        if (log.isDebug()) {
            log.debug(this + ".removeInterchanges q @ start "+q);
        }
        int inProgressCounter = 0;
        int waitingCounter = 0;
        String firstUnrecoverableError = null;

        Iterator<HttpInterchange> iterator = interchangeQueue.iterator();

        while (iterator.hasNext()) {
            HttpInterchange httpInterchange = iterator.next();

            // A finished interchange that was cancelled is simply dropped, with no counter or time
            // recorded.
            if (httpInterchange.isDone()) {
                iterator.remove();

                if (!httpInterchange.isCancelled()) {
                    // A retriable interchange is resubmitted without cleanup and without adding
                    // its time; a retry that fails is only logged.
                    if (httpInterchange.isRetriable()) {
                        if (log.isDebug()) {
                            log.debug(this + ".removeInterchanges - retrying "+httpInterchange);
                        }
                        try {
                            httpInterchange.retryRequest();
                            statUploadRetries++;
                        } catch(ADKException exception) {
                            log.errorFailed("Retrying HttpInterchange "+httpInterchange, exception);                            
                        }
                        continue;
                    }

                    try {
                        // The HttpClientOwner may ask for a finished interchange to be retried.
                        if (httpClientOwner.retryFinishedHttpInterchange(httpInterchange)) {
                            httpInterchange.retryRequest();
                            statUploadRetries++;
                        } else {
                            // 200, 201 and 404 count as success
                            int status = httpInterchange.getStatusCode();
                            // Statuses 200, 201 and 404 add to the successes and to the upload
                            // size, while a status such as 500 or 403 adds to the failures.
                            if (status == HttpStatus.SC_OK || status == HttpStatus.SC_CREATED || status == HttpStatus.SC_NOT_FOUND) {
                                statUploadSuccesses++;
                                statUploadSize += httpInterchange.getContentLength();
                            } else {
                                statUploadFailures++;
                                // Only an asynchronous request logs its failure and can become
                                // this sweep's first unrecoverable error.
                                if (httpInterchange.isAsynchronousRequest()) {
                                    String errorMessage = "Request to " + httpInterchange.getUrl().toString() + " failed : "
                                            + httpInterchange.getStatusMessage();
                                    if (firstUnrecoverableError == null) {
                                        firstUnrecoverableError = errorMessage;
                                    }
                                    log.error(errorMessage);
                                }
                            }
                            httpInterchange.cleanup(httpClientOwner);
                        }

                        // Record the time taken by this upload.
                        statUploadTime += httpInterchange.getElaspedTime();
                        statWaitTime += httpInterchange.getTimeWaited();

                    } catch (Exception exception) {
                        log.errorFailed("Removing HttpInterchanges", exception);
                    }
                }
            } else {
                // An interchange counts as started once WrappedProducer has produced body content
                // for it; until then it counts as waiting.
                if (httpInterchange.isStarted()) {
                    inProgressCounter++;
                } else {
                    waitingCounter++;
                }
                // Not yet done so see if we have been waiting too long
                if (httpInterchange.isWaitingTooLong()) {
                    if (log.isDebug()) {
                        log.debug(this + ".removeInterchanges - waited too long "+httpInterchange);
                    }
                    // Removed before cancelAndCleanup and counted as a cancellation, not a
                    // failure. Its wait time still joins statWaitTime, although it is not part of
                    // the success-plus-failure total used for averages.
                    iterator.remove();
                    httpInterchange.cancelAndCleanup(httpClientOwner, "waited too long to be processed");
                    statUploadCancellations++;
                    // Record the time this upload waited.
                    statWaitTime += httpInterchange.getTimeWaited();
                }
            }
        }
        // Gauges reflect only this sweep, while the max fields keep the peak across sweeps; for
        // example, sweeps seeing 3, 7 and 2 in progress leave 2 in progress and a max of 7.
        statUploadInProgress = inProgressCounter;
        if (inProgressCounter > statUploadInProgressMax) {
            statUploadInProgressMax = inProgressCounter;
        }
        statUploadsRequestsWaiting = waitingCounter;
        if (waitingCounter > statUploadsRequestsWaitingMax) {
            statUploadsRequestsWaitingMax = waitingCounter;
        }
        if (log.isDebug()) {
        	log.debug(this + ".removeInterchanges q @ end "+interchangeQueue.size()+" in progress "+inProgressCounter);
        }

        // Allow the httpClientOwner to take action in response to the cleanup of interchanges.
        httpClientOwner.interchangesCleanedUp(firstUnrecoverableError);
    }

    /**
     * Package-private hook for counting retries made outside the sweep.
     */
    void incrementRetryCount() {
        statUploadRetries++;
    }

    /**
     * Adds the upload statistics of this HttpClientWrapper to the given map.
     * 
     * @param statistics The statistics.
     */
    public void addRuntimeStatistics(Map<String, Object> statistics) {
        // 3145728 bytes gives 3.0 MB here; with 2 successes, the average size below is 3145728 /
        // 2048 = 1536 kB.
        statistics.put("Upload size total (MB)", statUploadSize / 1048576.0);
        int statUploadTotal = statUploadSuccesses + statUploadFailures;
        statistics.put("Upload total", statUploadTotal);
        statistics.put("Upload succeeded", statUploadSuccesses);
        statistics.put("Upload retries", statUploadRetries);
        statistics.put("Upload failed", statUploadFailures);
        statistics.put("Upload cancellations", statUploadCancellations);
        statistics.put("Upload requests waiting", statUploadsRequestsWaiting);
        statistics.put("Upload requests waiting max", statUploadsRequestsWaitingMax);
        statistics.put("Upload in progress", statUploadInProgress);
        statistics.put("Upload in progress max", statUploadInProgressMax);
        // Averages divide by successes plus failures, so cancelled interchanges are left out of
        // the count; the guard avoids division by zero before any upload has finished.
        if (statUploadTotal > 0) {
            statistics.put("Upload average time (ms)", ((double) statUploadTime / statUploadTotal));
            statistics.put("Upload average wait time (ms)", ((double) statWaitTime / statUploadTotal));
        }
        if (statUploadSuccesses > 0) {
            statistics.put("Upload average size (kB) ", statUploadSize / (1024.0 * statUploadSuccesses));
        }
    }

    // Extension of BasicAsyncRequestProducer so that we can alert the interchange when upload starts
    static class WrappedProducer extends BasicAsyncRequestProducer {

        /**
         * The interchange that is told when body content starts being produced.
         */
        private HttpInterchange httpInterchange;

        public WrappedProducer(HttpInterchange httpInterchange, HttpHost target, HttpRequest request) {
            super(target, request);
            this.httpInterchange = httpInterchange;
        }

        /**
         * The reactor calls this each time it can write more body content, so started() may be
         * called many times for one request.
         */
        @Override
        public void produceContent(final ContentEncoder encoder, final IOControl ioControl) throws IOException {
            httpInterchange.started();
            super.produceContent(encoder, ioControl);
        }
    }
}

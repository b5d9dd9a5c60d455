/*
 * Performs blocking HTTPS PUT, GET and DELETE requests against one URL after logging in the
 * current Windows user with an NTLM handshake. The constructor opens the connection, runs
 * authenticate, and then sets headers and two-minute timeouts on the main connection. authenticate
 * posts to the same host's /api/login on separate connections until the server answers 200. The
 * JVM-wide cookie manager installed when the class loads accepts any cookies those login responses
 * set and offers them on later connections to that host. Each instance carries one request, since
 * the request method can only be set before the connection has been used.
 */
package com.raldaro.adk.util.web;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;
import com.sun.jna.platform.win32.Sspi;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.servlet.ServletException;

import waffle.windows.auth.IWindowsCredentialsHandle;
import waffle.windows.auth.impl.WindowsAccountImpl;
import waffle.windows.auth.impl.WindowsCredentialsHandleImpl;
import waffle.windows.auth.impl.WindowsSecurityContextImpl;

public class HttpsConnection implements HttpsConnectionInterface {

    static {
	/*
	 * Allow cookies.
	 */
	CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    private final static Base64.Encoder encoder = Base64.getEncoder();

    private final static Base64.Decoder decoder = Base64.getDecoder();

    private final static Log log = new Log(HttpsConnection.class);

    private HttpsURLConnection httpsConnection;

    private URL url;

    /**
     * Holds the principal name once authenticate succeeds.
     */
    private String user = "<none>";

    /**
     * @param urlString
     * @throws ADKException
     */
    public HttpsConnection(String urlString) throws ADKException {
	try {
	    /*
	     * Set up a new HTTPS connection.
	     */
	    this.url = new URL(urlString);
	    // openConnection does not contact the server yet; authenticate runs first on its own
	    // connections, and the request itself goes out only in put, get or delete.
	    this.httpsConnection = (HttpsURLConnection) this.url.openConnection();

	    authenticate();

	    this.httpsConnection.setDoInput(true);
	    this.httpsConnection.setDoOutput(true);
	    // Connect and read timeouts are 120000 ms, two minutes each.
	    this.httpsConnection.setConnectTimeout(120000);
	    this.httpsConnection.setReadTimeout(120000);
	    this.httpsConnection.setRequestProperty("content-type", "application/text;charset=utf-8");
    	    // URL-encoding the user agent as UTF-8 puts only ASCII characters into the header.
    	    this.httpsConnection.setRequestProperty("User-Agent", URLEncoder.encode(Product.userAgent(), "UTF-8"));
	    this.httpsConnection.setRequestProperty("Connection", "Keep-Alive");
    	    this.httpsConnection.setRequestProperty("Keep-Alive", "timeout=300, max=600");

	    this.httpsConnection.setUseCaches(false);
	} catch (ConnectException e) {
	    // Only these two exact messages become ConnectionRefusedException; any other message, or
	    // none, gives a plain ADKException.
	    if (e.getMessage() != null
		    && (e.getMessage().equals("Connection timed out: connect") || e.getMessage().equals("Connection refused: connect"))) {
		throw new ConnectionRefusedException("Connecting to URL " + getURLWithoutQuery() + " failed : "
			+ ADKException.toBetterMessage(e));
	    }
	    throw new ADKException("Connecting to URL " + getURLWithoutQuery() + " failed : " + ADKException.toBetterMessage(e), e);
	} catch (Exception e) {
	    throw new ADKException("Connecting to URL " + getURLWithoutQuery() + " failed : " + ADKException.toBetterMessage(e), e);
	}
    }

    @Override
    public URL getURL() {
	return this.url;
    }

    public String getURLWithoutQuery() {
	if (this.url == null) {
	    return null;
	}
	String queryName = this.url.getQuery();
	if (!Strings.isNullOrEmpty(queryName)) {
	    return this.url.toString().replace("?" + queryName, "");
	}
	return this.url.toString();
    }

    @Override
    public String getUser() {
	return this.user;
    }

    @Override
    public void put(String string) throws ADKException {
	try {
	    this.httpsConnection.setRequestMethod("PUT");
	    // Writing to the output stream sends the body, and getResponseCode then completes the
	    // request and reads the status.
	    BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(this.httpsConnection.getOutputStream(), FileUtils.UTF8_CHARSET));
	    bw.write(string);
	    bw.flush();
	    int responseCode = this.httpsConnection.getResponseCode();
	    if (log.isDebug()) {
		log.debug(this + "HttpsConnection response code is " + responseCode + " while trying to put the URL " + this.httpsConnection.getURL());
	    }
	    // Only 200 counts as success, so 201 or 204 also throw.
	    if (responseCode == 200) {
		/*
		 * the upload worked
		 */
	    } else {
		throw new ADKException("Uploading to " + this.httpsConnection.getURL() + " failed with response " + responseCode + " "
			+ this.httpsConnection.getResponseMessage());
	    }
	} catch (IOException e) {
	    throw new ADKException("HttpsConnection(" + this.url + ").writeString failed : " + e, e);
	}
    }

    @Override
    public List<String> get() throws ADKException {
	try {
	    this.httpsConnection.setRequestMethod("GET");
	    int responseCode = this.httpsConnection.getResponseCode();
	    if (log.isDebug()) {
		log.debug(this + "HttpsConnection response code is " + responseCode + " while trying to get the URL " + this.httpsConnection.getURL());
	    }
	    if (responseCode == 200) {
		List<String> lines = new ArrayList<>();
    
		// Lines come back without their terminators; an empty body gives an empty list.
		BufferedReader br = new BufferedReader(new InputStreamReader(this.httpsConnection.getInputStream(), FileUtils.UTF8_CHARSET));
		String line = br.readLine();
		while (line != null) {
		    lines.add(line);
		    line = br.readLine();
		}
		return lines;
	    } else {
		throw new ADKException("Downloading from " + this.httpsConnection.getURL() + " failed with response " + responseCode + " "
			+ this.httpsConnection.getResponseMessage());
	    }
	} catch (IOException e) {
	    throw new ADKException("HttpsConnection(" + this.url + ").readString failed : " + e, e);
	}
    }

    @Override
    public void delete() throws ADKException {
	try {
	    this.httpsConnection.setRequestMethod("DELETE");
	    int responseCode = this.httpsConnection.getResponseCode();
	    if (log.isDebug()) {
		log.debug(this + "HttpsConnection response code is " + responseCode + " while trying to delete the URL "
			+ this.httpsConnection.getURL());
	    }
	    // As with put and get, any status but 200 is a failure.
	    if (responseCode == 200) {
		/*
		 * the delete worked
		 */
	    } else {
		throw new ADKException("Deleting at " + this.httpsConnection.getURL() + " failed with response " + responseCode + " "
			+ this.httpsConnection.getResponseMessage());
	    }
	} catch (IOException e) {
	    throw new ADKException("HttpsConnection(" + this.url + ").delete failed : " + e, e);
	}
    }

    /*
     * NTLM handshake against the server's /api/login endpoint using the current Windows user.
     */
    private void authenticate() throws IOException, ServletException {
	IWindowsCredentialsHandle clientCredentials = null;
	WindowsSecurityContextImpl clientContext = null;
	String securityPackage = "NTLM";
	try {
	    // Same protocol, host and port as the target with the path replaced; a port of -1 keeps
	    // the protocol's default.
	    URL serverUrl = new URL(this.url.getProtocol(), this.url.getHost(), this.url.getPort(), "/api/login");
	    clientCredentials = WindowsCredentialsHandleImpl.getCurrent(securityPackage);
	    clientCredentials.initialize();
	    clientContext = new WindowsSecurityContextImpl();
	    clientContext.setPrincipalName(WindowsAccountImpl.getCurrentUsername());
	    clientContext.setCredentialsHandle(clientCredentials);
	    clientContext.setSecurityPackage(securityPackage);
	    // The first initialize has no input token and produces the opening negotiate token that
	    // the loop sends.
	    clientContext.initialize(null, null, WindowsAccountImpl.getCurrentUsername());

	    int count = 0;
	    while (true) {
		// Each leg uses a fresh connection carrying the current token, Base64-encoded, in the
		// Authorization header.
		String token = new String(encoder.encode(clientContext.getToken()));
		HttpsURLConnection connection = (HttpsURLConnection) serverUrl.openConnection();
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setConnectTimeout(120000);
		connection.setReadTimeout(120000);
    		connection.setRequestProperty("User-Agent", Product.userAgent());
		connection.setUseCaches(false);
		connection.setRequestProperty("Authorization", "NTLM " + token);
		connection.setRequestMethod("POST");
		int status = connection.getResponseCode();
		// A 401 carries the server's next challenge; it does not count toward the retry limit,
		// since isContinue ends the exchange.
		if (status == javax.servlet.http.HttpServletResponse.SC_UNAUTHORIZED) {
		    // A further challenge after the last leg was sent means the login was refused.
		    if (!clientContext.isContinue())
			throw new IOException("Failed to negotiate login");
		    String continueToken = null;
		    String responseAuthHeader = connection.getHeaderField("WWW-Authenticate");
		    if (responseAuthHeader.startsWith("NTLM")) {
			// substring(5) drops the four letters NTLM and the space before the Base64 token.
			continueToken = responseAuthHeader.substring(5);
		    } else {
			throw new IOException("Unexpected WWW-Authenticate header =" + responseAuthHeader);
		    }

		    byte[] continueTokenBytes = decoder.decode(continueToken);
		    Sspi.SecBufferDesc continueTokenBuffer = new Sspi.SecBufferDesc(Sspi.SECBUFFER_TOKEN, continueTokenBytes);
		    // Feeding the challenge back yields the token for the next pass of the loop.
		    clientContext.initialize(clientContext.getHandle(), continueTokenBuffer, WindowsAccountImpl.getCurrentUsername());
		} else {
		    if (status == javax.servlet.http.HttpServletResponse.SC_OK)
			break;
		    // Statuses other than 200 and 401 are retried: count reaches 6 on the sixth such
		    // response, which throws.
		    if (++count > 5)
			throw new IOException("Failed to negotiate login");
		}
	    }
	    this.user = clientContext.getPrincipalName();
	} finally {
	    // Both handles are disposed on success and failure alike, the context first, then the
	    // credentials.
	    if (clientContext != null)
		clientContext.dispose();
	    if (clientCredentials != null)
		clientCredentials.dispose();
	}
    }

}

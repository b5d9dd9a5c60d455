/*
 * A text request whose body is compressed by the base class at construction and sent with an
 * application/text UTF-8 content type; the second constructor also passes a handler that receives
 * the HttpResult.
 */
package com.raldaro.adk.util.web;

import com.raldaro.adk.ADKException;

import java.net.URL;
import java.util.function.Consumer;

public class HttpTextRequest extends HttpBaseRequest {

    public HttpTextRequest(URL pUrl, HttpMethod pHttpMethod, String pBody, int pMaximumOutstanding, long pTimeOutInMs)
	    throws ADKException {
	super(pUrl, pHttpMethod, pMaximumOutstanding, pTimeOutInMs, null, null, true);
	compressString(pBody);
    }

    public HttpTextRequest(URL pUrl, HttpMethod pHttpMethod, String pBody, int pMaximumOutstanding, long pTimeOutInMs,
	    Consumer<HttpResult> resultHandler) throws ADKException {
	// The handler goes in the fifth base argument, where the plain constructor passes null.
	super(pUrl, pHttpMethod, pMaximumOutstanding, pTimeOutInMs, resultHandler, null, true);
	compressString(pBody);
    }

    @Override
    public String getContentType() {
	return "application/text; charset=utf-8";
    }

    @Override
    public String toString() {
	return super.toString() + " " + getMethodAsString() + " text";
    }

}

/*
 * GET request with no body and no headers that consumes its own results; its content sample is
 * empty.
 */
package com.raldaro.adk.util.web;

import java.net.URL;

public class HttpGetRequest
    extends HttpBaseRequest {
public HttpGetRequest(URL pUrl, int pMaxWaitMinutes, long timeoutMS) {
    super(pUrl, HttpMethod.GET, pMaxWaitMinutes, timeoutMS, null, null, false);
}

@Override
public String getContentType() {
    return "application/text;charset=utf-8";
}

@Override
public String getContentSample() {
    return "";
}
}

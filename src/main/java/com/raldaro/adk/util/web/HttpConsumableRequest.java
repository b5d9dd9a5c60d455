/*
 * Request with an empty body that mainly carries the given result consumer; its body stream,
 * length and sample are all empty.
 */
package com.raldaro.adk.util.web;

import com.raldaro.adk.ADKException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.function.Consumer;

public class HttpConsumableRequest
    extends HttpBaseRequest {
public HttpConsumableRequest(URL url, HttpMethod method, int maxWaitMinutes, long timeoutMS, Consumer<HttpResult> consumer) {
    super(url, method, maxWaitMinutes, timeoutMS, consumer, null, false);
}

@Override
public InputStream getContentStream()
    throws ADKException {
    return new ByteArrayInputStream(new byte[0]);
}

@Override
public int getContentLength() {
    return 0;
}

@Override
public String getContentSample() {
    return "";
}
}

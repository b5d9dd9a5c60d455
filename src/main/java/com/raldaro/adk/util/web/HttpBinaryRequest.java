/*
 * Request whose body is a raw byte array sent as application/octet-stream. It overrides the
 * stream, length and sample, so the base class's compressed bytes never serve as its body, and
 * logs show only the byte count.
 */
package com.raldaro.adk.util.web;

import com.raldaro.adk.ADKException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.function.Consumer;

public class HttpBinaryRequest
    extends HttpBaseRequest {
private byte[] bytes;

public HttpBinaryRequest(URL url, HttpMethod method, int maxWaitMinutes, long timeoutMS, byte[] bytes, Consumer<HttpResult> resultConsumer,
                         Map<String, String> headers, boolean isCompressed) {
    super(url, method, maxWaitMinutes, timeoutMS, resultConsumer, headers, isCompressed);
    this.bytes = bytes;
}

/**
 * The short constructors send an empty body, null or given headers, and the request itself as
 * result consumer.
 */
public HttpBinaryRequest(URL url, HttpMethod method, int maxWaitMinutes, long timeoutMS) {
    this(url, method, maxWaitMinutes, timeoutMS, new byte[0], null, null, false);
}

public HttpBinaryRequest(URL url, HttpMethod method, int maxWaitMinutes, long timeoutMS, Map<String, String> headers) {
    this(url, method, maxWaitMinutes, timeoutMS, new byte[0], null, headers, false);
}

@Override
public String getContentType() {
    return "application/octet-stream";
}

@Override
public InputStream getContentStream()
    throws ADKException {
    return new ByteArrayInputStream(this.bytes);
}

@Override
public String getContentSample() {
    // Example: a three-byte body gives "Binary-Content of length 3".
    return "Binary-Content of length " + this.bytes.length;
}

@Override
public int getContentLength() {
    return this.bytes.length;
}

@Override
public String toString() {
    return super.toString() + " binary data";
}
}

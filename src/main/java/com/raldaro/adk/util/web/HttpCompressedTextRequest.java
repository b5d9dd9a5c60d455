/*
 * Request whose body arrives already gzip-compressed. The constructors store those bytes and mark
 * the content compressed, with no headers, and the content is declared as UTF-8 text.
 */
package com.raldaro.adk.util.web;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.util.Strings;

import java.io.IOException;
import java.net.URL;
import java.util.function.Consumer;

public class HttpCompressedTextRequest
    extends HttpBaseRequest {
public HttpCompressedTextRequest(URL url, HttpMethod method, byte[] compressedBytes, int maxWaitMinutes, long timeoutMS)
    throws ADKException {
    super(url, method, maxWaitMinutes, timeoutMS, null, null, true);
    setCompressedBytes(compressedBytes);
}

public HttpCompressedTextRequest(URL url, HttpMethod method, byte[] compressedBytes, int maxWaitMinutes, long timeoutMS,
                                 Consumer<HttpResult> resultConsumer)
    throws ADKException {
    super(url, method, maxWaitMinutes, timeoutMS, resultConsumer, null, true);
    setCompressedBytes(compressedBytes);
}

@Override
public String getContentType() {
    return "application/text; charset=utf-8";
}

@Override
protected String decompressString(int maxSize) {
    try {
        return Strings.decompress(getCompressedBytes());
    } catch (IOException e) {
        throw new ADKRuntimeException("Failed to decompress compressedBytes", e);
    }
}

@Override
public String toString() {
    // The method appears twice, since the base toString already starts with it, e.g. "POST @ url
    // POST text".
    return super.toString() + " " + getMethodAsString() + " text";
}
}

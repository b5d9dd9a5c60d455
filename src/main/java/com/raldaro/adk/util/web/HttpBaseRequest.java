/*
 * Describes one HTTP request: its URL, method, headers, wait and timeout limits, and a body kept
 * as gzip bytes. It also serves as the fallback consumer of its own results. Subclasses fill the
 * body through compressString or setCompressedBytes, or override getContentStream,
 * getContentLength and getContentSample to supply another body. HttpInterchange reads the request,
 * passes each HttpResult to getResultConsumer, and calls cleanup to delete any uploaded file.
 */
package com.raldaro.adk.util.web;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.log.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.Map;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public abstract class HttpBaseRequest
    implements Consumer<HttpResult> {
private static final Log log = new Log(HttpBaseRequest.class);
private static final byte[] EMPTY_BYTES = new byte[0];;

private HttpMethod method;
private URL url;
private int maxWaitMinutes;
private Map<String, String> headers;
private Consumer<HttpResult> resultConsumer;
private boolean isContentCompressed;
private long timeoutMS;
/**
 * Stays the empty array until a subclass sets it, so getContentLength is 0 and getContentStream is
 * empty by default.
 */
private byte[] compressedBytes = EMPTY_BYTES;

public HttpBaseRequest(URL url, HttpMethod method, int maxWaitMinutes, long timeoutMS, Consumer<HttpResult> resultConsumer,
                       Map<String, String> headers, boolean isContentCompressed) {
    this.url = url;
    this.method = method;
    this.maxWaitMinutes = maxWaitMinutes;
    this.timeoutMS = timeoutMS;
    // Rejects anything under one second, so 30 passed as minutes fails at once while 30000 ms is
    // accepted.
    if (timeoutMS < 1000) {
        throw new ADKRuntimeException("Wrong timeout; expected milliseconds but perhaps passed minutes " + timeoutMS);
    }
    this.headers = headers;
    this.isContentCompressed = isContentCompressed;
    // With a null consumer the request consumes its own results, and its accept ignores them.
    if (resultConsumer == null)
        this.resultConsumer = this;
    else
        this.resultConsumer = resultConsumer;
}

public InputStream getContentStream()
    throws ADKException {
    return new ByteArrayInputStream(compressedBytes);
}

public String getContentSample() {
    return decompressString(200);
}

public Map<String, String> getHeaders() {
    return this.headers;
}

public Consumer<HttpResult> getResultConsumer() {
    return this.resultConsumer;
}

public int getContentLength() {
    return this.compressedBytes.length;
}

public String getContentType() {
    return null;
}

public File getFile() {
    return null;
}

public URL getUrl() {
    return this.url;
}

public String getMethodAsString() {
    return this.method.toString();
}

public HttpMethod getMethod() {
    return this.method;
}

public boolean isContentCompressed() {
    return isContentCompressed;
}

@Override
public void accept(HttpResult httpResult) {
}

@Override
public String toString() {
    return method + " @ " + url;
}

/**
 * getFile is null here, so nothing happens unless a subclass returns a file; the owner is told
 * only when an existing file was deleted.
 */
public void cleanup(HttpClientOwner httpClientOwner) {
    File file = this.getFile();
    if (file == null)
        return;
    if (file.exists()) {
        file.delete();
        if (httpClientOwner != null)
            httpClientOwner.uploadedFileDeleted(file);
    }
}

public int getMaxWaitMilliseconds() {
    // Example: 5 minutes gives 5 * 60 * 1000 = 300000 ms.
    return this.maxWaitMinutes * 60 * 1000;
}

public long getTimeoutMilliseconds() {
    return timeoutMS;
}

protected void compressString(String text)
    throws ADKException {
    if (log.isDebug())
        log.debug(this + ".compressString");
    try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(text.length() * 2);
        // Closing the writer finishes the gzip stream and writes its trailer, which is why the
        // bytes are read only after the try block.
        try (BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(baos), FileUtils.UTF8_CHARSET))) {
            bufferedWriter.write(text, 0, text.length());
        }
        compressedBytes = baos.toByteArray();
        isContentCompressed = true;
    } catch (Exception exception) {
        throw new ADKException("Compressing a string failed", exception);
    }
}

protected void setCompressedBytes(byte[] compressedBytes) {
    this.compressedBytes = compressedBytes;
    this.isContentCompressed = true;
}

protected byte[] getCompressedBytes() {
    return this.compressedBytes;
}

/**
 * Returns an empty string when the content is not marked compressed; a decompression error
 * replaces any partial text with the error message.
 */
protected String decompressString(int maxSize) {
    StringBuilder result = new StringBuilder();
    if (isContentCompressed) {
        try {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(this.compressedBytes)),
                FileUtils.UTF8_CHARSET))) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    result.append(line);
                    result.append("\n");
                    // The limit is checked only after a whole line is appended, so the result can
                    // run past maxSize by up to one line, and every line ends with a newline.
                    if (result.length() >= maxSize)
                        break;
                }
            }
        } catch (Exception exception) {
            result.setLength(0);
            result.append("Uncompressing the compressed bytes failed : " + exception);
        }
    }
    return result.toString();
}
}

/*
 * Consumes an asynchronous Apache HttpCore NIO response in one of two modes. Normally it gathers
 * the whole body into a growing byte buffer. Once a long-polling receiver is set, it decodes the
 * stream as UTF-8 text and hands each message that ends in a blank line to the receiver as it
 * arrives. onResponseReceived records the status, onContentReceived feeds each chunk to append,
 * buildResult returns this same object, and releaseResources turns failures into a status line
 * and, in long-polling mode, an onError call. The collected body can be read once only, through
 * getReplyBytes, getReplyReader or getReplyText.
 */
package com.raldaro.adk.util.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.runtime.service.web.HTTPError;
import com.raldaro.adk.util.JSONUtil;
import com.raldaro.adk.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.ContentDecoder;
import org.apache.http.nio.IOControl;
import org.apache.http.nio.protocol.AbstractAsyncResponseConsumer;
import org.apache.http.protocol.HttpContext;

public class HttpResult extends AbstractAsyncResponseConsumer<HttpResult> {

    private StatusLine statusLine;

    /**
     * Body collected so far, kept in write mode so its position is the number of bytes held; it is
     * set to null once the reply has been read.
     */
    private ByteBuffer buffer;

    private URL url;

    /**
     * In long-polling mode, decoded text not yet closed by a blank line; setLongPollingReceiver
     * resets it to empty so it never starts from null.
     */
    private String result;

    private int status = 0;

    private HttpLongPollingReceiver longPollingReceiver;

    /**
     * Trailing bytes that begin a UTF-8 character but do not finish it; they are put in front of
     * the next chunk so a character split across chunks decodes correctly.
     */
    private byte[] pendingBytes = new byte[0];

    private HttpInterchange httpInterchange;

    private volatile boolean bufferCleared = false;

    private final ByteBuffer responseBytesBuffer;

    public HttpResult(HttpInterchange httpInterchange, URL url) {
	this.httpInterchange = httpInterchange;
	this.url = url;
	// Every decoder read fills this 64 KiB scratch buffer; append copies its bytes out, so it can
	// be cleared and reused for the next chunk.
	this.responseBytesBuffer = ByteBuffer.allocate(64 * 1024);
    }

    /**
     * @param pStatusLine
     * @throws ADKException
     */
    public HttpResult(HttpInterchange httpInterchange, StatusLine pStatusLine, String content, URL url) throws ADKException {
	this(httpInterchange, url);
	this.statusLine = pStatusLine;
	this.status = pStatusLine.getStatusCode();
	if (content != null) {
	    try {
		byte[] bytes = content.getBytes("UTF-8");
		this.buffer = ByteBuffer.wrap(bytes);
		// Moving the position to the end makes the wrapped content look appended, so getReplyBytes
		// can flip it and read every byte.
		this.buffer.position(this.buffer.capacity());
	    } catch (UnsupportedEncodingException e) {
		throw new ADKException("Encoding failed", e);
	    }
	}
    }

    public boolean isOK() {
	return statusLine != null && statusLine.getStatusCode() >= 200 && statusLine.getStatusCode() <= 299;
    }

    /**
     * This does not take ownership of pReceiver
     * 
     * @param pReceiver
     */
    public void setLongPollingReceiver(HttpLongPollingReceiver pReceiver) {
	this.longPollingReceiver = pReceiver;
	this.result = "";
    }

    /**
     * Takes ownership of pBuffer
     * 
     * @param pBuffer
     */
    public void append(ByteBuffer pBuffer) {
	this.httpInterchange.started();
	// Reading starts at index 0 and runs up to the limit, so the caller must have flipped pBuffer
	// so that its limit is the byte count.
	pBuffer.rewind();
	if (this.longPollingReceiver == null) {
	    if (this.buffer == null) {
		this.buffer = ByteBuffer.allocate(1024 * 4);
	    }
	    if (pBuffer.limit() > this.buffer.remaining()) {
		// The new capacity is the old capacity plus four times the incoming size: a 4096-byte
		// buffer holding 3600 bytes that receives a 1000-byte chunk has 496 bytes free, so it
		// grows to 8096 bytes and keeps the 3600.
		ByteBuffer newBuffer = ByteBuffer.allocate(this.buffer.capacity() + (pBuffer.limit()) * 4);
		this.buffer.flip();
		newBuffer.put(this.buffer);
		this.buffer = newBuffer;
	    }
	    this.buffer.put(pBuffer);
	} else {
	    int length = pBuffer.limit() - pBuffer.position();
	    if (length > 0) {
		byte[] myBuffer = new byte[pendingBytes.length + length];
		System.arraycopy(pendingBytes, 0, myBuffer, 0, pendingBytes.length);
		pBuffer.get(myBuffer, pendingBytes.length, length);
		// Only whole characters are decoded; if a chunk ends in the first two bytes of a
		// three-byte character, complete stops before them and they become pendingBytes.
		int complete = utf8CompleteLength(myBuffer);
		this.pendingBytes = Arrays.copyOfRange(myBuffer, complete, myBuffer.length);

		try {
		    this.result += new String(myBuffer, 0, complete, "UTF-8");
		    // Each message ends at a blank line: given a, two newlines, b, onData receives a and b
		    // stays in result until its own blank line arrives.
		    int end = this.result.indexOf("\n\n");
		    while (end >= 0) {
			this.longPollingReceiver.onData(this.getUrl(), this.result.substring(0, end));
			if (end + 2 >= this.result.length()) {
			    this.result = "";
			} else {
			    this.result = this.result.substring(end + 2);
			}
			end = this.result.indexOf("\n\n");
		    }
		} catch (UnsupportedEncodingException e) {
		    throw new ADKRuntimeException("", e);
		}
	    }
	}
    }

    /**
     * Steps back over at most three UTF-8 continuation bytes (10xxxxxx) to the last lead byte and
     * reads the sequence length from its high bits. It returns the index of that lead byte when
     * fewer bytes follow it than the sequence needs. For bytes ending E2 82 it stops on E2 with 2
     * bytes present and 3 needed, and returns E2's index. If every byte is a continuation byte, it
     * returns the full length.
     */
    private static int utf8CompleteLength(byte[] bytes) {
	int i = bytes.length - 1;
	int back = 0;
	while (i >= 0 && back < 3 && (bytes[i] & 0xC0) == 0x80) {
	    i--;
	    back++;
	}
	if (i < 0) {
	    return bytes.length;
	}
	int lead = bytes[i] & 0xFF;
	int need = lead >= 0xF0 ? 4 : lead >= 0xE0 ? 3 : lead >= 0xC0 ? 2 : 1;
	return (bytes.length - i < need) ? i : bytes.length;
    }

    public int getStatus() {
	return status;
    }

    public StatusLine getStatusLine() {
	return statusLine;
    }

    /**
     * Unlike isOK, this reads the numeric status field, which is 0 until a response arrives, so it
     * reports false until then.
     */
    public boolean isStatusOK() {
	int statusCode = getStatus();
	return statusCode >= 200 && statusCode <= 299;
    }

    /**
     * @throws ADKException
     */
    public byte[] getReplyBytes() throws ADKException {
	// Reading flips the buffer and drops it, so a second read cannot return the body again.
	if (this.bufferCleared) {
	    throw new ADKException("getReplyBytes() can only be called once");
	}

	if (this.buffer == null) {
	    return new byte[0];
	}

	this.buffer.flip();
	byte[] content = new byte[this.buffer.limit()];
	this.buffer.get(content);
	this.buffer = null;
	this.bufferCleared = true;
	return content;
    }

    /**
     * @throws ADKException
     * @throws UnsupportedEncodingException
     */
    public Reader getReplyReader() throws UnsupportedEncodingException, ADKException {
	return new InputStreamReader(new ByteArrayInputStream(getReplyBytes()), "UTF-8");
    }

    public String getReplyText() throws ADKException {
	String text = bufferAsString();
	// Any status other than 200 is cleaned up, including other 2xx codes.
	if (statusLine != null && statusLine.getStatusCode() != 200) {

	    // Text from the first <body tag onward is kept, minus every line whose trimmed form starts
	    // with <: the lines <body>, <h1>Error</h1>, Not found and </body> yield Not found plus a
	    // newline. If no line survives, the text from <body onward is returned.
	    if (text.toLowerCase().contains("<body")) {
		text = text.substring(text.toLowerCase().indexOf("<body"));
		String[] lines = text.split("\\n");
		StringBuilder bu = new StringBuilder();
		for (String line : lines) {
		    if (!line.trim().startsWith("<")) {
			bu.append(line);
			bu.append("\n");
		    }
		}
		if (bu.length() > 0) {
		    text = bu.toString();
		}
	    } else if (text.contains("{")) {
		try {
		    JsonNode reply = JSONUtil.mapper.readTree(text);
		    if (reply.has("Message")) {
			text = reply.get("Message").asText();
		    }
		} catch (IOException e) {
		    // not JSON after all, keep the raw text
		}
	    }
	}
	return text;
    }

    /**
     * @throws ADKException
     */
    private String bufferAsString() throws ADKException {
	return new String(getReplyBytes(), Charset.forName("UTF-8"));
    }

    public String toString() {
	if (this.statusLine == null) {
	    return "No result yet";
	}
	return this.statusLine.toString();
    }

    public String getStatusMessage() {
	if (this.statusLine == null) {
	    return "request is still in progress";
	} else if (isOK()) {
	    return this.statusLine.toString();
	} else {
	    try {
		// Reading the reply text here consumes the body, so a later getReplyBytes or getReplyText
		// throws.
		return statusLine + " " + getReplyText();
	    } catch (ADKException e) {
		return statusLine + " " + e;
	    }
	}
    }

    @Override
    public void onResponseReceived(HttpResponse response) {
	this.statusLine = response.getStatusLine();
	this.status = statusLine.getStatusCode();
	this.httpInterchange.started();
    }

    @Override
    protected void onContentReceived(ContentDecoder decoder, IOControl ioctrl) throws IOException {
	this.httpInterchange.started();
	int bytesRead = decoder.read(responseBytesBuffer);
	// A read of zero or -1 bytes delivers nothing, so append is skipped.
	if (bytesRead <= 0) {
	    return;
	}
	responseBytesBuffer.flip();
	append(responseBytesBuffer);
	responseBytesBuffer.clear();
    }

    @Override
    protected void onEntityEnclosed(HttpEntity entity, ContentType contentType) throws IOException {

    }

    @Override
    protected void releaseResources() {
	// When the request failed before any response, a synthesized internal-error status line
	// carries the exception text for toString and getStatusMessage; the numeric status stays 0.
	if (getException() != null && statusLine == null) {
	    this.statusLine = new HIStatusLine(HTTPError.HTTP_INTERNAL_ERROR, ADKException.toBetterMessage(getException()));
	}

	if (longPollingReceiver != null) {
	    if (getException() != null) {
		longPollingReceiver.onError(getUrl(), status, ADKException.toBetterMessage(getException()));
	    } else if (!isStatusOK()) {
		try {
		    String reply = getReplyText();
		    // In long-polling mode the body buffer is not filled unless content was given to the
		    // constructor, so the reply is empty and the error falls back to result, the text left
		    // after the last complete message.
		    if (Strings.isNullOrEmpty(reply)) {
			longPollingReceiver.onError(getUrl(), status, result);
		    } else {
			longPollingReceiver.onError(getUrl(), status, reply);
		    }
		} catch (ADKException e) {
		    longPollingReceiver.onError(getUrl(), status, e.toString());
		}
	    }
	}
    }

    @Override
    protected HttpResult buildResult(HttpContext context) {
	this.httpInterchange.started();
	return this;
    }

    public void setUrl(URL url) {
	this.url = url;
    }

    public URL getUrl() {
	return this.url;
    }
}

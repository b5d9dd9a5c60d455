package com.raldaro.adk.util.web;

import com.fasterxml.jackson.databind.JsonNode;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.util.JSONUtil;

import java.io.StringWriter;
import java.net.URL;

/**
 * A request with a JSON body, which the base class keeps compressed.
 */
public class HttpSendJSONRequest extends HttpBaseRequest {

    public HttpSendJSONRequest(URL pUrl, HttpMethod pHttpMethod, String pBody, int pMaximumOutstanding, long pTimeOutInMs)
	    throws ADKException {
	super(pUrl, pHttpMethod, pMaximumOutstanding, pTimeOutInMs, null, null, true);
	compressString(pBody);
    }

    public HttpSendJSONRequest(URL pUrl, HttpMethod pHttpMethod, JsonNode pBody, int pMaximumOutstanding, long pTimeOutInMs)
	    throws ADKException {
	super(pUrl, pHttpMethod, pMaximumOutstanding, pTimeOutInMs, null, null, true);

	StringWriter sw = new StringWriter();
	// Any serialization failure is rethrown as ADKException.
	try {
	    JSONUtil.mapper.writeValue(sw, pBody);
	} catch (Exception e) {
	    throw new ADKException("Compressing JSON failed", e);
	}
	compressString(sw.toString());
    }

    @Override
    public String getContentType() {
	return "application/json; charset=utf-8";
    }

    @Override
    public String getContentSample() {
	// The sample passes a limit of 200. getJSONAsString passes Integer.MAX_VALUE to get the whole
	// body.
	return decompressString(200);
    }

    /**
     * Return the JSON to be sent.
     * 
     * Note: There is a caveat to be aware of when using this method. It converts the byte array to a string so de-compression overhead.
     * 
     * @return
     */
    public String getJSONAsString() {
	return decompressString(Integer.MAX_VALUE);
    }

    @Override
    public String toString() {
	return super.toString() + " JSON";
    }

}

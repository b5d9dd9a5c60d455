/*
 * StatusLine built from a fixed code and reason, given directly or taken from an HTTPError's
 * number; HttpInterchange uses it to report failures in the same form as real responses.
 */
package com.raldaro.adk.util.web;

import com.raldaro.adk.runtime.service.web.HTTPError;

import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;

class HIStatusLine
    implements StatusLine {
private int status;
private String reason;

public HIStatusLine(int status, String reason) {
    this.status = status;
    this.reason = reason;
}

public HIStatusLine(HTTPError error, String reason) {
    this.status = error.getErrorNumber();
    this.reason = reason;
}

@Override
public ProtocolVersion getProtocolVersion() {
    // Always reports protocol "https" version 1.1, whatever produced the status.
    return new ProtocolVersion("https", 1, 1);
}

@Override
public int getStatusCode() {
    return this.status;
}

@Override
public String getReasonPhrase() {
    return this.reason;
}

@Override
public String toString() {
    return status + " - " + reason;
}
}

/*
 * Receives long-polling data and errors for a URL.
 */
package com.raldaro.adk.util.web;

import java.net.URL;

public interface HttpLongPollingReceiver {
void onData(URL url, String data);

void onError(URL pUrl, int pStatusCode, String pStatusMsg);
}

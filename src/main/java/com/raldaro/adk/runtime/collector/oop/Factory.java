package com.raldaro.adk.runtime.collector.oop;

import com.raldaro.adk.ADKException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A factory class which creates the objects used by OOP collectors.
 */
public class Factory {
	/**
	 * Each request is handed this factory instance, not a new one.
	 */
	public OutOfProcessWebRequest newWebRequest() {
		return new OutOfProcessWebRequest(this);
	}

	/**
	 * Returns an HttpURLConnection instance that represents a connection to the remote object referred to by the URL.
	 * 
	 * @param url The URL to use when creating the connection.
	 * @return The newly created {@link HttpURLConnection} instance.
	 * @throws IOException If an error occurs while creating the connection.
	 * @see URL#openConnection()
	 */
	public HttpURLConnection openConnection(URL url) throws IOException {
		// The cast holds only for http or https URLs; another scheme makes it throw
		// ClassCastException. openConnection does not contact the server; that happens when the
		// connection is used.
		return (HttpURLConnection) url.openConnection();			
	}
	
	/**
	 * Creates a new data processor using the specified data stream.
	 * 
	 * @param resultStream The stream containing the data from which the data processor will construct its
	 *   data tables.
	 * @return A new data processor based on the specified data stream.
	 * @throws ADKException if there is an error parsing the stream's content. 
	 */
	public OutOfProcessDataProcessor newDataProcessor(InputStream resultStream) throws ADKException {
		// These are instance methods, so a subclass can override them and substitute its own
		// processor.
		return new OutOfProcessDataProcessor(resultStream);
	}

	/**
	 * Creates a new data processor to process a command error reported by an out-of-process provider.
	 * 
	 * @param pText Out-of-process provider error message text.
	 * @param pPreferredErrorType Preferred out-of-process collection error type.
	 * @return A new data processor based on the specified error message text.
	 */
	public OutOfProcessDataProcessor newDataProcessor(String pText, OutOfProcessCollectorErrorType pPreferredErrorType) {
		return new OutOfProcessDataProcessor(pText, pPreferredErrorType);
	}

}

/*
 * Builds a connection for a path; HttpsConnection::new matches this signature.
 */
package com.raldaro.adk.util.web;

import com.raldaro.adk.ADKException;

@FunctionalInterface
public interface HttpsConnectionCreator {

    public HttpsConnectionInterface createConnection(String path) throws ADKException;

}

/*
 * The kinds of content a client request can ask for at and below its path.
 */
package com.raldaro.adk.configuration.client;

public enum RequestContentType {
    NONE,
    PACKAGE,
    PROCEDURE,
    RULE
};

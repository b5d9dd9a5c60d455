/*
 * HTTP request methods; HttpBaseRequest shows their names as the method string.
 */
package com.raldaro.adk.util.web;

public enum HttpMethod {
    CONNECT,
    DELETE,
    GET,
    HEAD,
    OPTIONS,
    PATCH,
    POST,
    PUT,
    TRACE
    ;
}

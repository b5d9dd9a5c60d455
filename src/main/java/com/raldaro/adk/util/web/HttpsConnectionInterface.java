/*
 * Contract for a connection to one URL: upload a string, download lines, delete, and report the
 * user.
 */
package com.raldaro.adk.util.web;

import com.raldaro.adk.ADKException;

import java.net.URL;
import java.util.List;

public interface HttpsConnectionInterface {

    public URL getURL();

    public void put(String string) throws ADKException;

    public List<String> get() throws ADKException;

    public void delete() throws ADKException;

    public String getUser();

}

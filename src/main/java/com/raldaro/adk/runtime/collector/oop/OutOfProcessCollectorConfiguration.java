package com.raldaro.adk.runtime.collector.oop;

/**
 * Configuration information for the out of process collector.
 * 
 */
public interface OutOfProcessCollectorConfiguration {

    /**
     * Indicates if the out of process collector should use authentication.
     * @return true when writing to the out of process collector requires authentication
     */
    public boolean useAuthentication();

    /**
     * Returns the port for the out of process collector to use for incoming http requests.
     * @return the port for the out of process collector to use for incoming http requests
     */
    public String getPort();

    /**
     * Returns the ip address used with the out of process collector.
     * @return the ip address used with the out of process collector
     */
    public String getIPAddress();

    /**
     * Indicates the password for writing to the out of process collector.
     * @return the password for writing to the out of process collector
     */
    public String getPassword();

    /**
     * Returns the timeout value for connecting.
     * @return the timeout value for connecting.
     */
    public int getConnectTimeout();

    /**
     * Returns the timeout value for a read request.
     * @return the timeout value for a read request.
     */
    public int getReadTimeout();

}

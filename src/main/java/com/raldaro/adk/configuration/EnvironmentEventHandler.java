/*
 * No-op callback base for Environment.addEventHandler; subclasses override onServicesStarted.
 */
package com.raldaro.adk.configuration;

public class EnvironmentEventHandler{
    public void onServicesStarted(Environment environment){}
}

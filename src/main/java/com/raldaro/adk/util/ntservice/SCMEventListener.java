/*
 * Callback that SCMEventManager invokes with each service control event it dispatches.
 */
package com.raldaro.adk.util.ntservice;

public interface SCMEventListener
{
    void eventHasOccurred(ServiceControlManagerEvent pSCMEvent);
}

/*
 * Callback that takes a configuration-change Message and may fail with DataMgmtException.
 */
package com.raldaro.adk.configuration;

import com.raldaro.adk.comm.Message;
import com.raldaro.adk.data.DataMgmtException;

public interface MEConfigurationListener {
    void configurationChanged(Message message) throws DataMgmtException;
}

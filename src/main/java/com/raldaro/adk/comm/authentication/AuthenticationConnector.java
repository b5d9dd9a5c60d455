/*
 * Defines the transport an authenticator talks through: it sends and receives token bytes, names
 * the peer and reads the offered authentication type.
 */
package com.raldaro.adk.comm.authentication;

import java.io.IOException;

public interface AuthenticationConnector {
    void sendMessage(byte[] data, int length, boolean sendLength) throws IOException;

    int receiveMessage(byte[] replyBytes) throws IOException;

    String getUniqueName();

    String readAuthType();
}

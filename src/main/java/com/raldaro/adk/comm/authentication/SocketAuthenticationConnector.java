/*
 * Carries authentication messages over a SocketChannel and leaves the packet framing to
 * SocketCommsUtils. When trace logging is on, it passes itself as the recorder, so packets are
 * hex-dumped and messages logged; otherwise it passes null. receiveMessage copies a received
 * packet into the caller's buffer and reports failure as -1 rather than throwing.
 */
package com.raldaro.adk.comm.authentication;

import com.raldaro.adk.comm.SocketCommsUtils;
import com.raldaro.adk.util.UniqueIdGenerator;
import com.raldaro.adk.util.log.AgentLogManager;
import com.raldaro.adk.util.log.Log;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Level;

public class SocketAuthenticationConnector implements AuthenticationConnector, SocketCommsUtils.SocketCommsUtilsRecorder {
    private static Log log = new Log(SocketAuthenticationConnector.class.getName());
    protected SocketChannel socketChannel = null;
    /**
     * Passed to getPacket as the wait time for each received packet.
     */
    private static final long DEFAULT_SOCKET_WAIT_TIME = 10000;
    private long socketWaitTime = DEFAULT_SOCKET_WAIT_TIME;

    public SocketAuthenticationConnector(SocketChannel sockChan) {
        socketChannel = sockChan;
    }

    public void sendMessage(byte[] data, int length, boolean sendLength) throws IOException {
        SocketCommsUtils.SocketCommsUtilsRecorder scur = null;
        if (log.isTrace())
            scur = this;
        // sendLength is passed straight through; the authenticators in this package always pass
        // true.
        SocketCommsUtils.sendPacket(socketChannel, data, length, scur, sendLength, log.getLogLevel());
    }

    public int receiveMessage(byte[] replyBytes) throws IOException {
        SocketCommsUtils.SocketCommsUtilsRecorder scur = null;
        if (log.isTrace())
            scur = this;
        byte[] packet = SocketCommsUtils.getPacket(socketChannel, socketWaitTime, scur);

        // A null packet, or one larger than the caller's buffer, both give -1, which the
        // authenticators turn into a CommsException. An empty packet gives 0 and leaves the buffer
        // untouched.
        if (packet == null || packet.length > replyBytes.length) {
            return -1;
        } else if (packet.length == 0)
            return 0;
        else {
            System.arraycopy(packet, 0, replyBytes, 0, packet.length);
            return packet.length;
        }
    }

    /**
     * Combines host name and remote port, e.g. a peer on port 5000 yields host:5000. Without a
     * socket, a fresh unique id is appended, so repeat calls return different names.
     */
    public String getUniqueName() {
        Socket socket = socketChannel.socket();
        if (socket != null)
            return socket.getInetAddress().getHostName() + ":" + socket.getPort();
        else
            return "Unknown socket address:" + UniqueIdGenerator.getInstance().getNextIdAsString();
    }
    
    /*
     * If the client uses a connector an has support for authentication then it will possible to read
     * some authentication information before a login message is sent.
     * This method can be used to read the supported types of authentication that can be used by the
     * client's authenticator.
     */
    public String readAuthType () {
        // Accepts up to 1024 bytes. A larger packet, an empty or missing packet, or an IOException
        // all leave the result null.
        byte[] buf = new byte[1024];
        String authType = null;
        
        try {
            int length = receiveMessage(buf);
            
            if (length > 0) {
                // Decodes with the platform default charset.
                authType = new String(buf, 0, length);
            }
        }
        catch (IOException ioe) {
            
        }

        return authType;
    }

    public void printHexDump(String title, byte[] bytes, int length) {
        AgentLogManager.printHexDump(log, Level.TRACE, title, bytes, length);
    }

    public void logMessage(String s) {
        if (log.isTrace())
            log.trace(s);
    }
}

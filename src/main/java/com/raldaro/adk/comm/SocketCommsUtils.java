/*
 * Frames packets over a socket channel as a four-byte little-endian length followed by that many
 * payload bytes. getPacket polls the channel, sleeping between empty reads, until the prefix and
 * payload arrive or one shared time budget runs out. sendPacket writes the prefix if asked, then
 * the payload, looping until each buffer is drained. An optional recorder gets log lines and hex
 * dumps, and null turns them off.
 */
package com.raldaro.adk.comm;

import com.raldaro.adk.util.log.AgentLogManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

public class SocketCommsUtils
{
    
    private static final String SOCKET_COMMS_UTILS = "SocketCommsUtils.";
    private static final String GET_PACKET = "getPacket: ";
    private static final String SEND_PACKET = "sendPacket: ";
    private static final String SOCKET_COMMS_UTILS_GET = SOCKET_COMMS_UTILS + GET_PACKET;
    private static final String SOCKET_COMMS_UTILS_SEND = SOCKET_COMMS_UTILS + SEND_PACKET;
    private static final int INTEGER_SIZE = 4;
    
    private static final int WAIT_FOR_NEXT_BYTE_TIME = 55;
    /**
     * 10 * 1024 * 1024 = 10485760 bytes; a larger prefix makes getPacket throw instead of
     * allocating.
     */
    private static final int PACKET_LENGTH_LIMIT = 10 * 1024 * 1024;
    /**
     * Both directions use this order, so a length of 300 goes on the wire as bytes 2C 01 00 00.
     */
    private static final ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;

    public interface SocketCommsUtilsRecorder
    {
        public void logMessage(String pMessage);
        public void printHexDump( String pFunctionName, byte[] pBytes, int pCount);
    }
    
    /*
     * Reads a length-prefixed packet from the socket. Returns null if no valid
     * length or not all data was received within the time limit.
     */
    public static byte[] getPacket(SocketChannel pSocketChannel, long pTimeLimit, SocketCommsUtilsRecorder pRecorder) throws IOException
    {
        if (pRecorder != null)
        {
            pRecorder.logMessage(SOCKET_COMMS_UTILS_GET + "waiting for data...");
        }

        ByteBuffer intNoBytes = ByteBuffer.allocate(INTEGER_SIZE);
        intNoBytes.order(BYTE_ORDER);
        byte[] packetBuffer;
        long finishWaiting = System.currentTimeMillis() + pTimeLimit;

        int len = 0;
        // Stays -1 if the deadline passes or the stream ends first, which makes getPacket return
        // null.
        int length = -1;
        // Read the length prefix
        while (System.currentTimeMillis() <= finishWaiting)
        {
            if (intNoBytes.position() == INTEGER_SIZE) intNoBytes.clear();
            int iRead = pSocketChannel.read(intNoBytes);
            if (iRead == -1) break;
            else if (iRead > 0 && !intNoBytes.hasRemaining())
            {
                // Reached only once all four bytes are in; partial reads add up across passes
                // because the buffer position is kept.
                intNoBytes.flip();
                length = intNoBytes.getInt(0);
                if (length >= 0) break;
            }
            
            try
            {
                Thread.sleep(WAIT_FOR_NEXT_BYTE_TIME);
            }
            catch (InterruptedException ie)
            {
            }

        }
        if (pRecorder != null)
        {
            pRecorder.logMessage(SOCKET_COMMS_UTILS_GET + "Got length " + length);
        }

        if (length < 0) return null;
        // A zero length yields an empty array, which callers can tell apart from the null of a
        // timeout.
        if (length == 0) return new byte[0];
        if (length > PACKET_LENGTH_LIMIT)
        {
            // Rewinds to copy the raw prefix bytes into the message; unprefixed text starting with
            // "<ADK" would read as 1262764348, far above the limit.
            intNoBytes.rewind();
            byte[] bytes = new byte[INTEGER_SIZE];
            intNoBytes.get(bytes);

            throw new IOException("Invalid packet length (" + length + ") - possibly missing; start of packet as string is (" + new String(bytes) + ")");
        }

        packetBuffer = new byte[length];
        ByteBuffer dataBuffer = ByteBuffer.wrap(packetBuffer);

        // Read data until either it has all been read, or there is an error
        while (len < length)
        {
            // The wrapped buffer's position advances with each read, so every read fills only the
            // still-missing tail of packetBuffer.
            int iRead = pSocketChannel.read(dataBuffer);
            if (iRead < 0)
            {
                throw new IOException(SOCKET_COMMS_UTILS_GET + "Unknown error reading from socket");
            }

            len += iRead;
            // The deadline is checked only after an empty read, so a payload that keeps trickling
            // in is read to the end even past the time limit.
            if (iRead == 0) // only sleep if nothing read 
            {
                try
                {
                    if (System.currentTimeMillis() <= finishWaiting)
                    {
                        Thread.sleep(WAIT_FOR_NEXT_BYTE_TIME);
                    }
                    else
                    {
                        break; //IMPORTANT - break this loop otherwise it's an infinite loop!!!
                    }
                }
                catch (InterruptedException ie)
                {
                }
            }

        }
        // If len != length then data has not been received in timelimit
        if (len < length)
        {
            if (pRecorder != null)
            {
                pRecorder.logMessage(SOCKET_COMMS_UTILS + "data not received in timelimit");
            }
            return null;
        }
        else
        {
            if (pRecorder != null)
            {
                pRecorder.printHexDump(SOCKET_COMMS_UTILS_GET, packetBuffer, length);
            }
            return packetBuffer;
        }
    }
    
    
    public static void sendPacket(SocketChannel pSocketChannel, String pString, SocketCommsUtilsRecorder pRecorder, boolean pSendLength, AgentLogManager.LogLevel pLoglevel) throws IOException
    {
        // getBytes() uses the platform default charset and the prefix carries the byte count, so
        // under UTF-8 "é" is sent with length 2.
        byte[] bytes = pString.getBytes();
        sendPacket(pSocketChannel, bytes, bytes.length, pRecorder, pSendLength, pLoglevel);
    }
    
    public static void sendPacket(SocketChannel pSocketChannel, byte[] pMessage, int pLength, SocketCommsUtilsRecorder pRecorder, boolean pSendLength, AgentLogManager.LogLevel pLoglevel) throws IOException
    {
        // Clamps to the array size: pLength 100 with a 60-byte array sends 60. A null array keeps
        // pLength and sends only the prefix, if asked.
        int length = pMessage != null && pLength > pMessage.length ? pMessage.length : pLength;
        if (pSendLength)
        {
            ByteBuffer lengthBuffer = ByteBuffer.allocate(INTEGER_SIZE);
            lengthBuffer.order(BYTE_ORDER);
            lengthBuffer.position(0);
            lengthBuffer.putInt(length);
            if (pRecorder != null && pLoglevel == AgentLogManager.LogLevel.TRACE)
            {
                pRecorder.logMessage(SOCKET_COMMS_UTILS_SEND + "packet length " + length);
            }
            // putInt left the position at 4; resetting it makes the whole prefix available to
            // write.
            lengthBuffer.position(0);
            // write may take fewer bytes than remain, so this repeats without waiting until the
            // buffer is drained.
            while (lengthBuffer.hasRemaining())
            {
                pSocketChannel.write(lengthBuffer);
            }
        }

        if (pMessage != null)
        {
            // Copies only the first length bytes, so the write and the hex dump both stop at the
            // clamped count.
            byte[] messageBuffer = new byte[length];
            System.arraycopy(pMessage, 0, messageBuffer, 0, length);    
            ByteBuffer messageBytes = ByteBuffer.wrap(messageBuffer);
            messageBytes.position(0);
            while (messageBytes.hasRemaining())
            {
                pSocketChannel.write(messageBytes);
            }
            if (pRecorder != null && pLoglevel == AgentLogManager.LogLevel.TRACE)
            {
                pRecorder.printHexDump(SOCKET_COMMS_UTILS_SEND, messageBuffer, length);
            }
        }
    }
}

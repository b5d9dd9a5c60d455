/*
 * Wraps a client disconnect as a queueable Job: the constructor captures its arguments and runJob
 * hands them unchanged to the client's doDisconnect.
 */
package com.raldaro.adk.comm;

import com.raldaro.adk.runtime.service.concurrency.Job;

/**
 * Disconnects a client (wrapper to allow queuing)
 */
public class ClientDisconnector extends Job
{

    private final Client connection;
    private final String errorText;
    private final ClientStatus status;
    private final boolean sendReason;

    public ClientDisconnector(Client connection, String errorText, ClientStatus status, boolean sendReason)
    {
        // Dereferences connection to build the job name, so a null client throws here rather than
        // when the job runs.
        super("Client Disconnector: " + connection.getUniqueName());

        this.connection = connection;
        this.errorText = errorText;
        this.status = status;
        this.sendReason = sendReason;
    }

    /**
     * @see com.raldaro.adk.runtime.service.concurrency.Job#runJob()
     */
    @Override
    public void runJob()
    {
        connection.doDisconnect(errorText, status, sendReason);
    }
}

package com.raldaro.adk.runtime.service.email;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.Message;

import java.io.File;

/**
 * Email Service
 */
public interface EmailService {
	
	    /**
	     * Method to send mail using the adapter's configured mailhost
	     * and authentication.
	     *
	     * @param from The from address.
	     * @param to The to address.
	     * @param cc The copy address.
	     * @param file The file to send.
	     * @param subject The subject
	     * @param message The message body.
	     *
	     * @throws ADKException If there are configuration, communication or other errors.
	     */
	    public void sendMail(String from, String to, String cc, File file, String subject,
	                                String message) throws ADKException;

	    /**
	     * Sends a test e-mail to check the mail subsystem for configuration
	     * errors.
	     *
	     * @param message The test message.
	     * @return If there were no problems, NULL is returned, otherwise check the String for
	     * an error message.
	     */
	    public String testEmail(Message message);
	
}

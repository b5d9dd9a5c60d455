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
	     * @param to The to addresses, separated by semicolons.
	     * @param subject The subject
	     * @param text The message body.
	     * @param attachmentFile The file to attach, or null for none.
	     * @param mimeType The content type of the attachment.
	     * @param fileName The file name given to the attachment.
	     *
	     * @throws ADKException If there are configuration, communication or other errors.
	     */
	    public void sendMail(String to, String subject, String text, File attachmentFile, String mimeType,
	                                String fileName) throws ADKException;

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

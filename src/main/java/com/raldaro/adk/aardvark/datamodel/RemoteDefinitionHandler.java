/*
 * Fetches agent configuration definitions over a client connection, one request at a time.
 * loadPersistentDefinition sends a CONFIGURATION_REQUEST naming the path, records the calling
 * thread and path in fields, and parks that thread in a polling wait. processMessage, registered
 * as a listener in the constructor, handles the reply: it parses a CONFIGURATION_VALUE into the
 * definitions map or stores the text of an ERROR_RESPONSE, then interrupts the parked thread to
 * wake it. The woken thread then reports the error or the disconnect, or returns the parsed
 * definition from the map. close unregisters the listener.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageListener;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.comm.client.ClientCommunications;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistableResolver;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.SimpleXMLUtils;
import com.raldaro.adk.util.xml.XMLHelper;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jdom.Element;

public class RemoteDefinitionHandler extends DefinitionHandler implements MessageListener {
    private static final Log log = new Log(RemoteDefinitionHandler.class);

    private final ClientCommunications comms;
    private Thread waitingThread;
    private DefinitionPath waitingPath;
    private String errorMessage;
	/**
	 * Parsed definitions keyed by path, written by processMessage and read by the requesting
	 * thread. Entries are never removed, so a later load of the same path overwrites the earlier
	 * entry.
	 */
	private final ConcurrentMap<DefinitionPath, PersistentDefinition> definitions = new ConcurrentHashMap<DefinitionPath, PersistentDefinition>();
	
	public RemoteDefinitionHandler(ClientCommunications comms) {
	    // Rejects a disconnected client up front, using its disconnect reason as the message,
	    // since a request could never be answered.
	    if (!comms.isConnected()) {
	        throw new IllegalArgumentException(comms.getDisconnectReason());
	    }
        this.comms  = comms;
        comms.addMessageListener(this);
	}
	
	@Override
	public void close() {
	    comms.removeMessageListener(this);
	}
	
	@Override
	public PersistableResolver getPersistableResolver() {
	    return new PersistableResolver() {
	        @Override
	        public PersistentDefinition resolvePersistentDefinition(File loadFromDir, DefinitionPath parentPath, DefinitionType type, String name)
	        		throws ADKException {
	            // Nested definitions are fetched remotely by a path built from parent, type and
	            // name; loadFromDir is not used.
	            return loadPersistentDefinition(new DefinitionPath(parentPath, type, name));
	        }
	    };
	}

	@Override
	public PersistentDefinition loadDefinition() throws DataModelException {
		String msg = "loadDefinition() called";
		Dialogs.showErrorDialog(msg, new Exception());
		System.err.println(msg);
		new Exception().printStackTrace();
	    return null;
	}
	
	public PersistentDefinition loadPersistentDefinition(DefinitionPath defPath) throws DataModelException {
		try {
		    // Clears any error left by an earlier request so that a stale error does not fail this
		    // one.
		    errorMessage = null;
	        Message msg = new Message(MessageType.CONFIGURATION_REQUEST);
	        msg.setProperty("definitionPath", defPath.toString());
	        // The thread and path must be set before sending, because the reply can reach
	        // processMessage before this method reaches its wait.
	        waitingThread = Thread.currentThread();
	        waitingPath = defPath;
	        comms.sendMessage(msg);
	        if (log.isDebug()) {
	            log.debug("RemoteXMLFileSet waiting on "+defPath);
	        }
	        try {
	            synchronized(this) {
	                long start = System.currentTimeMillis();
	                while (comms.isConnected()) {
	                    // Waits in 250 ms slices so the connection state and the 60000 ms limit
	                    // are rechecked. The normal exit is the interrupt from processMessage,
	                    // which surfaces as InterruptedException and ends the wait. If the link
	                    // drops, the loop ends without an interrupt.
	                    wait(250);
	                    if (System.currentTimeMillis() - start > 60000) {
	                        throw new DataModelException("Failed to load remote document. Timed out while waiting for Agent configuration document "+defPath);
	                    }
	                }
	            }
	        } catch (InterruptedException ignored) {
	            // Just stop waiting
	        }
	        if (log.isDebug()) {
	            log.debug("RemoteXMLFileSet received "+defPath);
	        }
            if (errorMessage != null) {
                String tBuf = errorMessage;
                // When the server reported an error and the link is also down, both reasons are
                // joined on separate lines.
                if (!comms.isConnected()) {
                    tBuf += "\n" + comms.getDisconnectReason();
                }
                throw new DataModelException(tBuf);
            }
            if (!comms.isConnected()) {
                throw new DataModelException(comms.getDisconnectReason());
            }
            waitingThread = null;
            waitingPath = null;
			// If parsing the reply failed, no new entry was stored, so this returns any earlier
			// definition for the path, or null.
			return definitions.get(defPath);

		} catch(DataModelException dme) {
			throw dme;
		} catch(Exception ex) {
			Dialogs.showErrorDialog("Failed to load "+defPath, ex);
			throw new DataModelException("Failed to load remote document", ex);
		} finally {
			// Clears the pending request on every exit path, including exceptions.
			waitingThread = null;
			waitingPath = null;
		}
	}

    @Override
    public Message processMessage(Message message) throws ProcessMessageException {
        if (log.isDebug()) {
            log.debug("Remote message received: "+message);
        }
        switch (message.getMessageType()) {
            case CONFIGURATION_VALUE: {
                // Only a value whose definitionPath string equals the pending path is stored and
                // wakes the waiter; other values are ignored.
                if (message.getProperty("definitionPath").equals(waitingPath.toString())) {
                    try {
                        Element xmlElement = XMLHelper.parse(message.getXMLData().toString());
                        // A reply wrapped in an ADK.Data root is unwrapped to its first child, so
                        // <ADK.Data><X/></ADK.Data> is deserialized as X. The target class comes
                        // from the pending path's definition type.
                        if (xmlElement.getName().equals("ADK.Data")) {
                            xmlElement = XMLHelper.<Element>cast(xmlElement.getChildren()).get(0);
                        }
                        PersistentDefinition defn = (PersistentDefinition) SimpleXMLUtils.fromXML(xmlElement, waitingPath.getDefinitionType().getPersistentClass());
    					definitions.put(waitingPath, defn);
                   } catch (Exception ex) {
                        Dialogs.showErrorDialog("Failed to parse definition for: "+waitingPath, ex);
                    }
                    // The waiter is interrupted even when parsing failed, so it wakes at once
                    // instead of running into the timeout.
                    waitingThread.interrupt();
                }
                break;
            }
            case ERROR_RESPONSE:
            {
                // The three error properties are joined by newlines into the text the waiting
                // thread puts in its DataModelException. Unlike a value, an error is not matched
                // against the pending path.
                errorMessage = message.getProperty("ErrorInformation") + "\n" +
                    message.getProperty("ErrorDetails") + "\n" +
                    message.getProperty("ErrorStackTrace");
                if (log.isInfo()) {
                    log.info("Received error: " + errorMessage);
                }
                waitingThread.interrupt();
                break;
            }
        }
        return null;
    }
}

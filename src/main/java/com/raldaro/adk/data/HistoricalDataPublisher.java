/*
 * Turns one HISTORICAL_DATA_REQUEST message into a queued job that streams stored history back to
 * the client that sent it. The constructor checks the time range, flags, XML body and required
 * table arguments, builds a HistoricalDataRetriever that calls back into this object as its
 * consumer, then registers as a connection listener and records itself in a static map keyed by
 * the request's sequence number. After the request is dispatched, messageDispatched queues the job
 * and runJob drives the retriever, while consumeMessage and consumeErrorMessage stamp each message
 * with the sequence number and send it to the sender. A disconnect of that sender sets a volatile
 * flag, stops retrieval, dequeues the job and suppresses further sends.
 */
package com.raldaro.adk.data;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.comm.ConnectionListener;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageDispatchListener;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.constants.ErrorCodes;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.service.concurrency.Job;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.XMLHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.jdom.Element;

public class HistoricalDataPublisher extends Job implements MessageDispatchListener, ConnectionListener, HistoricalDataConsumer {
	/**
	 * Wait time in milliseconds (30 seconds) passed to every sendTo call.
	 */
	private static final long SEND_WAIT_TIME = 30000;

   public static final String HISTORICAL_SEQUENCE_START = "begin";
   public static final String HISTORICAL_SEQUENCE_END = "end";

	private static final Log log = new Log(HistoricalDataPublisher.class.getName());
	/**
	 * Maps request sequence numbers to their live publishers for findRunningPublisher; a second
	 * request with the same sequence number replaces the earlier entry.
	 */
	private static final ConcurrentMap<String, HistoricalDataPublisher> jobMap = new ConcurrentHashMap<String, HistoricalDataPublisher>(64);
	/**
	 * Only used to number the job names built in the constructor.
	 */
	private static final AtomicInteger instanceCounter = new AtomicInteger(0);

	private long startTime;
	private long endTime;
	/**
	 * Replaced in the constructor by the request's Sender property, which is both the send target
	 * and the client matched on disconnect.
	 */
	private String recipient = " ";
	/**
	 * Volatile because clientDisconnected writes it while dispatch callbacks, runJob and the
	 * consume methods read it.
	 */
	private volatile boolean disconnectedClient = false;

	private String sequenceId;

	private DataService dataService;
	private CommunicationsService communicationPlugin;
   private ThreadService threadService;
	private boolean publishLatestOnly = false;
	private boolean publishDownTime = false;

	/**
	 * Serialises the disconnect handling in clientDisconnected.
	 */
	private final Object checkLock = new Object();
   private final String name;
   
   private HistoricalDataRetriever historicalDataRetriever;

	/**
	 * Returns null once the publisher has been removed by completion, a dispatch error or a
	 * disconnect.
	 */
	public static HistoricalDataPublisher findRunningPublisher(String sequenceId) {
		return jobMap.get(sequenceId);
	}

	public HistoricalDataPublisher(CommunicationsService pCommunicationsPlugin, ThreadService pThreadManager,
			DataService pDataService, Message request) throws ProcessMessageException {
      // The real job name is set by setName just before the job is queued in messageDispatched.
      super("");
		communicationPlugin = pCommunicationsPlugin;
		threadService = pThreadManager;
		dataService = pDataService;
		
		assert communicationPlugin != null : "communicationPlugin must not be null";
		assert threadService != null : "threadService must not be null";
		assert dataService != null : "dataService must not be null";
		assert request != null : "request must not be null";

		if( request.getMessageType() != MessageType.HISTORICAL_DATA_REQUEST ) {
			throw new ProcessMessageException("MessageType must be HISTORICAL_DATA_REQUEST");
		}

		instanceCounter.incrementAndGet();
		name = "HistoricalDataPublisher (" + instanceCounter.get() + ")";

		recipient = request.getProperty("Sender");
		
		// A missing or empty StartTime means 0, which toString shows as "earliest"; a missing
		// EndTime means now plus TimeUtils.DAY_MS, so a request with neither covers everything up
		// to that point.
		try {
			String str = request.getProperty("StartTime");
			if (str != null && str.length() > 0) {
				startTime = Long.parseLong( str ); 
			} else {
				startTime = 0;
			}

         str = request.getProperty("EndTime");
         if (str != null && str.length() > 0) {
            endTime = Long.parseLong( str );
         } else {
            endTime = System.currentTimeMillis() + TimeUtils.DAY_MS;
         }
		}
		catch( NumberFormatException ex ) {
			throw new ProcessMessageException("Failed to parse HISTORICAL_DATA_REQUEST message properties", "", "Messaging", ErrorCodes.ERROR_CODE_INVALID_REQUEST);
		}

		// Equal start and end times pass this check.
		if (startTime > endTime) {
			throw new ProcessMessageException("Requested a start time later than end time", "", "Messaging", ErrorCodes.ERROR_CODE_INVALID_REQUEST);
		}

		// Boolean.valueOf yields true only for the text "true" in any case, so absent flags are
		// false.
		publishLatestOnly = Boolean.valueOf(request.getProperty("PublishLatest")).booleanValue();
		publishDownTime = Boolean.valueOf(request.getProperty("PublishDownTime")).booleanValue();

		Element msgRoot = request.getXMLData();
		if( msgRoot == null ) {
			throw new ProcessMessageException("Failed to parse HISTORICAL_DATA_REQUEST message XML body", "Null root", "Messaging", ErrorCodes.ERROR_CODE_INVALID_REQUEST);
		}
		
		Element reqDetails = msgRoot.getChild("request-details");
		String packageName = reqDetails.getAttributeValue("package");
		String meName = reqDetails.getAttributeValue("monitoredEntity");

		// Only one monitored entity per request, so a name containing "*" is rejected.
		if (meName.indexOf("*") >= 0) {
			throw new ProcessMessageException("Failed to parse HISTORICAL_DATA_REQUEST message",
				"Multiple monitored entities not supported", "Messaging", ErrorCodes.ERROR_CODE_INVALID_REQUEST);
		}

		List<String> tableNameList = new ArrayList<String>();
		List<Map<String,String>> argumentsList = new ArrayList<Map<String,String>>();

		Element data = msgRoot.getChild("data");		
		if( data == null ) {
			throw new ProcessMessageException("Failed to parse HISTORICAL_DATA_REQUEST message XML body", "Null data element", "Messaging", ErrorCodes.ERROR_CODE_INVALID_REQUEST);
		}

		// Tables without a name are skipped before either list is appended, keeping tableNameList
		// and argumentsList index-aligned as the retriever expects.
		for( Element tableElement : CollectionUtils.cast( data.getChildren("table"), Element.class ) ) {
			String tableName = tableElement.getAttributeValue("name");

         if( Strings.isNullOrEmpty( tableName ) ) continue;

         // Case-insensitive so a defined argument name finds its value whatever case the request
         // used.
         Map<String, String> arguments = new CaseInsensitiveHashMap<>();
         XMLHelper.extractArgumentValues( arguments, tableElement );
         
         tableNameList.add( tableName );
         argumentsList.add( arguments );

         Identifier tableID = new FixedIdentifier( null, packageName, tableName );
         
			// The first required argument with a missing or empty value aborts construction, so no
			// job is registered.
			for( Argument definedArgument : dataService.getArguments( tableID ).values() ) {
				if( definedArgument.isRequired() && Strings.isNullOrEmpty( arguments.get( definedArgument.getName() ) ) ) {
					throw new ProcessMessageException(
							"Failed to parse HISTORICAL_DATA_REQUEST message arguments, required argument [" + definedArgument.getName()
							+ "] must be specified for table: " + tableID, toString(),
							"Messaging", ErrorCodes.ERROR_CODE_INVALID_REQUEST);
				}
			}
		}

		// Passing this makes the publisher the consumer of every message the retriever produces.
		historicalDataRetriever = new HistoricalDataRetriever( this, pDataService, meName, packageName, tableNameList, argumentsList, startTime, endTime, publishLatestOnly, publishDownTime );
		
		sequenceId = request.getProperty("SequenceNumber");
		// Create a listener to check if the client is disconnected.
		communicationPlugin.addConnectionListener(this);
		// Registered last, so a request rejected by any check above never appears in jobMap or
		// among the connection listeners.
		jobMap.put(sequenceId, this) ;
	}

   /**
    * Queues this job once the message has been dispatched, unless the client has disconnected.
    */
	public void messageDispatched( Message msg, String target, boolean isSubject ) {     
		// If the client disconnected before dispatch completed, the job is dropped instead of
		// queued.
		if( disconnectedClient ) {
			jobMap.remove(sequenceId);
			if( log.isTrace() ) log.trace("Removing HistoricalDataPublisher for " + recipient + " as connection listener");
			communicationPlugin.removeConnectionListener(this);
			return;
		}
		
		try {
         if( log.isTrace() ) log.trace("Queuing Publisher [" + name + "]");
         setName( name );
			// A queuing failure is only logged.
			threadService.queue( this, "*HistoricalDataPublisher*" );
		}
		catch( Exception ex ) {
			log.error( "Failed to schedule historical data publication job", ex );
		}
	}


	/**
	 * The job was never queued here, so only the map entry and the listener need removing.
	 */
	public void messageDispatchError( Message msg, String target, boolean isSubject ) {
      jobMap.remove( sequenceId );
      if( log.isTrace() ) log.trace("Removing HistoricalDataPublisher for " + recipient + " as connection listener");
      communicationPlugin.removeConnectionListener( this );
	}


   public void runJob() {
      // A disconnect has already unregistered the listener and stopped the retriever, so nothing
      // is sent.
      if( disconnectedClient ) return;

      try {
         if( log.isDebug() ) log.debug( this );
         // retrieveData sends its own error and end messages; this catch only logs what still
         // escapes it.
         historicalDataRetriever.retrieveData();
      } catch( Exception ex ) {
         log.error( "Error publishing historical data", ex );
      } finally {
         if( log.isTrace() ) log.trace("Removing HistoricalDataPublisher for " + recipient + " as connection listener");
         communicationPlugin.removeConnectionListener( this );
         jobMap.remove( sequenceId );
      }
      if( log.isTrace() ) log.trace("HistoricalDataPublisher for " + recipient + " has completed its run");
   }

   /**
    * Connections need no action; only disconnects affect the job.
    */
   public void clientConnected( String client ) {
   }


   public void clientDisconnected( String client ) {
      if( log.isTrace() ) log.trace("Checking client " + client + " against recipient " + recipient);

      // Only the disconnect of the request's sender matters, compared case-insensitively.
      if( client.equalsIgnoreCase( recipient ) ) {
         synchronized( checkLock ) {
            disconnectedClient = true;
            // stopRetrieval ends the retriever's range loop at its next row, and
            // removeJobFromQueue drops the job if it has not started.
            historicalDataRetriever.stopRetrieval();
            threadService.removeJobFromQueue( this, "*HistoricalDataPublisher*" );
            // While the job runs, its map entry is left for runJob's finally block to remove.
            if( !this.isRunning() ) {
               jobMap.remove( sequenceId );
            }
            if( log.isDebug() ) log.debug( "Client " + client + "has disconnected - detected in " + getName() );
            communicationPlugin.removeConnectionListener( this );
         }
      }
   }

	/**
	 * Builds, for example, "HistoricalDataPublisher(earliest - <end> , latest only to <sender>)"
	 * when startTime is 0 and only PublishLatest was set.
	 */
	public String toString() {
      StringBuilder buf = new StringBuilder( "HistoricalDataPublisher(" );
		if (startTime == 0) {
			buf.append("earliest - ");
		} else {
         buf.append( TimeUtils.toDeveloperDateTimeString( startTime ) );
			buf.append(" - ");
		}
      
      buf.append( TimeUtils.toDeveloperDateTimeString( endTime ) );

		if (publishDownTime) {
			buf.append(", down time");
		}
		if (publishLatestOnly) {
			buf.append(", latest only");
		}
		buf.append(" to ");
		buf.append(recipient);
		buf.append(")");
		return buf.toString();
	}
	
	public void consumeMessage( Message message ) {
      // The sequence number lets the client match each reply to its request; once the client has
      // disconnected the message is dropped.
      message.setProperty("SequenceNumber", sequenceId);
		if( ! disconnectedClient  ) {
			communicationPlugin.sendTo(recipient, message, SEND_WAIT_TIME );
		}
	}
	
	/**
	 * The error is logged even when the client is gone and nothing is sent.
	 */
	public void consumeErrorMessage( Message errorMsg, Exception exception ) {
	   errorMsg.setProperty("SequenceNumber", sequenceId);
      if( ! disconnectedClient ) {
			communicationPlugin.sendTo(recipient, errorMsg, SEND_WAIT_TIME);
      }
      log.error( ADKException.getUserFriendlyMessage( exception ), exception );
	}
}

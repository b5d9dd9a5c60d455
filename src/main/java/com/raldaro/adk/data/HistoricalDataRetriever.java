/*
 * Reads stored history for one monitored entity and a list of tables, turning matching rows into
 * HISTORICAL_SNAPSHOT messages handed to a HistoricalDataConsumer. retrieveData brackets all
 * output between a "begin" and an "end" HISTORICAL_SEQUENCE message, sending the end from a
 * finally block even after an error. For each table it drops request arguments the table does not
 * mark as required, optionally loads alarm periods as down time, then publishes either the single
 * latest matching row or every matching row in ascending time order, with rows filtered against
 * their "_arguments" column. stopRetrieval may be called from another thread to end the range loop
 * early.
 */
package com.raldaro.adk.data;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.constants.GeneralConstants;
import com.raldaro.adk.data.alarm.AlarmPeriod;
import com.raldaro.adk.data.alarm.AlarmSet;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.column.MutableIdentifier;
import com.raldaro.adk.data.column.PropertiesColumnImpl;
import com.raldaro.adk.data.store.playback.AbstractCursor;
import com.raldaro.adk.data.store.playback.CursorMode;
import com.raldaro.adk.data.store.playback.PlaybackHistory;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.ReverseIterator;
import com.raldaro.adk.util.i18n.I18n;
import com.raldaro.adk.util.i18n.LocaleManager;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class HistoricalDataRetriever  {
   public static final String HISTORICAL_SEQUENCE_START = "begin";
   public static final String HISTORICAL_SEQUENCE_END = "end";

	private static final Log log = new Log(HistoricalDataRetriever.class.getName());

	private long startTime;
	private long endTime;
	private String packageName;
	private String meName;
	private String locale;

	private PlaybackHistory history;
	private DataService dataService;
	private boolean publishLatestOnly = false;
	private boolean publishDownTime = false;
	private HistoricalDataConsumer historicalDataConsumer;
	/**
	 * Set false by stopRetrieval from another thread and never reset; only publishRange's row loop
	 * checks it.
	 */
	private AtomicBoolean keepGoing = new AtomicBoolean(true);

	/**
	 * Parallel lists: the arguments at index i belong to the table at index i.
	 */
	private List<String> tableNameList;
	private List<Map<String, String>> argumentList;
	
	public HistoricalDataRetriever( HistoricalDataConsumer pHistoricalDataConsumer, DataService pDataService, String pMeName, String pPackageName,
			List<String> pTableNames, List<Map<String, String>> pArgumentList, long pStartTime, long pEndTime, boolean pPublishLatestOnly, boolean pPublishDownTime )
	throws ProcessMessageException {
      historicalDataConsumer = pHistoricalDataConsumer;
 		dataService = pDataService;
		startTime = pStartTime;
      endTime = pEndTime;
		publishLatestOnly = pPublishLatestOnly;
		publishDownTime = pPublishDownTime;
		packageName = pPackageName;
		meName = pMeName;
		tableNameList = pTableNames;
		argumentList = pArgumentList;
		assert dataService != null : "dataService must not be null";
		assert historicalDataConsumer != null : "pHistoricalDataConsumer must not be null";

		// The playback history is looked up once and used for every table and for
		// retrieveNormalisedStrings.
		history = dataService.getPlaybackHistory();
	}

	public void retrieveData() {
		try {
	      if( log.isDebug() ) log.debug( this );
	      
			Message beginMsg = new Message(MessageType.HISTORICAL_SEQUENCE);
			beginMsg.setProperty( "status", HISTORICAL_SEQUENCE_START );
			if( log.isTrace() ) log.trace("retrieveData(): Message: " + beginMsg);
         historicalDataConsumer.consumeMessage( beginMsg );
			
			// One identifier is reused and updated for each table rather than built per table.
			MutableIdentifier tableId = new MutableIdentifier("", packageName, "", "");
         tableId.setMonitoredEntityName( meName );
			tableId.setTableName("");
			tableId.setColumnName("");

			// Stays null unless publishDownTime is set, in which case it is reloaded for each
			// table.
			AlarmSet availability = null;
			int index = 0;
			boolean normalised = false;

			for (String tableName : tableNameList) {
            tableId.setPackageName( packageName );
				tableId.setText(tableName);
				tableId.setColumnName("");

				// Remove any argument that is not 'required' by the table.
				Map<String, String> arguments = argumentList.get(index++);

            // Look up the arguments defined for the table.
            Map<String, Argument> argumentsfromProcedure = dataService.getArguments( tableId );

            // Removing through the iterator edits the caller's map in place; with request
            // arguments host and port where the table defines only host as required, rows are
            // matched on host alone.
            for (Iterator<String> iterator = arguments.keySet().iterator(); iterator.hasNext();) {
					String argumentName = iterator.next();
					
					Argument argumentfromProcedure = argumentsfromProcedure.get( argumentName );
					
					if( argumentfromProcedure == null || !argumentfromProcedure.isRequired()) {
				      if( log.isDebug() ) log.debug( "HDP.removed argument '" + argumentName + "' that is not required from " + tableId );
				      iterator.remove();
					}
				}

				if( publishDownTime ) {
					availability = history.getAlarmsForPeriod( tableId, startTime, endTime, true );
				}
									

				// The same properties map serves every snapshot of this table, with TimeStamp
				// overwritten per row.
				Map<String, String> properties = new HashMap<String, String>();
				properties.put("TableName", tableId.getTableName());
				properties.put("PackageName", tableId.getPackageName());
				properties.put("monitoredEntity", tableId.getMonitoredEntityName());
				properties.put("status", GeneralConstants.BOOLEAN_TRUE);

				// PublishLatest chooses a single latest row; otherwise every row in the range is
				// sent.
				if( publishLatestOnly ) {
					publishLatest(tableId, properties, arguments, availability);
				} else {
					publishRange(tableId, properties, arguments, availability);
				}
			}
		} catch( Exception exception ) {
			Message errorMsg = new Message( MessageType.ERROR_RESPONSE );
         errorMsg.setProperty( "Locale", locale );
			errorMsg.setProperty( "ErrorMessageKey", "Error publishing historical data" );
			errorMsg.setProperty( "ErrorInformation", I18n.toLocalizedString( LocaleManager.getLocale( locale ), "Error publishing historical data" ) );
			errorMsg.setProperty( "ErrorDetails", ADKException.getUserFriendlyMessage( exception ) );
			errorMsg.setProperty( "ErrorExceptionName", exception.getClass().toString() );
			errorMsg.setProperty( "ErrorCategory", "Publishing" );
			errorMsg.setProperty( "ErrorCodeInternal", "403" );
			historicalDataConsumer.consumeErrorMessage( errorMsg, exception );
		} finally {

			Message endMsg = new Message( MessageType.HISTORICAL_SEQUENCE );
         endMsg.setProperty( "status", HISTORICAL_SEQUENCE_END );
         historicalDataConsumer.consumeMessage( endMsg );
		}		
		
		if( log.isTrace() ) log.trace("HistoricalDataRetriever finished");
	}

	/**
	 * Returns whether the arguments in arguments are present in the current row.
	 *
	 * @param historyData
	 * @param arguments
	 * @return True if the arguments are all present.
	 */
   private boolean checkTimesliceArguments( DataRow historyData, Map<String, String> arguments ) {

		// No arguments match every row; otherwise the row needs an "_arguments" column containing
		// all of them, and a row without that column is rejected.
		if(arguments != null && arguments.size() != 0) {
  			PropertiesColumnImpl argumentsColumn = (PropertiesColumnImpl) historyData.getColumnByName( "_arguments" );
         return argumentsColumn != null && argumentsColumn.contains( arguments );
		}

		// If no arguments were specified, return true.
		return true;
	}

	
   public void stopRetrieval() {
		keepGoing.set(false);
	}

	/**
	 * A status of false marks the snapshot as down time, stamped with the period's start time.
	 */
	private void sendAlarmPeriod( Identifier tableId, AlarmPeriod alarmPeriod ) {
      Message msgSnapshot = new Message( MessageType.HISTORICAL_SNAPSHOT );
		msgSnapshot.setProperty("TableName", tableId.getTableName());
		msgSnapshot.setProperty("PackageName", tableId.getPackageName());
		msgSnapshot.setProperty("monitoredEntity", tableId.getMonitoredEntityName());
		msgSnapshot.setProperty("status", GeneralConstants.BOOLEAN_FALSE);
		if( alarmPeriod.getErrorText() != null ) {
			msgSnapshot.setProperty("description", alarmPeriod.getErrorText());
		}
		msgSnapshot.setProperty("TimeStamp", "" + alarmPeriod.getStartTime());
		historicalDataConsumer.consumeMessage( msgSnapshot );
	}

	/**
	 * Sends at most one period: the first overlapping the range in the alarm set's own iteration
	 * order.
	 */
	private void sendLatestAvailability( Identifier tableId, AlarmSet availability, long availabilityStartTime, long availabilityEndTime ) {
		if (log.isDebug()) {
			log.debug("HDP.sendLatestAvailability(" + tableId + ", "
					+ TimeUtils.toDeveloperDateTimeString(availabilityStartTime) + ", "
					+ TimeUtils.toDeveloperDateTimeString(availabilityEndTime) + ")");
		}
		if (availability == null) {
			if (log.isDebug()) {
				log.debug("HDP.sendLatestAvailability() : no data");
			}
		} else {
			for (AlarmPeriod alarmPeriod : availability) {
				if (alarmPeriod.overlapsRange(availabilityStartTime, availabilityEndTime)) {
					if (log.isDebug()) {
						log.debug("HDP.sendLatestAvailability() : send " + alarmPeriod);
					}
					sendAlarmPeriod(tableId, alarmPeriod);
					return;
				}
			}
		}
	}

	/**
	 * Sends at most one period: the first overlapping the range when walking a copy of the periods
	 * from last to first.
	 */
	private void sendEarliestAvailability(Identifier tableId, AlarmSet availability, long availabilityStartTime,
			long availabilityEndTime) {
		if (log.isDebug()) {
			log.debug("HDP.sendEarliestAvailability(" + tableId + ", "
					+ TimeUtils.toDeveloperDateTimeString(availabilityStartTime) + ", "
					+ TimeUtils.toDeveloperDateTimeString(availabilityEndTime) + ")");
		}
		if (availability == null) {
			if (log.isDebug()) {
				log.debug("HDP.sendEarliestAvailability() : no data");
			}
		} else {
			ReverseIterator<AlarmPeriod> reverseIterator = new ReverseIterator<AlarmPeriod>(new ArrayList<AlarmPeriod>(availability.getPeriods()));
			while( reverseIterator.hasNext() ) {
				AlarmPeriod alarmPeriod = reverseIterator.next();
				if (alarmPeriod.overlapsRange(availabilityStartTime, availabilityEndTime)) {
					if (log.isDebug()) {
						log.debug("HDP.sendEarliestAvailability() : send " + alarmPeriod);
					}
					sendAlarmPeriod(tableId, alarmPeriod);
					return;
				}
			}
		}
	}

	/**
	 * Looks back TimeUtils.DAY_MS from endTime; with no arguments the cursor runs in LATEST mode,
	 * otherwise it scans DESCENDING until a row matches the arguments.
	 */
	private void publishLatest( Identifier id, Map<String, String> properties, Map<String, String> arguments, AlarmSet availability )
	throws ADKException, ProcessMessageException {
		CharSequence columnData = null;
		boolean haveData = false;
		long latestTimeStamp = 0;

		// Look back one day from the end time for the latest matching row.
		AbstractCursor<DataRow> historyCursor = null;
		try {
			CursorMode cursorMode = CursorMode.DESCENDING;
			if( arguments.isEmpty() ) {
				cursorMode = CursorMode.LATEST;
			}
			
			// Rows older than one DAY_MS before endTime are never considered, whatever startTime
			// is.
			historyCursor = history.getHistory( id, endTime - TimeUtils.DAY_MS, endTime, cursorMode, "historyPublisher(latest):" + toString() );

			while( historyCursor.hasNext() ) {
				DataRow historyData = historyCursor.next();
				// Overwritten for each examined row, but only sent when haveData confirms the last
				// one matched.
				columnData = historyData.getColumnData();
				latestTimeStamp = historyData.getTimestamp();

				// Have we got the right record?
				if( checkTimesliceArguments( historyData, arguments ) ) {
					properties.put( "TimeStamp", "" + historyData.getTimestamp() );
					haveData = true;
					break;
				}
			}
		} finally {
			// The cursor is closed on every exit, including exceptions from the scan.
			if( historyCursor != null ) {
				historyCursor.close();
			}
		}
		
		if( haveData ) {
         Message msgSnapshot = new Message( MessageType.HISTORICAL_SNAPSHOT, properties );
			msgSnapshot.setXMLCharSequence(columnData);
			historicalDataConsumer.consumeMessage( msgSnapshot );
			if( log.isDebug() ) log.debug( "HDP.publishLatestOnly(" + id + ") : " + TimeUtils.toDeveloperDateTimeString(endTime) + " "
							+ msgSnapshot.toCompleteString() );
		}
		// Availability is sent over 0 to endTime even when no row was found.
		sendLatestAvailability(id, availability, 0, endTime);
	}


	/**
	 * Before each sent row, one down-time period overlapping the gap since the previous sent row
	 * is sent; for rows at 100 and 200 the windows are 0 to 100, then 100 to 200.
	 */
	private void publishRange( MutableIdentifier id, Map<String, String> properties, Map<String, String> arguments, AlarmSet availability )
	throws ADKException, ProcessMessageException {

		long lastSentTime = 0;
		boolean sentAvailability = false;

		id.setColumnName("");

		AbstractCursor<DataRow> historyCursor = null;
		try {
		   historyCursor = history.getHistory( id, startTime, endTime, CursorMode.ASCENDING, "historyPublisher(period):" + toString() );

         // Checked before each row, so a stop takes effect after the current row is sent.
         while( keepGoing.get() && historyCursor.hasNext() ) {
            DataRow historyData = historyCursor.next();
            String columnData = historyData.getColumnData();

            if(!checkTimesliceArguments( historyData, arguments ) ) continue;

            properties.put( "TimeStamp", "" + historyData.getTimestamp() );
            Message msgSnapshot = new Message( MessageType.HISTORICAL_SNAPSHOT, properties, null, null, null );
            msgSnapshot.setXMLCharSequence(columnData);

            if( availability != null ) {
               sendEarliestAvailability( id, availability, lastSentTime, historyData.getTimestamp() );
               sentAvailability = true;
            }

            if(log.isDebug()) log.debug( "HDP.publishAll(" + id + ") : " + TimeUtils.toDeveloperDateTimeString(startTime) + " - "
                  + TimeUtils.toDeveloperDateTimeString(endTime) + " " + msgSnapshot.toCompleteString() );

            historicalDataConsumer.consumeMessage( msgSnapshot );
            lastSentTime = historyData.getTimestamp();
         }

         // With no rows sent, one period overlapping the whole requested range is still reported.
         if( availability != null && !sentAvailability ) {
            sendEarliestAvailability(id, availability, startTime, endTime);
         }
		} finally {
			if (historyCursor != null) {
			   historyCursor.close();
			}
		}
	}

   public String toString() {
		StringBuilder buf = new StringBuilder( "HistoricalDataRetriever(" );
		if (startTime == 0) {
			buf.append("earliest - ");
		} else {
         buf.append( TimeUtils.toDeveloperDateTimeString( startTime ) );
			buf.append(" - ");
		}

      buf.append( TimeUtils.toDeveloperDateTimeString(endTime) );

		if( publishDownTime ) {
			buf.append( ", down time" );
		}
		if( publishLatestOnly ) {
			buf.append( ", latest only" );
		}
		buf.append(")");
		return buf.toString();
	}

   /**
    * Same text as toString without the class name and parentheses.
    */
   public String toShortString() {
      StringBuilder buf = new StringBuilder();
      if( startTime == 0 ) {
         buf.append( "earliest - " );
      } else {
         buf.append( TimeUtils.toDeveloperDateTimeString( startTime ) );
         buf.append( " - " );
      }

      buf.append( TimeUtils.toDeveloperDateTimeString( endTime ) );

      if( publishDownTime ) {
         buf.append( ", down time" );
      }
      if( publishLatestOnly ) {
         buf.append( ", latest only" );
      }
      return buf.toString();
   }
	
   /**
    * Delegates directly to the playback history fetched in the constructor.
    */
   public Map<String, String> retrieveNormalisedStrings( Set<String> pNormalisedStringKeyList ) {
      return history.retrieveNormalisedStrings( pNormalisedStringKeyList );
    }
}

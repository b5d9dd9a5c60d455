/*
 * Produces deadlock rows for a SQL Server monitored entity, reading either extended-event data or
 * a trace-based child procedure, depending on a product setting. Both paths parse the deadlock
 * XML, remove subresource="FULL" from databaselock elements, and store the pretty-printed XML in
 * the deadlock_graph column. The extended-events path also writes a sequence number, a postdate
 * and the victim's spid for each deadlock report. It runs through CommandExecutor.execute, which
 * supplies the command, marks it valid and turns any thrown exception into a command error.
 */
package com.raldaro.adk.runtime.collector.sqlserver;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.column.AbstractColumn;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.JavaCollector;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUnits;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.XMLHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.jdom.Element;

/**
 * Parses deadlock graph information.
 */
public class Deadlocks extends CommandExecutor {

	private static final Log log = new Log(Deadlocks.class);

	/** The date formatter */
	private final DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

	/** The date formatter for dates without milliseconds. */
	private final DateFormat DATE_FORMATTER_NO_MS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	@Override
	public void doExecute(Command command, Agent agent, long overridingTimeStamp, MonitoredEntity monitoredEntity) throws ADKException {

		// A product-wide switch picks the source; the two paths build different sets of columns.
		if (Product.getProduct().isUsingExtendedEvents()) {
			executeXEvents(command, agent, overridingTimeStamp, monitoredEntity);
		} else {
			executeTrace(command, agent, overridingTimeStamp, monitoredEntity);
		}
	}

	/**
	 * Call this method if the product is using extended events.
	 */
	private void executeXEvents(Command command, Agent agent, long overridingTimeStamp, MonitoredEntity monitoredEntity) throws ADKException {

		ProcedureResult deadlockList = JavaCollector.executeChildProcedure(command, monitoredEntity, "sqlserver_spotlight", "DeadlockListXEvents",
			overridingTimeStamp);

		Column targetDataCol = JavaCollector.getColumn(deadlockList, "target_data");

		// Read once, so every event in this run is compared against the same instant.
		long now = System.currentTimeMillis();
		// Counts reports across all rows and events of one run, starting again at 0 on each
		// execute.
		long sequence = 0;
		
		for (int row = 0; row < targetDataCol.size(); row++) {
			String xml = targetDataCol.getStringValue(row);
			// Control characters are stripped before parsing so that the parser does not reject
			// the target data.
			Element rootElement = XMLHelper.parse(XMLHelper.stripBadXMLChars(xml));

			for (Element eventElement : XMLHelper.cast(rootElement.getChildren("event"))) {
				// -1 means no usable event time; it stays -1 when the attribute is missing,
				// unparsable or too old.
				long timeStamp = -1;
				try {
					String timeStampString = eventElement.getAttributeValue("timestamp", "");
					if (timeStampString.length() > 0) {
						timeStamp = sqlServerDateTimeToJavaTime(timeStampString);
						// Event times more than two hours before now are dropped; for example an
						// event from three hours ago falls back to the process dates or to now.
						if (timeStamp < now - TimeUnits.hours(2)) {
							timeStamp = -1;
						}
					}
				} catch (ParseException exception) {
					if (log.isDebug()) {
						log.debug(this + ".doExecute() - ");
					}
				}

				for (Element item : XMLHelper.cast(eventElement.getChildren())) {
					// Only the data element named xml_report holds the deadlock graph; the event's
					// other children are ignored.
					if (!(item.getName().equals("data") && item.getAttributeValue("name", "").equals("xml_report"))) {
						// Not the deadlock report, so skip
						continue;
					}

					Element valueElement = item.getChild("value");
					String value = valueElement.getValue();
					
					// A non-blank text child takes priority over the value element's content.
					if (item.getChild("text") != null && item.getChild("text").getValue().trim().length() > 0) {
						value = item.getChild("text").getValue();
					}
					// An empty report adds no row at all, and the sequence number is not used up.
					if (Strings.isNotEmpty(value)) {
						boolean foundSpid = false;
						// Each report adds exactly one value to sequence, deadlock_graph, postdate
						// and victim_spid, which keeps the four columns aligned.
						addLongValue("sequence", sequence++);
						Element deadlockListElement = null;
						Element deadlockElement = null;
						if (value.trim().startsWith("<")) {
							// OK, we have an XML string here, so we will parse this, and look inside it.
							try {
								// Report text that opens victim-list but never closes it is
								// repaired by closing it just before process-list.
								if ((value.indexOf("<victim-list>") > 0) && (value.indexOf("</victim-list>") < 0)) {
									value = value.replace("<process-list>", "</victim-list><process-list>");
								}

								// Report text with a closing deadlock tag but no opening one gets
								// the opening tag inserted after deadlock-list.
								if (value.indexOf("</deadlock>") > 0 && value.indexOf("<deadlock>") < 0) {
									value = value.replace("<deadlock-list>", "<deadlock-list><deadlock>");
								}

								deadlockListElement = XMLHelper.parse(value);
								deadlockElement = deadlockListElement.getChild("deadlock");

								Element resourceListElement = null;

								// Without a deadlock element the resource, victim and process
								// lists are looked up directly under the root element.
								if (deadlockElement == null) {
									resourceListElement = deadlockListElement.getChild("resource-list");
								} else {
									resourceListElement = deadlockElement.getChild("resource-list");
								}

								if (resourceListElement != null) {
									for (Element databaseLockElement : XMLHelper.cast(resourceListElement.getChildren("databaselock"))) {
										if ("FULL".equals(databaseLockElement.getAttributeValue("subresource"))) {
											databaseLockElement.removeAttribute("subresource");
										}
									}
								}
								addValue("deadlock_graph", XMLHelper.toNiceString(deadlockListElement));
							} catch (Exception ex) {
								log.warn(command.getDisplayName() + " - parsing deadlock XML failed : " + ADKException.getUserFriendlyMessage(ex) + " "
									+ Strings.shortenedString(value, 200));
								// If parsing or repair fails, the raw text is stored so the row
								// still has a deadlock_graph value.
								addValue("deadlock_graph", value);
							}
						} else { // end of XML section
							// Here the report is element content rather than an XML string, so the
							// deadlock element is read directly from the value element.
							deadlockElement = valueElement.getChild("deadlock");
							if (deadlockElement == null) {
								addValue("deadlock_graph", XMLHelper.toNiceString(valueElement));
							} else {
								Element resourceListElement = deadlockElement.getChild("resource-list");
								if (resourceListElement != null) {
									for (Element databaseLockElement : XMLHelper.cast(resourceListElement.getChildren("databaselock"))) {
										if ("FULL".equals(databaseLockElement.getAttributeValue("subresource"))) {
											databaseLockElement.removeAttribute("subresource");
										}
									}
								}
								addValue("deadlock_graph", XMLHelper.toNiceString(deadlockElement));
							}
						}
						long when = -1;
						Element victimListElement = null;
						Element processListElement = null;

						if (deadlockElement == null && deadlockListElement != null) {
							victimListElement = deadlockListElement.getChild("victim-list");
							processListElement = deadlockListElement.getChild("process-list");
						} else if (deadlockElement != null) {
							victimListElement = deadlockElement.getChild("victim-list");
							processListElement = deadlockElement.getChild("process-list");
						}

						// "-1" matches no real process id unless the XML supplies a victimProcess
						// id.
						String victimId = "-1";

						if (victimListElement != null) {
							Element victimProcess = victimListElement.getChild("victimProcess");
							if (victimProcess != null) {
								victimId = victimProcess.getAttributeValue("id", "-1");
							}
						}

						if (processListElement != null) {
							for (Element processElement : XMLHelper.cast(processListElement.getChildren("process"))) {
								// when becomes the latest of the three start and completion times
								// over all processes, or stays -1 if none parse.
								when = Math.max(when, extractDate(processElement, "lasttranstarted"));
								when = Math.max(when, extractDate(processElement, "lastbatchstarted"));
								when = Math.max(when, extractDate(processElement, "lastbatchcompleted"));
								// Only the first process whose id matches the victim id is
								// recorded, so victim_spid gets at most one value here.
								if (!foundSpid) {
									if (processElement.getAttributeValue("id", "").equalsIgnoreCase(victimId)) {
										addValue("victim_spid", processElement.getAttributeValue("spid", "unknown"));
										foundSpid = true;
									}
								}
							}
						}

						// postdate is the event timestamp when it is usable, otherwise the latest
						// process time if within the last hour, otherwise now; a process time from
						// 90 minutes ago therefore gives now.
						if (timeStamp != -1) {
							addLongValue("postdate", timeStamp);
						} else if (when > (now - TimeUnits.hours(1))) {
							addLongValue("postdate", when);
						} else {
							addLongValue("postdate", now);
						}
						// Ensures victim_spid gets a value even when no process matched the victim
						// id.
						if (!foundSpid) {
							addValue("victim_spid", "unknown");
						}
					}
				}
			}
		}
	}

	/**
	 * Missing attributes and parse failures both give -1, which leaves the Math.max in the caller
	 * unchanged.
	 */
	private long extractDate(Element element, String attributeName) {
		String timeString = element.getAttributeValue(attributeName, "");
		if (timeString.length() > 0) {
			return parseDate(timeString);
		}
		return -1;
	}

	private long parseDate(String text) {
		try {
			// Picks the formatter by whether there is a dot: "2020-01-01T10:00:00" uses the format
			// without milliseconds and "2020-01-01T10:00:00.250" uses the one with them.
			if (text.indexOf(".") < 0) {
				return DATE_FORMATTER_NO_MS.parse(text.trim()).getTime();
			} else {
				return DATE_FORMATTER.parse(text.trim()).getTime();
			}
		} catch (ParseException exception) {
			log.error("Unable to parse date " + text);
		}

		return -1;
	}

	/**
	 * Call this method if the product is not using extended events.
	 */
	private void executeTrace(Command command, Agent agent, long overridingTimeStamp, MonitoredEntity monitoredEntity) throws ADKException {

		// Builds the path of the DeadlockList child procedure, then calls its ViaTrace query with
		// only the system arguments copied from the command.
		DefinitionPath path = JavaCollector.createChildProcedurePath(monitoredEntity, "sqlserver_spotlight", "DeadlockList");

		// Now execute the procedure to get the deadlock information.
		ProcedureResult result = monitoredEntity.executeCallableQuery(path, "ViaTrace", Arguments.copySystemArguments(command.getArguments()), overridingTimeStamp,
			RateReExecution.DISALLOWED);

		// Only loud failures stop the run; the result's error code and text are copied onto the
		// command.
		if (result.hasFailedLoudly()) {
			command.setValid(false);
			command.setErrorCode(result.getErrorCode());
			command.setErrorText(result.getErrorText());
			return;
		}

		for (Column column : result.getOutputColumns()) {
			// Standard columns of the result are skipped; every other column is copied value by
			// value under its own name.
			if (AbstractColumn.isStandardColumn(column.getName())) {
				continue;
			}
			for (int row = 0; row < column.size(); row++) {
				if (column.getName().equals("deadlock_graph")) {
					String xml = column.getStringValue(row);
					Element rootElement = XMLHelper.parse(XMLHelper.stripBadXMLChars(xml));

					// Each deadlock under the root is cleaned in place, and the whole root is then
					// stored as one deadlock_graph value for this row.
					for (Element deadlockElement : XMLHelper.cast(rootElement.getChildren("deadlock"))) {
						Element resourceListElement = deadlockElement.getChild("resource-list");
						if (resourceListElement != null) {
							for (Element databaseLockElement : XMLHelper.cast(resourceListElement.getChildren("databaselock"))) {
								if ("FULL".equals(databaseLockElement.getAttributeValue("subresource"))) {
									databaseLockElement.removeAttribute("subresource");
								}
							}
						}
					}
					addValue("deadlock_graph", XMLHelper.toNiceString(rootElement));
				} else {
					addValue(column.getName(), column.getValue(row));
				}
			}
		}
		command.setValid(true);
	}
}

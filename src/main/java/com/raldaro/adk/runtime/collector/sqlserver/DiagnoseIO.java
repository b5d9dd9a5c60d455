/*
 * Scores a SQL Server monitored entity for IO-related problems by running a fixed series of
 * checks. Each check records a confidence between 0 and 1, an error flag and a message through
 * DiagnoseUtils.addToCommandResults. execute resolves the entity and its optional host into fields
 * that every check method then reads, so it must run before any check. Check 2 passes its
 * confidence to check 3, and a single WaitStats pass produces a Waits snapshot shared by checks 4
 * and 5. A check that fails inside its try block records its error with whatever confidence it had
 * reached, and the remaining checks still run.
 */
package com.raldaro.adk.runtime.collector.sqlserver;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.JavaCollector;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Server-side JavaCollector whose output is a set of checks, each with a confidence
 * value for the chance of the problem being IO-related.
 */
public class DiagnoseIO {
	/**
	 * The single wait type whose WaitTimeMSRate values executeWaits sums into the log-wait total;
	 * it is matched with exact, case-sensitive equals.
	 */
	private static final String LOG_WAIT_TYPE = "WRITELOG";

	private static final Log log = new Log(DiagnoseIO.class);

	/**
	 * command, me, hostME and overridingTimeStamp are assigned by execute and read by every check
	 * method, so the checks only see meaningful values after execute has set them.
	 */
	private Command command;
	private MonitoredEntity me;
	/**
	 * Host entity, or null when the monitored entity names no host; it is handed to
	 * JavaCollector.checkHostState by both host-based checks.
	 */
	private MonitoredEntity hostME;
	private long overridingTimeStamp;

	/**
	 * Page IO latch wait types whose WaitTimeMSRate values executeWaits adds into the latch total.
	 * Membership is an exact string match, and a type found neither here nor in LOG_WAIT_TYPE is
	 * ignored.
	 */
	private static final Set<String> latchWaitTypes = new HashSet<String>() {
		{
			add("PAGEIOLATCH_NL");
			add("PAGEIOLATCH_KP");
			add("PAGEIOLATCH_SH");
			add("PAGEIOLATCH_UP");
			add("PAGEIOLATCH_EX");
			add("PAGEIOLATCH_DT");
		}
	};

	/**
	 * Runs all IO checks and adds their results to the command.
	 *
	 * @param command             The Command Object that carries the results.
	 * @param agent               The agent used to look up the monitored entities.
	 * @param overridingTimeStamp The timestamp to execute the child procedures on.
	 */
	public void execute(Command command, Agent agent, long overridingTimeStamp) throws ADKException {
		if (log.isDebug()) {
			log.debug("execute(" + command + ", " + overridingTimeStamp + ")");
		}
		this.command = command;
		this.overridingTimeStamp = overridingTimeStamp;
		// A missing entity marks the command invalid with the not-found exit status and returns
		// before any check runs, so no check results are added.
		me = agent.getMonitoredEntity(command.getMonitoredEntityName());
		if (me == null) {
			command.setErrorCode(ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitValue());
			command.setErrorText(ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitMessage());
			command.setValid(false);
			return;
		}

		// the host of the monitored entity, if any
		String hostName = me.getHostedByName();
		// A null or empty host name leaves hostME null without a second lookup.
		hostME = Strings.isNullOrEmpty(hostName) ? null : agent.getMonitoredEntity(hostName);

		// Checks run in a fixed order that differs from check-ID order: 0, 2, 3, 4, 5, then 1.
		executeNonSQLServerIOConsumptionPaging(0);

		// Check 3 only scores when check 2 scored above 0.15, so check 2 must run first and pass
		// its confidence along.
		double sqlActivityConfidence = executeQueryExecutionGeneral(2);
		executeQueryExecutionScan(3, sqlActivityConfidence);

		// WaitStats is queried once; checks 4 and 5 both read this snapshot and fold its error
		// into their own results.
		Waits waits = executeWaits();
		executePageIOLatchWaits(4, waits);
		executeLogWaits(5, waits);

		executeNonSQLServerIOConsumption(1);

		// The command is valid once all checks have reported, even when some of them flagged
		// errors.
		command.setValid(true);
	}

	private void executeNonSQLServerIOConsumptionPaging(int checkID) throws ADKException {
		double confidence = 0D;
		boolean error = false;
		String errorMessage = "";

		try {
			errorMessage = JavaCollector.checkHostState(hostME);
			// An empty message from checkHostState means the host can be queried; any other text
			// becomes this check's error.
			if (errorMessage.equals("")) {
				errorMessage = JavaCollector.checkHostState(hostME);
				if (errorMessage.equals("")) {
					ProcedureResult pr = JavaCollector.executeChildProcedure(command, me, "sqlserver_spotlight", "DiagnoseIOPagingInformation", overridingTimeStamp);
					Column activity = JavaCollector.getColumn(pr, "Activity");
					// any paging activity row is indicative
					if (activity.size() > 0) {
						// Fixed score: any paging row gives 0.45 and no rows leaves 0, regardless
						// of how many rows there are or their values.
						confidence = 0.45D;
					}
				}
			} else {
				error = true;
			}
		} catch (Exception e) {
			if (log.isDebug()) {
				log.debug("executeNonSQLServerIOConsumptionPaging()", e);
			}
			error = true;
			errorMessage = e.getMessage();
		}

		if (log.isTrace()) {
			log.trace("executeNonSQLServerIOConsumptionPaging(): confidence=" + confidence + ", error=" + error + ", errorMessage=" + errorMessage);
		}

		DiagnoseUtils.addToCommandResults(command,
				checkID,
				error,
				errorMessage,
				confidence,
				"Non SQL Server I/O Consumption Paging");
	}

	private void executeNonSQLServerIOConsumption(int checkID) throws ADKException {
		double confidence = 0D;
		String errorMessage = "";

		try {
			// Here the error flag is derived from the message length, so a non-empty
			// checkHostState message counts as an error without a separate boolean.
			errorMessage = JavaCollector.checkHostState(hostME);
			if (errorMessage.equals("")) {
				DefinitionPath path = JavaCollector.createChildProcedurePath(hostME, "windows", "processes");
				// The host's windows processes procedure is run directly on hostME rather than
				// through JavaCollector.executeChildProcedure.
				ProcedureResult pr = hostME.executeProcedureViaQueue(path, Arguments.EMPTY_ARGUMENTS, overridingTimeStamp, Boolean.TRUE, Failure.IS_NOISY, true);
				Column nameColumn = JavaCollector.getColumn(pr, "Instance");
				Column ioinColumn = JavaCollector.getColumn(pr, "IOReadBytesPerSec");
				Column iooutColumn = JavaCollector.getColumn(pr, "IOWriteBytesPerSec");
				Column pidColumn = JavaCollector.getColumn(pr, "PID");

				List<WindowsProcess> topIO = new ArrayList<WindowsProcess>();
				for (int i = 0; i < nameColumn.size(); i++) {
					// Per-process IO is read plus write bytes per second, and only processes above
					// 1 are kept; for example 0.4 + 0.5 = 0.9 is dropped.
					double pio = ioinColumn.getDoubleValue(i) + iooutColumn.getDoubleValue(i);
					double ppid = pidColumn.getDoubleValue(i);
					if (pio > 1D) {
						String pname = nameColumn.getStringValue(i);
						topIO.add(new WindowsProcess(pio, pname, ppid));
					}
				}
				// WindowsProcess orders by IO ascending, so the reversed sort puts the busiest
				// process at index 0.
				Collections.sort(topIO, Collections.reverseOrder());

				// Scores 0.75 only when the busiest process is not sqlservr.exe (in any letter
				// case) and its PID is nonzero. For example, top entries a.exe at 5e6 and
				// sqlservr.exe at 2e6 give 0.75, while sqlservr.exe on top gives 0.
				if (topIO.size() > 0 && !topIO.get(0).getName().equalsIgnoreCase("sqlservr.exe") && topIO.get(0).getPID() != 0) {
					confidence = 0.75D;
				}
			}
		} catch (Exception e) {
			if (log.isDebug()) {
				log.debug("executeNonSQLServerIOConsumption()", e);
			}
			// Falls back to toString when the exception has no message, so the length-based error
			// flag below still sees non-empty text.
			errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
		}

		if (log.isTrace()) {
			log.trace("executeNonSQLServerIOConsumption(): " + "confidence=" + confidence + ", error=" + (errorMessage.length() > 0) + ", errorMessage=" + errorMessage);
		}
		DiagnoseUtils.addToCommandResults(command,
				checkID,
				(errorMessage.length() > 0),
				errorMessage,
				confidence,
				"Non SQL Server I/O Consumption");
	}

	private double executeQueryExecutionGeneral(int checkID) throws ADKException {
		double confidence = 0D;
		boolean error = false;
		String errorMessage = "";

		try {
			ProcedureResult pr = JavaCollector.executeChildProcedure(command, me, "sqlserver_spotlight", "SQLCurrentWorkloadIO", overridingTimeStamp);
			Column keyColumn = JavaCollector.getColumn(pr, "key_column");
			// Any row in SQLCurrentWorkloadIO's key_column yields 0.45, and execute passes that
			// value on to check 3.
			if (keyColumn.size() > 0) {
				confidence = 0.45D;
			}

			// this procedure just gathers data for information
			JavaCollector.executeChildProcedure(command, me, "sqlserver_spotlight", "SQLStatistics", overridingTimeStamp);
		} catch (Exception e) {
			if (log.isDebug()) {
				log.debug("executeQueryExecutionGeneral()", e);
			}
			error = true;
			errorMessage = e.getMessage();
		}

		if (log.isTrace()) {
			log.trace("executeQueryExecutionGeneral(): confidence=" + confidence + ", error=" + error + ", errorMessage=" + errorMessage);
		}
		DiagnoseUtils.addToCommandResults(command,
				checkID,
				error,
				errorMessage,
				confidence,
				"Query Execution - General");
		// The confidence is returned even on error, so a failure after the score was set still
		// lets check 3 use it.
		return confidence;
	}

	private void executeQueryExecutionScan(int checkID, double sqlActivityConfidence) throws ADKException {
		double confidence = 0D;
		boolean error = false;
		String errorMessage = "";

		try {
			ProcedureResult pr = JavaCollector.executeChildProcedure(command, me, "sqlserver_spotlight", "SQLCurrentWorkloadScan", overridingTimeStamp);
			Column keyColumn = JavaCollector.getColumn(pr, "key_column");
			// Row counts of the current and recent scan workloads are summed; for example 0
			// current and 2 recent rows give 2, which is enough to score.
			int currentWorkloadCount = keyColumn.size();
			pr = JavaCollector.executeChildProcedure(command, me, "sqlserver_spotlight", "SQLRecentWorkloadScan", overridingTimeStamp);
			keyColumn = JavaCollector.getColumn(pr, "key_column");
			currentWorkloadCount += keyColumn.size();

			// Check 2 yields only 0 or 0.45, so the 0.15 threshold in effect requires check 2 to
			// have found IO workload rows.
			if (sqlActivityConfidence > 0.15D && currentWorkloadCount > 0) {
				confidence = 0.2D;
			}
		} catch (Exception e) {
			if (log.isDebug()) {
				log.debug("executeQueryExecutionScan()", e);
			}
			error = true;
			errorMessage = e.getMessage();
		}

		if (log.isTrace()) {
			log.trace("executeQueryExecutionScan(): confidence=" + confidence + ", error=" + error + ", errorMessage=" + errorMessage);
		}
		DiagnoseUtils.addToCommandResults(command,
				checkID,
				error,
				errorMessage,
				confidence,
				"Query Execution - Scan");
	}

	private void executePageIOLatchWaits(int checkID, Waits waits) throws ADKException {
		boolean error = false;
		String errorMessage = "";
		double confidence = 0D;

		try {
			// The result of this child procedure is not read here; the score comes only from the
			// shared WaitStats totals.
			JavaCollector.executeChildProcedure(command, me, "sqlserver_spotlight", "SQLCurrentWorkloadLatchWaits", overridingTimeStamp);

			if (waits.getLatchWaits() > 0D) {
				// Confidence is 1 - 1000/latchWaits, clamped to [0, 1]. For example, 4000 gives
				// 0.75, 1000 gives 0, and 500 gives -1, which is clamped to 0.
				confidence = 1D - (1000D / waits.getLatchWaits());
				if (confidence < 0D) {
					confidence = 0D;
				} else if (confidence > 1D) {
					confidence = 1D;
				}
			} else {
				confidence = 0D;
			}

		} catch (Exception e) {
			if (log.isDebug()) {
				log.debug("executePageIOLatchWaits()", e);
			}
			error = true;
			errorMessage = e.getMessage();
		}

		if (log.isTrace()) {
			log.trace("executePageIOLatchWaits(): confidence=" + confidence + ", error=" + error + ", errorMessage=" + errorMessage);
		}

		// A WaitStats error marks this check as failed too, and the WaitStats message is appended
		// to this check's own message.
		DiagnoseUtils.addToCommandResults(command,
				checkID,
				error || waits.isError(),
				errorMessage + waits.getErrorMessage(),
				confidence,
				"Excessive PAGE_IO_LATCH Waits");

	}

	private void executeLogWaits(int checkID, Waits waits) throws ADKException {
		double confidence = 0D;
		boolean error = false;
		String errorMessage = "";

		try {
			JavaCollector.executeChildProcedure(command, me, "sqlserver_spotlight", "SQLCurrentWorkloadLogWaits", overridingTimeStamp);

			if (waits.getLogWaits() > 0D) {
				// Uses the same scale as the latch check; for example, logWaits of 2000 gives 1 -
				// 0.5 = 0.5.
				confidence = 1D - (1000D / waits.getLogWaits());
				if (confidence < 0D) {
					confidence = 0D;
				} else if (confidence > 1D) {
					confidence = 1D;
				}
			} else {
				confidence = 0D;
			}
		} catch (Exception e) {
			if (log.isDebug()) {
				log.debug("executeLogWaits()", e);
			}
			error = true;
			errorMessage = e.getMessage();
		}

		if (log.isTrace()) {
			log.trace("executeLogWaits(): confidence=" + confidence + ", error=" + error + ", errorMessage=" + errorMessage);
		}

		DiagnoseUtils.addToCommandResults(command,
				checkID,
				error || waits.isError(),
				errorMessage + waits.getErrorMessage(),
				confidence,
				"Excessive LOG Waits");
	}

    /**
     * Sums WaitTimeMSRate per wait-type group over all WaitStats rows, skipping rows with a null
     * or empty type. On failure it returns the sums reached so far together with the error flag
     * and message, and checks 4 and 5 report that error.
     */
    private Waits executeWaits() {
		boolean error = false;
		String errorMessage = "";
		double latchWaits = 0D;
		double logWaits = 0D;

		try {
			ProcedureResult pr = JavaCollector.executeChildProcedure(command, me, "sqlserver_spotlight", "WaitStats", overridingTimeStamp);

			Column waitTypeColumn = JavaCollector.getColumn(pr, "WaitType");
			Column waitTimeColumn = JavaCollector.getColumn(pr, "WaitTimeMSRate");

			for (int i = 0; i < waitTypeColumn.size(); i++) {
				String waitType = waitTypeColumn.getStringValue(i);
				if (!Strings.isNullOrEmpty(waitType)) {
					if (latchWaitTypes.contains(waitType)) {
						latchWaits += waitTimeColumn.getDoubleValue(i);
					} else if (LOG_WAIT_TYPE.equals(waitType)) {
						logWaits += waitTimeColumn.getDoubleValue(i);
					}

				}
			}
		} catch (Exception e) {
			if (log.isDebug()) {
				log.debug("executeWaits()", e);
			}
			error = true;
			errorMessage = e.getMessage();
		}

		if (log.isTrace()) {
			log.trace("executeWaits(): latchWaits=" + latchWaits + ", logWaits=" + logWaits + ", error=" + error + ", errorMessage=" + errorMessage);
		}
		return new Waits(latchWaits, logWaits, error, errorMessage);
	}

    /**
     * One host process with its combined IO rate; the PID is held as a double, as it is read from
     * the column.
     */
    private static class WindowsProcess implements Comparable<WindowsProcess> {
		private final String name;
		private final double pid;
		private final double io;

		public WindowsProcess(double io, String name, double pid) {
			this.io = io;
			this.name = name;
			this.pid = pid;
		}

		public String getName() {
			return name;
		}

		public double getIO() {
			return io;
		}

		public double getPID() {
			return pid;
		}

		@Override
		public int compareTo(WindowsProcess o) {
			// Natural order is by IO ascending; the caller reverses it to get the heaviest process
			// first.
			return Double.compare(io, o.getIO());
		}
	}

	/**
	 * Result of executeWaits shared by checks 4 and 5: the latch and log wait-time totals, plus
	 * any error from collecting them.
	 */
	private static class Waits {
		private final boolean error;
		private final String errorMessage;
		private final double latchWaits;
		private final double logWaits;

		public Waits(double latchWaits, double logWaits, boolean error, String errorMessage) {
			this.latchWaits = latchWaits;
			this.logWaits = logWaits;
			this.error = error;
			this.errorMessage = errorMessage;
		}

		public boolean isError() {
			return error;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public double getLatchWaits() {
			return latchWaits;
		}

		public double getLogWaits() {
			return logWaits;
		}
	}
}

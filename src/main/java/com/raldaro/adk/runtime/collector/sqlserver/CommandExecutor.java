/*
 * Base class for SQL Server collector steps that write rows into a command. execute stores the
 * command in a field shared with the add helpers, looks up the command's monitored entity, and
 * then calls the subclass's doExecute. If the entity is missing, the command is marked with the
 * not-found exit status. Any exception from doExecute becomes error code 300 with a user-friendly
 * message, and the command is marked invalid. The helpers append values to mandatory columns, so
 * they work only after execute has set the command field.
 */
package com.raldaro.adk.runtime.collector.sqlserver;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.ProcedureException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public abstract class CommandExecutor {

	/**
	 * Date formatter using standard format.
	 */
	private final DateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");	

	/** Current procedure's command. */
	protected Command command;

	/**
	 * All four add methods append one value to the named mandatory column; adding to each column
	 * once per row keeps the columns the same length.
	 */
	void addDoubleValue(String columnName, double value) throws ADKException {
		command.getMandatoryColumn(columnName).addValue(value);
	}

	void addLongValue(String columnName, long value) throws ADKException {
		command.getMandatoryColumn(columnName).addValue(value);
	}

	void addValue(String name, Object value) throws ADKException {
		command.getMandatoryColumn(name).addValue(value);
	}

	void addNullValue(String name) throws ADKException {
		command.getMandatoryColumn(name).addValue(null);
	}

	public abstract void doExecute(Command command, Agent agent, long overridingTimeStamp, MonitoredEntity monitoredEntity) throws ProcedureException, ADKException;

	public final void execute(Command command, Agent agent, long overridingTimeStamp) {
		this.command = command;
		MonitoredEntity me = agent.getMonitoredEntity(command.getMonitoredEntityName());

		if (me == null) {
			setMENotFoundError();
			return;
		}

		try {
			// Marked valid before doExecute runs, so a subclass only has to clear the flag, or
			// throw, to report failure.
			command.setValid(true);
			doExecute(command, agent, overridingTimeStamp, me);
		} catch (Exception exception) {
			setProcedureFailedError(exception);
		}
	}

	/**
	 * Set error on the command represented within this procedure.
	 */
	protected void setMENotFoundError() {
		command.setErrorCode(ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitValue());
		command.setErrorText(ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitMessage());
		command.setValid(false);
	}

	/**
	 * Set error on the command represented within this procedure.
	 */
	protected void setProcedureFailedError(Exception exception) {
		command.setErrorCode(300);
		command.setErrorText(ADKException.getUserFriendlyMessage(exception));
		command.setValid(false);
	}

	/**
	 * Turns a trailing "Z" into "GMT", which the Z pattern letter accepts as a general time zone
	 * when parsing; for example "...T10:15:30.123Z" becomes "...T10:15:30.123GMT" and parses as
	 * UTC.
	 */
	protected long sqlServerDateTimeToJavaTime(String value) throws ParseException {
		// Replace the Z with GMT.
		return DATE_FORMATTER.parse(value.replace("Z", "GMT")).getTime();
	}
}

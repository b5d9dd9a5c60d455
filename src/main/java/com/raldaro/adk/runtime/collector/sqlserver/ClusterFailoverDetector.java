/*
 * Sets a FailedOver flag by comparing the monitored entity's current host with the host recorded
 * on the previous run. It writes one row holding the flag, the current host and the previous host.
 * If the entity cannot be found, the command gets the customer-object-not-found exit status and is
 * marked invalid. The previous host comes from getAndUpdateOldHost, so each call reads the value
 * the last call left behind.
 */
package com.raldaro.adk.runtime.collector.sqlserver;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

public class ClusterFailoverDetector {

	private static final Log log = new Log(ClusterFailoverDetector.class);

	public void execute(Command command, Agent agent, long overridingTimeStamp) throws ADKException {
		if (log.isDebug()) {
			log.debug(this + ".execute()");
		}
		MonitoredEntity me = agent.getMonitoredEntity(command.getMonitoredEntityName());
		if (me == null) {
			command.setErrorCode(ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitValue());
			command.setErrorText(ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitMessage());
			command.setValid(false);
			return;
		}

		String previousHost = me.getAndUpdateOldHost();
		String host = me.getHostedByName();
		// With no previous host, as on the first run, the result is false; otherwise it is
		// whatever Strings.isChanged reports for the two names.
		boolean failedOver = !Strings.isNullOrEmpty(previousHost) && Strings.isChanged(host, previousHost, true);

		command.getMandatoryColumn("FailedOver").addValue(failedOver);
		command.getMandatoryColumn("Host").addValue(host);
		command.getMandatoryColumn("PreviousHost").addValue(previousHost);
		command.setValid(true);
		if (log.isDebug()) {
			log.debug(this + " previous host = " + previousHost + ", host = " + host + ", failed over = " + failedOver);
		}
	}

}

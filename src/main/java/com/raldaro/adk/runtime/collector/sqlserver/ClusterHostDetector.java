package com.raldaro.adk.runtime.collector.sqlserver;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.JavaCollector;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.util.log.Log;

import java.util.Collection;

/**
 * Takes the cluster MonitoredEntity and detects node hosts that are missing.
 */
public class ClusterHostDetector {

	private static final Log log = new Log(ClusterHostDetector.class);

	/**
	 * The command is kept in a field for addValue, so one instance cannot serve two executions at
	 * once.
	 */
	private Command command;

	private void addValue(String name, Object value) throws ADKException {
		command.getMandatoryColumn(name).addValue(value);
	}

	public void execute(Command command, Agent agent, long overridingTimeStamp) throws ADKException {
		if (log.isDebug()) {
			log.debug(this + ".execute()");
		}
		this.command = command;
		// Get the current cluster name, and if it does not exist, bomb out with an invalid
		// return status.
		String currentMEName = command.getMonitoredEntityName();
		MonitoredEntity me = agent.getMonitoredEntity(currentMEName);
		if (me == null) {
			command.setErrorCode(ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitValue());
			command.setErrorText(ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitMessage());
			command.setValid(false);
			return;
		}

		// Now we have the MonitoredEntity, we need to execute the SQLClusterList method
		// using this MonitoredEntity as the source.
		ProcedureResult pr = JavaCollector.executeChildProcedure(command, me, "sqlserver_spotlight", "SQLClusterList", overridingTimeStamp);

		// Now we have the cluster list, and need to find all nodes of the cluster.
		Column typeColumn = JavaCollector.getColumn(pr, "Type");
		Column nameColumn = JavaCollector.getColumn(pr, "name");

		// The name column is read with the same row index, so both result columns must have at
		// least as many rows as Type.
		for (int i = 0; i < typeColumn.size(); i++) {
			String type = typeColumn.getStringValue(i);

			// Only rows whose Type is "node", ignoring case, are checked. Other cluster list
			// entries are skipped.
			if (type != null && type.equalsIgnoreCase("node")) {
				// OK, we have a node, and need to know if the MonitoredEntity exists for it.
				String instance = nameColumn.getStringValue(i).trim();

				MonitoredEntity host = agent.getMonitoredEntity(instance);

				if (host == null) {
					// No entity under the plain node name, so check whether a Windows Monitored Entity
					// is named after the node followed by a domain suffix.
					boolean match = false;
					Collection<MonitoredEntity> windowsME = agent.getMonitoredEntitiesByType(new DefinitionPath("/AGENT/TECHNOLOGY=os/TECHNOLOGY=Windows"));

					for (MonitoredEntity monitoredEntity : windowsME) {
						String meName = monitoredEntity.getMonitoredEntityName();
						// The match ignores case and needs a dot right after the node name. For
						// example, node "SQL1" matches "sql1.example.local" but not
						// "SQL10.example.local".
						if (meName.toLowerCase().startsWith(instance.toLowerCase() + ".")) {
							match = true;
							break;
						}
					}

					if (!match) {
						// Each missing node adds one row, with available always true. When no node
						// is missing, no rows are added and the command is still valid.
						addValue("missing_host", instance);
						addValue("available", true);
					}
				}
			}
		}


		command.setValid(true);
	}
}

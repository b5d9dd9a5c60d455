/*
 * Reports up to ten index partitions with the most latch wait time. It runs the IndexLatchWaits
 * child procedure, wraps each row in an IndexEntry, sorts the entries by wait milliseconds in
 * descending order and copies them into the command's output columns. Output stops at the first
 * sorted entry whose wait count is not positive. Any exception marks the whole command invalid
 * with error code 300.
 */
package com.raldaro.adk.runtime.collector.sqlserver;

import com.raldaro.adk.data.Column;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.JavaCollector;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DiagnoseIOIndexLatchWaitTimes {
	private static final Log log = new Log(DiagnoseIOIndexLatchWaitTimes.class);

	/**
	 * This function is called when the procedure is executed.
	 */
	public void execute(Command command, Agent agent, long overridingTimeStamp) {
		if (log.isDebug()) {
			log.debug("execute(" + command + ", " + overridingTimeStamp + ")");
		}
		// A missing entity returns at once with the not-found status, without running the child
		// procedure.
		MonitoredEntity me = agent.getMonitoredEntity(command.getMonitoredEntityName());
		if (me == null) {
			command.setErrorCode(ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitValue());
			command.setErrorText(ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitMessage());
			command.setValid(false);
			return;
		}

		try {
			ProcedureResult pr = JavaCollector.executeChildProcedure(command, me, "sqlserver_spotlight", "IndexLatchWaits", overridingTimeStamp);

			Column colDBName = JavaCollector.getColumn(pr, "dbname");
			Column colTableName = JavaCollector.getColumn(pr, "tablename");
			Column colIndexName = JavaCollector.getColumn(pr, "indexname");
			Column colPartitionNumber = JavaCollector.getColumn(pr, "partition_number");
			Column colWaitCount = JavaCollector.getColumn(pr, "waitcountrate");
			Column colWaitMS = JavaCollector.getColumn(pr, "waitmsrate");

			List<IndexEntry> topIndexes = new ArrayList<IndexEntry>();
			// Every row is kept here; filtering is left to the output loop.
			for (int i = 0; i < colDBName.size(); i++) {
				topIndexes.add(new IndexEntry(colDBName.getStringValue(i),
						colTableName.getStringValue(i),
						colIndexName.getStringValue(i),
						colPartitionNumber.getLongValue(i),
						colWaitCount.getDoubleValue(i),
						colWaitMS.getDoubleValue(i)));
			}
			// IndexEntry orders by waitMS ascending, so the reversed order puts the longest wait
			// time first.
			Collections.sort(topIndexes, Collections.reverseOrder());

			// Emits at most ten entries, and the break ends output entirely. With sorted entries
			// (900 ms, count 5), (300 ms, count 0), (100 ms, count 2), only the first is written
			// even though the third has waits.
			for (int i = 0; i < Math.min(topIndexes.size(), 10); i++) {
				if (topIndexes.get(i).getWaitCount() <= 0D) {
					break;
				}
				// Each of the six columns gains one value per entry, which keeps the output rows
				// aligned.
				command.getMandatoryColumn("dbname").addValue(topIndexes.get(i).getDBName());
				command.getMandatoryColumn("tablename").addValue(topIndexes.get(i).getTableName());
				command.getMandatoryColumn("indexname").addValue(topIndexes.get(i).getIndexName());
				command.getMandatoryColumn("partition_number").addValue(new Long(topIndexes.get(i).getPartitionNumber()));
				command.getMandatoryColumn("waitcount").addValue(topIndexes.get(i).getWaitCount());
				command.getMandatoryColumn("waitms").addValue(topIndexes.get(i).getWaitMS());
			}
			command.setValid(true);
		} catch (Exception ex) {
			if (log.isDebug()) {
				log.debug("Command execution failure: " + command, ex);
			}
			// Values already added in the output loop stay in the command when a later step
			// throws.
			command.setErrorCode(300);
			command.setErrorText(ex.toString());
			command.setValid(false);
		}
	}

	/**
	 * Holds one row of the procedure. Ordering compares waitMS only, while waitCount serves just
	 * as the output cut-off.
	 */
	private static class IndexEntry implements Comparable<IndexEntry> {
		private final String dbName;
		private final String tableName;
		private final String indexName;
		private final double waitCount;
		private final double waitMS;
		private final long partitionNumber;

		public IndexEntry(String dbName, String tableName, String indexName, long partitionNumber, double waitCount, double waitms) {
			this.dbName = dbName;
			this.tableName = tableName;
			this.indexName = indexName;
			this.partitionNumber = partitionNumber;
			this.waitCount = waitCount;
			this.waitMS = waitms;
		}

		public String getDBName() {
			return dbName;
		}

		public String getTableName() {
			return tableName;
		}

		public String getIndexName() {
			return indexName;
		}

		public long getPartitionNumber() {
			return partitionNumber;
		}

		public double getWaitCount() {
			return waitCount;
		}

		public double getWaitMS() {
			return waitMS;
		}

		@Override
		public int compareTo(IndexEntry o) {
			return Double.compare(this.getWaitMS(), o.getWaitMS());
		}
	}
}

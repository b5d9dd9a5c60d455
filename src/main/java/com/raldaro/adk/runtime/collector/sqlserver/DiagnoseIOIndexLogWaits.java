/*
 * Reports up to ten index partitions with the highest combined insert, update and delete rates. It
 * runs the IndexLogWaits child procedure, wraps each row in an IndexEntry, sorts by that total in
 * descending order and writes the leading entries to the command's output columns. Entries whose
 * total is zero or negative are not written. Any exception marks the command invalid with error
 * code 300, and a missing entity yields the not-found status without a query.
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

public class DiagnoseIOIndexLogWaits {
	private static final Log log = new Log(DiagnoseIOIndexLogWaits.class);

	/**
	 * This function is called when the procedure is executed.
	 */
	public void execute(Command command, Agent agent, long overridingTimeStamp) {
		if (log.isDebug()) {
			log.debug("execute(" + command + ", " + overridingTimeStamp + ")");
		}
		MonitoredEntity me = agent.getMonitoredEntity(command.getMonitoredEntityName());
		if (me == null) {
			command.setErrorCode(ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitValue());
			command.setErrorText(ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitMessage());
			command.setValid(false);
			return;
		}

		try {
			ProcedureResult pr = JavaCollector.executeChildProcedure(command, me, "sqlserver_spotlight", "IndexLogWaits", overridingTimeStamp);

			Column colDBName = JavaCollector.getColumn(pr, "dbname");
			Column colTableName = JavaCollector.getColumn(pr, "tablename");
			Column colIndexName = JavaCollector.getColumn(pr, "indexname");
			Column colPartitionNumber = JavaCollector.getColumn(pr, "partition_number");
			Column colInserts = JavaCollector.getColumn(pr, "insertsRate");
			Column colUpdates = JavaCollector.getColumn(pr, "updatesRate");
			Column colDeletes = JavaCollector.getColumn(pr, "deletesRate");

			List<IndexEntry> topIndexes = new ArrayList<IndexEntry>();
			// Every row becomes an entry; each entry's total is computed once, in its constructor.
			for (int i = 0; i < colDBName.size(); i++) {
				topIndexes.add(new IndexEntry(colDBName.getStringValue(i),
						colTableName.getStringValue(i),
						colIndexName.getStringValue(i),
						colPartitionNumber.getLongValue(i),
						colInserts.getDoubleValue(i),
						colUpdates.getDoubleValue(i),
						colDeletes.getDoubleValue(i)));
			}
			// IndexEntry orders by totalOps ascending, so reversing puts the highest total first.
			Collections.sort(topIndexes, Collections.reverseOrder());

			// Because entries are sorted by totalOps descending, the break at the first
			// non-positive total skips only entries that are also non-positive; for example,
			// totals 12, 3, 0, 0 write two rows.
			for (int i = 0; i < Math.min(topIndexes.size(), 10); i++) {
				if (topIndexes.get(i).getTotalOps() <= 0D) {
					break;
				}
				command.getMandatoryColumn("dbname").addValue(topIndexes.get(i).getDBName());
				command.getMandatoryColumn("tablename").addValue(topIndexes.get(i).getTableName());
				command.getMandatoryColumn("indexname").addValue(topIndexes.get(i).getIndexName());
				// The partition number is boxed as a Long, while the three rate columns below use
				// addDoubleValue instead of addValue.
				command.getMandatoryColumn("partition_number").addValue(new Long(topIndexes.get(i).getPartitionNumber()));
				command.getMandatoryColumn("inserts").addDoubleValue(topIndexes.get(i).getInserts());
				command.getMandatoryColumn("updates").addDoubleValue(topIndexes.get(i).getUpdates());
				command.getMandatoryColumn("deletes").addDoubleValue(topIndexes.get(i).getDeletes());
			}
			command.setValid(true);
		} catch (Exception ex) {
			if (log.isDebug()) {
				log.debug("Command execution failure: " + command, ex);
			}
			// Columns filled before a failure keep their values while the command is marked
			// invalid.
			command.setErrorCode(300);
			command.setErrorText(ex.toString());
			command.setValid(false);
		}
	}

	private static class IndexEntry implements Comparable<IndexEntry> {
		private final String dbName;
		private final String tableName;
		private final String indexName;
		private final double inserts;
		private final double updates;
		private final double deletes;
		private final long partitionNumber;
		/**
		 * Sum of the three rates, fixed at construction and used both for ordering and for the
		 * output cut-off; for example 5 + 2.5 + 0.5 = 8.
		 */
		private final double totalOps;

		public IndexEntry(String dbName, String tableName, String indexName, long partitionNumber, double inserts, double updates, double deletes) {
			this.dbName = dbName;
			this.tableName = tableName;
			this.indexName = indexName;
			this.partitionNumber = partitionNumber;
			this.inserts = inserts;
			this.updates = updates;
			this.deletes = deletes;
			this.totalOps = inserts + updates + deletes;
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

		public double getInserts() {
			return inserts;
		}

		public double getUpdates() {
			return updates;
		}

		public double getDeletes() {
			return deletes;
		}

		public double getTotalOps() {
			return totalOps;
		}

		@Override
		public int compareTo(IndexEntry o) {
			// Ascending by total; the caller reverses it to list the busiest index first.
			return Double.compare(this.getTotalOps(), o.getTotalOps());
		}
	}
}

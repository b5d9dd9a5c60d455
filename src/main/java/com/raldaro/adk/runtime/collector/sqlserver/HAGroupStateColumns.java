/*
 * String constants naming result columns for the availability-group state collector, which looks
 * up its HighAvailability child procedure columns by these values. Each value must equal the exact
 * column name the procedure returns.
 */
package com.raldaro.adk.runtime.collector.sqlserver;

public class HAGroupStateColumns {
	public static final String IsFailoverReady = "is_failover_ready";
	public static final String IsLocal = "is_local";
	public static final String RelicaID = "replica_id";
	public static final String FailoverMode = "failover_mode";
	public static final String Connected = "connected_state";
	public static final String BestFailoverAvailable = "bestfailoveravailable";
	public static final String QuorumState = "quorumstate";
	
	
	public static final String Quorum_State = "quorum_state";
	public static final String QuorumType = "quorum_type";
	public static final String MemberType = "member_type";
	public static final String MemberState = "member_state";
	public static final String QuorumVotes = "number_of_quorum_votes";
}

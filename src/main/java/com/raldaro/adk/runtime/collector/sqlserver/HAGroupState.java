package com.raldaro.adk.runtime.collector.sqlserver;

import com.raldaro.adk.data.Column;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.JavaCollector;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.util.log.Log;

/**
 *   The following java collector returns three pieces of data:
 * <p>
 * <ul>
 * <li>A primary key
 * <li>A numerical value describing the availibility of failover based on aggregation of the databases hosted by the listener.
 * <li>A numerical value describing the quorum status of the availability group
 * </ul>
 * 
 */
public class HAGroupState {

	private static final Log log = new Log(HAGroupState.class);
	
	// values used to describe the failover availability of sets of databases.
	private static final int FAILOVERNOTPOSSIBLE = 0;
	/**
	 * Failover codes rise as failover gets better. The replica loop keeps the maximum, so their
	 * order matters.
	 */
	private static final int MANUALWITHDATALOSS = 1;
	// value used to indicate the clusters require manual failover with no data loss
	private static final int MANUAL = 2;
	// automatic failover possible with data loss at time of transition
	private static final int AUTOMATICWITHDATALOSS = 3;
	private static final int AUTO = 4;
	
	/**
	 * Quorum codes rise with severity. Only one of them is ever assigned per run.
	 */
	private static final int QuorumOK = 0;
	private static final int QuorumForced = 1;
	private static final int QuorumNodeFailed = 2;
	private static final int QuorumFailureImminentSmall = 3;
	private static final int QuorumFailureImminentLarge = 4;

		
	public HAGroupState() {
	}


	

	public void
	execute( Command command,
	         Agent agent,
	         long overridingTimeStamp )
	{
		if( log.isDebug() ) log.debug( "execute(" + command + ", " + overridingTimeStamp + ")" );

		MonitoredEntity me = agent.getMonitoredEntity( command.getMonitoredEntityName() );

		if( me == null ) {
			command.setErrorCode( ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitValue() );
			command.setErrorText( ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitMessage() );
			command.setValid( false );
			return;
		}

		try{
			final ProcedureResult databaselist = JavaCollector.executeChildProcedure(command,me,"HighAvailability", "databases",overridingTimeStamp);
			final ProcedureResult replicas = JavaCollector.executeChildProcedure(command,me,"HighAvailability", "replicas",overridingTimeStamp);
			// TODO: confirm databases and replicas succeeded.

			final Column failoverreadiness = JavaCollector.getColumn(databaselist, HAGroupStateColumns.IsFailoverReady);
			// Databases and replicas are joined by exact string equality on replica_id.
			final Column dbreplica = JavaCollector.getColumn(databaselist, HAGroupStateColumns.RelicaID);
			final Column local = JavaCollector.getColumn(replicas, HAGroupStateColumns.IsLocal);
			final Column repreplica = JavaCollector.getColumn(replicas, HAGroupStateColumns.RelicaID);
			final Column failovermode = JavaCollector.getColumn(replicas, HAGroupStateColumns.FailoverMode);
			final Column connected = JavaCollector.getColumn(replicas, HAGroupStateColumns.Connected);
			
			int result = FAILOVERNOTPOSSIBLE;
			for(int currRow =0;currRow <repreplica.size();currRow++){
				// the local replica doesn't need to be assessed.
				if(! local.getBooleanValue(currRow)) {
					// value for this replica, higher numbers mean a better failover.
					int currres = FAILOVERNOTPOSSIBLE;
					// is data loss possible
					boolean dataloss = false;
					// if for this replica not all databases are ready
					for(int dbCurrRow =0;dbCurrRow <dbreplica.size();dbCurrRow++){
						// A single database on this replica that is not failover-ready marks the
						// whole replica as open to data loss.
						if(repreplica.getStringValue(currRow).compareTo(dbreplica.getStringValue(dbCurrRow)) == 0 )
						{
							if( ! failoverreadiness.getBooleanValue(dbCurrRow))
							{
								// there is data loss possible
								dataloss = true;
							}
						}
					}
				
					// Only connected_state 1 counts. Failover modes other than 0 or 1 leave the
					// replica at FAILOVERNOTPOSSIBLE.
					if(connected.getLongValue(currRow) ==1){
						final long fomode = failovermode.getLongValue(currRow);
						if(fomode ==0) {
							// automatic mode
							if(dataloss)
								currres = AUTOMATICWITHDATALOSS;
							else 
								currres = AUTO;
						}
						if(fomode ==1) {
							// manual mode
							if(dataloss)
								currres = MANUALWITHDATALOSS;
							else 
								currres = MANUAL;
						}
						// Keeps the best replica, e.g. one MANUAL (2) and one
						// AUTOMATICWITHDATALOSS (3) give 3.
						if( currres > result)
							result = currres;
					}// note if the remote DB is not connected no result is set.
				}
			} // continue onto the next replica
			command.getMandatoryColumn("bestfailoveravailable").addValue(result);

			// get quorum data
			
			final ProcedureResult cluster = JavaCollector.executeChildProcedure(command,me,"HighAvailability", "clusterdetails",overridingTimeStamp);
			final ProcedureResult clusterMembers = JavaCollector.executeChildProcedure(command,me,"HighAvailability", "clustermembers",overridingTimeStamp);
			
			final Column quorumType = JavaCollector.getColumn(cluster, HAGroupStateColumns.QuorumType);
			final Column quorumState = JavaCollector.getColumn(cluster, HAGroupStateColumns.Quorum_State);
			int quorumresult = QuorumOK;
			
			// Quorum is judged only when there is exactly one cluster row. Otherwise QuorumOK is
			// reported.
			if(quorumType.size() == 1) {
				final int type = (int)(quorumType.getLongValue(0));
				final long state = quorumState.getLongValue(0);
				// A quorum_state of 2 sets QuorumForced without counting members.
				if(state == 2) {
					quorumresult = QuorumForced;
				}else {
					int nodevotes = 0;
					int nodesup = 0;
					final Column membertype = JavaCollector.getColumn(clusterMembers, HAGroupStateColumns.MemberType);
					final Column memberstate = JavaCollector.getColumn(clusterMembers, HAGroupStateColumns.MemberState);
					final Column votes = JavaCollector.getColumn(clusterMembers, HAGroupStateColumns.QuorumVotes);
					for(int currRow =0;currRow <membertype.size();currRow++){
						// Only member_type 0 is counted. A null vote count is taken as one vote.
						if(membertype.getLongValue(currRow) == 0) {
							if(votes.getValue(currRow) == null || votes.getLongValue(currRow) ==1) {
								nodevotes++;
								if(memberstate.getLongValue(currRow) ==1)
									nodesup++;
							}
						}
					}
					
					// check symetry of cluster aware systems.
					switch(type) {
					// Quorum types 1 and 2 each add one extra vote that is counted as up.
					case 1: nodesup++; nodevotes++; break; // node majority is majority node
							
					case 2: nodesup++; nodevotes++; break; // node majority is majority disk
					default: break;
					}
					if(type!=3) {
					
						if(nodesup<nodevotes) {
							// cluster formed with valid quorum
							int failuresallowed = (nodevotes/2)+(nodevotes%2)-1; 
							if((nodevotes- nodesup) < failuresallowed) {
								quorumresult = QuorumNodeFailed;
							}else { // determine if cluster is going to fail immenently
								if(nodevotes- nodesup>1) {
									quorumresult = QuorumFailureImminentLarge;
								}else {
									quorumresult = QuorumFailureImminentSmall;
								}
							}
						}	
					}else if(nodesup == 1) {
						// nothing special, just describe risk	
						if(nodevotes>2) {	
							// For quorum type 3 with a single node up, more than two votes means
							// Large and otherwise Small.
							quorumresult = QuorumFailureImminentLarge;	
						}else {
							quorumresult = QuorumFailureImminentSmall;
						}
					} else {
						// For quorum type 3, any down voter with more than one node up gives
						// QuorumNodeFailed.
						if(nodevotes> nodesup) {
							// a node has failed.
							quorumresult=QuorumNodeFailed;
						}
					}
				}
			}
			// With every voter up, this stays QuorumOK.
			command.getMandatoryColumn("quorumstate").addValue(quorumresult);
			command.setValid( true );
		}
		catch( Exception ex ) {
			command.setErrorCode( 300 );
			command.setErrorText( ex.toString() );
			command.setValid( false );
		}
	}
}

/*
 * Summarises per-index fragmentation from the entity's FragmentationByIndex child procedure into
 * one row of highest_fragmentation, median_fragmentation and failed. execute stores the command in
 * a field first, because the private add helpers write to that field's columns. When the child
 * result is null, the row is written as zeros with failed set to 1 and the command is still valid.
 * Exceptions set error code 300.
 */
package com.raldaro.adk.runtime.collector.sqlserver;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.JavaCollector;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.util.log.Log;

/**
 *   Collects the following data:
 * <p>
 * <ul>
 * <li>highest fragmentation over all of the databases polled
 * <li>the median fragmentation of all the databases
 * </ul>
 */
public class FragmentationOverview {

	private static final Log log = new Log(FragmentationOverview.class);

	/**
	 * Set at the start of each execute and read by the add helpers, so an instance holds the state
	 * of one call at a time.
	 */
	private Command command;
	
	public FragmentationOverview() {
		super();
	}

	private void
	addDoubleValue( String columnName, double value )
		throws ADKException
	{
		command.getMandatoryColumn( columnName ).addValue( value );
	}

	private void
	addIntegerValue( String columnName, int value )
		throws ADKException
	{
		command.getMandatoryColumn( columnName ).addValue( value );
	}
	

	public void
	execute( Command command,
	         Agent agent,
	         long overridingTimeStamp )
	{
		if( log.isDebug() ) log.debug( "execute(" + command + ", " + overridingTimeStamp + ")" );

		this.command = command;
		
		MonitoredEntity me = agent.getMonitoredEntity( command.getMonitoredEntityName() );

		if( me == null ) {
			command.setErrorCode( ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitValue() );
			command.setErrorText( ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitMessage() );
			command.setValid( false );
			return;
		}

		try{

			// A null result means no data and leads to the row of zeros with failed set to 1.
			ProcedureResult fragmentationByIndex = JavaCollector.getChildProcedure(command,me,"sqlserver_spotlight", "FragmentationByIndex");
		    if(fragmentationByIndex != null){
			     Column dbname = JavaCollector.getColumn(fragmentationByIndex, "DBName");
					 Column averageFragmentation = JavaCollector.getColumn(fragmentationByIndex, "AverageFragmentation");
			     double highestFragmentation = 0.0;
					 double medianFragmentation = 0.0;
					 final int size = dbname.size();
					 // The median takes the middle row or rows in the order the result lists them.
					 // For 4 rows it averages the values at indexes 1 and 2; for 5 rows it takes
					 // index 2.
					 if(size == 0) {
					 	// no rows: the median stays at 0.0
					 } else if(size % 2 == 0) {
					 	// take the average of the two center numbers
						medianFragmentation = ( averageFragmentation.getDoubleValue(size / 2 - 1) + averageFragmentation.getDoubleValue(size / 2)) / 2;
					 }else{
          	medianFragmentation = averageFragmentation.getDoubleValue((size-1) / 2);
					 }
			     // The maximum starts at 0.0, so when every row is 0.0 or below,
			     // highest_fragmentation is 0.0.
			     for(int currRow =0;currRow <size;currRow++){
			     	double averageFrag = averageFragmentation.getDoubleValue(currRow);
					  if(highestFragmentation < averageFrag)
					  	highestFragmentation = averageFrag;
			     }
			     addDoubleValue("highest_fragmentation",highestFragmentation);
					 addDoubleValue("median_fragmentation",medianFragmentation);
					 // failed is 0 whenever the child result existed, even with zero rows.
					 addIntegerValue("failed",0);
					 command.setValid( true );
			   } else{
						addDoubleValue("highest_fragmentation",0.0);
						addDoubleValue("median_fragmentation",0.0);
						addIntegerValue("failed",1);
						command.setValid( true );
			   }
	     }
		 catch( Exception ex ){
			 command.setErrorCode( 300 );
			 command.setErrorText( ex.toString() );
			 command.setValid( false );
		 }
	}
}

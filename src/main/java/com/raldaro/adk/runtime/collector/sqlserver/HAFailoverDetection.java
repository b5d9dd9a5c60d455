/*
 * Detects an availability group failover by comparing the current primary replica with the one
 * stored on the entity by the previous run. It runs the HighAvailability availabilitygroupstates
 * child procedure and requires exactly one primary_replica row. It saves that host as the
 * OldHostName property for the next run and emits FailedOver, Host and PreviousHost. Zero or
 * several rows end in error 500, and an exception ends in error 300.
 */
package com.raldaro.adk.runtime.collector.sqlserver;

import com.raldaro.adk.data.Column;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Command;
import com.raldaro.adk.runtime.collector.JavaCollector;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

public class HAFailoverDetection {

   private static final Log log = new Log( HAFailoverDetection.class );

   public HAFailoverDetection() {
   }

   public void execute( Command command,
                        Agent agent,
                        long overridingTimeStamp )
   {
      if( log.isDebug() )
         log.debug( this + ".execute()" );

      MonitoredEntity me = agent.getMonitoredEntity( command.getMonitoredEntityName() );

      if( me == null ) {
         command.setErrorCode( ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitValue() );
         command.setErrorText( ExitStatus.CUSTOMER_OBJECT_NOT_FOUND.getExitMessage() );
         command.setValid( false );
         return;
      }

      try {
          // Read before the property is overwritten below, so it holds the host seen by the
          // previous run.
          String previousHost =  me.getProperty("OldHostName");
          final ProcedureResult cluster = JavaCollector.executeChildProcedure( command,me,"HighAvailability", "availabilitygroupstates",overridingTimeStamp);

          final Column hostname = JavaCollector.getColumn(cluster, "primary_replica");
          // Zero rows is reported as the address not being a listener, and more than one row as
          // several groups. Neither case updates OldHostName.
          if(hostname.size() == 0) {
              command.setErrorCode( 500 );
              command.setErrorText( "Address:" + me.getMEPropertyOnly("dbaddress") + " is not Availability Listener address" );
              command.setValid( false );
              return;
          } else if(hostname.size() == 1) {

              String host = hostname.getStringValue(0);
              // The new host is stored before the output columns are filled, so it is remembered
              // even if a later column write throws.
              me.setProperty("OldHostName" , host );

              // False on a first run, when no previous host was stored. Otherwise it takes
              // Strings.isChanged's verdict on the two names.
              boolean failedOver =  !Strings.isNullOrEmpty(previousHost)
                                     && Strings.isChanged(host, previousHost, true);
              command.getMandatoryColumn("FailedOver").addValue(failedOver);
              command.getMandatoryColumn("Host").addValue(host);
              command.getMandatoryColumn("PreviousHost").addValue(previousHost);

              if( log.isDebug() )
                  log.debug(this + " previous host = " + previousHost + ", host = " + host + ", failed over = " + failedOver);

              command.setValid( true );


          }else {
              command.setErrorCode( 500 );
              command.setErrorText( "Have not filter listener name in multiple groups environment" );
              command.setValid( false );
              return;
          }
      }catch( final Exception ex ){
         command.setErrorCode( 300 );
         command.setErrorText( ex.toString() );
         command.setValid( false );
      }
   }
// Gets all the relevant data from the previous run with regards to host name
// Confirm that listener name is unique
// runs hadr achievegroupstates look for the host and determine if the host name has changed

}

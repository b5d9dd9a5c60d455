/*
 * Appends one diagnostic check outcome to a command as a row of its five Check columns.
 */
package com.raldaro.adk.runtime.collector.sqlserver;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.collector.Command;

/**
 * Utility methods shared by the Diagnose procedures
 */
public class DiagnoseUtils
{
   /**
    * Each call adds exactly one value to each Check column, in a fixed order, so repeated calls
    * keep the columns aligned as rows. Any ADKException from a column passes to the caller.
    */
   public static void addToCommandResults(Command command, int checkID,
                                           boolean checkError, String errorMessage,
                                           double checkConfidence, String checkDescription)
                throws ADKException {
      command.getMandatoryColumn( "CheckID" ).addValue( checkID );
      command.getMandatoryColumn( "CheckError" ).addValue( checkError );
      command.getMandatoryColumn( "CheckErrorMessage" ).addValue( errorMessage );
      command.getMandatoryColumn( "CheckConfidence" ).addValue( checkConfidence );
      command.getMandatoryColumn( "CheckDescription" ).addValue( checkDescription );
   }

}

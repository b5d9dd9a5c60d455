package com.raldaro.adk.runtime.procedure;

import com.raldaro.adk.constants.generation.CSharpCommonFileGenerator;

/**
 * Distinct statuses returned when a procedure completes.
 * These codify the completion status of a procedure execution.
 *
 */
public enum ExitStatus
{
    
    /**
     * Successful execution. 
     */
    EXECUTION_SUCCESS( 0, "Success" ),
    

    /**
     * Undefined result.
     */
    EXECUTION_UNDEFINED( 1, "Undefined" ),
    
    /**
     * The procedure was executed too soon.
     */
    EXECUTION_TOO_SOON( 2, "Attempted to execute too frequently" ),
       
    /**
     * The customer object associated with the procedure cannot be found.
     */
    CUSTOMER_OBJECT_NOT_FOUND( 3, "Connection not found" ),
    
    /**
     * The customer object is in an unplanned outage.
     */
    CUSTOMER_OBJECT_NOT_AVAILABLE( 4, "Connection is in an unplanned outage" ),
    
    /**
     * Failed to find the collector.
     */
    FAILED_TO_FIND_COLLECTOR( 5, "Collector not found" ),
    
    /**
     * Dependencies are not available.
     */
    DEPENDENCIES_NOT_AVAILABLE( 6, "Dependencies not available" ),

    /**
     * The execution was stopped. 
     */
    EXECUTION_STOPPED( 7, "Execution stopped" ),

    /**
     * Failed to get a valid connection.
     */
    FAILED_TO_GET_CONNECTION( 8, "Failed to get connection" ),
    
    /** 
     * Bad argument.
     */
    BAD_ARGUMENT( 9, "Invalid argument" ),
    
    /** 
     * Collector exception.
     */
    COLLECTOR_EXCEPTION( 10, "Collector exception" ),
    
    /**
     * Collector problems.
     */
    COLLECTOR_ERROR( 11, "Collector error" ),

    /**
     * Execution is timeout.
     */
    EXECUTION_TIMEOUT( 12, "Execution timed out" ),
    
    /**
     * Failure in execution - as opposed to as a result of the execution.
     */
    EXECUTION_FAILURE( 13, "Execution failed" ),
    
    /**
     * Expression evaluation error.
     */
    EXPRESSION_ERROR( 14, "Expression evaluation error" ),
    
    /**
     * Customer object is in planned outage.
     */
    CUSTOMER_OBJECT_OUT( 15, "Connection is in a planned outage" ),
    
    /**
     * Interactive execution has exceeded its idle time.
     */
    EXECUTION_IDLE( 16, "Interactive execution has exceeded idle time" ),
    
    /**
     * Customer object is not active.
     */
    CUSTOMER_OBJECT_INACTIVE( 17, "Connection monitoring is disabled" ),
    
    /**
     * Guard expression failed.
     */
    GUARD_EXPRESSION_FAILED( 18, "Guard expression returned false" ),
    
    /**
     * Collection execution is disabled.
     */
    EXECUTION_DISABLED( 19, "Collection execution has been disabled by an unrecoverable error" ),
    
    /**
     * Execution generated no data.
     */
    NO_DATA_RETURNED( 20, "Collection execution returned no data" ),
    
    /**
     * Customer object is initializing.
     */
    CUSTOMER_OBJECT_INITIALIZING( 21, "Connection is being initialized" ),
    
    /**
     * Customer object has been deleted.
     */
    CUSTOMER_OBJECT_DELETED( 22, "Connection has been deleted" ),
    
    /**
     * Connection error.
     */
    CONNECTION_ERROR( 23, "Connection error" ),
        

    /**
     * Internal exception.
     */
    INTERNAL_EXCEPTION( -1, "Internal exception"),    
    
    /**
     * Internal error.
     */
    INTERNAL_ERROR( -2, "Internal error");
    
    
    /**
     * Exit status.
     */
    private final int exitValue;
    
    /** Result description. */
    private final String exitMessage;
    
    
    
    /**
     * Exit values must stay distinct: toExitStatus returns the first constant whose value matches.
     * Non-negative values describe execution outcomes and negative values internal problems.
     * Changing a number changes how existing numeric codes are mapped back.
     */
    ExitStatus( final int pExitValue, final String pExitMessage ) 
    {
        this.exitValue = pExitValue;
        this.exitMessage = pExitMessage;
    }
    
    /** 
     * @see java.lang.Object#toString() 
     */
    public String toString() 
    {
        // Example: EXECUTION_TIMEOUT gives "ExitStatus(12 = Execution timed out)".
        return "ExitStatus(" + exitValue + " = " + exitMessage + ")";
    }

    /**
     * Get the exit value.
     * @return Exit value.
     */
    @CSharpCommonFileGenerator.CommonEnumGetNumVal
	public int getExitValue() {
        return exitValue;
    }    
    
    /**
     * Get the exit value as a string.
     * @return  the exit value as a string.
     */
    public String getExitValueAsString() {
        // Example: INTERNAL_ERROR gives "-2".
        return Integer.toString( exitValue );
    }

    /**
     * Return a human readable message as to the result the exit message
     * represents. 
     * @return An exit message.
     */
    @CSharpCommonFileGenerator.CommonEnumGetStringVal
	public String getExitMessage() {
        return exitMessage;
    }

    
    /**
     * Looks up an exit status represented by the exit value.
     * @param exitValue  An exit status / value to look up by
     * @return null for lookup failure, or the exit status that the value represents  
     */
    public static final ExitStatus toExitStatus( final long exitValue )
    {
        // Linear scan over all constants. The long argument is compared with the int value, so a
        // value outside int range never matches. An unknown value returns null rather than
        // throwing, and callers must check for it.
        final ExitStatus[] values = ExitStatus.values();
        for ( int i = 0; i < values.length; i++ )
        {
            if( values[ i ].getExitValue() == exitValue )
            {
                return values[ i ];
            }
        }
        return null; 
    }

}

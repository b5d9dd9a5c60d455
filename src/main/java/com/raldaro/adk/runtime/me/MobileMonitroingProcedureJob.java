/*
 * Runs a procedure on a recurring mobile monitoring schedule over the auxiliary connection and
 * sends each result to the cloud store. The job keeps its own schedule in nextScheduledTime. The
 * constructor sets it from the initial delay. After each run, the finally block in doJob advances
 * it through the procedure's next cloud execution time and requeues the job. If no further time
 * exists, the job cannot be rescheduled or mobile monitoring is off, the job marks itself
 * cancelled instead. Execution passes this job as the handler, so results arrive in
 * doHandleProcedureResult. The owner can move the next run through reschedule.
 */
package com.raldaro.adk.runtime.me;

import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ProcedureMobileMonitoringComponent;
import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleType;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureExecutionKey;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.procedure.RuleEvaluation;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

public class MobileMonitroingProcedureJob extends AuxiliaryCapableJob{

    private static final Log log = new Log(MobileMonitroingProcedureJob.class);
    
    protected final Arguments          arguments;
    
    protected final ProcedureExecutionKey procedureExecutionKey;
    
    private long nextScheduledTime = 0L;    
	
    public MobileMonitroingProcedureJob(JobOwner pJobOwner, Procedure pProcedure) {
		// The first delay is the procedure's time until its next cloud execution.
		this(pJobOwner, pProcedure, pProcedure.timeUntilNextCloudExecution());
	}
    
    MobileMonitroingProcedureJob(JobOwner pJobOwner, Procedure pProcedure, long pExecutionDelay) {
        super(pJobOwner, pProcedure, pExecutionDelay);
        
        // Each job gets its own arguments carrying the mobile monitoring mark.
        arguments = Arguments.createEmptyArguments();
        arguments.putMobileMonitoringArgument();
        
        // The override below always returns true, so this flag is always added.
        if(isRunOnAuxiliary())
            arguments.putArgument("_useAuxiliaryConnection", "true");
        
        // Absolute time in milliseconds, used as the base for each following schedule step.
        nextScheduledTime = System.currentTimeMillis() + pExecutionDelay;
        procedureExecutionKey = new ProcedureExecutionKey(getProcedure(), arguments);
        setName(getJobOwner().getShortName() + ".MobileMonitroingProcedureJob(" + pProcedure.getProcedureName() + ")");
        
        if(log.isDebug())
            log.debug(this);
    }
    
    @Override
    public boolean isRunOnAuxiliary(){
        return true;
    }
    
    public ProcedureExecutionKey getProcedureExecutionKey(){
        return procedureExecutionKey;
    }


	@Override
	boolean isProcedureEnabledForJobType() {
		return getProcedure().isRunForMobileMonitoring();
	}
	
	/**
	 * Advances from the current scheduled time rather than from now.
	 */
	public void reschedule(){
        reschedule(getNextExecutionTime(nextScheduledTime));
    }
    
    void reschedule(long executionTime){
    	if(executionTime == 0L && log.isWarn())
    		log.warn("attempted to reschedule " + this + " with zero execution time.");
    	// Long.MAX_VALUE is the no-next-time marker; in that case the job stays unscheduled and
    	// nextScheduledTime keeps its old value.
    	if(executionTime == Long.MAX_VALUE) 
        { // no next execution time, so don't reschedule
            if(log.isDebug())
                log.debug(this + " finished running; no background schedule or disabled");
        }
        else
        {
            nextScheduledTime = executionTime;
            rescheduleJob(nextScheduledTime);
            if(log.isDebug())
                log.debug(this + " rescheduled to run at " + TimeUtils.toDeveloperDateTimeString(nextScheduledTime));
        }
    }
    
    @Override
    public void doJob(){
    	

        // This return comes before the try block, so a disconnected owner gets no requeue from
        // this run.
        if(getJobOwner().getState() != MonitoredEntityState.CONNECTED)
        {
            if(log.isDebug())
                log.debug(this + " skip execution because ME is not connected");
            return;
        }
        final long now = System.currentTimeMillis();
        try
        {
        	if(log.isDebug())
        		log.debug(this + " execute");
        	
        	if(getJobOwner().isMobileMonitoringEnabled()) {
	            // create result with MobileMonitoring timestamp (whole minute)
	            final long timestamp = (now/60000)*60000;
	            
	            // The returned result is not used here; it reaches doHandleProcedureResult because
	            // this job is the handler.
	            getProcedure().execute(
	                arguments, // MobileMonitoring flag already be set
	                null, // persist result
	                this, // result handler
	                timestamp, // MobileMonitoring timestamp
	                null, // createdData
	                RuleEvaluation.SKIPPED, // rule evaluation
	                Failure.IS_NOISY, // error reporting disposition
	                RateReExecution.ALLOWED, // rate re-execution
	                getTimeWaiting(), // queue time
	                getOverrideTimeout());
	            
        		// clean up expired procedure history data held in memory
        		getJobOwner().clearExpiredProcedureHistoryMemoryData();
        	}
        }
        finally
        {
            // A cancelled job is neither advanced nor requeued.
            if(isCancelled())
                return;
            
            // Stepping from the previous scheduled time keeps a fixed cadence even when a run
            // starts late.
            nextScheduledTime = getNextExecutionTime(nextScheduledTime);

            final boolean cloudEnabled = getJobOwner().isMobileMonitoringEnabled();
            if(isReschedulable() && (nextScheduledTime != Long.MAX_VALUE) && cloudEnabled) {
            	// prevent this job from running again immediately
                final long now2 = System.currentTimeMillis();
                    final ScheduleConfiguration pcc;
                    // If the next time falls within one second of now2, it becomes now (the start
                    // of this run) plus the interval of an interval schedule. Otherwise it becomes
                    // now plus 3,600,000 ms.
                    if(nextScheduledTime < now2 + 1000L) {
                        final long wrongTime = nextScheduledTime;
                        nextScheduledTime = now + 3600000L;  // default 1 hour
                        final ProcedureMobileMonitoringComponent procedureCloudComponent = (ProcedureMobileMonitoringComponent) getProcedure().getRuntimeDefinition().getComponent(ComponentType.PROCEDURE_MOBILE_MONITORING);
                        if((procedureCloudComponent != null) && ((pcc = procedureCloudComponent.getSchedule()) != null) && (pcc.getScheduleType() == ScheduleType.INTERVAL)) {
                            nextScheduledTime = now + ((IntervalScheduleConfiguration)pcc).getInterval();
                        }
                        log.warn("Procedure " + getProcedure().getProcedureName() + " scheduled to run too soon (" + TimeUtils.toDeveloperDateTimeString((wrongTime)) + ") ; rescheduled to " + TimeUtils.toDeveloperDateTimeString(nextScheduledTime));
                    }
                    requeueJob(nextScheduledTime);
                    if(log.isDebug())
                        log.debug(this + " queued to run @ " + TimeUtils.toDeveloperDateTimeString(nextScheduledTime));
            }
            else if (!cloudEnabled) 
                wasCancelled("Cloud disabled");
            else
                wasCancelled("Cloud job: ME unavailable");
        } 
    }
    
    private long getNextExecutionTime(long prevTime){        
        // Long.MAX_VALUE from here means there is no further run.
        return getProcedure().getNextCloudExecutionTime(prevTime);
    }
    

    @Override
    public boolean doHandleProcedureResult(DefinitionPath procedurePath, ProcedureResult procedureResult,
            com.raldaro.adk.data.Arguments arguments, Procedure procedure) {
        if(log.isDebug())
            log.debug(this + ".handleProcedureResult(" + procedureResult + ") - persisted");
        // Every result is saved to the cloud, and the method always returns true.
        getJobOwner().saveResultToCloud(procedureResult, procedure, arguments, true);
        return true;
    }
}

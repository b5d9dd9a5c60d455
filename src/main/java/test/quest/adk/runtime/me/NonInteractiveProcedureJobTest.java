/*
 * Exercises NonInteractiveProcedureJob against mocks of its job owner, its procedure and one
 * shared procedure result. Setup builds a fresh job for each test; the constructor's reads of the
 * definition path and the arguments are expected exactly once. testHandleResults checks that a
 * result handed to the job while the owner is CONNECTED is saved through the owner once. The two
 * timeout tests run the same job three times, with each result reporting an execution failure with
 * the message "timeout", and check the run time the job picks after each run. Before each later
 * run they add new expectations, because the exact-count expectations of the earlier block are
 * used up.
 */
package test.quest.adk.runtime.me;

import com.raldaro.adk.ErrorInformation;
import com.raldaro.adk.comm.ClientNotConnectedException;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.runtime.connection.OnSubscribeConnectionProvider;
import com.raldaro.adk.runtime.me.JobOwner;
import com.raldaro.adk.runtime.me.MonitoredEntityOwner;
import com.raldaro.adk.runtime.me.MonitoredEntityState;
import com.raldaro.adk.runtime.me.NonInteractiveProcedureJob;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureExecutionKey;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.procedure.RuleEvaluation;
import com.raldaro.adk.util.i18n.I18n;

import java.util.Collections;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class NonInteractiveProcedureJobTest extends MockBaseClass {
    /**
     * One shared instance, so the same() matchers below can match by identity what the job passes
     * on.
     */
    private static final DefinitionPath procPath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me1/PACKAGE=pkg1/PROCEDURE=proc1");

    /**
     * JUnit builds a new test-class instance per test method, so these mocks and their
     * expectations do not carry over between tests.
     */
    private JobOwner jobOwner = mock(JobOwner.class);
    private Procedure procedure = mock(Procedure.class);
    private ProcedureResult procedureResult = mock(ProcedureResult.class);
    private NonInteractiveProcedureJob niProcJob;
    
    @Before
    public void before() {
        I18n.getInstance().initialize();

        // Setup expectations use allowing for values the job may read any number of times, and one
        // only for the path and arguments.
        context.checking(new EnhancedExpectations() {{
            one(procedure).getDefinitionPath();
                will(returnValue(procPath));

            one(procedure).getArguments();
                will(returnValue(Collections.EMPTY_MAP));
            
            allowing(jobOwner).getShortName();
                will(returnValue("me1"));

            allowing(procedure).getProcedureName();
                will(returnValue("proc1"));

            allowing(procedure).getTimeUntilFirstExecution();
            	// Delay of 1000 ms before the first execution.
            	will(returnValue(1000L));
            
            allowing(procedure).isUsingAuxiliaryConnection();
            	retFalse();
            
            allowing(procedure).isRescheduledDueToSubscription();
            	retTrue();
            
            // Any subscription lookup returns null.
            allowing(jobOwner).findProcedureSubscriptions(with(any(ProcedureExecutionKey.class)));
            	retNull();
        }});
        niProcJob = new NonInteractiveProcedureJob(jobOwner, procedure, Boolean.TRUE);
    }

    @Test
    public void testHandleResults() throws ClientNotConnectedException {
        // Has no expectations of its own; the owner only hands it back.
        final MonitoredEntityOwner meOwner = mock(MonitoredEntityOwner.class);
        context.checking(new EnhancedExpectations() {{
        	allowing(procedureResult).getFinishTime();
            	ret(1000);
            
            allowing(procedure).getMinimumPersistencePeriod();
            	ret(1000);
            
            allowing(procedure).isEnabledForBackground();
            	retTrue();
            
            allowing(procedure).isRescheduledDueToSubscription();
        		retTrue();
            
        	allowing(jobOwner).getMonitoredEntityOwner();
            	ret(meOwner);
        	
            // The jobOwner will be checked for connected state.
            allowing(jobOwner).getState();
                ret(MonitoredEntityState.CONNECTED);
        	
            // Save the result.
            one(jobOwner).saveResultToAll(with(same(procPath)), with(same(procedureResult)),
                    with(any(Arguments.class)), with(same(procedure)));
        }});

        niProcJob.handleProcedureResult(procPath, procedureResult, Arguments.EMPTY_ARGUMENTS, procedure);
    }
    
    @Test
    public void testTimeout() {  	
    	// Times are absolute epoch milliseconds: nextTime1 is now plus 15 s, and nextTime2 is now
    	// plus 30 s.
    	final long nextTime1 = System.currentTimeMillis() + 15000;
    	final long nextTime2 = nextTime1 + 15000;
    	
        context.checking(new EnhancedExpectations() {{
            allowing(jobOwner).getState();
                ret(MonitoredEntityState.CONNECTED);
        	
            allowing(jobOwner).getRecentProcedureResult(with(any(ProcedureExecutionKey.class)));
            	retNull();
            	
            allowing(jobOwner).clearExpiredProcedureHistoryMemoryData();
            
            // The maximum comes back as the string "2"; timeoutRescheduleTime returns null
            // throughout this test.
            allowing(jobOwner).getProperty("timeoutMaximum");
            	ret("2");
            
            allowing(jobOwner).getProperty("timeoutRescheduleTime");
            	retNull();
            	
            allowing(procedure).isRunInBackground();
            	retTrue();
            	
            allowing(procedure).isEnabledForBackground();
            	retTrue();
            	
            allowing(procedure).isRescheduledDueToSubscription();
            	retTrue();
            	
            // Every execution, whatever its arguments, returns the same mocked result.
            allowing(procedure).execute(with(any(Arguments.class)),
                    with(any(Boolean.class)),
                    with(any(ProcedureResultHandler.class)),
                    with(any(Long.class)),
                    with(any(OnSubscribeConnectionProvider.class)),
                    with(any(RuleEvaluation.class)),
                    with(any(Failure.class)),
                    with(any(RateReExecution.class)),
                    with(any(Long.class)),
                    withAnyLong());
                ret(procedureResult);
                
            // Each run reads the result's error information exactly twice; each read returns an
            // EXECUTION_FAILURE carrying "timeout".
            two(procedureResult).getErrorInformation();
            	ret(new ErrorInformation(ExitStatus.EXECUTION_FAILURE, "timeout"));
            
            // Expected exactly once per run, with any time argument.
            one(procedure).getNextBackgroundExecutionTime(with(any(Long.class)));
            	ret(new Long(nextTime1));
            
            one(procedure).timeUntilNextBackgroundExecution();
            	ret(new Long(15000));
            
            allowing(procedure).isDisabledByOnErrorAction();
            	retFalse();
            
            allowing(procedure).getDisplayName();
            	ret("Test");
        }});

        // First timeout, within the maximum of 2, so the job should take the procedure's next
        // background time.
        niProcJob.runJob();
        
        // Compared as Date values so a failure prints readable times.
        assertEquals("Wrong next run time:", new Date(nextTime1), new Date(niProcJob.getRunAtTime()));
        
        // Check the second one
        
        context.checking(new EnhancedExpectations() {{
            // Fresh counts for the second run; the first block's two and one expectations are now
            // used up.
            two(procedureResult).getErrorInformation();
            	ret(new ErrorInformation(ExitStatus.EXECUTION_FAILURE, "timeout"));

            one(procedure).timeUntilNextBackgroundExecution();
            	ret(new Long(15000));

            one(procedure).getNextBackgroundExecutionTime(with(any(Long.class)));
            	ret(new Long(nextTime2));
        }});
        
        niProcJob.runJob();
        
        // Second timeout, still within the maximum, lands on nextTime2.
        assertEquals("Wrong next run time:", new Date(nextTime2), new Date(niProcJob.getRunAtTime()));

        // Run again, past the timeout maximum.
        
        context.checking(new EnhancedExpectations() {{
            two(procedureResult).getErrorInformation();
            	ret(new ErrorInformation(ExitStatus.EXECUTION_FAILURE, "timeout"));

            one(procedure).timeUntilNextBackgroundExecution();
            	ret(new Long(15000));

            // Still read once, but this run's result is checked below against a fixed one-hour
            // offset, not against nextTime2.
            one(procedure).getNextBackgroundExecutionTime(with(any(Long.class)));
            	ret(new Long(nextTime2));
        }});
        
        niProcJob.runJob();
        
        // We expect the next run time to be 3600 seconds away
        long diff = niProcJob.getRunAtTime() - System.currentTimeMillis() - 3600000;
        assertTrue("Wrong next run time; expected it to 1 one hour:", Math.abs(diff) < 60000);
    }
    
    @Test
    public void testTimeout2() {  	
    	// Interval of 2 days = 172,800,000 ms, computed in int arithmetic but still below the int
    	// limit; nextTime1, nextTime2 and nextTime3 are 2, 4 and 6 days out.
    	final long nextTime1 = System.currentTimeMillis() + 2*24*60*60*1000;
    	final long nextTime2 = nextTime1 + 2*24*60*60*1000;
    	final long nextTime3 = nextTime2 + 2*24*60*60*1000;
    	
        context.checking(new EnhancedExpectations() {{
            allowing(jobOwner).getState();
                ret(MonitoredEntityState.CONNECTED);
        	
            allowing(jobOwner).getRecentProcedureResult(with(any(ProcedureExecutionKey.class)));
            	retNull();
            	
            allowing(jobOwner).clearExpiredProcedureHistoryMemoryData();
            
            // Same maximum of 2 and null reschedule time as testTimeout; only the interval
            // differs.
            allowing(jobOwner).getProperty("timeoutMaximum");
            	ret("2");
            
            allowing(jobOwner).getProperty("timeoutRescheduleTime");
            	retNull();
            	
            allowing(procedure).isRunInBackground();
            	retTrue();
            	
            allowing(procedure).isRescheduledDueToSubscription();
        		retTrue();
            	
            allowing(procedure).isEnabledForBackground();
            	retTrue();
            	
            allowing(procedure).execute(with(any(Arguments.class)),
                    with(any(Boolean.class)),
                    with(any(ProcedureResultHandler.class)),
                    with(any(Long.class)),
                    with(any(OnSubscribeConnectionProvider.class)),
                    with(any(RuleEvaluation.class)),
                    with(any(Failure.class)),
                    with(any(RateReExecution.class)),
                    with(any(Long.class)),
                    withAnyLong());
                ret(procedureResult);
                
            two(procedureResult).getErrorInformation();
            	ret(new ErrorInformation(ExitStatus.EXECUTION_FAILURE, "timeout"));
            
            one(procedure).getNextBackgroundExecutionTime(with(any(Long.class)));
            	ret(new Long(nextTime1));
            
            one(procedure).timeUntilNextBackgroundExecution();
            	ret(new Long(2*24*60*60*1000));
            
            allowing(procedure).isDisabledByOnErrorAction();
            	retFalse();
            	
            allowing(procedure).getDisplayName();
            	ret("Test");
        }});

        // First timeout stays on the procedure's schedule, at nextTime1.
        niProcJob.runJob();
        
        assertEquals("Wrong next run time:", new Date(nextTime1), new Date(niProcJob.getRunAtTime()));
        
        // Check the second one
        
        context.checking(new EnhancedExpectations() {{
            // Second-run expectations, replacing the used-up counts of the first block.
            two(procedureResult).getErrorInformation();
            	ret(new ErrorInformation(ExitStatus.EXECUTION_FAILURE, "timeout"));

            one(procedure).timeUntilNextBackgroundExecution();
            	ret(new Long(2*24*60*60*1000));

            one(procedure).getNextBackgroundExecutionTime(with(any(Long.class)));
            	ret(new Long(nextTime2));
        }});
        
        niProcJob.runJob();
        
        assertEquals("Wrong next run time:", new Date(nextTime2), new Date(niProcJob.getRunAtTime()));

        // Run again, past the timeout maximum.
        
        context.checking(new EnhancedExpectations() {{
            // Third run, past the maximum of 2.
            two(procedureResult).getErrorInformation();
            	ret(new ErrorInformation(ExitStatus.EXECUTION_FAILURE, "timeout"));

            one(procedure).timeUntilNextBackgroundExecution();
            	ret(new Long(2*24*60*60*1000));

            one(procedure).getNextBackgroundExecutionTime(with(any(Long.class)));
            	ret(new Long(nextTime3));
        }});
        
        niProcJob.runJob();
        
        // We expect the next run time to be 6 days away
        long diff = niProcJob.getRunAtTime() - System.currentTimeMillis() - 3*2*24*60*60*1000;
        assertTrue("Wrong next run time; expected it to 6 days hence but got  " + new Date(niProcJob.getRunAtTime()), Math.abs(diff) < 60000);
    }
 }

/*
 * Tests the job that runs a procedure on an SSR schedule, using jMock mocks for the job owner and
 * the procedure. The set-up fixes the procedure's name, path and arguments and the owner's short
 * name, then builds a fresh job for each test. Later tests add expectations for one of two entry
 * points. doJob covers the state and SSR checks, a single execute call, history cleanup and the
 * next run time. handleProcedureResult covers saving to SSR and, when flagged, to the health
 * check. A separate test compares TimeUtils.calculateExecutionDelay with the next wall-clock
 * boundary worked out by a Calendar.
 */
package test.quest.adk.runtime.me;

import com.raldaro.adk.comm.ClientNotConnectedException;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ProcedureLTHComponent;
import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.connection.OnSubscribeConnectionProvider;
import com.raldaro.adk.runtime.me.JobOwner;
import com.raldaro.adk.runtime.me.MonitoredEntityState;
import com.raldaro.adk.runtime.me.SSRProcedureJob;
import com.raldaro.adk.runtime.procedure.Failure;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureExecutionKey;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.ProcedureResultHandler;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.procedure.RuleEvaluation;
import com.raldaro.adk.runtime.service.concurrency.JobPriority;
import com.raldaro.adk.util.TimeUtils;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class SSRProcedureJobTest extends MockBaseClass
{
    private final JobOwner mockJobOwner = context.mock(JobOwner.class);
    private final Procedure mockProcedure = context.mock(Procedure.class);
    private final DefinitionPath path = new DefinitionPath("/AGENT/MONITORED_ENTITY=Me1/PACKAGE=Pkg1/PROCEDURE=Proc1");
    private final Map<String, Argument> args = new HashMap<String, Argument>();
    /**
     * putSSRArgument marks these arguments for SSR. This same instance is passed to
     * handleProcedureResult and expected in saveResultToSSR, so the match rests on it.
     */
    private final Arguments arguments = Arguments.createArguments(new HashMap()).putSSRArgument();
    /**
     * Built from the same path, argument map and arguments the job sees, so
     * testGetProcedureExecutionKey passes only if the job's key is equal to this one.
     */
    private final ProcedureExecutionKey key = new ProcedureExecutionKey(path, args, arguments);

    private SSRProcedureJob job;
    private ProcedureResult mockProcedureResult;


    @Before
    public void before()
    {
        // Inside the anonymous expectations initializer, "this" is the expectations object, so the
        // test instance is captured to reach its fields.
        final SSRProcedureJobTest test = this;
        context.checking(new EnhancedExpectations()
        {
            {
                allowing(mockProcedure).getProcedureName();
                will(returnValue(test.path.getDefinitionName()));

                allowing(mockProcedure).getDefinitionPath();
                will(returnValue(test.path));

                // Declared oneOf, so the constructor may ask for the delay to the next SSR run
                // only once. 3600000 ms is one hour.
                oneOf(mockProcedure).timeUntilNextSSRExecution();
                will(returnValue(3600000L));



                allowing(mockProcedure).getArguments();
                will(returnValue(test.args));

                allowing(mockJobOwner).getShortName();
                will(returnValue("shortname"));
            }
        });

        // Built after the expectations are registered, so the calls the constructor makes are
        // matched.
        job = new SSRProcedureJob(mockJobOwner, mockProcedure);
    }

    @Test
    public void testConstructor()
    {
        assertEquals("", job.getName(), "shortname.SSRProcJob(proc1)");
        assertEquals("", job.getPriority(), JobPriority.LOWEST);
    }

    @Test
    public void testGetProcedureExecutionKey()
    {
        assertEquals("", job.getProcedureExecutionKey(), key);
    }

    @Test
    public void testDoJob()
    {
        // Adds to the set-up expectations. Queries doJob may repeat are allowed, while execute,
        // the history cleanup, the next-time lookup and the on-error check may each happen only
        // once.
        context.checking(new EnhancedExpectations()
        {
            {
                allowing(mockJobOwner).getState();
                will(returnValue(MonitoredEntityState.CONNECTED));

                allowing(mockJobOwner).getAuxiliaryTimeout();
                ret(0L);

                allowing(mockJobOwner).getRecentProcedureResult(with(any(ProcedureExecutionKey.class)));
                will(returnValue(null));

                allowing(mockJobOwner).isSSREnabled();
                retTrue();

                allowing(mockProcedure).isRunForSSR();
                retTrue();

                // execute is matched with any value for each of its ten parameters. Only the
                // number of calls is checked.
                oneOf(mockProcedure).execute(with(any(Arguments.class)), with(any(Boolean.class)),
                    with(any(ProcedureResultHandler.class)), with(any(Long.class)),
                    with(any(OnSubscribeConnectionProvider.class)), with(any(RuleEvaluation.class)),
                    with(any(Failure.class)), with(any(RateReExecution.class)), with(any(Long.class)),
                    withAnyLong());

                oneOf(mockJobOwner).clearExpiredProcedureHistoryMemoryData();

                oneOf(mockProcedure).getNextSSRExecutionTime(with(any(Long.class)));
                // An absolute time one hour (3,600,000 ms) ahead of now. testWrongTimeIsFixed
                // returns the bare 3,600,000 instead, which lies long in the past.
                will(returnValue(new Long(System.currentTimeMillis() + (60 * 60 * 1000))));

                oneOf(mockProcedure).isDisabledByOnErrorAction();
                will(returnValue(Boolean.FALSE));

                allowing(mockProcedure).isSSRDataSavedToLucy();
                will(returnValue(false));
            }
        });

        job.doJob();
        // Only exercises the getter after a run; nothing is asserted.
        job.getRunAtTime();
    }

    @Test
    public void testHandleProcedureResult() throws ClientNotConnectedException
    {
        mockProcedureResult = context.mock(ProcedureResult.class);
        final SSRProcedureJobTest test = this;
        context.checking(new EnhancedExpectations()
        {
            {
                allowing(mockProcedure).isSSRDataSavedToLucy();
                retFalse();

                allowing(mockProcedure).isRunForSSR();
                retTrue();

                // A connected owner with SSR enabled must receive exactly one SSR save, with the
                // same result, procedure and arguments and the flag true.
                oneOf(mockJobOwner).saveResultToSSR(test.mockProcedureResult, test.mockProcedure, test.arguments, true);

                oneOf(mockJobOwner).getState();
                ret(MonitoredEntityState.CONNECTED);
            }
        });
        job.handleProcedureResult(path, mockProcedureResult, arguments, mockProcedure);
    }


    @Test
    public void testScheduling()
    {
        //remember timestamp for the test
        Calendar calendar = Calendar.getInstance();

        // test 0 scheduling
        long timeUntilCanRun = TimeUtils.calculateExecutionDelay(0);
        // A zero interval should give a delay of at most one minute.
        assertTrue("Wrong time until can run;", 0 <= timeUntilCanRun && timeUntilCanRun <= 60000);

        // test minute above
        testSchedulingByMinutes(calendar, 5);
        testSchedulingByMinutes(calendar, 10);
        testSchedulingByMinutes(calendar, 15);
        testSchedulingByMinutes(calendar, 30);

        // test minute at adjustment time
        timeUntilCanRun = TimeUtils.calculateExecutionDelay(35 * 60 * 1000);
        // For a 35-minute interval, the delay must fall within a minute of the interval itself.
        assertTrue("Wrong time until can run;", 34 * 60 * 1000 <= timeUntilCanRun
            && timeUntilCanRun <= 36 * 60 * 1000);

        // test minute below
        timeUntilCanRun = TimeUtils.calculateExecutionDelay(17 * 60 * 1000);
        // The same one-minute margin applies to a 17-minute interval.
        assertTrue("Wrong time until can run;", (16 * 60 * 1000) <= timeUntilCanRun
            && timeUntilCanRun <= 18 * 60 * 1000);

        // test hour above
        testSchedulingByHour(calendar, 6);
        testSchedulingByHour(calendar, 12);
        testSchedulingByHour(calendar, 24);

        // test hour at adjustment time
        timeUntilCanRun = TimeUtils.calculateExecutionDelay(5 * 60 * 60 * 1000);
        // For a 5-hour interval, the delay must fall within an hour of the interval.
        assertTrue("Wrong time until can run;", 4 * 60 * 60 * 1000 <= timeUntilCanRun
            && timeUntilCanRun <= 6 * 60 * 60 * 1000);

        // test hour below
        timeUntilCanRun = TimeUtils.calculateExecutionDelay(17 * 60 * 60 * 1000);
        // The same one-hour margin applies to a 17-hour interval.
        assertTrue("Wrong time until can run;", 16 * 60 * 60 * 1000 <= timeUntilCanRun
            && timeUntilCanRun <= 18 * 60 * 60 * 1000);
    }

    /**
     * Finds the next wall-clock minute that is a multiple of minutes and strictly after the
     * current minute. At 10:07:42 with 5, minute 7 steps to 10, giving 10:10:00 and an expected
     * delay of 2 min 18 s. At 10:10:30, minute 10 is bumped to 11 and then steps to 15.
     */
    private void testSchedulingByMinutes(final Calendar calendar, final long minutes)
    {
        long now = System.currentTimeMillis();
        long timeUntilCanRun = TimeUtils.calculateExecutionDelay(60 * 1000 * minutes);
        calendar.setTimeInMillis(now);
        // clear seconds and millisecond
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        //find next suitable minute
        int calcMinutes = calendar.get(Calendar.MINUTE);
        if (calcMinutes % minutes == 0)
        {
            ++calcMinutes;
        }
        while (calcMinutes % minutes != 0)
        {
            calcMinutes++;

        }
        // A result of 60 is accepted because Calendar is lenient by default and rolls it into
        // minute 0 of the next hour.
        calendar.set(Calendar.MINUTE, calcMinutes);
        // get SSR time
        long time = calendar.getTimeInMillis();
        // check the difference between schedule based on predicted SSR execution time and actual SSR execution time
        assertEquals("Wrong time until can run;", time - now, timeUntilCanRun, 60.0);
    }

    /**
     * Finds the next hour that is a multiple of hours and strictly after the current hour, with
     * minutes cleared. At 14:20 with 6, hour 14 steps to 18, giving 18:00. With 24, any hour,
     * including 0 after its bump to 1, steps to 24. Lenient Calendar rolls that to the next
     * midnight.
     */
    private void testSchedulingByHour(final Calendar calendar, final long hours)
    {
        long now = System.currentTimeMillis();
        long timeUntilCanRun = TimeUtils.calculateExecutionDelay(60 * 60 * 1000 * hours);
        calendar.setTimeInMillis(now);
        // clear millisecond, seconds and minute
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        //find next suitable hour
        int calcHours = calendar.get(Calendar.HOUR_OF_DAY);
        if (calcHours % hours == 0)
        {
            ++calcHours;
        }
        while (calcHours % hours != 0)
        {
            calcHours++;
        }
        calendar.set(Calendar.HOUR_OF_DAY, calcHours);
        // get SSR time
        long time = calendar.getTimeInMillis();
        // check the difference between schedule based on predicted SSR execution time and actual SSR execution time
        long diff = time - now;
        assertEquals("Wrong time until can run;", diff, timeUntilCanRun, 60.0);
    }

    /**
     * Covers a next SSR time that lies in the past. The job is expected to read the SSR
     * component's schedule, a 60,000 ms interval, from the procedure's runtime definition. It must
     * then set a run time between now and two minutes later.
     */
    @Test
    public void testWrongTimeIsFixed()
    {
    	final RuntimeDefinition procedureRuntimeDefinition = mock(RuntimeDefinition.class);
    	final ProcedureLTHComponent procedureLTHComponent = mock(ProcedureLTHComponent.class);
    	final IntervalScheduleConfiguration intervalSchedule = new IntervalScheduleConfiguration(60 * 1000L);
    	
    	context.checking(new EnhancedExpectations()
    	{
    		{

    			allowing(mockJobOwner).getState();
    			will(returnValue(MonitoredEntityState.CONNECTED));

    			allowing(mockJobOwner).getAuxiliaryTimeout();
    			ret(0L);

    			allowing(mockJobOwner).getRecentProcedureResult(with(any(ProcedureExecutionKey.class)));
    			will(returnValue(null));

    			allowing(mockJobOwner).isSSREnabled();
    			retTrue();

    			oneOf(mockProcedure).execute(with(any(Arguments.class)), with(any(Boolean.class)),
    					with(any(ProcedureResultHandler.class)), with(any(Long.class)),
    					with(any(OnSubscribeConnectionProvider.class)), with(any(RuleEvaluation.class)),
    					with(any(Failure.class)), with(any(RateReExecution.class)), with(any(Long.class)),
    					withAnyLong());

    			oneOf(mockProcedure).isDisabledByOnErrorAction();
    			will(returnValue(Boolean.FALSE));

    			oneOf(mockJobOwner).clearExpiredProcedureHistoryMemoryData();

    			oneOf(mockProcedure).isRunForSSR();
    			retTrue();

    			oneOf(mockProcedure).getNextSSRExecutionTime(with(any(Long.class)));
    			// Read as an absolute time, this is one hour after the epoch, so it lies long
    			// before now.
    			will(returnValue(new Long(60 * 60 * 1000)));

    			oneOf(mockProcedure).getRuntimeDefinition();
    			ret(procedureRuntimeDefinition);

    			oneOf(procedureRuntimeDefinition).getComponent(ComponentType.PROCEDURE_SSR);
    			ret(procedureLTHComponent);

    			oneOf(procedureLTHComponent).getSchedule();
    			ret(intervalSchedule);

    		}
    	});

    	job.doJob();

    	// Taken after doJob returns, so the check requires a run time later than the end of the
    	// run.
    	long now = System.currentTimeMillis();

    	long runAtTime = job.getRunAtTime();
    	assertTrue("Wrong adjusted time", (runAtTime > now) && (runAtTime < (now + (2 * 60 * 1000))));
    }

    /**
     * When the procedure reports its SSR data as saved, the result must also go to the health
     * check once, with the flag false, on top of the usual SSR save.
     */
    @Test
    public void testSSRDataSavedToLucy() throws ClientNotConnectedException
    {
        mockProcedureResult = mock(ProcedureResult.class);
        final SSRProcedureJobTest test = this;
        checking(new EnhancedExpectations()
        {
            {
                allowing(mockProcedure).isSSRDataSavedToLucy();
                retTrue();

                oneOf(mockProcedure).isRunForSSR();
                retTrue();

                oneOf(mockJobOwner).saveResultToSSR(test.mockProcedureResult, test.mockProcedure, test.arguments, true);
                // extra call to save the result to the health check
                oneOf(mockJobOwner).saveResultToHealthCheck(test.mockProcedureResult, test.mockProcedure, test.arguments, false);

                oneOf(mockJobOwner).getState();
                ret(MonitoredEntityState.CONNECTED);
            }
        });
        job.handleProcedureResult(path, mockProcedureResult, arguments, mockProcedure);
    }
}

/*
 * Exercises HealthCheckProcedureJob against jMock mocks of its owner and procedure: its name and
 * priority, the execution key it builds, one doJob run, result handling, and the delay arithmetic
 * of TimeUtils.calculateExecutionDelay. The shared setup allows the procedure's name, path and
 * argument getters and the owner's short name. It also expects the constructor to ask exactly once
 * for the time until the next health check. Each test layers its own expectations on top, and
 * jMock fails a test on any call it does not list.
 */
package test.quest.adk.runtime.me;

import com.raldaro.adk.comm.ClientNotConnectedException;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.LucyScheduleComponent;
import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.connection.OnSubscribeConnectionProvider;
import com.raldaro.adk.runtime.me.HealthCheckProcedureJob;
import com.raldaro.adk.runtime.me.JobOwner;
import com.raldaro.adk.runtime.me.MonitoredEntityState;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

@SuppressWarnings("unchecked")
public class LucyProcedureJobTest extends MockBaseClass {

	private final JobOwner mockJobOwner = context.mock(JobOwner.class);
	private final Procedure mockProcedure = context.mock(Procedure.class);
	private final DefinitionPath path = new DefinitionPath(
			"/AGENT/MONITORED_ENTITY=Me1/PACKAGE=Pkg1/PROCEDURE=Proc1");
	/**
	 * Empty map returned by the mocked getArguments; the same instance builds key, so both sides
	 * hold the same argument map.
	 */
	private final Map<String, Argument> args = new HashMap<String, Argument>();
	/**
	 * Empty string arguments marked as health-check arguments, matching what the job is expected
	 * to place in its execution key.
	 */
	private final Arguments arguments = Arguments.createArguments(new HashMap<String, String>()).putHealthCheckArgument();
	/**
	 * Built from the path, argument map and arguments the job can read from the mocked procedure,
	 * so the equality in testGetProcedureExecutionKey shows the job derives its key from those
	 * sources.
	 */
	private final ProcedureExecutionKey key = new ProcedureExecutionKey(path,
			args, arguments);

	private HealthCheckProcedureJob job;
	private ProcedureResult mockProcedureResult;

	@Before
	public void before() {
		context.checking(new EnhancedExpectations() {
			{
				allowing(mockProcedure).getProcedureName();
				will(returnValue(path.getDefinitionName()));
				allowing(mockProcedure).getDefinitionPath();
				will(returnValue(path));
				// Must be called exactly once during construction; the answer is one hour in
				// milliseconds.
				oneOf(mockProcedure).timeUntilNextHealthCheckExecution();
				will(returnValue(new Long(60 * 60 * 1000L)));
				allowing(mockProcedure).getArguments();
				will(returnValue(args));
				allowing(mockJobOwner).getShortName();
				will(returnValue("shortname"));
			}
		});
		job = new HealthCheckProcedureJob(mockJobOwner, mockProcedure);
	}

	@Test
	public void testConstructor() {
		assertEquals("Wrong job name", "shortname.HealthCheckProcJob(proc1)",
				job.getName());
		assertEquals("Wrong priority", JobPriority.LOWEST, job.getPriority());
	}

	@Test
	public void testGetProcedureExecutionKey() {
		assertEquals("Wrong procedure execution key", key,
				job.getProcedureExecutionKey());
	}

	@Test
	public void testDoJob() {
		// Here the next health-check time is an hour ahead. execute,
		// clearExpiredProcedureHistoryMemoryData and getNextHealthCheckExecutionTime are each
		// expected once. getRuntimeDefinition is not listed, so reaching the schedule lookup used
		// in testWrongTimeIsFixed would fail this test.
		context.checking(new EnhancedExpectations() {
			{
				allowing(mockJobOwner).getState();
				will(returnValue(MonitoredEntityState.CONNECTED));
				allowing(mockJobOwner).getRecentProcedureResult(
						with(any(ProcedureExecutionKey.class)));
				// null means no recent result is on record for the key.
				will(returnValue(null));
				allowing(mockJobOwner).isHealthCheckEnabled();
				retTrue();
				allowing(mockJobOwner).getAuxiliaryTimeout();
				ret(0L);
				allowing(mockJobOwner).getState();
				ret(MonitoredEntityState.CONNECTED);
				// Ten matchers for the ten parameters of execute; withAnyLong covers the last one.
				oneOf(mockProcedure).execute(
						with(any(Arguments.class)),
						with(any(Boolean.class)),
						with(any(ProcedureResultHandler.class)),
						with(any(Long.class)),
						with(any(OnSubscribeConnectionProvider.class)),
						with(any(RuleEvaluation.class)),
						with(any(Failure.class)),
						with(any(RateReExecution.class)),
						with(any(Long.class)), withAnyLong());

				oneOf(mockJobOwner).clearExpiredProcedureHistoryMemoryData();
				oneOf(mockProcedure).getNextHealthCheckExecutionTime(
						with(any(Long.class)));
				will(returnValue(new Long(System.currentTimeMillis() + 60 * 60
						* 1000L)));

				oneOf(mockProcedure).isDisabledByOnErrorAction();
				will(returnValue(Boolean.FALSE));
				oneOf(mockProcedure).isSSRDataSavedToLucy();
				will(returnValue(Boolean.FALSE));
				allowing(mockProcedure).isRunForHealthCheck();
				retTrue();
			}
		});

		job.doJob();
		// The returned value is not checked; the call only has to succeed after doJob.
		job.getRunAtTime();
	}

	@Test
	public void testHandleProcedureResult() throws ClientNotConnectedException {
		// This Arguments instance is passed straight to the handler, so the
		// saveResultToHealthCheck expectation below matches that object.
		Arguments arguments = Arguments.createArguments(Collections.<String,String>emptyMap()).putHealthCheckArgument();
		mockProcedureResult = context.mock(ProcedureResult.class);
		context.checking(new EnhancedExpectations() {
			{
				allowing(mockJobOwner).getState();
				ret(MonitoredEntityState.CONNECTED);
				
				// Plain values rather than matchers, so jMock compares each argument with equals;
				// the job must pass true as the last argument for this health-check run.
				oneOf(mockJobOwner).saveResultToHealthCheck(
						mockProcedureResult,
						mockProcedure,
						arguments,
						true);
				allowing(mockProcedure).isRunForHealthCheck();
				retTrue();
			}
		});
		job.handleProcedureResult(path, mockProcedureResult,
				arguments, mockProcedure);
	}

	@Test
	public void testScheduling() {

		// testSchedulingByInternvalBasedOnAdjustment
		Calendar calendar = Calendar.getInstance();
		// With a zero interval the delay must lie between 0 and one minute inclusive.
		long timeUntilCanRun = TimeUtils.calculateExecutionDelay(0L);
		assertTrue("Wrong time until can run;", 0 <= timeUntilCanRun
				&& timeUntilCanRun <= 60000L);
		// testSchedulingByMinutes
		testSchedulingByMinutes(calendar, 5);
		testSchedulingByMinutes(calendar, 10);
		testSchedulingByMinutes(calendar, 15);
		testSchedulingByMinutes(calendar, 30);

		// testSchedulingByInternvalBasedOnAdjustment
		timeUntilCanRun = TimeUtils.calculateExecutionDelay(35 * 60 * 1000L);
		assertTrue("Wrong time until can run;",
				34 * 60 * 1000L <= timeUntilCanRun
						&& timeUntilCanRun <= 36 * 60 * 1000L);

		// testSchedulingByInternvalBasedOnAdjustment
		timeUntilCanRun = TimeUtils.calculateExecutionDelay(17 * 60 * 1000L);
		assertTrue("Wrong time until can run;",
				16 * 60 * 1000L <= timeUntilCanRun
						&& timeUntilCanRun <= 18 * 60 * 1000L);

		// testSchedulingByHour

		testSchedulingByHour(calendar, 6);
		testSchedulingByHour(calendar, 12);
		testSchedulingByHour(calendar, 24);

		// testSchedulingByInternvalBasedOnAdjustment
		timeUntilCanRun = TimeUtils.calculateExecutionDelay(300 * 60 * 1000L);
		assertTrue("Wrong time until can run;",
				4 * 60 * 60 * 1000L <= timeUntilCanRun
						&& timeUntilCanRun <= 6 * 60 * 60 * 1000L);

		// testSchedulingByInternvalBasedOnAdjustment
		timeUntilCanRun = TimeUtils.calculateExecutionDelay(17 * 60 * 60
				* 1000L);
		assertTrue("Wrong time until can run;",
				16 * 60 * 60 * 1000L <= timeUntilCanRun
						&& timeUntilCanRun <= 18 * 60 * 60 * 1000L);

	}

	private void testSchedulingByMinutes(Calendar calendar, long min) {

		long now = System.currentTimeMillis();
		// Expected delay: zero the seconds and milliseconds of now, then move to the next minute
		// that is a multiple of min. Example, min 5 at 10:07:42.500: the base is 10:07:00, minute
		// 7 climbs to 10, the target is 10:10:00 and the delay is 137,500 ms. At minute 10 the +1
		// bump pushes on to 15, so the current boundary is never chosen.
		long timeUntilCanRun = TimeUtils.calculateExecutionDelay(min * 60 * 1000L);

		calendar.setTimeInMillis(now);
		calendar.set(Calendar.MILLISECOND, 0);

		calendar.set(Calendar.SECOND, 0);

		// adjust minute
		int minute = calendar.get(Calendar.MINUTE);

		if (minute % min == 0)
			minute += 1;
		while (minute % min != 0) {
			minute++;
		}

		// A minute past 59, e.g. 57 with min 30 giving 60, relies on the lenient default Calendar
		// rolling over into the next hour.
		calendar.set(Calendar.MINUTE, minute);

		long time = calendar.getTimeInMillis();

		// The delta of 60.0 ms allows for time passing between the clock read here and the one
		// inside calculateExecutionDelay.
		assertEquals("Wrong time until can run;", time - now, timeUntilCanRun,
				60.0);

	}

	private void testSchedulingByHour(Calendar calendar, long hour) {
		long now = System.currentTimeMillis();
		// Same alignment on hours: minutes, seconds and milliseconds are zeroed and the hour
		// climbs to the next multiple of hour. With hour 24 every start lands on hour 24, which
		// the lenient Calendar turns into the next midnight; hour 0 is first bumped to 1 and
		// reaches that same midnight.
		long timeUntilCanRun = TimeUtils.calculateExecutionDelay(hour * 60 * 60 * 1000L);

		calendar.setTimeInMillis(now);
		calendar.set(Calendar.MILLISECOND, 0);

		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);

		// adjust hour
		int hr = calendar.get(Calendar.HOUR_OF_DAY);

		if (hr % hour == 0)
			hr += 1;
		while (hr % hour != 0) {
			hr++;
		}

		calendar.set(Calendar.HOUR_OF_DAY, hr);

		long time = calendar.getTimeInMillis();

		assertEquals("Wrong time until can run;", time - now, timeUntilCanRun,
				60.0);
	}

	@Test
	public void testWrongTimeIsFixed() {
		// getNextHealthCheckExecutionTime answers 3,600,000, an hour after the epoch and so long
		// past. The assertion then requires a run time after now and less than two minutes ahead.
		// That window fits the 60,000 ms interval schedule reached through getRuntimeDefinition,
		// getComponent(LUCY_SCHEDULE) and getSchedule, each expected once.
		final RuntimeDefinition procedureRuntimeDefinition = mock(RuntimeDefinition.class);
		final LucyScheduleComponent lucyScheduleComponent = mock(LucyScheduleComponent.class);
		final IntervalScheduleConfiguration intervalSchedule = new IntervalScheduleConfiguration(60000L);
		
		context.checking(new EnhancedExpectations() {
			{
				allowing(mockJobOwner).getState();
				will(returnValue(MonitoredEntityState.CONNECTED));
				allowing(mockJobOwner).getAuxiliaryTimeout();
				ret(0L);
				allowing(mockJobOwner).getRecentProcedureResult(
						with(any(ProcedureExecutionKey.class)));
				will(returnValue(null));
				allowing(mockJobOwner).isHealthCheckEnabled();
				retTrue();
				oneOf(mockProcedure).execute(
						with(any(Arguments.class)),
						with(any(Boolean.class)),
						with(any(ProcedureResultHandler.class)),
						with(any(Long.class)),
						with(any(OnSubscribeConnectionProvider.class)),
						with(any(RuleEvaluation.class)),
						with(any(Failure.class)),
						with(any(RateReExecution.class)),
						with(any(Long.class)), withAnyLong());

				oneOf(mockProcedure).isDisabledByOnErrorAction();
				will(returnValue(Boolean.FALSE));
				oneOf(mockProcedure).isSSRDataSavedToLucy();
				will(returnValue(Boolean.FALSE));

				oneOf(mockJobOwner).clearExpiredProcedureHistoryMemoryData();
				oneOf(mockProcedure).getNextHealthCheckExecutionTime(
						with(any(Long.class)));
				will(returnValue(new Long(60 * 60 * 1000L)));
				allowing(mockProcedure).isRunForHealthCheck();
				retTrue();
				oneOf(mockProcedure).getRuntimeDefinition();
				ret(procedureRuntimeDefinition);
				oneOf(procedureRuntimeDefinition).getComponent(ComponentType.LUCY_SCHEDULE);
				ret(lucyScheduleComponent);
				oneOf(lucyScheduleComponent).getSchedule();
				ret(intervalSchedule);
			}
		});

		job.doJob();
		long now = System.currentTimeMillis();
		long runAtTime = job.getRunAtTime();
		
		assertTrue("Wrong adjusted time",
				runAtTime > now && runAtTime < now + 60000L * 2);

	}
}

/*
 * Checks that InteractiveProcedureJob, handed a procedure result while its owner reports
 * CONNECTED, saves that result to history exactly once. The setup allows the owner and procedure
 * getters the job may call, then builds the job with empty arguments and a false flag.
 */
package test.quest.adk.runtime.me;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.runtime.me.InteractiveProcedureJob;
import com.raldaro.adk.runtime.me.JobOwner;
import com.raldaro.adk.runtime.me.MonitoredEntityState;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

public class InteractiveProcedureJobTest extends MockBaseClass {

	private static final DefinitionPath procPath = new DefinitionPath(
			"/AGENT/MONITORED_ENTITY=me1/PACKAGE=pkg1/PROCEDURE=proc1");
	private JobOwner jobOwner = mock(JobOwner.class);
	private Procedure procedure = mock(Procedure.class);
	private ProcedureResult procedureResult = mock(ProcedureResult.class);
	private InteractiveProcedureJob iProcJob;

	@Before
	public void before() {
		// allowing permits any number of calls, including none, so the constructor and handler may
		// query these getters freely.
		context.checking(new EnhancedExpectations() {
			{
				allowing(jobOwner).getShortName();
				will(returnValue("me1"));

				allowing(procedure).getProcedureName();
				will(returnValue("proc1"));

				allowing(procedure).isUsingAuxiliaryConnection();
				retFalse();

				allowing(procedure).getDefinitionPath();
				ret(new DefinitionPath(DefinitionPathConstants.AGENT,
						DefinitionType.PACKAGE, "pack",
						DefinitionType.PROCEDURE, "proc1"));
				allowing(procedure).getArguments();
				ret(Collections.emptyMap());

			}
		});

		iProcJob = new InteractiveProcedureJob(jobOwner, procedure,
				Arguments.EMPTY_ARGUMENTS, Boolean.FALSE);

	}



	@Test
	public void testHandleResults() throws ADKException {
		context.checking(new EnhancedExpectations() {
			{

				// Only one getState call is permitted, and the save below is expected under this
				// CONNECTED answer.
				one(jobOwner).getState();
				ret(MonitoredEntityState.CONNECTED);

				// same(...) matches by identity, so the job must pass on the very result and
				// procedure objects it received; any Arguments value is accepted.
				oneOf(jobOwner).saveResultToHistory(with(same(procedureResult)),
						with(same(procedure)), with(any(Arguments.class)));
			}

		});

		iProcJob.handleProcedureResult(procPath, procedureResult,
				Arguments.EMPTY_ARGUMENTS, procedure);

	}

}

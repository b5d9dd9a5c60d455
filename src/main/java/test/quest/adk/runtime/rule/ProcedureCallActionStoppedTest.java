/*
 * Tests that a Rule stops the procedures of persistent procedure-call actions once those actions
 * are no longer executed. before() builds the Rule on a mocked definition and owner and keeps its
 * test accessor. Each test sets a single evaluation result and calls executeActions several times,
 * each after a new expectations block. It then checks which actions the accessor reports as last
 * executed and persistent. The procedure result must be set after the first run, because its
 * finish time is what later procedureStopped calls are expected to carry.
 */
package test.quest.adk.runtime.rule;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ProcedureCallActionConfiguration;
import com.raldaro.adk.configuration.component.ProcedureCallActionsComponent;
import com.raldaro.adk.configuration.component.RuleActionConfiguration;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleEvaluationResult;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.runtime.rule.action.RuleActionType;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.email.EmailService;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.util.Filter;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * mock() and checking() are called unqualified, so they come from MockBaseClass; the mocked fields
 * below are created again for every test instance JUnit makes.
 */
public class ProcedureCallActionStoppedTest extends MockBaseClass
{
    /**
     * The name stub in before() is derived from this same path, so the rule's path and name stay
     * consistent.
     */
    private static final DefinitionPath ruleDefinitionPath = new DefinitionPath("/AGENT/MONITORED_ENTITY=me/PACKAGE=pkg/RULE=r1");
    private RuleOwner ruleOwner = mock(RuleOwner.class);
    private RuntimeDefinition ruleDefinition = mock(RuntimeDefinition.class);
    private RuleContentComponent ruleContentComponent = mock(RuleContentComponent.class);
    private RuleThresholdsComponent ruleThresholdsComponent = mock(RuleThresholdsComponent.class);
   
    /**
     * Built fresh in before(), so each test starts with an empty persistent action list.
     */
    private Rule rule;   
    /**
     * Exposes the rule's result list, procedure result and persistent action list, which the tests
     * set and read between runs.
     */
    private Rule.TestAccessor testAccessor;    
   
    /**
     * Every expected procedureStopped call carries this exact text, so the Rule must pass the same
     * string or the expectation fails to match.
     */
    private final static String reason = "stopped by rule";
 
    @Before
    public void before() throws ADKException
    {
		// Only the RULE_CONTENT and RULE_THRESHOLDS components are mocked; the other component
		// types return null, so the Rule sees no exclusions, enablement, threshold content,
		// boolean content or snoozes.
		checking(new EnhancedExpectations()
		{
			{
				allowing(ruleOwner).getEmailService();
				allowing(ruleOwner).getCommunicationsService();
				allowing(ruleOwner).getThreadService();
				allowing(ruleOwner).getConfigurationStore();

				allowing(ruleDefinition).getDefinitionPath();
				ret(ruleDefinitionPath);
				allowing(ruleDefinition).getName();
				ret(ruleDefinitionPath.getDefinitionName());
				allowing(ruleDefinition).getDefinitionType();
				ret(DefinitionType.RULE);
				// oneOf means the constructor must register itself as the runtime object exactly
				// once; a second registration breaks every test.
				oneOf(ruleDefinition).setRuntimeObject(with(any(Rule.class)));

				allowing(ruleDefinition).getComponent(ComponentType.RULE_CONTENT);
				ret(ruleContentComponent);
				allowing(ruleDefinition).getComponent(ComponentType.RULE_EXCLUSIONS);
				ret(null);
				allowing(ruleDefinition).getComponent(ComponentType.RULE_ENABLED);
				ret(null);
				allowing(ruleDefinition).getComponent(ComponentType.RULE_THRESHOLDS);				
				ret(ruleThresholdsComponent);
				allowing(ruleDefinition).getComponent(ComponentType.RULE_THRESHOLD_CONTENT);
				ret(null);
				allowing(ruleDefinition).getComponent(ComponentType.RULE_BOOLEAN_CONTENT);
				ret(null);
				allowing(ruleDefinition).getComponent(ComponentType.RULE_SNOOZES);
				ret(null);

				// A non-boolean, non-keyed rule, which makes the single result with key "key" the
				// only one evaluated.
				allowing(ruleContentComponent).isBooleanRule();
				ret(Boolean.FALSE);
				allowing(ruleContentComponent).isKeyed();
				ret(Boolean.FALSE);
			}
		});

        // Construction must happen after the expectations above, since the constructor already
        // queries the definition and owner.
        rule = new Rule(ruleDefinition, ruleOwner);
        testAccessor = rule.getTestAccessor();

        assertNotNull("Rule test accessor was null", testAccessor);
    }

    /**
     * Trace of the four runs with result severity HIGH: first both actions execute and the
     * persistent list is {pca1, pca2}. Second only pca1 is configured, so pca2's procedure stops
     * at finish time 3000. Third pca1 again, so nothing stops. Fourth has no actions, so pca1's
     * procedure stops at 4000 and the list is empty.
     */
    @Test
    public void testExecuteActionsSeverityMatch() throws ADKException
    {
        // Setup action list
        final RuleActionConfiguration pca1 = mock(ProcedureCallActionConfiguration.class, "pca1");
        final RuleActionConfiguration pca2 = mock(ProcedureCallActionConfiguration.class, "pca2");
        final List<RuleActionConfiguration> actionList2 = Arrays.asList(pca1, pca2);
      
        final LicenseService licenseService = mock(LicenseService.class);
        final ProcedureResult procedureResult = mock(ProcedureResult.class);
        final RuleEvaluationResult result = mock(RuleEvaluationResult.class);
        
        // Type queries are allowed without limit because every run asks them again.
        checking(new EnhancedExpectations()
		{
			{
				allowing(pca1).getRuleActionType();
				ret(RuleActionType.PROCEDURE_CALL);
				allowing(pca1).isProcedureCallAction();
				retTrue();
				allowing(pca2).getRuleActionType();
				ret(RuleActionType.PROCEDURE_CALL);
				allowing(pca2).isProcedureCallAction();
				retTrue();
			}
        });

        checking(new EnhancedExpectations()
		{
			{
				// oneOf: the action component is fetched once per executeActions call, which is
				// why each later block supplies it again.
				oneOf(ruleDefinition).getComponent(ComponentType.RULE_PROCEDURE_CALL_ACTIONS);
				ret(new ProcedureCallActionsComponent(actionList2));

				allowing(ruleDefinition).getComponent(ComponentType.RULE_PROCEDURE_CALL_OVERRIDE);
				retNull();

				allowing(ruleOwner).getMETechnologyAndBrand();
				ret("database/sqlserver");

				// The matcher accepts any Filter, so the test does not depend on how the Rule
				// builds its alarm filter.
				allowing(ruleOwner).clearMatchingAlarms(with(any(DefinitionPath.class)),
				                                        with(new AlarmFilterMatcher()));
				allowing(ruleOwner).clearOperationalAlarm(with(equal(OperationalRuleType.RULE_ACTION_FAILURE)),
				                                          with(any(KeyPair.class)));

				// HIGH is the only severity each action lists below, so both actions match on this
				// run.
				allowing(result).getSeverity();
				ret(Severity.HIGH);
				allowing(result).getKey();
				ret("key");
				allowing(result).getKeyPair();
				ret(new KeyPair("key"));
				allowing(result).getPrettyKey();
				ret("key");

				allowing(ruleOwner).getLicenseService();
				ret(licenseService);

				// Every action executes on the ON_SEVERITY_MATCH mode
				for (final RuleActionConfiguration action : actionList2)
				{
					// Mode and severities are each read once per action per run under
					// ON_SEVERITY_MATCH.
					oneOf(action).getExecuteMode();
					ret(ExecuteMode.ON_SEVERITY_MATCH);
					oneOf(action).getSeverities();
					retList(new Severity[] {Severity.HIGH});

					// False keeps the call to one per action rather than one per key.
					allowing(((ProcedureCallActionConfiguration) action)).isCallPerKey();
					ret(false);
					oneOf(action).execute(with(same(result)),
										  with(any(EmailService.class)),
										  with(any(CommunicationsService.class)),
										  with(any(ThreadService.class)),
										  with(any(ConfigurationStore.class)));
					oneOf(action).isExecutedSynchronously();
					ret(true);
					allowing(action).isExecutedForProduct(licenseService);
					retTrue();
					// The key comes from result.getKey(), that is "key".
					oneOf(action).makeOperationRuleKey(rule, "key");
					// Returning true is what puts the action into the persistent list checked
					// after the run.
					oneOf((ProcedureCallActionConfiguration) action).isPersistent();
					ret(true);
				}
			}
		});
        // Run the actions for the single evaluation result
        testAccessor.setResultList(Collections.singletonList(result));
        testAccessor.executeActions();

        // Set only after the first run; its finish time feeds the procedureStopped calls of the
        // later runs.
        testAccessor.setProcedureResult(procedureResult);
        
        Collection<RuleActionConfiguration> ruleActions = testAccessor.getLastExecutedPersistentProcedureActions();
        assertNotNull("Rule actions were null", ruleActions);
        // Both synchronously executed, persistent actions are recorded.
        assertEquals("Invalid number of actions", 2, ruleActions.size());
        assertTrue("Action not found", ruleActions.contains(pca1));
        assertTrue("Action not found", ruleActions.contains(pca2));
               
        // Mocked paths act only as identities that the stop calls must match.
        final DefinitionPath procDefnPath1 = mock(DefinitionPath.class, "procDefnPath1");
        final DefinitionPath procDefnPath2 = mock(DefinitionPath.class, "procDefnPath2");
        
        checking(new EnhancedExpectations()
        {
            {
                // Second run: the configuration now holds only pca1, so pca2 is left over from the
                // previous persistent list.
                oneOf(ruleDefinition).getComponent(ComponentType.RULE_PROCEDURE_CALL_ACTIONS);
                ret(new ProcedureCallActionsComponent(Collections.singletonList(pca1)));
                oneOf(pca1).getExecuteMode();
                ret(ExecuteMode.ON_SEVERITY_MATCH);
                oneOf(pca1).getSeverities();
                retList(new Severity[] {Severity.HIGH});
                oneOf(pca1).execute(with(same(result)),
                                    with(any(EmailService.class)),
                                    with(any(CommunicationsService.class)),
                                    with(any(ThreadService.class)),
                                    with(any(ConfigurationStore.class)));
                // executed synchronously and persistent
                oneOf(pca1).isExecutedSynchronously();
                ret(true);
                oneOf(pca1).makeOperationRuleKey(rule, "key");
                if (pca1 instanceof ProcedureCallActionConfiguration)
                {
                    oneOf((ProcedureCallActionConfiguration) pca1).isPersistent();
                    ret(true);
                }
                
                // compare content for actions in persistent list and existing procedure
                oneOf(pca1).isContentSameImpl(pca1);
                ret(true);
                oneOf(pca1).isContentSameImpl(pca2);
                ret(false);
                if (pca2 instanceof ProcedureCallActionConfiguration)
                {
                    // The stop call is built from the left-over action's path and arguments.
                    oneOf((ProcedureCallActionConfiguration) pca2).getProcedureDefinitionPath();
                    ret(procDefnPath2);
                    oneOf((ProcedureCallActionConfiguration) pca2).getArguments();
                    ret(Arguments.EMPTY_ARGUMENTS);
                }
                // 3000 is read from the procedure result set after the first run.
                oneOf(procedureResult).getFinishTime();
                ret(3000L);
                oneOf(ruleOwner).procedureStopped(procDefnPath2,
                                                  Arguments.EMPTY_ARGUMENTS,
                                                  3000L,
                                                  reason);
            }
        });
        // Satisfying this run requires exactly one procedureStopped call, for procDefnPath2.
        testAccessor.executeActions();
        
        // verify that persistent procedure has pca1

        ruleActions = testAccessor.getLastExecutedPersistentProcedureActions();
        assertNotNull("Rule actions were null", ruleActions);
        // pca2 was dropped, so only pca1 remains.
        assertEquals("Invalid number of actions", 1, ruleActions.size());
        assertTrue("Action not found", ruleActions.contains(pca1));

        checking(new EnhancedExpectations()
        {
            {
                // Third run with the same single action as the second.
                oneOf(ruleDefinition).getComponent(ComponentType.RULE_PROCEDURE_CALL_ACTIONS);
                ret(new ProcedureCallActionsComponent(Collections.singletonList(pca1)));
                oneOf(pca1).getExecuteMode();
                ret(ExecuteMode.ON_SEVERITY_MATCH);
                oneOf(pca1).getSeverities();
                retList(new Severity[] {Severity.HIGH});
                oneOf(pca1).execute(with(same(result)),
                                    with(any(EmailService.class)),
                                    with(any(CommunicationsService.class)),
                                    with(any(ThreadService.class)),
                                    with(any(ConfigurationStore.class)));
                // executed synchronously and persistent
                oneOf(pca1).isExecutedSynchronously();
                ret(true);
                oneOf(pca1).makeOperationRuleKey(rule, "key");
                if (pca1 instanceof ProcedureCallActionConfiguration)
                {
                    oneOf((ProcedureCallActionConfiguration) pca1).isPersistent();
                    ret(true);
                }
                
                // compare content for actions in persistent list and existing procedure
                oneOf(pca1).isContentSameImpl(pca1);
                ret(true);

                // do not stop procedure
                never(ruleOwner).procedureStopped(procDefnPath1,
                                                  Arguments.EMPTY_ARGUMENTS,
                                                  3000L,
                                                  reason);
            }
        });
        testAccessor.executeActions();
        
        // verify that persistent procedure has pca1

        ruleActions = testAccessor.getLastExecutedPersistentProcedureActions();
        assertNotNull("Rule actions were null", ruleActions);
        assertEquals("Invalid number of actions", 1, ruleActions.size());
        assertTrue("Action not found", ruleActions.contains(pca1));

        checking(new EnhancedExpectations()
        {
            {
                // With no action component the rule executes nothing, so every action still in the
                // persistent list is left over.
                oneOf(ruleDefinition).getComponent(ComponentType.RULE_PROCEDURE_CALL_ACTIONS);
                ret(null);    // no action list
                if (pca1 instanceof ProcedureCallActionConfiguration)
                {
                    // pca1 was the only persistent action, so its path and arguments form the stop
                    // call.
                    oneOf((ProcedureCallActionConfiguration) pca1).getProcedureDefinitionPath();
                    ret(procDefnPath1);
                    oneOf((ProcedureCallActionConfiguration) pca1).getArguments();
                    ret(Arguments.EMPTY_ARGUMENTS);
                }
                // The finish time is read again on this run, here 4000.
                oneOf(procedureResult).getFinishTime();
                ret(4000L);
                oneOf(ruleOwner).procedureStopped(procDefnPath1,
                                                  Arguments.EMPTY_ARGUMENTS,
                                                  4000L,
                                                  reason);
            }
        });
        testAccessor.executeActions();
        
        // verify that persistent procedure list is empty

        ruleActions = testAccessor.getLastExecutedPersistentProcedureActions();
        assertNotNull("Rule actions were null", ruleActions);
        // Stopping the last procedure leaves the list empty rather than null.
        assertEquals("Invalid number of actions", 0, ruleActions.size());
    }
    
    /**
     * Trace: HIGH runs both actions; MEDIUM runs only pca2 and stops pca1 at 3000; MEDIUM again is
     * no change, so nothing runs or stops and pca2 stays persistent; LOW runs nothing and stops
     * pca2 at 4000, leaving the list empty.
     */
    @Test
    public void testExecuteActionsSeverityChange() throws ADKException
    {
        // Setup action list
        final RuleActionConfiguration pca1 = mock(ProcedureCallActionConfiguration.class, "pca1");
        final RuleActionConfiguration pca2 = mock(ProcedureCallActionConfiguration.class, "pca2");
        final List<RuleActionConfiguration> procedureCallActionList = Arrays.asList(pca1, pca2);
      
        final LicenseService licenseService = mock(LicenseService.class);
        final ProcedureResult procedureResult = mock(ProcedureResult.class);
        final RuleEvaluationResult result = mock(RuleEvaluationResult.class);
        
        // Content comparisons are allowed in every pairing, so the test does not depend on the
        // order in which the Rule compares actions.
        checking(new EnhancedExpectations()
		{
			{
				allowing(pca1).getRuleActionType();
				ret(RuleActionType.PROCEDURE_CALL);
				allowing(pca1).isProcedureCallAction();
				retTrue();
				allowing(pca1).isContentSameImpl(pca1);
				retTrue();
				allowing(pca1).isContentSameImpl(pca2);
				retFalse();
				allowing(pca2).getRuleActionType();
				ret(RuleActionType.PROCEDURE_CALL);
				allowing(pca2).isProcedureCallAction();
				retTrue();
				allowing(pca2).isContentSameImpl(pca2);
				retTrue();
				allowing(pca2).isContentSameImpl(pca1);
				retFalse();
			}
		});
		
        checking(new EnhancedExpectations()
		{
			{
				//	Actions execute when the result severity changes
				allowing(ruleDefinition).getComponent(ComponentType.RULE_PROCEDURE_CALL_ACTIONS);
				ret(new ProcedureCallActionsComponent(procedureCallActionList));

				allowing(ruleDefinition).getComponent(ComponentType.RULE_PROCEDURE_CALL_OVERRIDE);
				retNull();

				allowing(ruleOwner).getMETechnologyAndBrand();
				ret("database/sqlserver");

				allowing(ruleOwner).clearMatchingAlarms(with(any(DefinitionPath.class)),
				                                        with(new AlarmFilterMatcher()));
				allowing(ruleOwner).clearOperationalAlarm(with(equal(OperationalRuleType.RULE_ACTION_FAILURE)),
				                                          with(any(KeyPair.class)));

				allowing(ruleOwner).getLicenseService();
				ret(licenseService);

				allowing(result).getKey();
				ret("key");
				allowing(result).getKeyPair();
				ret(new KeyPair("key"));
				allowing(result).getPrettyKey();
				ret("key");

				// Mode, key, synchronous and persistent flags are constant across runs, so they
				// are allowed without counts.
				for (final RuleActionConfiguration action : procedureCallActionList)
				{
					allowing(action).getExecuteMode();
					ret(ExecuteMode.ON_SEVERITY_CHANGE);
					allowing(((ProcedureCallActionConfiguration) action)).isCallPerKey();
					ret(false);
					allowing(action).isExecutedSynchronously();
					ret(true);
					allowing(action).isExecutedForProduct(licenseService);
					retTrue();
					allowing(action).makeOperationRuleKey(rule, "key");
					allowing(((ProcedureCallActionConfiguration) action)).isPersistent();
					ret(true);
				}
				// pca1 fires only on HIGH; pca2 fires on MEDIUM or HIGH, which is what splits them
				// once severity drops to MEDIUM.
				allowing(pca1).getSeverities();
				retList(new Severity[] {Severity.HIGH});
				allowing(pca2).getSeverities();
				retList(new Severity[] { Severity.MEDIUM, Severity.HIGH });
			}
		});
        
        checking(new EnhancedExpectations()
		{
			{
				// three() fixes how often the Rule reads the severity per run; a different number
				// of reads fails the test.
				three(result).getSeverity();
				ret(Severity.HIGH);
				oneOf(pca1).execute(with(same(result)),
										  with(any(EmailService.class)),
										  with(any(CommunicationsService.class)),
										  with(any(ThreadService.class)),
										  with(any(ConfigurationStore.class)));
				oneOf(pca2).execute(with(same(result)),
										  with(any(EmailService.class)),
										  with(any(CommunicationsService.class)),
										  with(any(ThreadService.class)),
										  with(any(ConfigurationStore.class)));
			}
		});
        // Run the actions for the single evaluation result
        testAccessor.setResultList(Collections.singletonList(result));
        testAccessor.executeActions();

        testAccessor.setProcedureResult(procedureResult);
        
        Collection<RuleActionConfiguration> ruleActions = testAccessor.getLastExecutedPersistentProcedureActions();
        assertNotNull("Rule actions were null", ruleActions);
        assertEquals("Invalid number of actions", 2, ruleActions.size());
        assertTrue("Action not found", ruleActions.contains(pca1));
        assertTrue("Action not found", ruleActions.contains(pca2));
               
        final DefinitionPath procDefnPath1 = mock(DefinitionPath.class, "procDefnPath1");

        checking(new EnhancedExpectations()
        {
            {
                // HIGH to MEDIUM: pca2 still matches, pca1 no longer does.
                three(result).getSeverity();
                ret(Severity.MEDIUM);
                // change severity to MEDIUM: only pca2 executes, the procedure of pca1 stops
                oneOf(pca2).execute(with(same(result)),
                                    with(any(EmailService.class)),
                                    with(any(CommunicationsService.class)),
                                    with(any(ThreadService.class)),
                                    with(any(ConfigurationStore.class)));
                // pca1's procedure is stopped using its own path and arguments.
                oneOf((ProcedureCallActionConfiguration) pca1).getProcedureDefinitionPath();
                ret(procDefnPath1);
                oneOf((ProcedureCallActionConfiguration) pca1).getArguments();
                ret(Arguments.EMPTY_ARGUMENTS);
                oneOf(procedureResult).getFinishTime();
                ret(3000L);
                oneOf(ruleOwner).procedureStopped(procDefnPath1,
                                                  Arguments.EMPTY_ARGUMENTS,
                                                  3000L,
                                                  reason);
            }
        });

        testAccessor.executeActions();
        
        // verify that persistent procedure has pca2

        ruleActions = testAccessor.getLastExecutedPersistentProcedureActions();
        assertNotNull("Rule actions were null", ruleActions);
        assertEquals("Invalid number of actions", 1, ruleActions.size());
        assertTrue("Action not found", ruleActions.contains(pca2));

        checking(new EnhancedExpectations()
        {
            {
                // Severity unchanged at MEDIUM, so under ON_SEVERITY_CHANGE no execute call is
                // expected in this block.
                three(result).getSeverity();
                ret(Severity.MEDIUM);
                // change severity to the same MEDIUM: nothing executes, procedure not stopped
                never(ruleOwner).procedureStopped(procDefnPath1,
                                                  Arguments.EMPTY_ARGUMENTS,
                                                  3000L,
                                                  reason);
            }
        });

        testAccessor.executeActions();

        ruleActions = testAccessor.getLastExecutedPersistentProcedureActions();
        assertNotNull("Rule actions were null", ruleActions);
        // pca2 stays in the persistent list across the run where nothing executed.
        assertEquals("Invalid number of actions", 1, ruleActions.size());
        assertTrue("Action not found", ruleActions.contains(pca2));

        final DefinitionPath procDefnPath2 = mock(DefinitionPath.class, "procDefnPath2");

        checking(new EnhancedExpectations()
        {
            {
				// MEDIUM to LOW: neither action lists LOW, so nothing executes.
				three(result).getSeverity();
				ret(Severity.LOW);
                // change severity to LOW: nothing executes, the procedure of pca2 stops
                oneOf((ProcedureCallActionConfiguration) pca2).getProcedureDefinitionPath();
                ret(procDefnPath2);
                oneOf((ProcedureCallActionConfiguration) pca2).getArguments();
                ret(Arguments.EMPTY_ARGUMENTS);
                oneOf(procedureResult).getFinishTime();
                ret(4000L);
                oneOf(ruleOwner).procedureStopped(procDefnPath2,
                                                  Arguments.EMPTY_ARGUMENTS,
                                                  4000L,
                                                  reason);
            }
        });

        testAccessor.executeActions();

        ruleActions = testAccessor.getLastExecutedPersistentProcedureActions();
        assertNotNull("Rule actions were null", ruleActions);
        // After pca2 stops the persistent list is empty.
        assertEquals("Invalid number of actions", 0, ruleActions.size());
    }

    /**
     * Matches any alarm filter by type alone, so clearMatchingAlarms is accepted whatever filter
     * the Rule passes.
     */
    private static class AlarmFilterMatcher extends BaseMatcher<Filter<Alarm>>
    {
        @Override
        public boolean matches(Object item)
        {
            // The check uses the wildcard type because generic type arguments are erased at run
            // time and cannot be tested with instanceof.
            return item instanceof Filter<?>;
        }

        @Override
        public void describeTo(Description description)
        {
            // Only the class name is used to describe the matcher in mismatch reports.
            description.appendText(getClass().getSimpleName());
        }
    }
}

/*
 * Checks two behaviours of ProcedureContentComponent through its long positional constructor,
 * using JUnit assertions inherited from MockBaseClass. The first test builds a baseline component
 * from shared dependency, rule, column, argument, query and trigger lists. It confirms that an
 * identical twin compares equal under isContentSame, then builds variants that change one or more
 * constructor arguments and expects each to compare unequal. The second test feeds query
 * configurations with differing column expressions into the component and checks which column
 * names getRateOrDeltaColumnNames reports. It also covers the null and empty query-list cases.
 */
package test.quest.adk.configuration.component;

import com.raldaro.adk.configuration.component.ColumnExpression;
import com.raldaro.adk.configuration.component.ProcedureArgument;
import com.raldaro.adk.configuration.component.ProcedureColumn;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.ProcedureDependency;
import com.raldaro.adk.configuration.component.QueryConfiguration;
import com.raldaro.adk.configuration.component.RelationshipType;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.component.TriggerAlarmConfiguration;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.util.security.Role;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * Each test builds its own components; the two tests share no state.
 */
public class ProcedureContentComponentTest extends MockBaseClass {
	@Test
	public void testisContentSameImpl() {
		// These lists and maps are shared by the baseline and most variants below, so each variant
		// differs from the baseline only where a different argument is passed.
		List<ProcedureDependency> procedures = new ArrayList<ProcedureDependency>();
		procedures.add(new ProcedureDependency(new DefinitionPath("/AGENT/PACKAGE=xxx/PROCEDURE=p1"), 2002));
		procedures.add(new ProcedureDependency(new DefinitionPath("/AGENT/PACKAGE=xxx/PROCEDURE=p2"), 111));
		List<DefinitionPath> rules = new ArrayList<DefinitionPath>();
		rules.add(new DefinitionPath("/AGENT/PACKAGE=xxx/RULE=r1"));
		rules.add(new DefinitionPath("/AGENT/PACKAGE=xxx/RULE=r2"));
		List<ProcedureColumn> columns = new ArrayList<ProcedureColumn>();
		// The six trailing booleans are identical for both columns, so the two columns differ only
		// in name and data type.
		columns.add(new ProcedureColumn("name", DataType.BOOLEAN, true, true, false, false, false, false));
		columns.add(new ProcedureColumn("date", DataType.DATE, true, true, false, false, false, false));
		Map<String, Argument> arguments = new HashMap<String, Argument>();
		// The map keys repeat the argument names given to each ProcedureArgument.
		arguments.put("name", new ProcedureArgument("name", DataType.BOOLEAN, "xx", true, false));
		arguments.put("dog", new ProcedureArgument("dog", DataType.DOUBLE, "woof", false, false));

		List<QueryConfiguration> queryList = new ArrayList<QueryConfiguration>();
		// The two queries differ only in their callable name, "callable" versus "callable2".
		queryList.add(new QueryConfiguration("connectionName", false, 0, "callable", "guardExpressionText",
				"commandText", new TechnologyComponent(new DefinitionPath("/TECHNOLOGY=zz")), new ArrayList<>(), new HashMap(),
				new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
		queryList.add(new QueryConfiguration("connectionName", false, 0, "callable2", "guardExpressionText",
				"commandText", new TechnologyComponent(new DefinitionPath("/TECHNOLOGY=zz")), new ArrayList<>(),
				new HashMap(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));

		// Both trigger entries share relationship type and execute mode and differ in rule path
		// and severity (r1 HIGH, r2 LOW).
		List<TriggerAlarmConfiguration> triggerRules = new ArrayList<TriggerAlarmConfiguration>();
		triggerRules
				.add(new TriggerAlarmConfiguration(new DefinitionPath("/AGENT/PACKAGE=xxx/RULE=r1"),
						RelationshipType.HOST_TO, Severity.HIGH, ExecuteMode.ON_SEVERITY_MATCH));
		triggerRules
				.add(new TriggerAlarmConfiguration(new DefinitionPath("/AGENT/PACKAGE=xxx/RULE=r2"),
						RelationshipType.HOST_TO, Severity.LOW, ExecuteMode.ON_SEVERITY_MATCH));

		// comp1 is the baseline that every later isContentSame call compares against; note the
		// string "xxx" and the UNLOAD_STRING_COLUMNS retention mode, which some variants change.
		ProcedureContentComponent comp1 = new ProcedureContentComponent("help", true, procedures, rules, "key", null,
				Role.NONE, null, columns, arguments, queryList, triggerRules,
				0L, true, false, false, false, "xxx", 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null,
				false);
		// comp2 is built from the same list and map instances and the same scalar values as comp1,
		// so isContentSame must report true.
		ProcedureContentComponent comp2 = new ProcedureContentComponent("help", true, procedures, rules, "key", null,
				Role.NONE, null, columns, arguments, queryList, triggerRules, 0L, true, false, false, false, "xxx", 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS,
				0, false, false, false, null, false);

		assertTrue("isContentSame failed", comp1.isContentSame(comp2));
		// The help text changes to "help2", and the string argument is null where comp1 has "xxx".
		assertFalse("isContentSame failed",
				comp1.isContentSame(new ProcedureContentComponent("help2", true, procedures, rules, "key", null,
						Role.NONE, null, columns, arguments, queryList, triggerRules, 0L, true, false, false, false, null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false)));
		// The second constructor argument flips from true to false, alongside the null string
		// argument.
		assertFalse("isContentSame failed",
				comp1.isContentSame(new ProcedureContentComponent("help", false, procedures, rules, "key", null,
						Role.NONE, null, columns, arguments, queryList, triggerRules, 0L, true, false, false, false, null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS,
						0, false, false, false, null, false)));
		assertFalse("isContentSame failed",
				comp1.isContentSame(new ProcedureContentComponent("help", true, procedures, rules, "key", null,
						Role.NONE, null, columns, arguments, queryList, triggerRules, 0L, true, false, false, false, null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false)));
		assertFalse("isContentSame failed",
				comp1.isContentSame(new ProcedureContentComponent("help", true, procedures, rules, "key", null,
						Role.NONE, null, columns, arguments, queryList, triggerRules, 0L, true, false, false, false, null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS,
						0, false, false, false, null, false)));

		List<ProcedureDependency> procedures2 = new ArrayList<ProcedureDependency>();
		procedures.add(new ProcedureDependency(new DefinitionPath("/AGENT/PACKAGE=xxx/PROCEDURE=p1"), 2002));
		procedures.add(new ProcedureDependency(new DefinitionPath("/AGENT/PACKAGE=xxx/PROCEDURE=p3"), 111));
		assertFalse("isContentSame failed",
				comp1.isContentSame(new ProcedureContentComponent("help", true, procedures2, rules, "key", null,
						Role.NONE, null, columns, arguments, queryList, triggerRules, 0L, true, false, false, false, null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS,
						0, false, false, false, null, false)));

		List<DefinitionPath> rules2 = new ArrayList<DefinitionPath>();
		rules2.add(new DefinitionPath("/AGENT/PACKAGE=xxx/RULE=r1"));
		rules2.add(new DefinitionPath("/AGENT/PACKAGE=xxx/RULE=r3"));
		// Rule r2 is swapped for r3 and the key changes to "otherKey", so this variant differs in
		// two places besides the null string argument.
		assertFalse("isContentSame failed", comp1.isContentSame(new ProcedureContentComponent("help", true, procedures,
				rules2, "otherKey", null, Role.NONE, null, columns, arguments, queryList, triggerRules,
				0L, true, false, false, false, null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false)));

		List<ProcedureColumn> columns2 = new ArrayList<ProcedureColumn>();
		columns.add(new ProcedureColumn("name", DataType.BOOLEAN, true, true, false, false, false, false));
		columns.add(new ProcedureColumn("date", DataType.DATE, true, true, false, false, false, false));
		columns.add(new ProcedureColumn("cat", DataType.DOUBLE, true, true, false, false, false, false));
		assertFalse("isContentSame failed",
				comp1.isContentSame(new ProcedureContentComponent("help", true, procedures, rules, "key", null,
						Role.NONE, null, columns2, arguments, queryList, triggerRules, 0L, true, false, false, false, null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false)));

		// The argument map changes keys ("www", "queen" added, "name" absent), data types and
		// default values, for example "dog" keeps DOUBLE but its default becomes "yy" instead of
		// "woof".
		Map<String, Argument> arguments2 = new HashMap<String, Argument>();
		arguments2.put("www", new ProcedureArgument("www", DataType.I18N_STRING, "xx", true, false));
		arguments2.put("dog", new ProcedureArgument("dog", DataType.DOUBLE, "yy", false, false));
		arguments2.put("queen", new ProcedureArgument("queen", DataType.PROPERTIES, "zz", false, false));
		assertFalse("isContentSame failed",
				comp1.isContentSame(new ProcedureContentComponent("help", true, procedures, rules, "key", null,
						Role.NONE, null, columns, arguments2, queryList, triggerRules, 0L, true, false, false, false, null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false)));

		// A single query whose callable name is "zzzz" replaces the two-query baseline list,
		// changing both count and content.
		List<QueryConfiguration> queryList2 = new ArrayList<QueryConfiguration>();
		queryList2.add(new QueryConfiguration("connectionName", false, 0, "zzzz", "guardExpressionText", "commandText",
				new TechnologyComponent(new DefinitionPath("/TECHNOLOGY=zz")), new ArrayList<>(), new HashMap(),
				new ArrayList<>(), new ArrayList<>(), new ArrayList<>()));
		assertFalse("isContentSame failed",
				comp1.isContentSame(new ProcedureContentComponent("help", true, procedures, rules, "key", null,
						Role.NONE, null, columns, arguments, queryList2, triggerRules, 0L, true, false, false, false, null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false)));

		// Same shape as triggerRules, but the second entry points at rule r3 instead of r2.
		List<TriggerAlarmConfiguration> triggerRules2 = new ArrayList<TriggerAlarmConfiguration>();
		triggerRules2
				.add(new TriggerAlarmConfiguration(new DefinitionPath("/AGENT/PACKAGE=xxx/RULE=r1"),
						RelationshipType.HOST_TO, Severity.HIGH, ExecuteMode.ON_SEVERITY_MATCH));
		triggerRules2
				.add(new TriggerAlarmConfiguration(new DefinitionPath("/AGENT/PACKAGE=xxx/RULE=r3"),
						RelationshipType.HOST_TO, Severity.LOW, ExecuteMode.ON_SEVERITY_MATCH));
		assertFalse("isContentSame failed",
				comp1.isContentSame(new ProcedureContentComponent("help", true, procedures, rules, "key", null,
						Role.NONE, null, columns, arguments, queryList, triggerRules2, 0L, true, false, false, false, null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false)));

		assertFalse("isContentSame failed",
				comp1.isContentSame(new ProcedureContentComponent("help", true, procedures, rules, "key", null,
						Role.NONE, null, columns, arguments, queryList, triggerRules2, 0L, true, false, false, false, null, 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false)));

		// The string argument here is "uyyu", distinct from both the baseline "xxx" and null.
		assertFalse("isContentSame failed",
				comp1.isContentSame(new ProcedureContentComponent("help", true, procedures, rules, "key", null,
						Role.NONE, null, columns, arguments, queryList, triggerRules2, 0L, true, false, false, false, "uyyu", 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false)));

		// All arguments match comp1 except the data retention mode, ALWAYS instead of
		// UNLOAD_STRING_COLUMNS, so this assertion isolates that single field's effect on
		// isContentSame.
		assertFalse("isContentSame failed",
				comp1.isContentSame(new ProcedureContentComponent("help", true, procedures, rules, "key", null,
						Role.NONE, null, columns, arguments, queryList, triggerRules,0L, true, false, false, false, "xxx", 0, Procedure.DataRetentionMode.ALWAYS, 0, false, false, false, null, false)));
	}

	
	/**
	 * Walks from no queries up to queries with mixed expressions, checking the size and contents
	 * of the returned name collection each time.
	 */
	@Test 
	public void testGetRateOrDeltaColumnNames() { 
		
		// A null query list must yield an empty result rather than throw, since size() is called
		// on the return value.
		List<QueryConfiguration> queryList = null; 
		ProcedureContentComponent comp1 = new ProcedureContentComponent("blah", true, null, null, "key", null, 
				Role.NONE, null, null, null, queryList, null, 0L, true, false, false, false, "xxx", 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false);
		assertEquals(0, comp1.getRateOrDeltaColumnNames().size());
		
		queryList = new ArrayList<QueryConfiguration>(); 
		comp1 = new ProcedureContentComponent("blah", true, null, null, "key", null, 
				Role.NONE, null, null, null, queryList, null, 0L, true, false, false, false, "xxx", 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false);
		assertEquals(0, comp1.getRateOrDeltaColumnNames().size());
		
		queryList = new ArrayList<QueryConfiguration>(); 
		// A query with an empty column-expression list contributes no names.
		List<ColumnExpression> procColumnExpressions = new ArrayList<>(); 
		queryList.add(new QueryConfiguration("test", false, 0L, "callableName", null, null, null, null, 
				new HashMap(), procColumnExpressions, null, new ArrayList<>())); 
		comp1 = new ProcedureContentComponent("blah", true, null, null, "key", null, 
				Role.NONE, null, null, null, queryList, null, 0L, true, false, false, false, "xxx", 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false);
		assertEquals(0, comp1.getRateOrDeltaColumnNames().size());
		
		queryList = new ArrayList<QueryConfiguration>(); 
		procColumnExpressions = new ArrayList<>(); 
		// Expression text that contains the word "rate" but no opening parenthesis is not counted.
		procColumnExpressions.add(new ColumnExpression("test", "no rate in here")); 
		queryList.add(new QueryConfiguration("test", false, 0L, "callableName", null, null, null, null, 
				new HashMap(), procColumnExpressions, null, new ArrayList<>())); 
		comp1 = new ProcedureContentComponent("blah", true, null, null, "key", null, 
				Role.NONE, null, null, null, queryList, null, 0L, true, false, false, false, "xxx", 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false);
		assertEquals(0, comp1.getRateOrDeltaColumnNames().size());
				
		queryList = new ArrayList<QueryConfiguration>(); 
		procColumnExpressions = new ArrayList<>(); 
		// Text containing "rate(" makes its column, named "test", the single reported name.
		procColumnExpressions.add(new ColumnExpression("test", "here is a rate(")); 
		queryList.add(new QueryConfiguration("test", false, 0L, "callableName", null, null, null, null, 
				new HashMap(), procColumnExpressions, null, new ArrayList<>())); 
		comp1 = new ProcedureContentComponent("blah", true, null, null, "key", null, 
				Role.NONE, null, null, null, queryList, null, 0L, true, false, false, false, "xxx", 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false);
		assertEquals(1, comp1.getRateOrDeltaColumnNames().size());
		// The column's name is what gets reported, not the query's name; both happen to be "test"
		// here, which the next case separates.
		assertEquals("test", comp1.getRateOrDeltaColumnNames().toArray()[0]);
	
		queryList = new ArrayList<QueryConfiguration>(); 
		procColumnExpressions = new ArrayList<>(); 
		// Only "test1" contains "rate(", so of the two expressions only its name is expected.
		procColumnExpressions.add(new ColumnExpression("test1", "here is a rate(")); 
		procColumnExpressions.add(new ColumnExpression("test2", "here is not a rate"));
		queryList.add(new QueryConfiguration("test", false, 0L, "callableName", null, null, null, null, 
				new HashMap(), procColumnExpressions, null, new ArrayList<>())); 
		comp1 = new ProcedureContentComponent("blah", true, null, null, "key", null, 
				Role.NONE, null, null, null, queryList, null, 0L, true, false, false, false, "xxx", 0, Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS, 0, false, false, false, null, false);
		assertEquals(1, comp1.getRateOrDeltaColumnNames().size());
		assertEquals("test1", comp1.getRateOrDeltaColumnNames().toArray()[0]);
				
	
	} 

}

/*
 * Tests ExpressionValidator against a data model with one package. Before each test, setUp builds
 * an agent holding package Windows with rule Rule1 and procedure procedure1, then scopes a fresh
 * validator to that package. The tests check three things: each unknown table prefix in an
 * expression gives its own error, DMRule.validate wraps such an error with the rule name, and
 * getRequiredTables returns only tables the expression reads.
 */
package test.quest.adk.aardvark.datamodel;

import com.raldaro.adk.aardvark.datamodel.DMAgent;
import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DMProcedure;
import com.raldaro.adk.aardvark.datamodel.DMRule;
import com.raldaro.adk.aardvark.datamodel.DMThreshold;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.datamodel.ExpressionValidator;
import com.raldaro.adk.aardvark.datamodel.ValidationException;
import com.raldaro.adk.aardvark.ui.swing.ExpressionValidationProvider;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.ColumnDataTypeLocator;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.AbstractIdentifier;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.adk.TestInitializer;

public class ExpressionValidatorTest extends MockBaseClass
{
	/**
	 * Each identifier that getRequiredTables returns must equal one of these, so the check relies
	 * on equality between FixedIdentifier instances.
	 */
	private static List<Identifier>	REQUIRED_TABLES	= Arrays.asList(new Identifier[] { new FixedIdentifier("Proc1"), new FixedIdentifier("Proc2") });

	/**
	 * The two messages expected for "Some.Nonsence + SomeOther.Nonsence". They are matched with
	 * contains, so the test does not depend on which order the validator reports them in. Table
	 * names appear lower-cased, so "Some" shows as "some".
	 */
	private static final List<String>	VALIDATION_ERRORS	= Arrays.asList(new String[] { "Table [someother] not found in package Windows",
			"Table [some] not found in package Windows" });

	private DMPackage						windowsDMPackage;

	private ExpressionValidator			expressionValidator;

	/**
	 * Runs once before all tests, so configuration, logging and library paths are set up before
	 * any data model class is used.
	 */
	@BeforeClass
	public static void staticInitializer()
	{
		TestInitializer.initTest();
	}

	@Before
	public void setUp() throws Exception
	{
		// Set the column data type locator to always return string.
		AbstractIdentifier.setColumnDataTypeLocator(new ColumnDataTypeLocator()
		{
			@Override
			public DataType findColumnDataType(final Identifier identifier)
			{
				return DataType.STRING;
			}
		});

		// The package reaches the data model through its agent parent. Errors name the scope
		// package, which is why Windows appears in every expected message.
		DataModel dataModel = new DataModel();
		DMAgent dmAgent = new DMAgent();
		dataModel.setAgent(dmAgent);

		windowsDMPackage = new DMPackage();
		windowsDMPackage.setName("Windows");
		windowsDMPackage.setParent(dmAgent);

		expressionValidator = new ExpressionValidator(dataModel);
		expressionValidator.setScope(windowsDMPackage);

		// The rule's trigger procedure and the procedure's dependent rule point at each other, so
		// the rule and procedure are linked both ways.
		DefinitionPath procedureDefinitionPath = new DefinitionPath("/AGENT/PACKAGE=windows/PROCEDURE=procedure1");

		// Rule1 gets a threshold expression, one threshold and a range, and with these
		// testExpressionValidation expects validate() to pass on its default guard expression.
		DMRule rule1 = new DMRule();
		rule1.setName("Rule1");
		rule1.setThresholdExpression("1");
		rule1.setKeyword("help.rule1");
		rule1.setTriggerProcedurePath(procedureDefinitionPath);

		DMThreshold threshold = new DMThreshold();
		threshold.setMessage("msg");
		rule1.addThreshold(threshold);

		rule1.setThreshExpMax(1.0);
		rule1.setThreshExpMin(0.0);

		windowsDMPackage.addRule(rule1);

		DMProcedure procedure1 = new DMProcedure();
		procedure1.setName("procedure1");
		procedure1.addDependentRule(new DefinitionPath("/AGENT/PACKAGE=windows/RULE=rule1"));

		windowsDMPackage.addProcedure(procedure1);
	}

	/**
	 * setUp rebuilds both fields, so a change such as a new guard expression does not carry into
	 * the next test.
	 */
	@After
	public void tearDown()
	{
		windowsDMPackage = null;
		expressionValidator = null;
	}

	/**
	 * A fresh rule's default guard must give null from validateText, not an empty array; after
	 * that, each unknown table prefix must give its own error.
	 */
	@Test
	public void testValidator()
	{
		DMRule rule = windowsDMPackage.findRule("Rule1");

		assertNotNull("Rule1 does not exist in package", rule);

		ExpressionValidationProvider.ValidationError[] ve = expressionValidator.validateText(rule.getGuardExpression());

		assertNull("Unexpected validation error: " + Arrays.toString(ve), ve);

		ve = expressionValidator.validateText("Some.Nonsence");

		assertNotNull("Validation error is null", ve);
		assertEquals("Unexpected number of validation errors;", 1, ve.length);
		assertEquals("Invalid error message: " + ve[0].errorMessage, "Table [some] not found in package Windows", ve[0].errorMessage);

		ve = expressionValidator.validateText("Some.Nonsence + SomeOther.Nonsence");

		assertNotNull("Validation error is null", ve);
		assertEquals("Unexpected number of validation errors: " + ve.length, 2, ve.length);

		String error0 = ve[0].errorMessage;
		String error1 = ve[1].errorMessage;

		// Two different messages show that both unknown tables were reported, rather than one
		// table twice.
		assertFalse("Validation errors are the same", error0.equals(error1));

		assertTrue("Invalid error message: " + error0, VALIDATION_ERRORS.contains(error0));
		assertTrue("Invalid error message: " + error1, VALIDATION_ERRORS.contains(error1));
	}

	@Test
	public void testValidateWithoutAgent()
	{
		// A data model with no agent yet reports the unknown table rather than throwing.
		ExpressionValidator validator = new ExpressionValidator(new DataModel());
		validator.setScope(windowsDMPackage);
		assertNotNull("Validation error is null", validator.validateText("Some.Nonsence"));
	}

	/**
	 * Replacing the guard with a reference to Proc4, a table the package does not hold, must make
	 * validate throw with the rule name in front of the validator's table message.
	 */
	@Test
	public void testExpressionValidation()
	{
		DMRule rule1 = windowsDMPackage.findRule("Rule1");

		assertNotNull("Rule1 does not exist in package", rule1);

		try
		{
			rule1.validate();
		}
		catch (ValidationException ve)
		{
			fail("Failed to validate rule1: " + ve.getMessage());
		}

		rule1.setGuardExpression("Proc4.Test");

		try
		{
			rule1.validate();

			fail("Rule validation failed to throw ValidationException...");
		}
		catch (ValidationException ve)
		{
			assertEquals("Wrong validation error message", "Rule [Rule1]: invalid guard expression: Table [proc4] not found in package Windows", ve.getMessage());
		}
	}

	/**
	 * The guard reads columns of Proc1 and Proc2, and every table extracted from it must be one of
	 * those two.
	 */
	@Test
	public void testGetRequiredTables() throws Exception
	{
		DMRule rule1 = windowsDMPackage.findRule("Rule1");

		assertNotNull("Rule2 is null", rule1);

		rule1.setGuardExpression("Proc1.Col1 + Proc2.Col2");

		for (Identifier id : expressionValidator.getRequiredTables(rule1.getGuardExpression()))
		{
			assertTrue("Identifier not found: " + id, REQUIRED_TABLES.contains(id));
		}
	}
}

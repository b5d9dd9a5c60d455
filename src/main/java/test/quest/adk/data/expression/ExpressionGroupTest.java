/*
 * Tests that a Jython expression group evaluates named expressions over columns stored in a data
 * service, and that with push-back enabled later expressions can use earlier results by name.
 * Setup makes every identifier resolve to DOUBLE and gives the expression factory the
 * environment's data service. It then commits two five-row columns to Table1 under CO1/Pkg, and
 * both tests read them. Each test compares the group's results, name by name, with expected arrays
 * within 0.0001.
 */
package test.quest.adk.data.expression;

import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.ColumnDataTypeLocator;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataTransaction;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.AbstractIdentifier;
import com.raldaro.adk.data.column.DoubleColumnImpl;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.column.MutableColumnImpl;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.data.expression.ExpressionGroup;
import com.raldaro.adk.data.expression.jython.JythonExpressionGroup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.UnitTestEnvironment;

public class ExpressionGroupTest extends MockBaseClass
{
	private static UnitTestEnvironment env = new UnitTestEnvironment();
	private static DataService dataService;

	@BeforeClass
	public static void staticInitializer()
	{
		dataService = env.getDataService();
		// Every identifier is reported as DOUBLE, so column type lookup needs no stored metadata.
		AbstractIdentifier.setColumnDataTypeLocator( new ColumnDataTypeLocator()
			{
				@Override
				public DataType findColumnDataType(Identifier identifier)
				{
					return DataType.DOUBLE;
				}
			}
		);

		ExpressionFactory.getInstance().setDataService(dataService);
		ExpressionFactory.setExpressionCreator(ExpressionFactory.getInstance());

		// Table 1 - Column 1 (Primitive)
		Identifier id = new FixedIdentifier("CO1", "Pkg", "Table1", "EGColumn1");
		// The literals are float values widened to double, so 1.1f is stored as about 1.10000002;
		// the 0.0001 tolerance in the checks absorbs this.
		Column col1 = new DoubleColumnImpl("EGColumn1", 10000,
				new double[] { 1.1f, 2.2f, 3.3f, 4.4f, 5.5f  });
		commitColumn(id, new DoubleColumnImpl(col1, 333));

		// Table 1 - Column 2 (Object)
		id = new FixedIdentifier("CO1", "Pkg", "Table1", "EGColumn2");
		Column col2 = new MutableColumnImpl("EGColumn2", DataType.DOUBLE, 10000);
		// Values are added as strings to a DOUBLE column; the tests expect them read back as 11
		// through 15.
		col2.addValue("11");
		col2.addValue("12");
		col2.addValue("13");
		col2.addValue("14");
		col2.addValue("15");
		commitColumn(id, new DoubleColumnImpl(col2, 222));
	}

	@AfterClass
	public static void stopEnvironment()
	{
		env.stop();
	}

	private static void commitColumn(Identifier id, Column col)
	{
		// Each commit holds one column, keyed by its identifier and the column's own timestamp.
		DataTransaction dt = new DataTransaction(id, col.getTimeStamp());
		dt.addColumn(col);
		dataService.commitTransaction(dt);
	}

	@Test
	public void testExpressionGroup() throws Exception
	{
		ExpressionGroup group = new JythonExpressionGroup("CO1", "Pkg");
		group.addExpression("Value1", "Table1.EGColumn1");
		group.addExpression("Value2", "Table1.EGColumn2");
		group.addExpression("Value3", "Table1.EGColumn1 + Table1.EGColumn2");
		group.evaluate();

		Map<String,double[]> expected = new HashMap<String, double[]>();
		expected.put("Value1", new double[] { 1.1f, 2.2f, 3.3f, 4.4f, 5.5f });
		expected.put("Value2", new double[] { 11, 12, 13, 14, 15 });
		// Row-wise sums of the two columns, e.g. row 0 is 1.1 + 11 = 12.1.
		expected.put("Value3", new double[] { 12.1f, 14.2f, 16.3f, 18.4f, 20.5f });

		check(group.getResults(), expected);
	}
	
	@Test
	public void testPushBack()
	{
		ExpressionGroup group = new JythonExpressionGroup("CO1", "Pkg");

		group.setPushBackResults(true);
		group.addExpression("Value1", "Table1.EGColumn1");
		group.addExpression("Value2", "Table1.EGColumn2");
		group.addExpression("Value3", "Table1.EGColumn1 + Table1.EGColumn2");
		// Value4 and Value5 name earlier results rather than table columns, which is what
		// push-back is set for here. Row 0: Value4 = 12.1 * 2 = 24.2, and Value5 = 24.2 + 1.1 =
		// 25.3.
		group.addExpression("Value4", "Value3 * 2");
		group.addExpression("Value5", "Value4 + Value1");

		try
		{
			group.evaluate();
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
			// An evaluation exception becomes a test failure that carries its message, with the
			// stack trace printed first.
			fail( "Failed to evaluate group: " + ex.getMessage() );
		}
		Map<String,double[]> expected = new HashMap<String, double[]>();
		expected.put("Value1", new double[] { 1.1f, 2.2f, 3.3f, 4.4f, 5.5f });
		expected.put("Value2", new double[] { 11, 12, 13, 14, 15 });
		expected.put("Value3", new double[] { 12.1f, 14.2f, 16.3f, 18.4f, 20.5f });
		expected.put("Value4", new double[] { 24.2f, 28.4f, 32.6f, 36.8f, 41.0f });
		expected.put("Value5", new double[] { 25.3f, 30.6f, 35.9f, 41.2f, 46.5f });
		
		check(group.getResults(), expected);
	}

	private void checkDoubleArray(String name, double[] values, Column col)
	{
		assertNotNull( col );
		assertEquals( "Invalid result column type", DataType.DOUBLE, col.getDataType());
		// Length is checked before the loop, so a column shorter than expected fails here rather
		// than in getDoubleValue.
		assertEquals(values.length, col.size());
		for( int i=0; i < values.length; i++ )
		{
			assertEquals( name + ": expected " + values[i] + " but got " + col.getDoubleValue(i) + " at " + i,
					values[i], col.getDoubleValue(i), 0.0001);
		}
	}

	private void check(Iterator<Map.Entry<String,Column>> results, Map<String,double[]> expected)
	{
		// Only names that appear in the results are checked, and each one must have an expected
		// entry or the test fails.
		while(results.hasNext())
		{
			Map.Entry<String, Column> entry = results.next();
			double[] exp = expected.get( entry.getKey() );
			assertNotNull( "Unspecified result: " + entry.getKey(), exp);
			checkDoubleArray(entry.getKey(), exp, entry.getValue());
		}
	}
}

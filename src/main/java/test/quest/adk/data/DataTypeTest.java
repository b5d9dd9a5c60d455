/*
 * Checks DataType conversion and lookup. It runs coerce on sample inputs for several types, finds
 * each type again from its own short name, and checks that old short names and numbers map onto
 * LONG and DOUBLE.
 */
package test.quest.adk.data;

import com.raldaro.adk.data.DataType;

import org.junit.Assert;
import org.junit.Test;

public class DataTypeTest 
	{

	/*
	 * Test method for 'com.raldaro.adk.data.DataType.getDefault()'
	 */
	@Test
	public final void testGetDefault() 
		{
		
		}

	@Test
	public final void testCoerce() 
		{
		// The first argument is null throughout, and the string-based types are expected to return
		// the input string unchanged.
		Assert.assertEquals("coerce failed unexpectedly",DataType.STRING.coerce(null, "stringVal"),"stringVal");	
		Assert.assertEquals("coerce failed unexpectedly",DataType.I18N_STRING.coerce(null,"stringVal"),"stringVal");
		Assert.assertEquals("coerce failed unexpectedly",DataType.PROPERTIES.coerce(null,"stringVal"),"stringVal");
		Assert.assertEquals("coerce failed unexpectedly",DataType.I18N_COMPRESSED_STRING.coerce(null,"stringVal"),"stringVal");
		// Numeric types parse the text: "1" becomes Long 1 for LONG and Double 1.0 for DOUBLE.
		Assert.assertEquals("coerce failed unexpectedly",DataType.LONG.coerce(null, "1"),Long.valueOf(1));
		Assert.assertEquals("coerce failed unexpectedly",DataType.LONG.coerce(null, "1"),Long.valueOf(1));
		Assert.assertEquals("coerce failed unexpectedly",DataType.DOUBLE.coerce(null, "1"),Double.valueOf(1));
		// DATE values are Longs, so "0" becomes Long 0.
		Assert.assertEquals("coerce failed unexpectedly",DataType.DATE.coerce(null, "0"),Long.valueOf(0L));
		// BOOLEAN accepts both the text "true" and the Integer 1 as TRUE.
		Assert.assertEquals("coerce failed unexpectedly",DataType.BOOLEAN.coerce(null, "true"),Boolean.TRUE);
		Assert.assertEquals("coerce failed unexpectedly",DataType.BOOLEAN.coerce(null, Integer.valueOf(1)),Boolean.TRUE);
		}
	
	/*
	 * Test method for 'com.raldaro.adk.data.DataType.getNumber()'
	 */
	@Test
	public final void testGetNumber() 
		{
		
		}

	/*
	 * Test method for 'com.raldaro.adk.data.DataType.getCompressedName()'
	 */
	@Test
	public final void testGetCompressedName() 
		{
		
		}

	/*
	 * Test method for 'com.raldaro.adk.data.DataType.getFullName()'
	 */
	@Test
	public final void testGetFullName() 
		{
		
		}

	
	/*
	 * Test method for 'com.raldaro.adk.data.DataType.isNumeric()'
	 */
	@Test
	public final void testIsNumeric() 
		{
		
		}

	/*
	 * Test method for 'com.raldaro.adk.data.DataType.isDate()'
	 */
	@Test
	public final void testIsDate() 
		{
		
		}

	/*
	 * Test method for 'com.raldaro.adk.data.DataType.isBoolean()'
	 */
	@Test
	public final void testIsBoolean() 
		{
		
		}

	/*
	 * Test method for 'com.raldaro.adk.data.DataType.getGuide()'
	 */
	@Test
	public final void testGetGuide() 
		{
		
		}

	/*
	 * Test method for 'com.raldaro.adk.data.DataType.getDataClass()'
	 */
	@Test
	public final void testGetDataClass() 
		{
		
		}

	@Test
	public final void testFindByShortName()
		{
		// Every type that is not skipped must be found again from its own short name.
		for (DataType dataType : DataType.values())
			{
			// Exclude these ones...
			if (dataType == DataType.I18N_STRING || dataType == DataType.I18N_COMPRESSED_STRING || dataType.isObsolete())
				{
				continue;
				}
			Assert.assertEquals("findByShortName() failed", dataType, DataType.findByShortName(dataType.getShortName()));
			}
		
		// The old short names "int" and "real" are expected to resolve to the current types rather
		// than to obsolete ones.
		Assert.assertEquals("Expected findByShortName('int') to return LONG; since INTEGER has been superceded", DataType.LONG, DataType.findByShortName("int"));
		Assert.assertEquals("Expected findByShortName('real') to return DOUBLE; since FLOAT has been superceded", DataType.DOUBLE, DataType.findByShortName("real"));
		}

	@Test
	public final void testFindByNumber()
		{
		// Type numbers 2 and 3 likewise resolve to LONG and DOUBLE.
		Assert.assertEquals("Expected findByNumber(2) to return LONG; since INTEGER has been superceded", DataType.LONG, DataType.findByNumber(2));
		Assert.assertEquals("Expected findByNumber(3) to return DOUBLE; since FLOAT has been superceded", DataType.DOUBLE, DataType.findByNumber(3));
		}

}

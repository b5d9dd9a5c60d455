/*
 * Exercises the identifier types that name a monitored entity, package, table and column, checking
 * how they normalise input, parse the text form, compare and match. FixedIdentifier is built from
 * up to four parts, from another identifier, or from text such as CustObj:Package$Table.Column,
 * and MutableIdentifier adds setters and setText on top of the same getters. Across these tests a
 * part given as null or left out reads back as "*" and is reported wild, supplied parts read back
 * lower-cased, and isWild is true while any one part is wild. Each test builds fresh instances and
 * shares no state with the others.
 */
package test.quest.adk.data;

import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.column.MutableIdentifier;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * The unqualified assertTrue, assertFalse and assertEquals calls resolve through MockBaseClass,
 * since no static import of the assertion methods appears here; this class creates no mocks.
 */
public class IdentifierTest extends MockBaseClass
{
	@Test
	public void testAgentIdentifiers()
	{
		FixedIdentifier fi = new FixedIdentifier("_agent", "DiagnosticServer", "_status");
		assertTrue("Identifier is not table status", fi.isStatusTable());
		fi = new FixedIdentifier("testCO", "testPkg", "testTable", "testColumn");
		assertFalse("Identifier is table status", fi.isStatusTable());
		// Round-trips through toString and the text constructor, so the text that toString
		// produces must parse back to an identifier with the same non-status result.
		fi = new FixedIdentifier(fi.toString());
		assertFalse("Identifier is table status", fi.isStatusTable());
		// The same round trip into the mutable type, which then becomes the starting point for the
		// setter steps below.
		MutableIdentifier mi = new MutableIdentifier(fi.toString());
		assertFalse("Identifier is table status", mi.isStatusTable());
		// The column is changed first to show that a column value alone does not make a status
		// table.
		mi.setColumnName("_exit");
		assertFalse("Identifier is table status", mi.isStatusTable());
		mi.setMonitoredEntityName("_agent");
		assertFalse("Identifier is table status", mi.isStatusTable());
		mi.setPackageName("DiagnosticServer");
		assertFalse("Identifier is table status", mi.isStatusTable());
		// Setting the table last is what flips the result, and the column is still _exit at this
		// point, so the status check expected here does not require a wild column.
		mi.setTableName("_status");
		assertTrue("Identifier is table status", mi.isStatusTable());
	}

	@Test
	public void testFixedConstructors()
	{
		FixedIdentifier fid1 = new FixedIdentifier();
		// Trailing null parts are treated as wild, so fid2, fid3 and fid4 each fix one more
		// leading part than the one before.
		FixedIdentifier fid2 = new FixedIdentifier("CustObj", null, null);
		FixedIdentifier fid3 = new FixedIdentifier("CustObj", "Package", null);
		FixedIdentifier fid4 = new FixedIdentifier("CustObj", "Package", "Table");
		FixedIdentifier fid5 = new FixedIdentifier("CustObj", "Package", "Table", "Column");

		// fixed identifier
		assertEquals("*", fid1.getMonitoredEntityName());
		assertEquals("*", fid1.getPackageName());
		assertEquals("*", fid1.getTableName());
		assertEquals("*", fid1.getColumnName());
		assertTrue(fid1.isMonitoredEntityWild());
		assertTrue(fid1.isPackageWild());
		assertTrue(fid1.isTableWild());
		assertTrue(fid1.isColumnWild());
		assertTrue(fid1.isWild());

		// Supplied names come back lower-cased, e.g. CustObj reads as custobj, while isWild stays
		// true because package, table and column are still "*".
		assertEquals("custobj", fid2.getMonitoredEntityName());
		assertEquals("*", fid2.getPackageName());
		assertEquals("*", fid2.getTableName());
		assertEquals("*", fid2.getColumnName());
		assertFalse(fid2.isMonitoredEntityWild());
		assertTrue(fid2.isPackageWild());
		assertTrue(fid2.isTableWild());
		assertTrue(fid2.isColumnWild());
		assertTrue(fid2.isWild());

		assertEquals("custobj", fid3.getMonitoredEntityName());
		assertEquals("package", fid3.getPackageName());
		assertEquals("*", fid3.getTableName());
		assertEquals("*", fid3.getColumnName());
		assertFalse(fid3.isMonitoredEntityWild());
		assertFalse(fid3.isPackageWild());
		assertTrue(fid3.isTableWild());
		assertTrue(fid3.isColumnWild());
		assertTrue(fid3.isWild());

		assertEquals("custobj", fid4.getMonitoredEntityName());
		assertEquals("package", fid4.getPackageName());
		assertEquals("table", fid4.getTableName());
		assertEquals("*", fid4.getColumnName());
		assertFalse(fid4.isMonitoredEntityWild());
		assertFalse(fid4.isPackageWild());
		assertFalse(fid4.isTableWild());
		assertTrue(fid4.isColumnWild());
		assertTrue(fid4.isWild());

		assertEquals("custobj", fid5.getMonitoredEntityName());
		assertEquals("package", fid5.getPackageName());
		assertEquals("table", fid5.getTableName());
		assertEquals("column", fid5.getColumnName());
		assertFalse(fid5.isMonitoredEntityWild());
		assertFalse(fid5.isPackageWild());
		assertFalse(fid5.isTableWild());
		assertFalse(fid5.isColumnWild());
		// With all four parts given, isWild turns false; it is true while any single part is wild.
		assertFalse(fid5.isWild());

		// copy constructor
		fid1 = new FixedIdentifier(fid1);
		// Copying must keep both the lower-cased names and the wild flags, so the checks that
		// follow expect exactly the values asserted for the originals.
		fid2 = new FixedIdentifier(fid2);
		fid3 = new FixedIdentifier(fid3);
		fid4 = new FixedIdentifier(fid4);
		fid5 = new FixedIdentifier(fid5);

		assertEquals("*", fid1.getMonitoredEntityName());
		assertEquals("*", fid1.getPackageName());
		assertEquals("*", fid1.getTableName());
		assertEquals("*", fid1.getColumnName());
		assertTrue(fid1.isMonitoredEntityWild());
		assertTrue(fid1.isPackageWild());
		assertTrue(fid1.isTableWild());
		assertTrue(fid1.isColumnWild());
		assertTrue(fid1.isWild());

		assertEquals("custobj", fid2.getMonitoredEntityName());
		assertEquals("*", fid2.getPackageName());
		assertEquals("*", fid2.getTableName());
		assertEquals("*", fid2.getColumnName());
		assertFalse(fid2.isMonitoredEntityWild());
		assertTrue(fid2.isPackageWild());
		assertTrue(fid2.isTableWild());
		assertTrue(fid2.isColumnWild());
		assertTrue(fid2.isWild());

		assertEquals("custobj", fid3.getMonitoredEntityName());
		assertEquals("package", fid3.getPackageName());
		assertEquals("*", fid3.getTableName());
		assertEquals("*", fid3.getColumnName());
		assertFalse(fid3.isMonitoredEntityWild());
		assertFalse(fid3.isPackageWild());
		assertTrue(fid3.isTableWild());
		assertTrue(fid3.isColumnWild());
		assertTrue(fid3.isWild());

		assertEquals("custobj", fid4.getMonitoredEntityName());
		assertEquals("package", fid4.getPackageName());
		assertEquals("table", fid4.getTableName());
		assertEquals("*", fid4.getColumnName());
		assertFalse(fid4.isMonitoredEntityWild());
		assertFalse(fid4.isPackageWild());
		assertFalse(fid4.isTableWild());
		assertTrue(fid4.isColumnWild());
		assertTrue(fid4.isWild());

		assertEquals("custobj", fid5.getMonitoredEntityName());
		assertEquals("package", fid5.getPackageName());
		assertEquals("table", fid5.getTableName());
		assertEquals("column", fid5.getColumnName());
		assertFalse(fid5.isMonitoredEntityWild());
		assertFalse(fid5.isPackageWild());
		assertFalse(fid5.isTableWild());
		assertFalse(fid5.isColumnWild());
		assertFalse(fid5.isWild());

		// null column constructor
		fid2 = new FixedIdentifier("CustObj", null, null, null);
		// The four-argument form with a null column must behave like the shorter constructors, so
		// null in any of the last three positions means wild.
		fid3 = new FixedIdentifier("CustObj", "Package", null, null);
		fid4 = new FixedIdentifier("CustObj", "Package", "Table", null);

		assertEquals("custobj", fid2.getMonitoredEntityName());
		assertEquals("*", fid2.getPackageName());
		assertEquals("*", fid2.getTableName());
		assertEquals("*", fid2.getColumnName());
		assertFalse(fid2.isMonitoredEntityWild());
		assertTrue(fid2.isPackageWild());
		assertTrue(fid2.isTableWild());
		assertTrue(fid2.isColumnWild());
		assertTrue(fid2.isWild());

		assertEquals("custobj", fid3.getMonitoredEntityName());
		assertEquals("package", fid3.getPackageName());
		assertEquals("*", fid3.getTableName());
		assertEquals("*", fid3.getColumnName());
		assertFalse(fid3.isMonitoredEntityWild());
		assertFalse(fid3.isPackageWild());
		assertTrue(fid3.isTableWild());
		assertTrue(fid3.isColumnWild());
		assertTrue(fid3.isWild());

		assertEquals("custobj", fid4.getMonitoredEntityName());
		assertEquals("package", fid4.getPackageName());
		assertEquals("table", fid4.getTableName());
		assertEquals("*", fid4.getColumnName());
		assertFalse(fid4.isMonitoredEntityWild());
		assertFalse(fid4.isPackageWild());
		assertFalse(fid4.isTableWild());
		assertTrue(fid4.isColumnWild());
		assertTrue(fid4.isWild());

		// Value Constructor
		fid1 = new FixedIdentifier("Table");
		// A bare name is taken as the table, not the monitored entity; .Column adds a column,
		// Package$ adds a package and CustObj: adds the monitored entity, and any part not written
		// stays "*".
		fid2 = new FixedIdentifier("Table.Column");
		fid3 = new FixedIdentifier("Package$Table.Column");
		// fid4 is not reassigned here and keeps its value from the null-column step; only fid1,
		// fid2, fid3 and fid5 are checked below.
		fid5 = new FixedIdentifier("CustObj:Package$Table.Column");

		assertEquals("*", fid1.getMonitoredEntityName());
		assertEquals("*", fid1.getPackageName());
		assertEquals("table", fid1.getTableName());
		assertEquals("*", fid1.getColumnName());
		assertTrue(fid1.isMonitoredEntityWild());
		assertTrue(fid1.isPackageWild());
		assertFalse(fid1.isTableWild());
		assertTrue(fid1.isColumnWild());
		assertTrue(fid1.isWild());

		assertEquals("*", fid2.getMonitoredEntityName());
		assertEquals("*", fid2.getPackageName());
		assertEquals("table", fid2.getTableName());
		assertEquals("column", fid2.getColumnName());
		assertTrue(fid2.isMonitoredEntityWild());
		assertTrue(fid2.isPackageWild());
		assertFalse(fid2.isTableWild());
		assertFalse(fid2.isColumnWild());
		assertTrue(fid2.isWild());

		assertEquals("*", fid3.getMonitoredEntityName());
		assertEquals("package", fid3.getPackageName());
		assertEquals("table", fid3.getTableName());
		assertEquals("column", fid3.getColumnName());
		assertTrue(fid3.isMonitoredEntityWild());
		assertFalse(fid3.isPackageWild());
		assertFalse(fid3.isTableWild());
		assertFalse(fid3.isColumnWild());
		assertTrue(fid3.isWild());

		assertEquals("custobj", fid5.getMonitoredEntityName());
		assertEquals("package", fid5.getPackageName());
		assertEquals("table", fid5.getTableName());
		assertEquals("column", fid5.getColumnName());
		assertFalse(fid5.isMonitoredEntityWild());
		assertFalse(fid5.isPackageWild());
		assertFalse(fid5.isTableWild());
		assertFalse(fid5.isColumnWild());
		assertFalse(fid5.isWild());
	}

	@Test
	public void testEquals()
	{
		FixedIdentifier fid1 = new FixedIdentifier("CustObj", null, null);
		FixedIdentifier fid2 = new FixedIdentifier("CustObj", null, null);
		FixedIdentifier fid3 = new FixedIdentifier("CustObj", "Package", null);
		// Built from text while fid5 is built from parts; both normalise to custobj, package,
		// table and column, so equals is expected to hold between them in both directions.
		FixedIdentifier fid4 = new FixedIdentifier("CustObj:Package$Table.Column");
		FixedIdentifier fid5 = new FixedIdentifier("CustObj", "Package", "Table", "Column");

		assertTrue(fid1.equals(fid1));
		// Two separately built identifiers with the same parts are equal, so equality compares
		// part values, not references.
		assertTrue(fid1.equals(fid2));
		// For equals a wild part does not match a concrete one: fid1 has package "*" and fid3 has
		// package "package", so they differ, unlike the contains results below.
		assertFalse(fid1.equals(fid3));
		assertFalse(fid1.equals(fid4));
		assertFalse(fid1.equals(fid5));

		assertTrue(fid2.equals(fid1));
		assertTrue(fid2.equals(fid2));
		assertFalse(fid2.equals(fid3));
		assertFalse(fid2.equals(fid4));
		assertFalse(fid2.equals(fid5));

		assertFalse(fid3.equals(fid1));
		assertFalse(fid3.equals(fid2));
		assertTrue(fid3.equals(fid3));
		assertFalse(fid3.equals(fid4));
		assertFalse(fid3.equals(fid5));

		assertFalse(fid4.equals(fid1));
		assertFalse(fid4.equals(fid2));
		assertFalse(fid4.equals(fid3));
		assertTrue(fid4.equals(fid4));
		assertTrue(fid4.equals(fid5));

		assertFalse(fid5.equals(fid1));
		assertFalse(fid5.equals(fid2));
		assertFalse(fid5.equals(fid3));
		assertTrue(fid5.equals(fid4));
		assertTrue(fid5.equals(fid5));
	}

	@Test
	public void testContains()
	{
		FixedIdentifier fid1 = new FixedIdentifier();
		FixedIdentifier fid2 = new FixedIdentifier("CustObj", null, null);
		FixedIdentifier fid3 = new FixedIdentifier("CustObj", "Package", null);
		FixedIdentifier fid4 = new FixedIdentifier("CustObj", "Package", "Table");
		FixedIdentifier fid5 = new FixedIdentifier("CustObj", "Package", "Table", "Column");

		// contains
		assertTrue(fid1.contains(fid1));
		assertTrue(fid1.contains(fid2));
		assertTrue(fid1.contains(fid3));
		assertTrue(fid1.contains(fid4));
		assertTrue(fid1.contains(fid5));

		// contains is not symmetric: fid1 contains fid2, but fid2's concrete custobj cannot cover
		// fid1's "*" monitored entity.
		assertFalse(fid2.contains(fid1));
		assertTrue(fid2.contains(fid2));
		assertTrue(fid2.contains(fid3));
		assertTrue(fid2.contains(fid4));
		assertTrue(fid2.contains(fid5));

		assertFalse(fid3.contains(fid1));
		assertFalse(fid3.contains(fid2));
		assertTrue(fid3.contains(fid3));
		assertTrue(fid3.contains(fid4));
		assertTrue(fid3.contains(fid5));

		// fid4 fixes the table, so it fails against fid3, whose table is "*", yet covers fid5
		// because fid4's column is still wild.
		assertFalse(fid4.contains(fid1));
		assertFalse(fid4.contains(fid2));
		assertFalse(fid4.contains(fid3));
		assertTrue(fid4.contains(fid4));
		assertTrue(fid4.contains(fid5));

		// A fully specified identifier contains only itself among these five.
		assertFalse(fid5.contains(fid1));
		assertFalse(fid5.contains(fid2));
		assertFalse(fid5.contains(fid3));
		assertFalse(fid5.contains(fid4));
		assertTrue(fid5.contains(fid5));
	}

	@Test
	public void testCreateIdentifiers()
	{
		// The MutableIdentifier constructors are expected to give the same lower-casing and
		// null-to-wild results as the FixedIdentifier constructors tested above.
		MutableIdentifier fid1 = new MutableIdentifier();
		MutableIdentifier fid2 = new MutableIdentifier("CustObj", null, null);
		MutableIdentifier fid3 = new MutableIdentifier("CustObj", "Package", null);
		MutableIdentifier fid4 = new MutableIdentifier("CustObj", "Package", "Table");
		MutableIdentifier fid5 = new MutableIdentifier("CustObj", "Package", "Table", "Column");

		assertEquals("*", fid1.getMonitoredEntityName());
		assertEquals("*", fid1.getPackageName());
		assertEquals("*", fid1.getTableName());
		assertEquals("*", fid1.getColumnName());
		assertTrue(fid1.isMonitoredEntityWild());
		assertTrue(fid1.isPackageWild());
		assertTrue(fid1.isTableWild());
		assertTrue(fid1.isColumnWild());
		assertTrue(fid1.isWild());

		assertEquals("custobj", fid2.getMonitoredEntityName());
		assertEquals("*", fid2.getPackageName());
		assertEquals("*", fid2.getTableName());
		assertEquals("*", fid2.getColumnName());
		assertFalse(fid2.isMonitoredEntityWild());
		assertTrue(fid2.isPackageWild());
		assertTrue(fid2.isTableWild());
		assertTrue(fid2.isColumnWild());
		assertTrue(fid2.isWild());

		assertEquals("custobj", fid3.getMonitoredEntityName());
		assertEquals("package", fid3.getPackageName());
		assertEquals("*", fid3.getTableName());
		assertEquals("*", fid3.getColumnName());
		assertFalse(fid3.isMonitoredEntityWild());
		assertFalse(fid3.isPackageWild());
		assertTrue(fid3.isTableWild());
		assertTrue(fid3.isColumnWild());
		assertTrue(fid3.isWild());

		assertEquals("custobj", fid4.getMonitoredEntityName());
		assertEquals("package", fid4.getPackageName());
		assertEquals("table", fid4.getTableName());
		assertEquals("*", fid4.getColumnName());
		assertFalse(fid4.isMonitoredEntityWild());
		assertFalse(fid4.isPackageWild());
		assertFalse(fid4.isTableWild());
		assertTrue(fid4.isColumnWild());
		assertTrue(fid4.isWild());

		assertEquals("custobj", fid5.getMonitoredEntityName());
		assertEquals("package", fid5.getPackageName());
		assertEquals("table", fid5.getTableName());
		assertEquals("column", fid5.getColumnName());
		assertFalse(fid5.isMonitoredEntityWild());
		assertFalse(fid5.isPackageWild());
		assertFalse(fid5.isTableWild());
		assertFalse(fid5.isColumnWild());
		assertFalse(fid5.isWild());
	}

	@Test
	public void testSetIdentifierProperties()
	{
		MutableIdentifier fid1 = new MutableIdentifier();

		assertEquals("*", fid1.getMonitoredEntityName());
		assertEquals("*", fid1.getPackageName());
		assertEquals("*", fid1.getTableName());
		assertEquals("*", fid1.getColumnName());
		assertTrue(fid1.isMonitoredEntityWild());
		assertTrue(fid1.isPackageWild());
		assertTrue(fid1.isTableWild());
		assertTrue(fid1.isColumnWild());
		assertTrue(fid1.isWild());

		// A setter lower-cases just as the constructors do and changes only its own part; the
		// other three stay "*".
		fid1.setMonitoredEntityName("CustObj");
		assertEquals("custobj", fid1.getMonitoredEntityName());
		assertEquals("*", fid1.getPackageName());
		assertEquals("*", fid1.getTableName());
		assertEquals("*", fid1.getColumnName());
		assertFalse(fid1.isMonitoredEntityWild());
		assertTrue(fid1.isPackageWild());
		assertTrue(fid1.isTableWild());
		assertTrue(fid1.isColumnWild());
		assertTrue(fid1.isWild());

		// Setters can be applied in any order, and each step adds one concrete part without
		// touching the ones already set.
		fid1.setPackageName("Package");
		assertEquals("custobj", fid1.getMonitoredEntityName());
		assertEquals("package", fid1.getPackageName());
		assertEquals("*", fid1.getTableName());
		assertEquals("*", fid1.getColumnName());
		assertFalse(fid1.isMonitoredEntityWild());
		assertFalse(fid1.isPackageWild());
		assertTrue(fid1.isTableWild());
		assertTrue(fid1.isColumnWild());
		assertTrue(fid1.isWild());

		// Setting a part to null returns it to "*" and wild, leaving the package set above
		// unchanged.
		fid1.setMonitoredEntityName(null);
		assertEquals("*", fid1.getMonitoredEntityName());
		assertEquals("package", fid1.getPackageName());
		assertEquals("*", fid1.getTableName());
		assertEquals("*", fid1.getColumnName());
		assertTrue(fid1.isMonitoredEntityWild());
		assertFalse(fid1.isPackageWild());
		assertTrue(fid1.isTableWild());
		assertTrue(fid1.isColumnWild());
		assertTrue(fid1.isWild());

		// Set Identifier Text value
		fid1.setText("CustObj:Package$Table.Column");
		// setText replaces all four parts at once from the text form, overwriting the earlier
		// monitored-entity reset, so isWild becomes false.
		assertEquals("custobj", fid1.getMonitoredEntityName());
		assertEquals("package", fid1.getPackageName());
		assertEquals("table", fid1.getTableName());
		assertEquals("column", fid1.getColumnName());
		assertFalse(fid1.isMonitoredEntityWild());
		assertFalse(fid1.isPackageWild());
		assertFalse(fid1.isTableWild());
		assertFalse(fid1.isColumnWild());
		assertFalse(fid1.isWild());
	}
	
	@Test
	public void testToWildMEIdentifier()
	{
		// toWildMEIdentifier is expected to return an identifier with a wild monitored-entity part
		// whether the source had a concrete value (me) or was already "*"; only that part of the
		// result is asserted.
		Identifier identifier = new FixedIdentifier("me", "you", "and", "us");
		assertTrue("Expected a wild ME value", identifier.toWildMEIdentifier().isMonitoredEntityWild());

		identifier = new FixedIdentifier("*", "you", "and", "us");
		assertTrue("Expected a wild ME value", identifier.toWildMEIdentifier().isMonitoredEntityWild());
	}
}

/*
 * Checks two calculations on JythonColumn by feeding it hand-built column histories through a
 * mocked DataService: the rate between the two latest samples of a keyed process table, and a SUM
 * over the last N samples with and without a key column. Before each test, the mock is registered
 * with the ExpressionFactory singleton and a column type locator is installed on
 * AbstractIdentifier, so that state is shared by all the tests. Each test then builds
 * ColumnHistory objects, stubs the DataService (and a ProcedureHistory where keyed) to return
 * them, and refreshes a JythonColumn with the newest sample. It then compares the derived column
 * with values worked out by hand from the fixture data.
 */
package test.quest.adk.data.expression.jython;

import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.ColumnDataTypeLocator;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.AbstractIdentifier;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.DoubleColumnImpl;
import com.raldaro.adk.data.column.DuplicateTimestampException;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.column.StringColumnImpl;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.data.expression.jython.JythonColumn;
import com.raldaro.adk.data.expression.jython.JythonColumnOperation;
import com.raldaro.adk.data.expression.jython.JythonDictionary;
import com.raldaro.adk.data.expression.jython.JythonInterpreter;
import com.raldaro.adk.data.expression.jython.JythonNumber;
import com.raldaro.adk.data.expression.jython.JythonUtils;
import com.raldaro.adk.runtime.procedure.ProcedureHistory;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.util.List;

import org.jmock.Expectations;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class JythonColumnTest extends MockBaseClass
{
   /**
    * Static, but reassigned in every before() call, so each test gets a fresh mock; the
    * ExpressionFactory singleton is pointed at it in the same call.
    */
   private static DataService dataService;
   private static JythonInterpreter jythonInterpreter;
   /**
    * Key values of the only rows whose kernel mode time changes between the two samples under the
    * same key; the position of each name here is the index of its rate in expectedRates.
    */
   private List<String> nameAndIDsWithData = CollectionUtils.createList("lsass.exe (656)", 
                                                                        "Rtvscan.exe (728)", 
                                                                        "sqlservr.exe (1972)", 
                                                                        "svchost.exe (1028)", 
                                                                        "svchost.exe (504)", 
                                                                        "System Idle Process (0)");
   /**
    * Each value is the plain difference of the two samples for the name at the same index, e.g.
    * lsass.exe (656): 316526029 − 314186014 = 2340015, and System Idle Process (0): 267561683128 −
    * 261598700904 = 5962982224.
    */
   private double[] expectedRates = {2340015d, 5616036d, 156001d, 1872012d, 312002d, 5962982224d};

   @Before
   public void before()
   {
      // Recreated per test so expectations set by one test do not carry into another.
      dataService = mock(DataService.class);
      // Resolves types by column name alone: any column called "key" (case ignored) is STRING and
      // every other column, including "nameandid", is DOUBLE.
      AbstractIdentifier.setColumnDataTypeLocator(
              new ColumnDataTypeLocator(){
         @Override
         public DataType findColumnDataType(Identifier identifier) {
            if(identifier.getColumnName().equalsIgnoreCase("key")) {
               return DataType.STRING;
            }
            return DataType.DOUBLE;
         }
      });
      // JythonColumn code reaches the data layer through this singleton, so it must be set before
      // any JythonColumn is built below.
      ExpressionFactory.getInstance().setDataService( dataService);
      // Built only to check that the interpreter can be constructed; no test here uses it
      // afterwards.
      jythonInterpreter = new JythonInterpreter();
      assertNotNull("JythonInterpreter was null", jythonInterpreter);     
   }
   
   public final void test__len__()
   {
   }
	
   public final void testClassDictInitPyObject()
   {
   }

   public final void testJythonColumnJythonDictionaryIdentifier()
   {
   }
	
   public final void testJythonColumnJythonDictionary()
   {
   }
	
   public final void testJythonColumnJythonDictionaryColumn()
   {
   }

   public final void testJythonColumn()
   {
   }
	
   public final void testSetTable()
   {
   }
	
   public final void testGetTable()
   {
   }
	
   public final void testClear()
   {
   }

   public final void testRefresh()
   {
   }
	
   public final void testIsNull()
   {
   }
	
   public final void testRefreshColumn()
   {
   }

   public final void testGetTimestamp()
   {
   }
	
   public final void testHistory()
   {
   }
	
   public final void testGetColumnCount()
   {
   }
	
   public final void testGetRowNumberForKeyValue()
   {
   }
	
   public final void testGetDelta()
   {
   }
	
   @Test
   public final void testGetRate() throws DuplicateTimestampException
   {
      // The two strings must match the first two parts of the identifiers below so the dictionary
      // and the columns refer to the same package.
      final JythonDictionary jythonDictionary = new JythonDictionary("me", "package");
   
      // The value column whose rate is tested and the key column that names each process row; both
      // sit in the same table.
      final Identifier kernelID = new FixedIdentifier("me", "package", "table", "kernelmodetime");
      final Identifier nameAndIDID = new FixedIdentifier("me", "package", "table", "nameandid");
      
      // The newest samples are built first because the rate column is refreshed with the latest
      // kernel times and the latest names are read back to label each result row.
      final Column latestkernelmodetimeCol = createLatestkernelmodetimeCol();
      final Column latestNameAndIDCol = createLatestNameAndIDCol();
      
      checking(new Expectations()
      {
         {
            // jMock allowing permits any number of calls, including none, so these stubs constrain
            // nothing and only supply answers.
            allowing( dataService).findColumnDataType( kernelID); will(returnValue(DataType.DOUBLE));
            allowing( dataService).findColumnDataType( nameAndIDID); will(returnValue(DataType.STRING));
         }
      });

      // Refreshing with the latest sample before the history is filled is allowed; the history is
      // looked up later through the stubbed DataService.
      JythonColumn jythonKernelColumn = new JythonColumn(jythonDictionary, kernelID);
      jythonKernelColumn.refresh( latestkernelmodetimeCol);
      
      // One ProcedureHistory mock serves both column histories, so both see the same keyed
      // procedure whose key column is nameandid.
      final ProcedureHistory procedureHistory = mock( ProcedureHistory.class, "kernelProcedureOutcome");

      // Histories linked to the procedure, which is what lets the rate be matched by key rather
      // than by row position.
      final ColumnHistory kernelCTS = new ColumnHistory( kernelID, procedureHistory);
      final ColumnHistory nameAndIDCTS = new ColumnHistory( nameAndIDID, procedureHistory);
      
      // Second expectation block: both the DataService and the ProcedureHistory hand back the
      // histories built above, whichever route JythonColumn uses to find them.
      checking(new Expectations()
      {
         {
            allowing( dataService).getColumnHistory( kernelID, Arguments.EMPTY_ARGUMENTS);
            will(returnValue( kernelCTS)); 
            
            allowing( dataService).getColumnHistory( nameAndIDID, Arguments.EMPTY_ARGUMENTS);
            will(returnValue( nameAndIDCTS)); 
            
            allowing( procedureHistory).getColumnHistory("nameandid"); will(returnValue( nameAndIDCTS));
            allowing( procedureHistory).getKeyColumnHistory(); will(returnValue( nameAndIDCTS));
            allowing( procedureHistory).getKeyColumnName(); will(returnValue( "nameandid"));
            // Reporting the procedure as keyed is what makes the WmiPrvSE row, whose id changes
            // from 3388 to 816, count as a new process instead of a changed one.
            allowing( procedureHistory).isKeyed(); will(returnValue( Boolean.TRUE));
         }
      });
      
      // Keeps exactly two samples, the previous one at timestamp 1000 and the latest at 2000, so
      // the rate is taken between those two.
      kernelCTS.getTestAccessor().setHistorySize( 2);
      // Added oldest first; the samples go in in timestamp order, previous and then latest.
      kernelCTS.addColumn(createPreviouskernelmodetimeCol());
      kernelCTS.addColumn(latestkernelmodetimeCol);
      
      // The key history gets the same size and the same two timestamps so each value sample has a
      // matching key sample.
      nameAndIDCTS.getTestAccessor().setHistorySize( 2);
      nameAndIDCTS.addColumn(createPreviousNameAndIDCol());
      nameAndIDCTS.addColumn(latestNameAndIDCol);
      
      // The rate is read for every row of the refreshed column, one result per row of the latest
      // sample.
      JythonColumn rateColumn = jythonKernelColumn.getRate( (long)-1);
    
      assertNotNull("JythonColumn.getRate() failed to create a result", rateColumn);
      // Rows whose time did not change must give zero; the six listed rows must give their exact
      // difference; any other non-zero value fails the test.
      for( int row=0; row< rateColumn.__len__(); ++row)
      {
         double value = rateColumn.getValue( row);
         Object nameAndId = latestNameAndIDCol.getValue(row);
         // Zero covers both the unchanged rows and the last row, whose key is new, so its values
         // 156001 and 17784114 must not be subtracted.
         if( value == 0)
         {
           assertFalse("A zero rate was incorrectly calculated for " + nameAndId, nameAndIDsWithData.contains( nameAndId));
         }
         else
         {
            // A non-zero rate is only allowed for a listed name, which also guarantees indexOf
            // below never returns -1.
            assertTrue("A non zero rate was incorrectly calculated for " + nameAndId, nameAndIDsWithData.contains( nameAndId));

            int nameIndex = nameAndIDsWithData.indexOf( nameAndId);
         
            // The tolerance of 0.01 absorbs rounding in the double subtraction of large values
            // such as 2.67561683128E11.
            assertEquals("Wrong rate was incorrectly calculated for " + nameAndId, expectedRates[nameIndex], value, 0.01);
         }
      }
   }
   
   /**
    * Latest kernel mode times, one per row, in the same row order as the latest name column; 54
    * values.
    */
   private Column createLatestkernelmodetimeCol()
   {
      // Values differ from the previous sample only at rows 0, 8, 14, 24, 27, 32 and the last row.
      Object[] values =new Double[]{new Double(2.67561683128E11), new Double(1.947984487E9),
                                  new Double(1.0608068E7), new Double(1.9500125E7),
                                  new Double(4.6488298E7), new Double(1.0764069E7),
                                  new Double(6.552042E6), new Double(3.18398041E8),
                                  new Double(3.16526029E8), new Double(1.56001E6),
                                  new Double(5.0232322E7), new Double(5.772037E6),
                                  new Double(1.9032122E7), new Double(5.304034E6),
                                  new Double(9.13853858E8), new Double(1.3416086E7),
                                  new Double(3.588023E6), new Double(6.24004E6),
                                  new Double(8.736056E6), new Double(8.3772537E7),
                                  new Double(624004.0), new Double(7.176046E6),
                                  new Double(2.5584164E7), new Double(6.708043E6),
                                  new Double(6.4896416E7), new Double(6.708043E6),
                                  new Double(780005.0), new Double(3.3540215E7),
                                  new Double(1.404009E6), new Double(1.56001E6),
                                  new Double(156001.0), new Double(780005.0),
                                  new Double(3.4944224E8), new Double(468003.0),
                                  new Double(1.56001E6), new Double(3.12002E6),
                                  new Double(3.276021E6), new Double(1.872012E6),
                                  new Double(3.5724229E7), new Double(156001.0),
                                  new Double(156001.0), new Double(1.872012E6),
                                  new Double(1.56001E6), new Double(4.68003E6),
                                  new Double(936006.0), new Double(468003.0),
                                  new Double(468003.0), new Double(3.276021E6),
                                  new Double(312002.0), new Double(936006.0),
                                  new Double(5.09811268E8), new Double(3.6036231E7),
                                  new Double(4.836031E7), new Double(156001.0)};
      // Timestamp 2000, later than the previous sample's 1000, so this is the newest entry in the
      // history.
      return new DoubleColumnImpl("kernelmodetime", 2000, values);
   }
   
   /**
    * Latest process names, row-aligned with the latest kernel times; the names are the key values.
    */
   private Column createLatestNameAndIDCol()
   {
      // Identical to the previous names except the last entry, where the process id has changed.
      String[] values ={ "System Idle Process (0)", 
                         "System (4)", 
                         "smss.exe (444)", 
                         "csrss.exe (512)", 
                         "csrss.exe (556)",
                         "wininit.exe (564)", 
                         "winlogon.exe (604)", 
                         "services.exe (640)", 
                         "lsass.exe (656)", 
                         "lsm.exe (664)",
                         "svchost.exe (820)", 
                         "svchost.exe (880)", 
                         "svchost.exe (984)", 
                         "svchost.exe (1016)", 
                         "svchost.exe (1028)",
                         "SLsvc.exe (1048)", 
                         "svchost.exe (1108)", 
                         "svchost.exe (1180)", 
                         "svchost.exe (1232)", 
                         "ccSvcHst.exe (1316)",
                         "audiodg.exe (1540)", 
                         "svchost.exe (1552)", 
                         "spoolsv.exe (1728)", 
                         "DefWatch.exe (1776)", 
                         "sqlservr.exe (1972)",
                         "GravitixService.exe (1992)", 
                         "svchost.exe (520)", 
                         "svchost.exe (504)", 
                         "SavRoam.exe (436)", 
                         "taskeng.exe (660)",
                         "sqlbrowser.exe (1652)", 
                         "sqlwriter.exe (636)", 
                         "Rtvscan.exe (728)", 
                         "svchost.exe (1524)", 
                         "svchost.exe (2332)",
                         "msdtc.exe (3204)", 
                         "taskeng.exe (3176)", 
                         "dwm.exe (3332)", 
                         "explorer.exe (3132)", 
                         "HPBPRO.EXE (3336)",
                         "HPBOID.EXE (3780)", 
                         "UI0Detect.exe (3752)", 
                         "ccApp.exe (3708)", 
                         "VPTray.exe (3632)", 
                         "igfxtray.exe (3848)", 
                         "hkcmd.exe (3852)", 
                         "igfxpers.exe (3668)", 
                         "igfxsrvc.exe (3808)", 
                         "pddm.exe (3592)",
                         "cmd.exe (3628)", 
                         "cports.exe (2192)", 
                         "iexplore.exe (2848)", 
                         "Spotlight.exe (1988)", 
                         "WmiPrvSE.exe (816)"};
      // Same timestamp as the latest kernel times so the key sample pairs with the value sample.
      return new StringColumnImpl("nameandid", 2000, values);
   }
   
   /**
    * Previous kernel mode times at timestamp 1000, row-aligned with the previous names.
    */
   private Column createPreviouskernelmodetimeCol()
   {
      // Row 53 holds 17784114 here against 156001 in the latest sample; with a changed key that
      // row must still rate as zero.
      Object[] values =new Double[]{new Double(2.61598700904E11), new Double(1.947984487E9),
                                  new Double(1.0608068E7), new Double(1.9500125E7),
                                  new Double(4.6488298E7), new Double(1.0764069E7),
                                  new Double(6.552042E6), new Double(3.18398041E8),
                                  new Double(3.14186014E8), new Double(1.56001E6),
                                  new Double(5.0232322E7), new Double(5.772037E6),
                                  new Double(1.9032122E7), new Double(5.304034E6),
                                  new Double(9.11981846E8), new Double(1.3416086E7),
                                  new Double(3.588023E6), new Double(6.24004E6),
                                  new Double(8.736056E6), new Double(8.3772537E7),
                                  new Double(624004.0), new Double(7.176046E6),
                                  new Double(2.5584164E7), new Double(6.708043E6),
                                  new Double(6.4740415E7), new Double(6.708043E6),
                                  new Double(780005.0), new Double(3.3228213E7),
                                  new Double(1.404009E6), new Double(1.56001E6),
                                  new Double(156001.0), new Double(780005.0),
                                  new Double(3.43826204E8), new Double(468003.0),
                                  new Double(1.56001E6), new Double(3.12002E6),
                                  new Double(3.276021E6), new Double(1.872012E6),
                                  new Double(3.5724229E7), new Double(156001.0),
                                  new Double(156001.0), new Double(1.872012E6),
                                  new Double(1.56001E6), new Double(4.68003E6),
                                  new Double(936006.0), new Double(468003.0),
                                  new Double(468003.0), new Double(3.276021E6),
                                  new Double(312002.0), new Double(936006.0),
                                  new Double(5.09811268E8), new Double(3.6036231E7),
                                  new Double(4.836031E7), new Double(1.7784114E7)};
      // Timestamp 1000; adding a second column with the same timestamp to a history would risk the
      // DuplicateTimestampException the test declares.
      return new DoubleColumnImpl("kernelmodetime", 1000, values);
   }
   
   /**
    * Previous process names, the key sample that pairs with the previous kernel times.
    */
   private Column createPreviousNameAndIDCol()
   {
      // The last entry, WmiPrvSE.exe (3388), is the only name that differs from the latest list.
      String[] values ={ "System Idle Process (0)", 
                         "System (4)", 
                         "smss.exe (444)", 
                         "csrss.exe (512)", 
                         "csrss.exe (556)",
                         "wininit.exe (564)", 
                         "winlogon.exe (604)", 
                         "services.exe (640)", 
                         "lsass.exe (656)", 
                         "lsm.exe (664)",
                         "svchost.exe (820)", 
                         "svchost.exe (880)", 
                         "svchost.exe (984)", 
                         "svchost.exe (1016)", 
                         "svchost.exe (1028)",
                         "SLsvc.exe (1048)", 
                         "svchost.exe (1108)", 
                         "svchost.exe (1180)", 
                         "svchost.exe (1232)", 
                         "ccSvcHst.exe (1316)",
                         "audiodg.exe (1540)", 
                         "svchost.exe (1552)", 
                         "spoolsv.exe (1728)", 
                         "DefWatch.exe (1776)", 
                         "sqlservr.exe (1972)",
                         "GravitixService.exe (1992)", 
                         "svchost.exe (520)", 
                         "svchost.exe (504)", 
                         "SavRoam.exe (436)", 
                         "taskeng.exe (660)",
                         "sqlbrowser.exe (1652)", 
                         "sqlwriter.exe (636)", 
                         "Rtvscan.exe (728)", 
                         "svchost.exe (1524)", 
                         "svchost.exe (2332)",
                         "msdtc.exe (3204)", 
                         "taskeng.exe (3176)", 
                         "dwm.exe (3332)", 
                         "explorer.exe (3132)", 
                         "HPBPRO.EXE (3336)",
                         "HPBOID.EXE (3780)", 
                         "UI0Detect.exe (3752)", 
                         "ccApp.exe (3708)", 
                         "VPTray.exe (3632)", 
                         "igfxtray.exe (3848)", 
                         "hkcmd.exe (3852)", 
                         "igfxpers.exe (3668)", 
                         "igfxsrvc.exe (3808)", 
                         "pddm.exe (3592)",
                         "cmd.exe (3628)", 
                         "cports.exe (2192)", 
                         "iexplore.exe (2848)", 
                         "Spotlight.exe (1988)", 
                         "WmiPrvSE.exe (3388)"};
      // Timestamp 1000 to match the previous value sample.
      return new StringColumnImpl("nameandid", 1000, values);
   }
	
   public final void testGetSum()
   {
   }

   public final void testGetPct()
   {
   }
	
   public final void testGetAvg()
   {
   }
	
   public final void testGetInt()
   {
   }

   public final void testFindRow()
   {
   }

   public final void testGetString()
   {
   }
	
   public final void testGetsliceIntIntInt()
   {
   }

   public final void test__finditem__Int()
   {
   }

   public final void test__finditem__PyObject()
   {
   }

   public final void testToString()
   {
   }

   public final void testAppendString()
   {
   }
	
   public final void testAppendDouble()
   {
   }

   public final void testAppendPyObject()
   {
   }
	
   public final void testGetValue()
   {
   }
	
   public final void test__add__PyObject()
   {
   }

   public final void test__radd__PyObject()
   {
   }

   public final void test__sub__PyObject()
   {
   }

   public final void test__rsub__PyObject()
   {
   }

   public final void test__div__PyObject()
   {
   }

   public final void test__rdiv__PyObject()
   {
   }
	
   public final void test__mul__PyObject()
   {
   }

   public final void test__rmul__PyObject()
   {
   }

   public final void test__imul__PyObject()
   {
   }
	
   public final void testRepeatInt()
   {
   }

   public final void testGetDictionary()
   {
   }

   public final void testGetIdentifier()
   {
   }
	
   public final void testSetNumeric()
   {
   }

   public final void testIsNumeric()
   {
   }
	
   public final void testGetColumnHistory()
   {
   }
	
   public final void testGetColumn()
   {
   }

   public final void testGetPreviousColumn()
   {
   }

   public final void testGetKeyColumn()
   {
   }

   public final void testGetPreviousKeyColumn()
   {
   }

   public final void testGetValues()
   {
   }

   public final void testSetValues()
   {
   }

   public final void test__ge__PyObject()
   {
   }

   public final void test__gt__PyObject()
   {
   }

   public final void test__le__PyObject()
   {
   }

   public final void test__lt__PyObject()
   {
   }

   public final void test__ne__PyObject()
   {
   }

   public final void test__neg__()
   {
   }
	
   public final void test__eq__PyObject()
   {
   }
	
   public final void testInvokeString()
   {
   }
	
   public final void testSetTimestamp()
   {
   }
	
   public final void testGetPyClass()
   {
   }

   @Test
   public void testDeriveColumnForSamples() throws DuplicateTimestampException
   {
   	// Unkeyed case: every sample has two rows and rows are summed purely by position.
   	JythonDictionary jythonDictionary = new JythonDictionary("me", "package");
   	
      final Identifier id = new FixedIdentifier("me", "package", "table", "column");
      // The current sample at timestamp 4000; it is passed to refresh only and is never added to
      // the history.
      Column dataColumn = new DoubleColumnImpl( "column", 4000, new double[]{1, -2});
      
      // Built without a ProcedureHistory, so no key column takes part in the sums.
      final ColumnHistory columnHistory = new ColumnHistory( id);

      // Called before any column is added; its return value is ignored.
      columnHistory.getNColumns( 0 , 4);
      
      // Three historical samples at 1000, 2000 and 3000, added in timestamp order.
      columnHistory.addColumn(new DoubleColumnImpl( "column", 1000, new double[]{3, 200}));
      columnHistory.addColumn(new DoubleColumnImpl( "column", 2000, new double[]{-1, 77.77}));
      columnHistory.addColumn(new DoubleColumnImpl( "column", 3000, new double[]{4.4, 18.5}));
      
      // The data type and the history for this column both come from the mock; allowing does not
      // require either call to happen.
      checking(new Expectations()
      {
         {
            allowing( dataService).findColumnDataType( id); 
            will(returnValue(DataType.DOUBLE)); 
            allowing( dataService).getColumnHistory( id, Arguments.EMPTY_ARGUMENTS);
            will(returnValue( columnHistory));
        }
      });

      JythonColumn jythonColumn = new JythonColumn(jythonDictionary, id);
      // Gives the column its current sample, which the expected totals below show is counted as
      // the newest of the N samples.
      jythonColumn.refresh( dataColumn);

      // SUM over four samples: the three history samples plus the refreshed one.
      JythonColumn derivedColumn = jythonColumn.deriveColumnForSamples( new JythonNumber(4.0), JythonColumnOperation.SUM);
    
      assertNotNull("JythonColumn.deriveColumnForSamples() failed to create a column", derivedColumn);
      // One result per row of the current sample.
      assertEquals("JythonColumn.deriveColumnForSamples() created column of wrong size;", 2, derivedColumn.__len__());
      // Row 0: 3 + (−1) + 4.4 + 1 = 7.4.
      assertEquals("JythonColumn.deriveColumnForSamples() calculated wrong value;", 7.4, JythonUtils.getDoubleValue( derivedColumn.get(0)), 0.001);
      // Row 1: 200 + 77.77 + 18.5 + (−2) = 294.27.
      assertEquals("JythonColumn.deriveColumnForSamples() calculated wrong value;", 294.27, JythonUtils.getDoubleValue( derivedColumn.get(1)), 0.001);
      
      // With two samples only the 3000 and 4000 values are summed.
      derivedColumn = jythonColumn.deriveColumnForSamples( new JythonNumber(2.0), JythonColumnOperation.SUM);
      assertNotNull("JythonColumn.deriveColumnForSamples() failed to create a column", derivedColumn);
      assertEquals("JythonColumn.deriveColumnForSamples() created column of wrong size;", 2, derivedColumn.__len__());
      // Row 0: 4.4 + 1 = 5.4.
      assertEquals("JythonColumn.deriveColumnForSamples() calculated wrong value;", 5.4, JythonUtils.getDoubleValue( derivedColumn.get(0)), 0.001);
      // Row 1: 18.5 + (−2) = 16.5.
      assertEquals("JythonColumn.deriveColumnForSamples() calculated wrong value;", 16.5, JythonUtils.getDoubleValue( derivedColumn.get(1)), 0.001);
 }

/**
 * Test the deriveColumnForSamples on a keyed procedure
 * where the key values are inconsistent across the range
 * of sample being produced.
 * @throws DuplicateTimestampException
 */
   @Test
   public void testDeriveColumnForSamplesKeyed() throws DuplicateTimestampException
   {
      // Same value samples as the unkeyed test; only the key history differs, so any change in the
      // totals comes from key matching.
      JythonDictionary jythonDictionary = new JythonDictionary("me", "package");
   	
      // Stands in for the keyed procedure; its name distinguishes it in jMock failure messages.
      final ProcedureHistory procedureHistory = mock(ProcedureHistory.class, "Outcome");

      final Identifier id = new FixedIdentifier("me", "package", "table", "column");
      // Named "key" so the type locator from before() also reports it as STRING, matching the stub
      // below.
      final Identifier keyID = new FixedIdentifier("me", "package", "table", "key");
      
      // The key history is linked to the procedure, and the stubs below return it as the
      // procedure's key column history.
      final ColumnHistory keyColumnTimeSeries = new ColumnHistory( keyID, procedureHistory);
      
      checking(new Expectations()
      {
         {
            // With isKeyed true and getKeyColumnName "key", values are matched to rows by key
            // value rather than by row position.
            allowing( procedureHistory).isKeyed(); will(returnValue(Boolean.TRUE));
            allowing( dataService).getColumnHistory( keyID, Arguments.EMPTY_ARGUMENTS);
            will(returnValue( keyColumnTimeSeries));
           allowing( dataService).findColumnDataType( keyID); 
            will(returnValue(DataType.STRING)); 
           allowing( dataService).findColumnDataType( id); 
            will(returnValue(DataType.DOUBLE));             
            allowing( procedureHistory).getKeyColumnHistory(); will(returnValue( keyColumnTimeSeries));
            allowing( procedureHistory).getColumnHistory( "key"); will(returnValue( keyColumnTimeSeries));
            allowing( procedureHistory).getKeyColumnName(); will(returnValue( "key"));
         }
      });
      
      // Called before any key column is added; its return value is ignored.
      keyColumnTimeSeries.getNColumns( 0 , 4);
      
      // Row 0 is always "a"; row 1 is "b" at every timestamp except 2000, where it is "c".
      keyColumnTimeSeries.addColumn(new StringColumnImpl( "key", 1000, new String[]{"a", "b"}));
      keyColumnTimeSeries.addColumn(new StringColumnImpl( "key", 2000, new String[]{"a", "c"}));
      keyColumnTimeSeries.addColumn(new StringColumnImpl( "key", 3000, new String[]{"a", "b"}));
      // The key history also has an entry at 4000, pairing with the value sample that is passed to
      // refresh instead of stored in the history.
      keyColumnTimeSeries.addColumn(new StringColumnImpl( "key", 4000, new String[]{"a", "b"}));
      
      // Linked to the same procedure so its samples are read against the key history above.
      final ColumnHistory columnHistory = new ColumnHistory( id, procedureHistory);
      
      columnHistory.getNColumns( 0 , 4);
      
      columnHistory.addColumn(new DoubleColumnImpl( "column", 1000, new double[]{3, 200}));
      columnHistory.addColumn(new DoubleColumnImpl( "column", 2000, new double[]{-1, 77.77}));
      columnHistory.addColumn(new DoubleColumnImpl( "column", 3000, new double[]{4.4, 18.5}));
      
      checking(new Expectations()
      {
         {
            // Stubbed separately from the first block; it only needs to be in place before
            // deriveColumnForSamples runs.
            allowing( dataService).getColumnHistory( id, Arguments.EMPTY_ARGUMENTS);
            will(returnValue( columnHistory));
        }
      });

      JythonColumn jythonColumn = new JythonColumn(jythonDictionary, id);
      // Current sample at timestamp 4000, keys "a" and "b" from the key history.
      jythonColumn.refresh( new DoubleColumnImpl( "column", 4000, new double[]{1, -2}));

      // SUM over the four samples, with each row summed only across samples that carry the same
      // key.
      JythonColumn derivedColumn = jythonColumn.deriveColumnForSamples( new JythonNumber(4.0), JythonColumnOperation.SUM);
    
      assertNotNull("JythonColumn.deriveColumnForSamples() failed to create a column", derivedColumn);
      assertEquals("JythonColumn.deriveColumnForSamples() created column of wrong size;", 2, derivedColumn.__len__());
      // Key "a" is present in every sample, so row 0 matches the unkeyed total: 3 − 1 + 4.4 + 1 =
      // 7.4.
      assertEquals("JythonColumn.deriveColumnForSamples() calculated wrong value;", 7.4, JythonUtils.getDoubleValue( derivedColumn.get(0)), 0.001);
      // Key "b" skips the 2000 sample, which belongs to "c": 200 + 18.5 + (−2) = 216.5, against
      // 294.27 when 77.77 is counted.
      assertEquals("JythonColumn.deriveColumnForSamples() calculated wrong value;", 216.5, JythonUtils.getDoubleValue( derivedColumn.get(1)), 0.001);
      
      // With two samples (3000 and 4000) row 1 has key "b" in both, so no sample is skipped.
      derivedColumn = jythonColumn.deriveColumnForSamples( new JythonNumber(2.0), JythonColumnOperation.SUM);
      
      assertNotNull("JythonColumn.deriveColumnForSamples() failed to create a column", derivedColumn);
      assertEquals("JythonColumn.deriveColumnForSamples() created column of wrong size;", 2, derivedColumn.__len__());
      // Both windows agree with the unkeyed test: 4.4 + 1 = 5.4 and 18.5 + (−2) = 16.5.
      assertEquals("JythonColumn.deriveColumnForSamples() calculated wrong value;", 5.4, JythonUtils.getDoubleValue( derivedColumn.get(0)), 0.001);
      assertEquals("JythonColumn.deriveColumnForSamples() calculated wrong value;", 16.5, JythonUtils.getDoubleValue( derivedColumn.get(1)), 0.001);
   }
}

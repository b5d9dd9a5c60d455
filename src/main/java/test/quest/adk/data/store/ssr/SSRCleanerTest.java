/*
 * Unit tests for SSRCleaner, which deletes aged rows from the spotlight_perfdata and
 * spotlight_timestamps tables. The tests run it against jMock mocks of the agent, the fact writer
 * and a JDBC connection, and check both the SQL it issues and the run statistics it records. Each
 * test declares which calls the cleaner may make, with which arguments and return values, then
 * calls clean() or the accessor's deleteOldFacts and compares counters through verifyStatistics.
 * Retention cut-offs are epoch-millisecond values equal to the delete time minus whole days,
 * worked out where each test uses them.
 */
package test.quest.adk.data.store.ssr;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ProcedureLTHComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.data.store.ssr.Dimension;
import com.raldaro.adk.data.store.ssr.DimensionType;
import com.raldaro.adk.data.store.ssr.FactWriter;
import com.raldaro.adk.data.store.ssr.SSRCleaner;
import com.raldaro.adk.data.store.ssr.SSRCleanerStatistic;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.runtime.me.MonitoredEntityDefinition;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureDefinition;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jmock.Expectations;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;
import test.quest.fixtures.EnhancedExpectations;

/**
 * The unqualified mock, checking and assert calls below resolve through MockBaseClass or its
 * ancestors.
 */
public class SSRCleanerTest extends MockBaseClass
{
    /**
     * Returned by the agent mock's getAgentID and also used as the key of the domain dimension
     * lookup, so both uses must keep the same value.
     */
    private static final String AGENT_ID = "testAgentID";
    /**
     * The name the ME mock reports; the ME dimension lookup is keyed by the ME definition, not by
     * this name.
     */
    private static final String ME_NAME = "testME";
    /**
     * The technology mock returns a local copy of this string, while the writer expectation uses
     * this constant, so the two must stay equal for the technology dimension lookup to match.
     */
    private static final String TECHNOLOGY_NAME = "testTechnology";
    /**
     * Must equal the package name the definition-path mock returns, because the datasource lookups
     * expect this constant.
     */
    private static final String PACKAGE_NAME = "testPackage";

    // SQL statements the cleaner is expected to issue
    private static final String SSR_EVENT_CLEANUP =
        "delete {0} from spotlight_perfdata where monitored_object_id = {1} and statistic_class_id = {2} and timecollected <= '{3}'";
    /**
     * Both delete templates take {0} the row-limit prefix (empty or " TOP(50000) "), {1} the ME
     * dimension id, {2} the stat class id and {3} the ISO-8601 cut-off, and delete rows collected
     * at or before that cut-off.
     */
    private static final String SSR_LATEST_EVENT_CLEANUP =
        "delete {0} from spotlight_timestamps where monitored_object_id = {1} and statistic_class_id = {2} and timecollected <= '{3}'";
    /**
     * Used only in testDeletedMEsRun to list every stat class id, each of which is then crossed
     * with each unknown ME in the delete statements.
     */
    private static final String SSR_STATISTIC_CLASS_IDS_WITH_ROWCOUNT =
        "select statistic_class_id from spotlight_stat_classes with (readpast)";
    /**
     * {0} is the ME dimension id, passed as a string; a returned row means the ME still has
     * perfdata in a stat class with a positive id, and no row leads to the ME dimension being
     * deleted.
     */
    private static final String SSR_COLUMN_BOUNDED_ITEMS_WITH_ROWCOUNT =
        "select top 1 statistic_key_id from dbo.spotlight_perfdata with (readpast) left join dbo.spotlight_stat_classes with (readpast) on spotlight_perfdata.statistic_class_id = spotlight_stat_classes.statistic_class_id where monitored_object_id = {0} and spotlight_stat_classes.statistic_class_id > 0";
    /**
     * Read near the end of a full clean run; each row yields the class id, class name, datasource
     * id and datasource name through getLong(1), getString(2), getLong(3) and getString(4).
     */
    private static final String SSR_STATISTIC_CLASSES =
        "select class.statistic_class_id,class.statistic_class_name,class.datasource_id, source.datasource_name from spotlight_stat_classes class with (readpast)  join spotlight_datasources source with (readpast) on class.datasource_id = source.datasource_id";

    /**
     * Mocks are rebuilt in createDeleter before every test; mockME and mockMEDefinition serve only
     * testNormalRun and testDisabledMEsRun.
     */
    private Agent mockAgent;
    private FactWriter mockWriter;
    private Connection mockConnection;
    private MonitoredEntity mockME;
    private MonitoredEntityDefinition mockMEDefinition;

    /**
     * The accessor lets tests set internal state (running flag, delete time) and read the
     * statistics counters the cleaner keeps.
     */
    private SSRCleaner cleaner;
    private SSRCleaner.SSRCleanerTestAccessor testAccessor;

    /**
     * JUnit 4 creates a new test instance for each test method, so both totals start at zero in
     * every test; verifyStatistics adds the last values and expects the cleaner's own totals to
     * match.
     */
    private long totalDuration = 0;
    private long totalDeleted = 0;

    @Before
    public void createDeleter()
    {
        makeTestThreadSafe();

        mockAgent = mock(Agent.class);
        mockWriter = mock(FactWriter.class);
        mockConnection = mock(Connection.class);
        mockME = mock(MonitoredEntity.class);
        mockMEDefinition = mock(MonitoredEntityDefinition.class);

        // allowing permits any number of getAgentID calls, including none, so tests that never
        // reach the agent still pass.
        checking(new Expectations()
        {
            {
                allowing(mockAgent).getAgentID();
                will(returnValue(AGENT_ID));
            }
        });

        // Built after the getAgentID expectation is registered, so any agent ID read during
        // construction is already covered.
        cleaner = new SSRCleaner(mockAgent, mockWriter);
        testAccessor = cleaner.getSSRCleanerTestAccessor();
    }

    @After
    public void resetCounters()
    {
        // Runs after every test so counters from one test cannot leak into the next through the
        // cleaner's statistics.
        testAccessor.resetStatistics();
    }


    /**
     * A connected writer with no MEs anywhere: the cleaner must still open a statement, run one
     * query, commit and close, and count one run with nothing deleted.
     */
    @Test
    public void testEmptyRun() throws Exception
    {
        final Statement mockStatement = mock(Statement.class);
        final ResultSet resultSet = mock(ResultSet.class);

        checking(new EnhancedExpectations()
        {
            {
                oneOf(mockWriter).isConnected();
                will(returnValue(true));

                oneOf(mockWriter).getConnection();
                will(returnValue(mockConnection));

                // The agent, the writer's known MEs and the writer's unknown MEs are all empty, so
                // no per-ME delete statements may be issued.
                oneOf(mockAgent).getAllMonitoredEntities();
                will(returnValue(new ArrayList()));

                oneOf(mockWriter).getAllMonitoredEntities();
                will(returnValue(new ArrayList()));

                oneOf(mockWriter).getUnknownMonitoredEntiites();
                will(returnValue(new ArrayList()));

                oneOf(mockWriter).getDatabaseMajorVersion();
                ret(9);

                one(mockConnection).createStatement();
                ret(mockStatement);

                // Any query text is accepted; its result set is empty on the first next(), so
                // whatever the cleaner reads here yields no rows.
                one(mockStatement).executeQuery(with(any(String.class)));
                ret(resultSet);

                one(resultSet).next();
                retFalse();

                one(mockConnection).commit();

                one(mockStatement).close();
            }
        });

        // Captured before clean() so the recorded last start time must be stamped during this
        // call, not inherited from earlier.
        long minStartTime = System.currentTimeMillis();

        cleaner.clean();

        // One run, no error, no skip, and zero facts deleted because no delete statement was
        // expected.
        verifyStatistics(1, 0, 0, minStartTime, 0);
    }

    /**
     * Calls deleteOldFacts directly for one ME with four procedures covering the flag
     * combinations: SSR enabled, always-save only, SSR enabled again, and neither.
     */
    @Test
    public void testNormalRun() throws Exception
    {
        final List<MonitoredEntity> meList = new ArrayList();
        meList.add(mockME);
        final TechnologyComponent mockTechnologyComponent = mock(TechnologyComponent.class);
        final Statement mockStatement = mock(Statement.class);
        final String technologyName = "testTechnology";
        final String packageName = "testPackage";

        final String tableName1 = "testTable1";
        final String tableName2 = "testTable2";
        final String tableName3 = "testTable3";
        final String tableName4 = "testTable4";

        // Three retention periods in days, handed out in this order by the shared SSR component
        // mock to the three procedures that read one.
        final int factoryRetention = 30;
        final int siteRetention = 90;
        final int meRetention = 365;

        // Named mocks make jMock failure messages say which procedure or definition received an
        // unexpected call.
        final Procedure mockProcedure1 = mock(Procedure.class, "Procedure:" + tableName1);
        final Procedure mockProcedure2 = mock(Procedure.class, "Procedure:" + tableName2);
        final Procedure mockProcedure3 = mock(Procedure.class, "Procedure:" + tableName3);
        final Procedure mockProcedure4 = mock(Procedure.class, "Procedure:" + tableName4);

        final List<Procedure> procedureList = new ArrayList<Procedure>();

        procedureList.add(mockProcedure1);
        procedureList.add(mockProcedure2);
        procedureList.add(mockProcedure3);
        procedureList.add(mockProcedure4);

        final DefinitionPath mockProcedurePath = mock(DefinitionPath.class, "mockProcedurePath");
        final ProcedureDefinition mockProcedureDefinition1 = mock(ProcedureDefinition.class, "ProcedureDefinition:" + tableName1);
        final ProcedureDefinition mockProcedureDefinition2 = mock(ProcedureDefinition.class, "ProcedureDefinition:" + tableName2);
        final ProcedureDefinition mockProcedureDefinition3 = mock(ProcedureDefinition.class, "ProcedureDefinition:" + tableName3);
        final ProcedureDefinition mockProcedureDefinition4 = mock(ProcedureDefinition.class, "ProcedureDefinition:" + tableName4);
        final ProcedureLTHComponent mockProcedureSSRContent = mock(ProcedureLTHComponent.class);

        // The domain, technology, datasource, availability and ME dimensions all have id 1, while
        // stat classes get 10, 20, 30, 40 and alarms 100, so each expected delete names one class
        // unambiguously.
        final Dimension domainDimension = new Dimension(1, AGENT_ID);
        final Dimension technologyDimension = new Dimension(1, TECHNOLOGY_NAME);
        final Dimension datasourceDimension = new Dimension(1, PACKAGE_NAME);
        final Dimension availabilityDimension = new Dimension(1, "availability");
        final Dimension meDimension = new Dimension(1, ME_NAME);
        final Dimension statClass1Dimension = new Dimension(10, "Dimension:" + tableName1);
        final Dimension statClass2Dimension = new Dimension(20, "Dimension:" + tableName2);
        final Dimension statClass3Dimension = new Dimension(30, "Dimension:" + tableName3);
        final Dimension statClass4Dimension = new Dimension(40, "Dimension:" + tableName4);
        final Dimension statClassAlarmDimension = new Dimension(100, "alarms");

        // Its value equals the 30-day gap used for the alarms cut-off below.
        final int retentionDays = 30;
        // The delete time handed to setDeleteTime: 86,400,000,000 ms, which is 1000 days of
        // 86,400,000 ms after the epoch.
        final long startTime = 86400000000L;


        // Alarms cut-off: 86,400,000,000 − 30 × 86,400,000 = 83,808,000,000, a 30-day gap.
        final String alarmsTime = TimeUtils.toISO8601String(83808000000L);
        // Table 1 uses the 30-day factory retention, so its cut-off equals the alarms cut-off.
        final String table1Time = TimeUtils.toISO8601String(83808000000L);
        // Table 2: 86,400,000,000 − 90 × 86,400,000 = 78,624,000,000, matching the 90-day
        // retention.
        final String table2Time = TimeUtils.toISO8601String(78624000000L);
        // Table 3: 86,400,000,000 − 365 × 86,400,000 = 54,864,000,000, matching the 365-day
        // retention.
        final String table3Time = TimeUtils.toISO8601String(54864000000L);
        // Table 4: 86,400,000,000 − 81,129,600,000 = 5,270,400,000, a 61-day gap; procedure 4 has
        // neither flag and no retention expectation, so this gap comes from the cleaner itself.
        final String table4Time = TimeUtils.toISO8601String(81129600000L);

        checking(new EnhancedExpectations()
        {
            {
                // The ME's procedures and runtime definition may each be read once; the technology
                // name comes from the definition's TECHNOLOGY component.
                oneOf(mockME).getProcedures();
                will(returnValue(procedureList));

                oneOf(mockME).getRuntimeDefinition();
                will(returnValue(mockMEDefinition));

                allowing(mockME).getMonitoredEntityName();
                will(returnValue(ME_NAME));

                oneOf(mockMEDefinition).getComponent(ComponentType.TECHNOLOGY);
                will(returnValue(mockTechnologyComponent));

                oneOf(mockTechnologyComponent).getTechnologyAndBrand();
                will(returnValue(technologyName));

                // Procedure 1 is SSR enabled, and isAlwaysSaveToSSR has no expectation for it, so
                // the cleaner must skip that check once isSSREnabled returns true; jMock fails any
                // unexpected call.
                oneOf(mockProcedure1).getRuntimeDefinition();
                will(returnValue(mockProcedureDefinition1));

                exactly(1).of(mockProcedureDefinition1).getName();
                will(returnValue(tableName1));

                exactly(1).of(mockProcedureDefinition1).getDisplayName();
                will(returnValue(tableName1));

                oneOf(mockProcedureDefinition1).isSSREnabled();
                will(returnValue(true));

                oneOf(mockProcedureDefinition1).getDefinitionPath();
                will(returnValue(mockProcedurePath));

                oneOf(mockProcedurePath).getDefinitionNameForType(DefinitionType.PACKAGE);
                will(returnValue(packageName));

                // All procedures share one SSR component mock; the three oneOf getRetentionDays
                // expectations are used up in declared order, so the first read gets 30, the
                // second 90, the third 365.
                oneOf(mockProcedureDefinition1).getComponent(ComponentType.PROCEDURE_SSR);
                will(returnValue(mockProcedureSSRContent));

                oneOf(mockProcedureSSRContent).getRetentionDays();
                will(returnValue(factoryRetention));

                // Procedure 2 is not SSR enabled but is always saved, so its retention (90 days)
                // is still read.
                oneOf(mockProcedure2).getRuntimeDefinition();
                will(returnValue(mockProcedureDefinition2));

                exactly(1).of(mockProcedureDefinition2).getName();
                will(returnValue(tableName2));

                exactly(1).of(mockProcedureDefinition2).getDisplayName();
                will(returnValue(tableName2));

                oneOf(mockProcedureDefinition2).isSSREnabled();
                will(returnValue(false));

                oneOf(mockProcedureDefinition2).isAlwaysSaveToSSR();
                will(returnValue(true));

                oneOf(mockProcedureDefinition2).getDefinitionPath();
                will(returnValue(mockProcedurePath));

                oneOf(mockProcedurePath).getDefinitionNameForType(DefinitionType.PACKAGE);
                will(returnValue(packageName));

                oneOf(mockProcedureDefinition2).getComponent(ComponentType.PROCEDURE_SSR);
                will(returnValue(mockProcedureSSRContent));

                oneOf(mockProcedureSSRContent).getRetentionDays();
                will(returnValue(siteRetention));

                oneOf(mockProcedure3).getRuntimeDefinition();
                will(returnValue(mockProcedureDefinition3));

                exactly(1).of(mockProcedureDefinition3).getName();
                will(returnValue(tableName3));

                // Procedures 3 and 4 report tableName2 as display name, yet their deletes must use
                // stat class ids 30 and 40; only lookups by getName reach those ids, so the stat
                // class lookup must use the name, not the display name.
                exactly(1).of(mockProcedureDefinition3).getDisplayName();
                will(returnValue(tableName2));

                oneOf(mockProcedureDefinition3).isSSREnabled();
                will(returnValue(true));

                oneOf(mockProcedureDefinition3).getDefinitionPath();
                will(returnValue(mockProcedurePath));

                oneOf(mockProcedurePath).getDefinitionNameForType(DefinitionType.PACKAGE);
                will(returnValue(packageName));

                oneOf(mockProcedureDefinition3).getComponent(ComponentType.PROCEDURE_SSR);
                will(returnValue(mockProcedureSSRContent));

                oneOf(mockProcedureSSRContent).getRetentionDays();
                will(returnValue(meRetention));

                // Procedure 4 has neither flag; no PROCEDURE_SSR component read is expected, but
                // its definition path and datasource are still looked up.
                oneOf(mockProcedure4).getRuntimeDefinition();
                will(returnValue(mockProcedureDefinition4));

                exactly(1).of(mockProcedureDefinition4).getName();
                will(returnValue(tableName4));

                exactly(1).of(mockProcedureDefinition4).getDisplayName();
                will(returnValue(tableName2));

                oneOf(mockProcedureDefinition4).isSSREnabled();
                will(returnValue(false));

                oneOf(mockProcedureDefinition4).isAlwaysSaveToSSR();
                will(returnValue(false));

                oneOf(mockProcedureDefinition4).getDefinitionPath();
                will(returnValue(mockProcedurePath));

                oneOf(mockProcedurePath).getDefinitionNameForType(DefinitionType.PACKAGE);
                will(returnValue(packageName));

                // Dimension lookups on the writer; allowing entries may repeat, oneOf entries must
                // occur exactly once.
                allowing(mockWriter).getDimension(DimensionType.DOMAIN, AGENT_ID);
                will(returnValue(domainDimension));

                oneOf(mockWriter).getDimension(DimensionType.TECHNOLOGY, TECHNOLOGY_NAME);
                will(returnValue(technologyDimension));

                // The availability datasource is requested with extra -1, and the alarms stat
                // class is then looked up under datasource id 1L.
                oneOf(mockWriter).getDimensionWithExtras(DimensionType.DATASOURCE, "availability", new Integer(-1));
                will(returnValue(availabilityDimension));

                allowing(mockWriter).getDimension(DimensionType.STAT_CLASS, "alarms", 1L);
                will(returnValue(statClassAlarmDimension));

                // Exactly four datasource lookups, one per procedure, including procedure 4, which
                // is not cleaned by its own retention.
                exactly(4).of(mockWriter).getDimensionWithExtras(DimensionType.DATASOURCE, PACKAGE_NAME, new Integer(1));
                will(returnValue(datasourceDimension));

                // The ME dimension is keyed by the ME definition, a null argument, and the domain
                // and technology ids, both 1 here.
                allowing(mockWriter).getDimension(mockMEDefinition,
                                                  null,
                                                  domainDimension.getId(),
                                                  technologyDimension.getId());
                will(returnValue(meDimension));

                allowing(mockWriter).getDimension(DimensionType.STAT_CLASS, tableName1, datasourceDimension.getId());
                will(returnValue(statClass1Dimension));

                allowing(mockWriter).getDimension(DimensionType.STAT_CLASS, tableName2, datasourceDimension.getId());
                will(returnValue(statClass2Dimension));

                allowing(mockWriter).getDimension(DimensionType.STAT_CLASS, tableName3, datasourceDimension.getId());
                will(returnValue(statClass3Dimension));

                allowing(mockWriter).getDimension(DimensionType.STAT_CLASS, tableName4, datasourceDimension.getId());
                will(returnValue(statClass4Dimension));

                // createStatement is allowed any number of times, so the test does not fix how
                // many statements the cleaner opens.
                allowing(mockConnection).createStatement();
                ret(mockStatement);

                // The first alarms delete returns 50,000 and an identical expectation follows
                // returning 1; jMock uses the earlier one first, so the cleaner must repeat the
                // same delete after a 50,000-row result and stop after the short one.
                oneOf(mockStatement).executeUpdate(Strings.format(SSR_EVENT_CLEANUP, "", new Long(meDimension.getId()),
                                                                  new Long(statClassAlarmDimension.getId()), alarmsTime));
                ret(50000);

                // A commit is expected after every delete, so each batch is committed on its own.
                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_EVENT_CLEANUP, "", new Long(meDimension.getId()),
                                                                  new Long(statClassAlarmDimension.getId()), alarmsTime));
                ret(1);

                oneOf(mockConnection).commit();

                // Each table delete uses its own stat class id and its own cut-off from the
                // retention worked out above.
                oneOf(mockStatement).executeUpdate(Strings.format(SSR_EVENT_CLEANUP, "", new Long(meDimension.getId()),
                                                                  new Long(statClass1Dimension.getId()), table1Time));
                ret(1);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_EVENT_CLEANUP, "", new Long(meDimension.getId()),
                                                                  new Long(statClass2Dimension.getId()), table2Time));
                ret(1);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_EVENT_CLEANUP, "", new Long(meDimension.getId()),
                                                                  new Long(statClass3Dimension.getId()), table3Time));
                ret(1);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_EVENT_CLEANUP, "", new Long(meDimension.getId()),
                                                                  new Long(statClass4Dimension.getId()), table4Time));
                ret(1);

                oneOf(mockConnection).commit();

                // The same five classes are then cleaned in spotlight_timestamps with the same
                // cut-offs.
                oneOf(mockStatement).executeUpdate(Strings.format(SSR_LATEST_EVENT_CLEANUP, "", new Long(meDimension.getId()),
                                                                  new Long(statClassAlarmDimension.getId()), alarmsTime));
                ret(1);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_LATEST_EVENT_CLEANUP, "", new Long(meDimension.getId()),
                                                                  new Long(statClass1Dimension.getId()), table1Time));
                ret(1);

                oneOf(mockConnection).commit();

                // Table 2's timestamp delete returns 50,000 then 7, another repeat: the cleaner
                // must issue it twice, then move on.
                oneOf(mockStatement).executeUpdate(Strings.format(SSR_LATEST_EVENT_CLEANUP, "", new Long(meDimension.getId()),
                                                                  new Long(statClass2Dimension.getId()), table2Time));
                ret(50000);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_LATEST_EVENT_CLEANUP, "", new Long(meDimension.getId()),
                                                                  new Long(statClass2Dimension.getId()), table2Time));
                ret(7);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_LATEST_EVENT_CLEANUP, "", new Long(meDimension.getId()),
                                                                  new Long(statClass3Dimension.getId()), table3Time));
                ret(1);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_LATEST_EVENT_CLEANUP, "", new Long(meDimension.getId()),
                                                                  new Long(statClass4Dimension.getId()), table4Time));
                ret(1);

                oneOf(mockConnection).commit();

                five(mockStatement).close();
            }
        });

        // Fixes the delete time so the cut-offs are deterministic; deleteOldFacts is called
        // without clean(), so the database version is never read and the expected deletes carry an
        // empty prefix instead of " TOP(50000) ".
        testAccessor.setDeleteTime(startTime);
        // No statistics are checked here; the test passes when jMock finds every expected call
        // made and no other.
        testAccessor.deleteOldFacts(mockConnection, mockME);
    }


    /**
     * With the writer disconnected, no other writer, agent or connection call is permitted, so the
     * cleaner must stop right after the isConnected check.
     */
    @Test
    public void testSkippedRun()
    {
        checking(new Expectations()
        {
            {
                oneOf(mockWriter).isConnected();
                will(returnValue(false));
            }
        });

        long minStartTime = System.currentTimeMillis();

        cleaner.clean();

        // The stop counts as one run and one skipped run, with no exception and nothing deleted.
        verifyStatistics(1, 0, 1, minStartTime, 0);
    }


    /**
     * With the running flag already set, clean() must return without touching any mock, since only
     * getAgentID is allowed.
     */
    @Test
    public void testStillRunning()
    {
        testAccessor.setRunning(true);

        cleaner.clean();
        // clean() must leave a running flag it did not set untouched.
        assertTrue("redundant deleter run switch of the running flag", testAccessor.isRunning());

        // The last start time lower bound is 0 because this path need not record a new start time.
        verifyStatistics(1, 0, 1, 0, 0);
    }


    /**
     * getConnection throws an ADKException; clean() must catch it and count it as an error rather
     * than a skip.
     */
    @Test
    public void testFailedRun()
    {

        checking(new EnhancedExpectations()
        {
            {
                oneOf(mockWriter).isConnected();
                will(returnValue(true));

                oneOf(mockWriter).getConnection();
                will(throwException(new ADKException("unit test exception for getDeleteConnection()")));

                // getDatabaseMajorVersion is still expected exactly once, so this failing path
                // must read the version.
                oneOf(mockWriter).getDatabaseMajorVersion();
                ret(9);
            }
        });

        long minStartTime = System.currentTimeMillis();

        cleaner.clean();

        // One run, one exception, no skip, nothing deleted.
        verifyStatistics(1, 1, 0, minStartTime, 0);
    }


    @Test
    public void testStatistics()
    {
        // Filled by addRuntimeStatistics with one entry per statistic.
        Map<String, Object> runtimeStatistics = new HashMap<String, Object>();

        cleaner.addRuntimeStatistics(runtimeStatistics);

        SSRCleanerStatistic[] STATISTICS = SSRCleanerStatistic.values();

        // The size check ensures no enum constant is missing or doubled in the map.
        assertEquals("runtime statistic count is incorrect:",
                     STATISTICS.length,
                     runtimeStatistics.size());

        for (SSRCleanerStatistic statistic : STATISTICS)
        {
            // Each key is the cleaner's simple class name, the bullet character U+2022, and the
            // statistic's text; removing found keys leaves only unexpected ones behind.
            Object value = runtimeStatistics.remove(cleaner.getClass().getSimpleName() +
                                                    "\u2022" +
                                                    statistic.getTestAccessor().getText());

            assertNotNull("statistic is missing from runtime set: " + statistic, value);
        }

        // Any key still present has no matching SSRCleanerStatistic constant.
        Collection<String> remainingKeys = runtimeStatistics.keySet();

        assertTrue("found unexpected statistics: " + remainingKeys,
                   remainingKeys.isEmpty());
    }


    /**
     * Cleans three MEs the writer reports as unknown while the agent reports none; each is cleaned
     * across every stat class, and an ME with no remaining perfdata loses its dimension.
     */
    @Test
    public void testDeletedMEsRun() throws Throwable
    {
        // Dimension mocks stand for the unknown MEs, with ids 1, 2 and 3 and values "me1" to
        // "me3".
        final Dimension me1 = mock(Dimension.class, "me1");
        final Dimension me2 = mock(Dimension.class, "me2");
        final Dimension me3 = mock(Dimension.class, "me3");

        final Collection<Dimension> mes = new ArrayList<Dimension>()
        {
            {
                add(me1);
                add(me2);
                add(me3);
            }
        };

        final Statement mockStatement = mock(Statement.class);
        final ResultSet mockResultSet = mock(ResultSet.class);

        // startTime 10,368,000,000 is 120 days; deleteTime 5,097,600,000 is 59 days, the same
        // 61-day gap as procedure 4 in testNormalRun.
        final long startTime = 10368000000L;
        final String deleteTime = TimeUtils.toISO8601String(5097600000L);

        checking(new EnhancedExpectations()
        {
            {
                oneOf(mockWriter).isConnected();
                will(returnValue(true));

                oneOf(mockWriter).getConnection();
                will(returnValue(mockConnection));

                // The agent reports no MEs, so only the writer's unknown MEs are cleaned in the
                // first pass.
                oneOf(mockAgent).getAllMonitoredEntities();
                will(returnValue(new ArrayList()));

                oneOf(mockWriter).getUnknownMonitoredEntiites();
                will(returnValue(mes));

                oneOf(mockWriter).getDatabaseMajorVersion();
                ret(9);

                allowing(me1).getId();
                will(returnValue(1L));

                allowing(me1).getValue();
                will(returnValue("me1"));

                allowing(me2).getId();
                will(returnValue(2L));

                allowing(me2).getValue();
                will(returnValue("me2"));

                allowing(me3).getId();
                will(returnValue(3L));

                allowing(me3).getValue();
                will(returnValue("me3"));

                oneOf(mockConnection).createStatement();
                ret(mockStatement);

                // The stat class id query runs once, up front, on its own statement, and its ids
                // are reused for every ME.
                oneOf(mockStatement).executeQuery(SSR_STATISTIC_CLASS_IDS_WITH_ROWCOUNT);
                ret(mockResultSet);


                // exactly(3) next() calls return true before the later oneOf returns false, and
                // the getLong expectations are used up in order, giving ids 0x42, 0x63 and 0x21.
                exactly(3).of(mockResultSet).next();
                retTrue();

                oneOf(mockResultSet).getLong(1);
                ret(new Long(0x42));

                oneOf(mockResultSet).getLong(1);
                ret(new Long(0x63));

                oneOf(mockResultSet).getLong(1);
                ret(new Long(0x21));

                oneOf(mockResultSet).next();
                retFalse();

                oneOf(mockStatement).close();

                // me1 gets its own statement; each of its six deletes returns 1 row, so six facts
                // are deleted in total and no follow-up check query is expected for it.
                oneOf(mockConnection).createStatement();
                ret(mockStatement);

                // The prefix here is " TOP(50000) ", unlike testNormalRun, which skips clean() and
                // the version read and expects an empty prefix.
                oneOf(mockStatement).executeUpdate(Strings.format(SSR_EVENT_CLEANUP, " TOP(50000) ", new Long(1L),
                                                                  new Long(0x42), deleteTime));
                ret(1);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_EVENT_CLEANUP, " TOP(50000) ", new Long(1L),
                                                                  new Long(0x63), deleteTime));
                ret(1);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_EVENT_CLEANUP, " TOP(50000) ", new Long(1L),
                                                                  new Long(0x21), deleteTime));
                ret(1);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_LATEST_EVENT_CLEANUP, " TOP(50000) ", new Long(1L),
                                                                  new Long(0x42), deleteTime));
                ret(1);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_LATEST_EVENT_CLEANUP, " TOP(50000) ", new Long(1L),
                                                                  new Long(0x63), deleteTime));
                ret(1);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_LATEST_EVENT_CLEANUP, " TOP(50000) ", new Long(1L),
                                                                  new Long(0x21), deleteTime));
                ret(1);

                oneOf(mockConnection).commit();
                
                oneOf(mockStatement).close();

                // me2's six deletes each remove nothing.
                oneOf(mockConnection).createStatement();
                ret(mockStatement);

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_EVENT_CLEANUP, " TOP(50000) ", new Long(2L),
                                                                  new Long(0x42), deleteTime));
                ret(0);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_EVENT_CLEANUP, " TOP(50000) ", new Long(2L),
                                                                  new Long(0x63), deleteTime));
                ret(0);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_EVENT_CLEANUP, " TOP(50000) ", new Long(2L),
                                                                  new Long(0x21), deleteTime));
                ret(0);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_LATEST_EVENT_CLEANUP, " TOP(50000) ", new Long(2L),
                                                                  new Long(0x42), deleteTime));
                ret(0);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_LATEST_EVENT_CLEANUP, " TOP(50000) ", new Long(2L),
                                                                  new Long(0x63), deleteTime));
                ret(0);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_LATEST_EVENT_CLEANUP, " TOP(50000) ", new Long(2L),
                                                                  new Long(0x21), deleteTime));
                ret(0);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).close();

                oneOf(mockConnection).createStatement();
                will(returnValue(mockStatement));

                // Because me2 deleted nothing, the cleaner checks for remaining perfdata with
                // me2's id formatted as "2".
                oneOf(mockStatement).executeQuery(Strings.format(SSR_COLUMN_BOUNDED_ITEMS_WITH_ROWCOUNT, "2"));
                will(returnValue(mockResultSet));

                // A row is found, so me2 still has data and no deleteMonitoredEntityDimension call
                // is expected for it.
                oneOf(mockResultSet).next();
                will(returnValue(true));

                oneOf(mockStatement).close();

                // The check is followed by its own commit.
                oneOf(mockConnection).commit();

                // me3 also deletes nothing in all six statements.
                oneOf(mockConnection).createStatement();
                ret(mockStatement);

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_EVENT_CLEANUP, " TOP(50000) ", new Long(3L),
                                                                  new Long(0x42), deleteTime));
                ret(0);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_EVENT_CLEANUP, " TOP(50000) ", new Long(3L),
                                                                  new Long(0x63), deleteTime));
                ret(0);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_EVENT_CLEANUP, " TOP(50000) ", new Long(3L),
                                                                  new Long(0x21), deleteTime));
                ret(0);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_LATEST_EVENT_CLEANUP, " TOP(50000) ", new Long(3L),
                                                                  new Long(0x42), deleteTime));
                ret(0);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_LATEST_EVENT_CLEANUP, " TOP(50000) ", new Long(3L),
                                                                  new Long(0x63), deleteTime));
                ret(0);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_LATEST_EVENT_CLEANUP, " TOP(50000) ", new Long(3L),
                                                                  new Long(0x21), deleteTime));
                ret(0);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).close();

                oneOf(mockConnection).createStatement();
                will(returnValue(mockStatement));

                // The same check runs for me3 with id "3" and finds no row.
                oneOf(mockStatement).executeQuery(Strings.format(SSR_COLUMN_BOUNDED_ITEMS_WITH_ROWCOUNT, "3"));
                will(returnValue(mockResultSet));

                oneOf(mockResultSet).next();
                will(returnValue(false));

                oneOf(mockStatement).close();

                // With no perfdata left, me3's dimension is deleted through the writer and the
                // change committed.
                oneOf(mockWriter).deleteMonitoredEntityDimension(me3);

                oneOf(mockConnection).commit();

                // After the unknown-ME pass, the writer's known MEs are fetched (the same three),
                // then the stat classes are read.
                oneOf(mockWriter).getAllMonitoredEntities();
                will(returnValue(mes));

                oneOf(mockConnection).createStatement();
                will(returnValue(mockStatement));

                oneOf(mockStatement).executeQuery(SSR_STATISTIC_CLASSES);
                will(returnValue(mockResultSet));

                // One stat class row is returned: id 1, "procedureName", datasource 3,
                // "packageName"; the agent's environment is then read once.
                oneOf(mockResultSet).next();
                will(returnValue(true));

                oneOf(mockResultSet).getLong(1);
                ret(1L);

                oneOf(mockResultSet).getString(2);
                ret("procedureName");

                oneOf(mockResultSet).getLong(3);
                ret(3L);

                oneOf(mockResultSet).getString(4);
                ret("packageName");

                oneOf(mockAgent).getEnvironment();

                oneOf(mockResultSet).next();
                will(returnValue(false));

                oneOf(mockStatement).close();

                oneOf(mockConnection).commit();
            }
        });

        // Sets the delete time before clean() so the cut-off becomes 59 days.
        cleaner.getSSRCleanerTestAccessor().setDeleteTime(startTime);
        cleaner.clean();
        // Called after clean() to check the latest throwable the run recorded.
        cleaner.getSSRCleanerTestAccessor().checkLatestThrowable();

        // Six facts deleted, all from me1's six single-row deletes; the start time bound is
        // startTime itself.
        verifyStatistics(1, 0, 0, startTime, 6);
    }


    /**
     * A full clean() run where the agent reports mockME but its definition is not SSR enabled; the
     * ME's facts are deleted with the same cut-offs as testNormalRun, now with the " TOP(50000) "
     * prefix.
     */
    @Test
    public void testDisabledMEsRun() throws Throwable
    {
        final List<MonitoredEntity> meList = new ArrayList();
        meList.add(mockME);
        final TechnologyComponent mockTechnologyComponent = mock(TechnologyComponent.class);
        final Statement mockStatement = mock(Statement.class);
        final ResultSet mockResultSet = mock(ResultSet.class);
        final String technologyName = "testTechnology";
        final String packageName = "testPackage";

        final String tableName1 = "testTable1";
        final String tableName2 = "testTable2";
        final String tableName3 = "testTable3";
        final String tableName4 = "testTable4";

        final int factoryRetention = 30;
        final int siteRetention = 90;
        final int meRetention = 365;

        final Procedure mockProcedure1 = mock(Procedure.class, "Procedure:" + tableName1);
        final Procedure mockProcedure2 = mock(Procedure.class, "Procedure:" + tableName2);
        final Procedure mockProcedure3 = mock(Procedure.class, "Procedure:" + tableName3);
        final Procedure mockProcedure4 = mock(Procedure.class, "Procedure:" + tableName4);

        final List<Procedure> procedureList = new ArrayList<Procedure>();

        procedureList.add(mockProcedure1);
        procedureList.add(mockProcedure2);
        procedureList.add(mockProcedure3);
        procedureList.add(mockProcedure4);

        final DefinitionPath mockProcedurePath = mock(DefinitionPath.class, "mockProcedurePath");
        final ProcedureDefinition mockProcedureDefinition1 = mock(ProcedureDefinition.class, "ProcedureDefinition:" + tableName1);
        final ProcedureDefinition mockProcedureDefinition2 = mock(ProcedureDefinition.class, "ProcedureDefinition:" + tableName2);
        final ProcedureDefinition mockProcedureDefinition3 = mock(ProcedureDefinition.class, "ProcedureDefinition:" + tableName3);
        final ProcedureDefinition mockProcedureDefinition4 = mock(ProcedureDefinition.class, "ProcedureDefinition:" + tableName4);
        final ProcedureLTHComponent mockProcedureSSRContent = mock(ProcedureLTHComponent.class);

        final Dimension domainDimension = new Dimension(1, AGENT_ID);
        final Dimension technologyDimension = new Dimension(1, TECHNOLOGY_NAME);
        final Dimension datasourceDimension = new Dimension(1, PACKAGE_NAME);
        final Dimension availabilityDimension = new Dimension(1, "availability");
        final Dimension meDimension = new Dimension(1, ME_NAME);
        final Dimension statClass1Dimension = new Dimension(10, "Dimension:" + tableName1);
        final Dimension statClass2Dimension = new Dimension(20, "Dimension:" + tableName2);
        final Dimension statClass3Dimension = new Dimension(30, "Dimension:" + tableName3);
        final Dimension statClass4Dimension = new Dimension(40, "Dimension:" + tableName4);
        final Dimension statClassAlarmDimension = new Dimension(100, "alarms");

        final int retentionDays = 30;
        final long startTime = 86400000000L;


        final String alarmsTime = TimeUtils.toISO8601String(83808000000L);
        final String table1Time = TimeUtils.toISO8601String(83808000000L);
        final String table2Time = TimeUtils.toISO8601String(78624000000L);
        final String table3Time = TimeUtils.toISO8601String(54864000000L);
        final String table4Time = TimeUtils.toISO8601String(81129600000L);

        checking(new EnhancedExpectations()
        {
            {
                oneOf(mockME).getProcedures();
                will(returnValue(procedureList));

                oneOf(mockME).getRuntimeDefinition();
                will(returnValue(mockMEDefinition));

                allowing(mockME).getMonitoredEntityName();
                will(returnValue(ME_NAME));

                oneOf(mockMEDefinition).getComponent(ComponentType.TECHNOLOGY);
                will(returnValue(mockTechnologyComponent));

                oneOf(mockTechnologyComponent).getTechnologyAndBrand();
                will(returnValue(technologyName));

                oneOf(mockProcedure1).getRuntimeDefinition();
                will(returnValue(mockProcedureDefinition1));

                exactly(1).of(mockProcedureDefinition1).getName();
                will(returnValue(tableName1));

                exactly(1).of(mockProcedureDefinition1).getDisplayName();
                will(returnValue(tableName1));

                oneOf(mockProcedureDefinition1).isSSREnabled();
                will(returnValue(true));

                oneOf(mockProcedureDefinition1).getDefinitionPath();
                will(returnValue(mockProcedurePath));

                oneOf(mockProcedurePath).getDefinitionNameForType(DefinitionType.PACKAGE);
                will(returnValue(packageName));

                oneOf(mockProcedureDefinition1).getComponent(ComponentType.PROCEDURE_SSR);
                will(returnValue(mockProcedureSSRContent));

                oneOf(mockProcedureSSRContent).getRetentionDays();
                will(returnValue(factoryRetention));

                oneOf(mockProcedure2).getRuntimeDefinition();
                will(returnValue(mockProcedureDefinition2));

                exactly(1).of(mockProcedureDefinition2).getName();
                will(returnValue(tableName2));

                exactly(1).of(mockProcedureDefinition2).getDisplayName();
                will(returnValue(tableName2));

                // Here procedure 2 is SSR enabled and procedure 3 is always-save only, the reverse
                // of testNormalRun; cut-offs stay the same because retentions are still handed out
                // 30, 90, 365 in order.
                oneOf(mockProcedureDefinition2).isSSREnabled();
                will(returnValue(true));

                oneOf(mockProcedureDefinition2).getDefinitionPath();
                will(returnValue(mockProcedurePath));

                oneOf(mockProcedurePath).getDefinitionNameForType(DefinitionType.PACKAGE);
                will(returnValue(packageName));

                oneOf(mockProcedureDefinition2).getComponent(ComponentType.PROCEDURE_SSR);
                will(returnValue(mockProcedureSSRContent));

                oneOf(mockProcedureSSRContent).getRetentionDays();
                will(returnValue(siteRetention));

                oneOf(mockProcedure3).getRuntimeDefinition();
                will(returnValue(mockProcedureDefinition3));

                exactly(1).of(mockProcedureDefinition3).getName();
                will(returnValue(tableName3));

                exactly(1).of(mockProcedureDefinition3).getDisplayName();
                will(returnValue(tableName2));

                oneOf(mockProcedureDefinition3).isSSREnabled();
                will(returnValue(false));

                oneOf(mockProcedureDefinition3).isAlwaysSaveToSSR();
                will(returnValue(true));

                oneOf(mockProcedureDefinition3).getDefinitionPath();
                will(returnValue(mockProcedurePath));

                oneOf(mockProcedurePath).getDefinitionNameForType(DefinitionType.PACKAGE);
                will(returnValue(packageName));

                oneOf(mockProcedureDefinition3).getComponent(ComponentType.PROCEDURE_SSR);
                will(returnValue(mockProcedureSSRContent));

                oneOf(mockProcedureSSRContent).getRetentionDays();
                will(returnValue(meRetention));

                oneOf(mockProcedure4).getRuntimeDefinition();
                will(returnValue(mockProcedureDefinition4));

                exactly(1).of(mockProcedureDefinition4).getName();
                will(returnValue(tableName4));

                exactly(1).of(mockProcedureDefinition4).getDisplayName();
                will(returnValue(tableName2));

                oneOf(mockProcedureDefinition4).isSSREnabled();
                will(returnValue(false));

                oneOf(mockProcedureDefinition4).isAlwaysSaveToSSR();
                will(returnValue(false));

                oneOf(mockProcedureDefinition4).getDefinitionPath();
                will(returnValue(mockProcedurePath));

                oneOf(mockProcedurePath).getDefinitionNameForType(DefinitionType.PACKAGE);
                will(returnValue(packageName));

                // The writer's connection, unknown MEs and version calls are allowed any number of
                // times; unknown MEs are empty, so only the agent's ME is cleaned.
                allowing(mockWriter).isConnected();
                retTrue();

                allowing(mockWriter).getConnection();
                ret(mockConnection);

                allowing(mockWriter).getUnknownMonitoredEntiites();
                ret(Collections.emptyList());

                allowing(mockWriter).getDatabaseMajorVersion();
                ret(9);

                // The agent lists only mockME.
                oneOf(mockAgent).getAllMonitoredEntities();
                will(returnValue(CollectionUtils.createList(mockME)));

                // A second runtime definition read is expected besides the one above, so the
                // cleaner reads it twice in this path.
                oneOf(mockME).getRuntimeDefinition();
                ret(mockMEDefinition);

                // The ME definition reports SSR disabled, which is what sends this ME through the
                // delete path here.
                oneOf(mockMEDefinition).isSSREnabled();
                retFalse();

                allowing(mockWriter).getDimension(DimensionType.DOMAIN, AGENT_ID);
                will(returnValue(domainDimension));

                oneOf(mockWriter).getDimension(DimensionType.TECHNOLOGY, TECHNOLOGY_NAME);
                will(returnValue(technologyDimension));

                oneOf(mockWriter).getDimensionWithExtras(DimensionType.DATASOURCE, "availability", new Integer(-1));
                will(returnValue(availabilityDimension));

                allowing(mockWriter).getDimension(DimensionType.STAT_CLASS, "alarms", 1L);
                will(returnValue(statClassAlarmDimension));

                exactly(4).of(mockWriter).getDimensionWithExtras(DimensionType.DATASOURCE, PACKAGE_NAME, new Integer(1));
                will(returnValue(datasourceDimension));

                allowing(mockWriter).getDimension(mockMEDefinition,
                                                  null,
                                                  domainDimension.getId(),
                                                  technologyDimension.getId());
                will(returnValue(meDimension));

                allowing(mockWriter).getDimension(DimensionType.STAT_CLASS, tableName1, datasourceDimension.getId());
                will(returnValue(statClass1Dimension));

                allowing(mockWriter).getDimension(DimensionType.STAT_CLASS, tableName2, datasourceDimension.getId());
                will(returnValue(statClass2Dimension));

                allowing(mockWriter).getDimension(DimensionType.STAT_CLASS, tableName3, datasourceDimension.getId());
                will(returnValue(statClass3Dimension));

                allowing(mockWriter).getDimension(DimensionType.STAT_CLASS, tableName4, datasourceDimension.getId());
                will(returnValue(statClass4Dimension));

                allowing(mockConnection).createStatement();
                ret(mockStatement);

                // Each delete returns 1, below the 50,000 batch size, so each statement is issued
                // exactly once.
                oneOf(mockStatement).executeUpdate(Strings.format(SSR_EVENT_CLEANUP, " TOP(50000) ", new Long(meDimension.getId()),
                                                                  new Long(statClassAlarmDimension.getId()), alarmsTime));
                ret(1);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_EVENT_CLEANUP, " TOP(50000) ", new Long(meDimension.getId()),
                                                                  new Long(statClass1Dimension.getId()), table1Time));
                ret(1);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_EVENT_CLEANUP, " TOP(50000) ", new Long(meDimension.getId()),
                                                                  new Long(statClass2Dimension.getId()), table2Time));
                ret(1);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_EVENT_CLEANUP, " TOP(50000) ", new Long(meDimension.getId()),
                                                                  new Long(statClass3Dimension.getId()), table3Time));
                ret(1);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_EVENT_CLEANUP, " TOP(50000) ", new Long(meDimension.getId()),
                                                                  new Long(statClass4Dimension.getId()), table4Time));
                ret(1);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_LATEST_EVENT_CLEANUP, " TOP(50000) ", new Long(meDimension.getId()),
                                                                  new Long(statClassAlarmDimension.getId()), alarmsTime));
                ret(1);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_LATEST_EVENT_CLEANUP, " TOP(50000) ", new Long(meDimension.getId()),
                                                                  new Long(statClass1Dimension.getId()), table1Time));
                ret(1);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_LATEST_EVENT_CLEANUP, " TOP(50000) ", new Long(meDimension.getId()),
                                                                  new Long(statClass2Dimension.getId()), table2Time));
                ret(1);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_LATEST_EVENT_CLEANUP, " TOP(50000) ", new Long(meDimension.getId()),
                                                                  new Long(statClass3Dimension.getId()), table3Time));
                ret(1);

                oneOf(mockConnection).commit();

                oneOf(mockStatement).executeUpdate(Strings.format(SSR_LATEST_EVENT_CLEANUP, " TOP(50000) ", new Long(meDimension.getId()),
                                                                  new Long(statClass4Dimension.getId()), table4Time));
                ret(1);

                oneOf(mockConnection).commit();

                five(mockStatement).close();

                oneOf(mockWriter).getAllMonitoredEntities();

                // After the deletes, the stat class listing is read from a single row, and the
                // agent's environment is read once, as in testDeletedMEsRun.
                oneOf(mockStatement).executeQuery(SSR_STATISTIC_CLASSES);
                will(returnValue(mockResultSet));

                oneOf(mockResultSet).next();
                will(returnValue(true));

                oneOf(mockResultSet).getLong(1);
                ret(1L);

                oneOf(mockResultSet).getString(2);
                ret("procedureName");

                oneOf(mockResultSet).getLong(3);
                ret(3L);

                oneOf(mockResultSet).getString(4);
                ret("packageName");

                oneOf(mockAgent).getEnvironment();

                oneOf(mockResultSet).next();
                will(returnValue(false));

                oneOf(mockStatement).close();

                oneOf(mockConnection).commit();
            }
        });

        testAccessor.setDeleteTime(startTime);
        cleaner.clean();
        cleaner.getSSRCleanerTestAccessor().checkLatestThrowable();

        // Ten facts deleted: five perfdata deletes plus five timestamp deletes, each returning 1.
        verifyStatistics(1, 0, 0, startTime, 10);
    }

    /**
     * Compares the accessor's counters with the expected run, error and skip counts and the last
     * deleted count, and requires the last start time to be at least lastStartTime.
     */
    private void verifyStatistics(long runs, long errors, long skippedRuns, long lastStartTime, long deleted)
    {

        assertEquals("exception count is wrong:", errors, testAccessor.getStatExceptionsCount());

        assertEquals("run count is wrong:", runs, testAccessor.getStatRunCount());

        assertEquals("skipped run count is wrong:", skippedRuns, testAccessor.getStatSkippedRunCount());

        // A lower bound, not an equality, because the cleaner stamps the real clock time during
        // the run.
        assertTrue("last start time is too early; expected " + lastStartTime + " <=" + testAccessor.getStatLastStartTime(),
                   lastStartTime <= testAccessor.getStatLastStartTime());

        assertEquals("deletion count is wrong:", deleted, testAccessor.getStatLastDeletedFacts());

        // With one call per test on a fresh instance, the running totals must equal the last
        // duration and deletion count.
        totalDuration += testAccessor.getStatLastExecutionDuration();

        assertEquals("total duration is wrong:", totalDuration, testAccessor.getStatTotalExecutionDuration());

        totalDeleted += testAccessor.getStatLastDeletedFacts();

        assertEquals("total deletion count is wrong:", totalDeleted, testAccessor.getStatTotalDeletedFacts());
    }

}

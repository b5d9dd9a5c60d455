package com.raldaro.adk.configuration.component;

import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.util.ObjectUtil;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.security.Role;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.core.Commit;
import org.simpleframework.xml.core.Persist;

/**
 * A component which holds the general content and configuration of a procedure.
 */
public class ProcedureContentComponent extends Component
{
    /**
     * The collection of procedures which this procedure depends on.
     */
    @ElementList
    private List<ProcedureDependency> dependentOnProcedures = new ArrayList<ProcedureDependency>();

    /**
     * The paths of the rules which depend on this procedure.
     */
    @ElementList
    private List<DefinitionPath> dependentRulePaths = new ArrayList<DefinitionPath>();

    /**
     * The name of the key column for the procedure.
     */
    @Attribute(required = false)
    private String keyColumnName;


    /**
     * The pretty key column name for the procedure. If this
     * is unset, {@link #getPrettyKeyColumnName} returns {@link #keyColumnName}.
     */
    @Attribute(required = false)
    private String prettyKeyColumnName;


    /**
     * The columns of the procedure.
     */
    @ElementList
    private List<ProcedureColumn> columns = new ArrayList<ProcedureColumn>();

    /**
     * The procedure's arguments, keyed by name.
     */
    @ElementMap
    private TreeMap<String, Argument> arguments = new TreeMap<String, Argument>();

    /**
     * The trigger alarms defined for the procedure.
     */
    @ElementList
    private List<TriggerAlarmConfiguration> triggerAlarms = new ArrayList<TriggerAlarmConfiguration>();

    /**
     * The list of queries contained by procedure.
     */
    @ElementList
    private List<QueryConfiguration> queries = new ArrayList<QueryConfiguration>();

    /**
     * The Context-Sensitive help keyword.
     */
    @Attribute(required = false)
    private String contextHelpKeyword;

    /**
     * Whether the procedure is read-only.
     */
    @Attribute
    private boolean readOnly;

    /**
     * Whether the procedure is background editable.
     */
    @Attribute(required = false)
    private boolean backgroundEditable;

    /**
     * Whether the procedure is LTH editable.
     */
    @Attribute(required = false)
    private boolean lthEditable;

    /**
     * Whether the procedure is Lucy editable.
     */
    @Attribute(required = false)
    private boolean lucyEditable;

    /**
     * Controls whether a local copy of the procedure data is saved through to the playback server.
     */
    @Attribute
    private boolean savedToPlayback;

    /**
     * Controls whether a local copy of the procedure data is always saved through to the SSR.
     */
    @Attribute(required = false)
    private boolean alwaysSaveToSSR;

    /**
     * Controls whether a local copy of the procedure data is always saved through to LUCY.
     */
    @Attribute(required = false)
    private boolean alwaysSaveToLucy;

    /**
     * Controls whether a local copy of the procedure data is saved through to LUCY if SSR data exists for the procedure.
     */
    @Attribute(required = false)
    private boolean ssrDataSavedToLucy;

    /**
     * Whether the procedure is skipped if no matching query exists.
     */
    @Attribute(required = false)
    private boolean skippedIfNoMatchingQuery;

    /**
     * The role with which the procedure will be scheduled.
     */
    @Attribute(required = false)
    private Role role;

    /**
     * Whether an aggregation type is set for the procedure.
     */
    @Attribute(required = false)
    private boolean racAggregation;

    /**
     * The type of RAC aggregation to be applied to the procedure
     */
    @Attribute(required = false)
    private String aggregationType;

    /**
     * The minimum persistence period for the procedure.
     */
    @Attribute
    private long minimumPersistencePeriod = 0L;

    /**
     * The string pattern which controls whether the procedure will be automatically re-executed.
     */
    @Attribute(required = false)
    private String reExecutionPropertyRegExp;

    /**
     * The priority of re-executed scheduling items. The higher the value is, the higher the priority.
     */
    @Attribute(required = false)
    private int reExecutionPriority;

    /**
     * The data retention mode for the procedure.
     */
    @Attribute(required = false)
    private Procedure.DataRetentionMode dataRetentionMode;

    /**
     * Whether the procedure is not executable when requested interactively.
     */
    @Attribute(required = false)
    private boolean notExecutableInteractively;

    /**
     * The maximum number of characters of a string column to save to LTH.
     */
    @Attribute(required = false)
    private int lthTextLimit = 0;

    /**
     * Optional attribute. It is false when absent and is compared in isContentSameImpl.
     */
    @Attribute (required = false)
    private boolean usingAuxiliaryConnection;

    /**
     * Stored as a nested element rather than an attribute. It is null when absent from the XML.
     */
    @Element(required = false)
    private DefinitionPath procedureToRunWhenDisabled;

    /**
     * Optional attribute. It is false when absent, meaning subscription updates are not ignored by
     * scheduling.
     */
    @Attribute(required = false)
    private boolean subscriptionIgnoredByScheduling = false;

    /**
     * The cached collection of all column names, as returned to the caller.
     */
    private List<String> columnNames;

    /**
     * The collection of column names which are persistent in short term history, as returned to the caller.
     */
    private List<String> persistentColumnNames;

    /**
     * A case insensitive (Key) map of procedure arguments.
     */
    private CaseInsensitiveHashMap<Argument> insensitiveArguments;

    /**
     * A boolean indicating whether the procedure has rates and/or deltas calculated from one or more of its queries.
     */
    private boolean hasRatesOrDeltas = false;

    /**
     * Default constructor for serialisation.
     */
    public ProcedureContentComponent()
    {
    }

    /**
     * Constructor which allows all content elements to be specified upon creation.
     *
     * @param pContextHelpKeyword                The keyword for context sensitive help.
     * @param pReadOnly                          A toggle that flags if the procedure is read-only.
     * @param pDependentOnProcedures             A collection of procedures that this procedure depends on.
     * @param pDependentRulePaths                The paths of the rules which depend on this procedure.
     * @param pKeyColumnName                     The name of the column that makes up the key of the procedure.
     * @param pPrettyKeyColumnName               The definition of the "pretty" name or the key column.
     * @param pRole                              A reference to the role that manipulates this procedure.
     * @param pAggregationType                   The type of RAC aggregation (if any) for the procedure.
     * @param pColumns                           A collection of column definitions.
     * @param pArguments                         All arguments that can be accepted by this procedure.
     * @param pQueries                           A collection of queries contained by this procedure.
     * @param pTriggerAlarms                     A collection of trigger alarms that have been defined for this procedure.
     * @param pMinimumPersistencePeriod          The minimum persistence period for the procedure.
     * @param pSavedToPlayback                   Sets the procedure's 'saveToPlayback' attribute.
     * @param pSkippedIfNoMatchingQuery          Sets the procedure's 'skippedIfNoMatchingQuery' attribute.
     * @param pAlwaysSaveToSSR                   Sets the procedure's 'alwaysSaveToSSR' attribute.
     * @param pAlwaysSaveToLucy                  Sets the procedure's 'alwaysSaveToLucy' attribute.
     * @param pReExecutionPropertyRegExp         Sets the procedure's 'reExecutionPropertyRegExp' attribute.
     * @param pReExecutionPriority               Sets the procedure's 'reExecutionPriority' attribute.
     * @param pDataRetentionMode                 Sets the procedure's 'dataRetentionMode' attribute.
     * @param pLthTextLimit                      The maximum number of characters of a string column to save to LTH.
     * @param pSSRDataSavedToLucy                Sets the procedure's 'ssrDataSavedToLucy' attribute.
     * @param pNotExecutableInteractively        Whether this procedure is not executable when requested interactively.
     * @param pUsingAuxiliaryConnection          Sets the procedure's 'usingAuxiliaryConnection' attribute.
     * @param pProcedureToRunWhenDisabled        The path of the procedure to run when this procedure is disabled.
     * @param pSubscriptionIgnoredByScheduling   Sets the procedure's 'subscriptionIgnoredByScheduling' attribute.
     */
    public ProcedureContentComponent(String pContextHelpKeyword,
                                     boolean pReadOnly,
                                     List<ProcedureDependency> pDependentOnProcedures,
                                     List<DefinitionPath> pDependentRulePaths,
                                     String pKeyColumnName,
                                     String pPrettyKeyColumnName,
                                     Role pRole,
                                     String pAggregationType,
                                     List<ProcedureColumn> pColumns,
                                     Map<String, Argument> pArguments,
                                     List<QueryConfiguration> pQueries,
                                     List<TriggerAlarmConfiguration> pTriggerAlarms,
                                     long pMinimumPersistencePeriod,
                                     boolean pSavedToPlayback,
                                     boolean pSkippedIfNoMatchingQuery,
                                     boolean pAlwaysSaveToSSR,
                                     boolean pAlwaysSaveToLucy,
                                     String pReExecutionPropertyRegExp,
                                     int pReExecutionPriority,
                                     Procedure.DataRetentionMode pDataRetentionMode,
                                     int pLthTextLimit,
                                     boolean pSSRDataSavedToLucy,
                                     boolean pNotExecutableInteractively,
                                     boolean pUsingAuxiliaryConnection,
                                     DefinitionPath pProcedureToRunWhenDisabled,
                                     boolean pSubscriptionIgnoredByScheduling)
    {
        // List references are stored as given, not copied, so later changes by the caller show
        // through this component. The lists must be non-null, because the getters wrap them with
        // Collections.unmodifiableList, which rejects null. The three editability flags are not
        // parameters and stay false here. Use the copy constructor that injects them to set them.
        contextHelpKeyword = pContextHelpKeyword;
        readOnly = pReadOnly;
        dependentOnProcedures = pDependentOnProcedures;
        dependentRulePaths = pDependentRulePaths;
        keyColumnName = pKeyColumnName;
        prettyKeyColumnName = pPrettyKeyColumnName;
        role = pRole;
        aggregationType = pAggregationType;
        procedureToRunWhenDisabled = pProcedureToRunWhenDisabled;

        // racAggregation is derived only from whether a type is given. An empty string still
        // counts as set and gives true.
        if (pAggregationType == null)
        {
            racAggregation = false;
        }
        else
        {
            racAggregation = true;
        }

        columns = pColumns;

        reExecutionPropertyRegExp = pReExecutionPropertyRegExp;
        reExecutionPriority = pReExecutionPriority;

        // The arguments are always copied into a new TreeMap, so later changes to the caller's map
        // do not reach this component. A null map becomes empty, which makes hasArguments return
        // false.
        if (pArguments == null)
        {
            arguments = new TreeMap<String, Argument>();
        }
        else
        {
            arguments = new TreeMap<String, Argument>(pArguments);
        }

        queries = pQueries;
        triggerAlarms = pTriggerAlarms;
        minimumPersistencePeriod = pMinimumPersistencePeriod;
        savedToPlayback = pSavedToPlayback;
        skippedIfNoMatchingQuery = pSkippedIfNoMatchingQuery;
        alwaysSaveToSSR = pAlwaysSaveToSSR;
        alwaysSaveToLucy = pAlwaysSaveToLucy;
        dataRetentionMode = pDataRetentionMode;
        lthTextLimit = pLthTextLimit;
        ssrDataSavedToLucy = pSSRDataSavedToLucy;
        notExecutableInteractively = pNotExecutableInteractively;
        usingAuxiliaryConnection = pUsingAuxiliaryConnection;
        subscriptionIgnoredByScheduling = pSubscriptionIgnoredByScheduling;
    }


    /**
     * Construct a content component by copying the supplied one and injecting editability flags.
     *
     * @param pProcedureContentComponent A prototype to use for all values. Note that the supplied references for
     *                                   collections, except the arguments, are shared with the prototype rather
     *                                   than copied.
     * @param pBackgroundEditable        Whether the procedure is background-editable.
     * @param pLthEditable               Whether the procedure is LTH editable.
     * @param pLucyEditable              Whether the procedure is Lucy editable.
     */
    public ProcedureContentComponent(ProcedureContentComponent pProcedureContentComponent,
                                     boolean pBackgroundEditable,
                                     boolean pLthEditable,
                                     boolean pLucyEditable)
    {
        contextHelpKeyword = pProcedureContentComponent.contextHelpKeyword;
        readOnly = pProcedureContentComponent.readOnly;
        dependentOnProcedures = pProcedureContentComponent.dependentOnProcedures;
        dependentRulePaths = pProcedureContentComponent.dependentRulePaths;
        keyColumnName = pProcedureContentComponent.keyColumnName;
        prettyKeyColumnName = pProcedureContentComponent.prettyKeyColumnName;
        role = pProcedureContentComponent.role;
        aggregationType = pProcedureContentComponent.aggregationType;

        // racAggregation is recomputed from the prototype's aggregation type rather than copied,
        // which gives the same value.
        if (pProcedureContentComponent.aggregationType == null)
        {
            racAggregation = false;
        }
        else
        {
            racAggregation = true;
        }

        columns = pProcedureContentComponent.columns;

        reExecutionPropertyRegExp = pProcedureContentComponent.reExecutionPropertyRegExp;
        reExecutionPriority = pProcedureContentComponent.reExecutionPriority;

        // Arguments are the only collection copied. A null map on the prototype becomes an empty
        // one.
        if (pProcedureContentComponent.arguments == null)
        {
            arguments = new TreeMap<String, Argument>();
        }
        else
        {
            arguments = new TreeMap<String, Argument>(pProcedureContentComponent.arguments);
        }

        queries = pProcedureContentComponent.queries;
        triggerAlarms = pProcedureContentComponent.triggerAlarms;
        minimumPersistencePeriod = pProcedureContentComponent.minimumPersistencePeriod;
        savedToPlayback = pProcedureContentComponent.savedToPlayback;
        skippedIfNoMatchingQuery = pProcedureContentComponent.skippedIfNoMatchingQuery;
        alwaysSaveToSSR = pProcedureContentComponent.alwaysSaveToSSR;
        alwaysSaveToLucy = pProcedureContentComponent.alwaysSaveToLucy;
        dataRetentionMode = pProcedureContentComponent.dataRetentionMode;
        lthTextLimit = pProcedureContentComponent.lthTextLimit;
        ssrDataSavedToLucy = pProcedureContentComponent.ssrDataSavedToLucy;
        notExecutableInteractively = pProcedureContentComponent.notExecutableInteractively;
        usingAuxiliaryConnection = pProcedureContentComponent.usingAuxiliaryConnection;
        procedureToRunWhenDisabled = pProcedureContentComponent.procedureToRunWhenDisabled;
        subscriptionIgnoredByScheduling = pProcedureContentComponent.subscriptionIgnoredByScheduling;
        // These three flags come from the parameters, while every other value comes from the
        // prototype.
        backgroundEditable = pBackgroundEditable;
        lthEditable = pLthEditable;
        lucyEditable = pLucyEditable;
    }


    /**
     * Construct a content component by copying the supplied one and adding a new column to the column list.
     *
     * @param pProcedureContentComponent The supplied content component to base this content component on.
     * @param pColumnName                The new column name to add to the column list.
     * @param pDataType                  The data type to assign to the new column.
     */
    public ProcedureContentComponent(ProcedureContentComponent pProcedureContentComponent,
                                     String pColumnName,
                                     DataType pDataType)
    {
        contextHelpKeyword = pProcedureContentComponent.contextHelpKeyword;
        readOnly = pProcedureContentComponent.readOnly;
        dependentOnProcedures = pProcedureContentComponent.dependentOnProcedures;
        dependentRulePaths = pProcedureContentComponent.dependentRulePaths;
        keyColumnName = pProcedureContentComponent.keyColumnName;
        prettyKeyColumnName = pProcedureContentComponent.prettyKeyColumnName;
        role = pProcedureContentComponent.role;
        aggregationType = pProcedureContentComponent.aggregationType;

        if (pProcedureContentComponent.aggregationType == null)
        {
            racAggregation = false;
        }
        else
        {
            racAggregation = true;
        }

        reExecutionPropertyRegExp = pProcedureContentComponent.reExecutionPropertyRegExp;
        reExecutionPriority = pProcedureContentComponent.reExecutionPriority;

        if (pProcedureContentComponent.arguments == null)
        {
            arguments = new TreeMap<String, Argument>();
        }
        else
        {
            arguments = new TreeMap<String, Argument>(pProcedureContentComponent.arguments);
        }

        queries = pProcedureContentComponent.queries;
        triggerAlarms = pProcedureContentComponent.triggerAlarms;
        minimumPersistencePeriod = pProcedureContentComponent.minimumPersistencePeriod;
        savedToPlayback = pProcedureContentComponent.savedToPlayback;
        skippedIfNoMatchingQuery = pProcedureContentComponent.skippedIfNoMatchingQuery;
        alwaysSaveToSSR = pProcedureContentComponent.alwaysSaveToSSR;
        alwaysSaveToLucy = pProcedureContentComponent.alwaysSaveToLucy;
        dataRetentionMode = pProcedureContentComponent.dataRetentionMode;
        lthTextLimit = pProcedureContentComponent.lthTextLimit;
        ssrDataSavedToLucy = pProcedureContentComponent.ssrDataSavedToLucy;
        backgroundEditable = pProcedureContentComponent.backgroundEditable;
        lthEditable = pProcedureContentComponent.lthEditable;
        lucyEditable = pProcedureContentComponent.lucyEditable;
        notExecutableInteractively = pProcedureContentComponent.notExecutableInteractively;
        usingAuxiliaryConnection = pProcedureContentComponent.usingAuxiliaryConnection;
        procedureToRunWhenDisabled = pProcedureContentComponent.procedureToRunWhenDisabled;
        subscriptionIgnoredByScheduling = pProcedureContentComponent.subscriptionIgnoredByScheduling;

        //Add our new column to the supplied list of columns and assign it as the column list.
        List<ProcedureColumn> columnList = new ArrayList<ProcedureColumn>(pProcedureContentComponent.columns);
        // Appends the column after all existing ones, so it comes last in getColumns and
        // getColumnNames. Nothing checks for an existing name. getColumn returns the first
        // case-insensitive match, so an earlier column named "Cpu" hides an added "CPU".
        columnList.add(new ProcedureColumn(pColumnName, pDataType, true, false, false, false, false, false));
        // The new list is wrapped read-only. Components later copied from this one share the
        // wrapped list, so they cannot add to it either.
        columns = Collections.unmodifiableList(columnList);
    }


    /**
     * Construct a content component by copying the supplied one, but configured with pQueries.
     *
     * @param pProcedureContentComponent The supplied content component to base this content component on.
     * @param pQueries the queries to use when constructing the ProcedureContentComponent
     */
    public ProcedureContentComponent(ProcedureContentComponent pProcedureContentComponent,
                                     List<QueryConfiguration> pQueries)
    {
        contextHelpKeyword = pProcedureContentComponent.contextHelpKeyword;
        readOnly = pProcedureContentComponent.readOnly;
        dependentOnProcedures = pProcedureContentComponent.dependentOnProcedures;
        dependentRulePaths = pProcedureContentComponent.dependentRulePaths;
        keyColumnName = pProcedureContentComponent.keyColumnName;
        prettyKeyColumnName = pProcedureContentComponent.prettyKeyColumnName;
        role = pProcedureContentComponent.role;
        aggregationType = pProcedureContentComponent.aggregationType;

        if (pProcedureContentComponent.aggregationType == null)
        {
            racAggregation = false;
        }
        else
        {
            racAggregation = true;
        }

        reExecutionPropertyRegExp = pProcedureContentComponent.reExecutionPropertyRegExp;
        reExecutionPriority = pProcedureContentComponent.reExecutionPriority;

        if (pProcedureContentComponent.arguments == null)
        {
            arguments = new TreeMap<String, Argument>();
        }
        else
        {
            arguments = new TreeMap<String, Argument>(pProcedureContentComponent.arguments);
        }

        triggerAlarms = pProcedureContentComponent.triggerAlarms;
        minimumPersistencePeriod = pProcedureContentComponent.minimumPersistencePeriod;
        savedToPlayback = pProcedureContentComponent.savedToPlayback;
        skippedIfNoMatchingQuery = pProcedureContentComponent.skippedIfNoMatchingQuery;
        alwaysSaveToSSR = pProcedureContentComponent.alwaysSaveToSSR;
        alwaysSaveToLucy = pProcedureContentComponent.alwaysSaveToLucy;
        dataRetentionMode = pProcedureContentComponent.dataRetentionMode;
        lthTextLimit = pProcedureContentComponent.lthTextLimit;
        ssrDataSavedToLucy = pProcedureContentComponent.ssrDataSavedToLucy;
        backgroundEditable = pProcedureContentComponent.backgroundEditable;
        lthEditable = pProcedureContentComponent.lthEditable;
        lucyEditable = pProcedureContentComponent.lucyEditable;
        columns = pProcedureContentComponent.columns;
        notExecutableInteractively = pProcedureContentComponent.notExecutableInteractively;
        usingAuxiliaryConnection = pProcedureContentComponent.usingAuxiliaryConnection;
        procedureToRunWhenDisabled = pProcedureContentComponent.procedureToRunWhenDisabled;
        subscriptionIgnoredByScheduling = pProcedureContentComponent.subscriptionIgnoredByScheduling;

        // The queries are replaced, but hasRatesOrDeltas is not recomputed for them. It stays
        // false until commit runs.
        queries = pQueries;
    }

    @Override
    public ComponentType getComponentType()
    {
        return ComponentType.PROCEDURE_CONTENT;
    }

    @Override
    protected boolean isContentSameImpl(Component pOther)
    {
        ProcedureContentComponent other = (ProcedureContentComponent) pOther.cast();

        // The cached column name lists, the case-insensitive argument map and hasRatesOrDeltas are
        // left out of this comparison. They are derived from fields that are compared, or filled
        // on demand.
        return Strings.isSame(contextHelpKeyword, other.contextHelpKeyword, true)
            && readOnly == other.readOnly
            && backgroundEditable == other.backgroundEditable
            && lthEditable == other.lthEditable
            && lucyEditable == other.lucyEditable
            && role == other.role
            && minimumPersistencePeriod == other.minimumPersistencePeriod
            && ObjectUtil.equal(aggregationType, other.aggregationType)
            && racAggregation == other.racAggregation
            && savedToPlayback == other.savedToPlayback
            && alwaysSaveToSSR == other.alwaysSaveToSSR
            && alwaysSaveToLucy == other.alwaysSaveToLucy
            && skippedIfNoMatchingQuery == other.skippedIfNoMatchingQuery
            && subscriptionIgnoredByScheduling == other.subscriptionIgnoredByScheduling
            && ObjectUtil.equal(dependentOnProcedures, other.dependentOnProcedures)
            && ObjectUtil.equal(dependentRulePaths, other.dependentRulePaths)
            && ObjectUtil.equal(columns, other.columns)
            && ObjectUtil.equal(arguments, other.arguments)
            && ObjectUtil.equal(queries, other.queries)
            && ObjectUtil.equal(triggerAlarms, other.triggerAlarms)
            && ObjectUtil.equal(reExecutionPropertyRegExp, other.reExecutionPropertyRegExp)
            && ObjectUtil.equal(procedureToRunWhenDisabled, other.procedureToRunWhenDisabled)
            && Strings.isSame(keyColumnName, other.keyColumnName, true)
            && Strings.isSame(prettyKeyColumnName, other.prettyKeyColumnName, true)
            && reExecutionPriority == other.reExecutionPriority
            && dataRetentionMode == other.dataRetentionMode
            && lthTextLimit == other.lthTextLimit
            && ssrDataSavedToLucy == other.ssrDataSavedToLucy
            && notExecutableInteractively == other.notExecutableInteractively
            && usingAuxiliaryConnection == other.usingAuxiliaryConnection;
    }

    /**
     * @return Returns the collection of procedures that this procedure depends on.
     */
    public List<ProcedureDependency> getDependentOnProcedures()
    {
        // This is a read-only view, not a copy. It reflects later changes made to the backing
        // list, such as those made through the test accessor.
        return Collections.unmodifiableList(dependentOnProcedures);
    }

    /**
     * @return the path of the procedure to run when this procedure is disabled.
     */
    public DefinitionPath getProcedureToRunWhenDisabled()
    {
        return procedureToRunWhenDisabled;
    }

    /**
     * @return The paths of the rules which depend on this procedure.
     */
    public List<DefinitionPath> getDependentRulePaths()
    {
        return Collections.unmodifiableList(dependentRulePaths);
    }

    /**
     * @return Returns the name of the key column for items returned by the procedure.
     */
    public String getKeyColumnName()
    {
        return keyColumnName;
    }

    /**
     * @return Return the "pretty" name of the key column for items, or the key column name if none is set.
     */
    public String getPrettyKeyColumnName()
    {
        // An empty pretty name falls back just like a null one. If the key column name is null
        // too, null is returned.
        if (Strings.isNullOrEmpty(prettyKeyColumnName))
        {
            return keyColumnName;
        }

        return prettyKeyColumnName;
    }


    /**
     * Returns the columns for the procedure. The returned List is read-only.
     *
     * @return the columns for the procedure
     */
    public List<ProcedureColumn> getColumns()
    {
        return Collections.unmodifiableList(columns);
    }


    /**
     * Returns the ProcedureColumn object for a single column based on its column name
     *
     * @param pColumnName the name of the column
     *
     * @return the ProcedureColumn object for pColumnName
     */
    public ProcedureColumn getColumn(String pColumnName)
    {
        // The match ignores case and the first match wins. A null name matches nothing and gives
        // null, as does an unknown name.
        for (ProcedureColumn procedureColumn : columns)
        {
            if (procedureColumn.getName().equalsIgnoreCase(pColumnName))
                return procedureColumn;
        }

        return null;
    }


    /**
     * Returns the collection of arguments for the Procedure.
     *
     * @return The procedure's arguments.
     */
    public Map<String, Argument> getArguments()
    {
        //If we haven't yet populated our CI map, do so.
        if (insensitiveArguments == null && arguments != null)
        {
            // Built once on first call and then reused. Lookups through the returned map ignore
            // key case, unlike the TreeMap field. When arguments is null, this returns null.
            insensitiveArguments = new CaseInsensitiveHashMap<Argument>(arguments);
        }

        //Return our map.
        return insensitiveArguments;
    }

    /**
     * Returns the context-sensitive help keyword for the procedure. This may be null.
     *
     * @return The procedure's context sensitive help keyword.
     */
    public String getContextHelpKeyword()
    {
        return contextHelpKeyword;
    }

    /**
     * Returns a flag that indicates if the procedure is read-only.
     *
     * @return True if the procedure is read-only, false otherwise.
     */
    public boolean isReadOnly()
    {
        return readOnly;
    }

    /**
     * Returns a flag that indicates if the procedure is editable in the background.
     *
     * @return True in the event that the procedure is background editable.
     */
    public boolean isBackgroundEditable()
    {
        return backgroundEditable;
    }

    /**
     * Returns a flag that indicates if the procedure is LTH editable.
     *
     * @return True in the event that the procedure is LTH editable.
     */
    public boolean isLthEditable()
    {
        return lthEditable;
    }

    /**
     * Returns a flag that indicates if the procedure is LUCY editable.
     *
     * @return True in the event that the procedure is LUCY editable.
     */
    public boolean isLucyEditable()
    {
        return lucyEditable;
    }

    /**
     * @return True if local data is to be saved to playback, otherwise false.
     */
    public boolean isSavedToPlayback()
    {
        return savedToPlayback;
    }

    /**
     * @return True if the procedure is to always save updates to the SSR server, otherwise false.
     */
    public boolean isAlwaysSaveToSSR()
    {
        return alwaysSaveToSSR;
    }

    /**
     * @return True if the procedure is to always save updates to LUCY, otherwise false.
     */
    public boolean isAlwaysSaveToLucy()
    {
        return alwaysSaveToLucy;
    }

    /**
     * @return True if the procedure uses an auxiliary connection, otherwise false.
     */
    public boolean isUsingAuxiliaryConnection()
    {
        return usingAuxiliaryConnection;
    }

    /**
     * @return True if data is to be saved to Lucy when data exists in SSR, otherwise false.
     */
    public boolean isSSRDataSavedToLucy()
    {
        return ssrDataSavedToLucy;
    }

    /**
     * @return True if the procedure is skipped when no matching query is available.
     */
    public boolean isSkippedIfNoMatchingQuery()
    {
        return skippedIfNoMatchingQuery;
    }

    /**
     * @return If {@code true} the procedure will not be re-scheduled when received from subscription, default is {@code false}
     */
    public boolean isSubscriptionIgnoredByScheduling()
    {
        return subscriptionIgnoredByScheduling;
    }

    /**
     * @return The role for the procedure.
     */
    public Role getRole()
    {
        return role;
    }

    /**
     * @return True if an aggregation type is set for the procedure, otherwise false.
     */
    public boolean getRacAggregation()
    {
        return racAggregation;
    }

    /**
     * @return The type of RAC aggregation applied to the procedure.
     */
    public String getAggregationType()
    {
        return aggregationType;
    }

    /**
     * @return The LTH text length limit.
     */
    public int getLthTextLimit()
    {
        return lthTextLimit;
    }

    /**
     * Sets the LTH text length limit for this procedure.
     *
     * @param pLthTextLimit the new LTH text limit for this procedure.
     */
    public void setLthTextLimit(int pLthTextLimit)
    {
        // No range check is made. The field defaults to 0 when the attribute is absent.
        lthTextLimit = pLthTextLimit;
    }

    /**
     * @return a list of query
     */
    public List<QueryConfiguration> getQueries()
    {
        return Collections.unmodifiableList(queries);
    }

    /**
     * @return The collection of TriggerAlarm defined for the procedure.
     */
    public Collection<TriggerAlarmConfiguration> getTriggerAlarms()
    {
        return Collections.unmodifiableCollection(triggerAlarms);
    }


    /**
     * @return the collection of column names, both automatically supplied standard columns and procedure's own columns.
     */
    public synchronized List<String> getColumnNames()
    {
        //Populate our cached list of column names if necessary.
        if (columnNames == null)
        {
            //Add each standard column name to the collection.
            columnNames = new ArrayList<String>();
            // Order is fixed: standard columns first, then "_arguments" if present, then the
            // procedure's own columns. For example, two standard columns S1 and S2, one argument
            // and columns A and B give S1, S2, "_arguments", A, B.
            for (int i = 0; i < Column.STANDARD_COLUMNS_WITHOUT_ARGUMENTS.length; i++)
            {
                columnNames.add(Column.STANDARD_COLUMNS_WITHOUT_ARGUMENTS[i]);
            }

            //The procedure might have arguments - if so, add the special column which holds the representative string.
            if (hasArguments())
            {
                // Added only when at least one argument exists. With an empty or null argument
                // map, the procedure columns follow the standard columns directly.
                columnNames.add("_arguments");
            }

            //Add each procedure column name to the collection.
            for (ProcedureColumn column : getColumns())
            {
                columnNames.add(column.getName());
            }
        }

        // The same cached list is returned on every call and is never rebuilt, so a caller that
        // changes it changes what all later callers see.
        return columnNames;
    }


    /**
     * @return the standard column names and the names of the procedure columns persisted to short-term history.
     */
    public List<String> getPersistentColumnNames()
    {
        //Populate our cache if necessary.
        if (persistentColumnNames == null)
        {
            //Create list to store all persistent column names.
            persistentColumnNames = new ArrayList<String>();

            //Add each standard column name to the collection.
            for (int i = 0; i < Column.STANDARD_COLUMNS_WITHOUT_ARGUMENTS.length; i++)
            {
                // Standard columns and "_arguments" are always included here. Only the procedure's
                // own columns are filtered by their short-term history flag. This cache is filled
                // without synchronisation, unlike getColumnNames.
                persistentColumnNames.add(Column.STANDARD_COLUMNS_WITHOUT_ARGUMENTS[i]);
            }

            //The procedure might have arguments - if so, add the special column which holds the representative string.
            if (hasArguments())
            {
                persistentColumnNames.add("_arguments");
            }

            //Add each procedure column name to the collection, but only if it is persisted to short-term history.
            for (ProcedureColumn column : getColumns())
            {
                if (column.isPersistedToShortTermHistory())
                {
                    persistentColumnNames.add(column.getName());
                }
            }
        }

        return persistentColumnNames;
    }

    /**
     * Returns the minimum persistence period for data for this procedure.
     *
     * @return The minimum persistence period for data from this procedure.
     */
    public long getMinimumPersistencePeriod()
    {
        return minimumPersistencePeriod;
    }

    /**
     * @return the data retention mode to be applied for this procedure.
     */
    public Procedure.DataRetentionMode getDataRetentionMode()
    {
        return dataRetentionMode;
    }

    /**
     * @return True if the procedure has arguments, otherwise false.
     */
    public boolean hasArguments()
    {
        // Both a null map and an empty map count as having no arguments.
        return arguments != null && arguments.size() > 0;
    }

    /**
     * @return The procedure's re-execution property regular expression.
     */
    public String getReExecutionPropertyRegExp()
    {
        return reExecutionPropertyRegExp;
    }

    /**
     * @return The re-execution priority; the higher the number, the higher the priority.
     */
    public int getReExecutionPriority()
    {
        return reExecutionPriority;
    }

    /**
     * Change the re-execution priority.
     *
     * @param pReExecutionPrecedence the new priority. The higher the number, the higher the priority.
     */
    public void setReExecutionPriority(int pReExecutionPrecedence)
    {
        // No range check is made, so negative priorities are accepted and rank below zero.
        reExecutionPriority = pReExecutionPrecedence;
    }

    /**
     * Handle the Persist event from the XML serializer - keep rule paths sorted.
     */
    @Persist
    public synchronized void persist()
    {
        // Sorts the list in place rather than a copy. The copy constructors share this list with
        // their prototype, so persisting one component reorders the rule paths seen by every
        // component built from the same list. If the list passed in was unmodifiable, the sort
        // throws UnsupportedOperationException.
        Collections.sort(dependentRulePaths);
    }

    /**
     * Determine whether this procedure can be cleared from memory based on its RetentionMode.
     *
     * @return true, only if it is safe to clear the procedure from memory.
     */
    public boolean canBeClearedFromMemory()
    {
        // Only these two modes allow clearing. DEFAULT, any other mode and a null mode all return
        // false.
        return dataRetentionMode == Procedure.DataRetentionMode.NEVER || dataRetentionMode == Procedure.DataRetentionMode.UNLOAD_STRING_COLUMNS;
    }


    /**
     * @return a Collection of Strings containing names of rate and delta columns, empty when there are no queries.
     */
    public Collection<String> getRateOrDeltaColumnNames()
    {
        // A new list is built on every call. Names keep query order, and duplicates across queries
        // are kept.
        List<String> colNames = new ArrayList<String>();
        if (queries == null)
        {
            return colNames;
        }

        for (QueryConfiguration query : queries)
        {
            colNames.addAll(query.getRateOrDeltaColumnNames());
        }

        return colNames;
    }

    /**
     * @return True if the procedure has any rates and/or deltas, otherwise false.
     */
    public boolean hasRateOrDeltas()
    {
        return hasRatesOrDeltas;
    }

    /**
     * Called by the xml marshaller when the procedure configuration has been read in.
     */
    @Commit
    public void commit()
    {
        // Fall back to the default retention mode when none is set.
        if (dataRetentionMode == null)
        {
            // Only components read through the XML serializer pass through here. A component built
            // by a constructor with a null mode keeps null, and getDataRetentionMode then returns
            // null.
            dataRetentionMode = Procedure.DataRetentionMode.DEFAULT;
        }

        // Identify whether the queries contain any rates/deltas and store the finding for later reference.
        hasRatesOrDeltas = false;
        // Queries must be non-null here, unlike in getRateOrDeltaColumnNames. This flag is only
        // ever set by commit, so components built through a constructor report false from
        // hasRateOrDeltas until commit is called.
        for (QueryConfiguration query : queries)
        {
            if (query.hasRatesOrDeltas())
            {
                hasRatesOrDeltas = true;
                break;
            }
        }
    }

    /**
     * @return true if the procedure is executable when requested interactively.
     */
    public boolean isExecutableInteractively()
    {
        // The stored flag is inverted, so its default of false means executable.
        return !notExecutableInteractively;
    }

    /**
     * @return true if one or more columns are set to Normalised; false otherwise.
     */
    public boolean isAnyColumnNormalised()
    {
        for (ProcedureColumn column : getColumns())
        {
            if (column.isNormalised())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets an accessor which allows tests to modify the state of this component.
     *
     * @return a test accessor
     */
    public ProcedureContentComponentTestAccessor getTestAccessor()
    {
        // Each call returns a new accessor bound to this component, so changes made through it act
        // on this instance's own fields.
        return new ProcedureContentComponentTestAccessor();
    }

    /**
     * A class which allows testing methods for this instance.
     */
    public class ProcedureContentComponentTestAccessor
    {
        /**
         * Add a dependency to the list represented by this component.
         *
         * @param pProcedureDependency the dependency to add
         */
        public void addDependency(ProcedureDependency pProcedureDependency)
        {
            // Adds straight to the backing list, bypassing the read-only view from
            // getDependentOnProcedures. The copy constructors share this list, so the new
            // dependency also appears in every component built from or into the same prototype.
            dependentOnProcedures.add(pProcedureDependency);
        }

    }
}

/*
 * Holds the editable, in-memory form of one procedure definition inside a package. It covers the
 * procedure's queries, result columns, arguments, dependencies, dependent rule paths and trigger
 * alarms, plus the scheduling flags for background, SSR, Lucy and mobile-monitoring collection.
 * load reads each optional component of a PersistentDefinition into these fields, and
 * toPersistentDefinition writes them back as components, so a new field must be handled in both.
 * doValidate checks cross-field rules before saving and throws a ValidationException at the first
 * rule broken. The parent is expected to be a DMPackage, used to look up connections, rules and
 * procedures, and every child added through the add methods gets this procedure as its parent.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.aardvark.ui.actions.PackageActions;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ConnectionType;
import com.raldaro.adk.configuration.component.LucyProcedureComponent;
import com.raldaro.adk.configuration.component.LucyScheduleComponent;
import com.raldaro.adk.configuration.component.ProcedureColumn;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.ProcedureDependency;
import com.raldaro.adk.configuration.component.ProcedureLTHComponent;
import com.raldaro.adk.configuration.component.ProcedureMobileMonitoringComponent;
import com.raldaro.adk.configuration.component.ProcedureScheduleComponent;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.QueryConfiguration;
import com.raldaro.adk.configuration.component.TriggerAlarmConfiguration;
import com.raldaro.adk.configuration.component.schedule.IntervalScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;
import com.raldaro.adk.configuration.component.schedule.ScheduleType;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CaseInsensitiveHashSet;
import com.raldaro.adk.util.security.Role;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.Action;
import javax.swing.Icon;

public class DMProcedure extends DMPropertiesObject
{
    private String name;
    private String displayName;
    private String contextHelpKeyword;

    /**
     * Exposed only as a read-only view; go through addQuery so the query's parent is set.
     */
    private final List<DMQuery> queries = new ArrayList<DMQuery>();    // the queries used to collect data for this procedure
    /**
     * Identifies result rows; doValidate requires it to match a result column or a standard
     * column, ignoring case, and the same field also backs getResultsKeyColumn.
     */
    private String keyColumnName;
    /**
     * Stored as an empty string by load when it equals the key column; doValidate only accepts a
     * non-empty value when a key column is also set.
     */
    private String prettyKeyColumnName;
    private final List<DMColumn> resultColumns = new ArrayList<DMColumn>(); // the list of columns we wish to be included in the results
    /**
     * A LinkedHashSet keeps the order dependencies were added in and drops any that DMDependency
     * equality treats as already present.
     */
    private final Set<DMDependency> dependencies = new LinkedHashSet<DMDependency>(); // the procedures we are dependant on
    /**
     * A HashSet, so getChildren and doValidate visit these paths in no fixed order; only each
     * path's definition name is used to find the rule in the package.
     */
    private final Set<DefinitionPath> dependentRules = new HashSet<DefinitionPath>(); // the paths of the rules we are dependant on
    private final List<DMArgument> arguments = new ArrayList<DMArgument>(); // the arguments of the procedure
    /**
     * Defaults to Role.NONE until load copies the role from the content component.
     */
    private Role role = Role.NONE;

    /**
     * load turns this on whenever the stored aggregation type is non-null; with both set,
     * doValidate demands a key column.
     */
    private boolean racAggregation = false;
    private String aggregationType;

    /**
     * Read-only flag, loaded from isReadOnly; when set, doValidate rejects the three user-editable
     * schedule flags, and a procedure with required arguments must have it set.
     */
    private boolean isProtected = false;

    private boolean alwaysSaveToSSR = false;
    private boolean alwaysSaveToLucy = false;
    /**
     * doValidate only accepts this when Lucy collection, SSR collection and ssrDataSavedToLucy are
     * all enabled.
     */
    private boolean onlyCollectedIfSSRNotCollected = false;

    private boolean savedToPlayback = false;  // should the procedure results also be saved for playback

    // Background properties
    private boolean backgroundEnabled = false;         // should we run this in the background
    private boolean backgroundEditable = false;        // can this be adjusted by the user
    /**
     * Carried from the content component and written back unchanged; nothing else in this class
     * reads it.
     */
    private boolean subscriptionIgnoredByScheduling = false;

    /**
     * 5 * 60 * 1000 = 300000 ms, a five-minute interval, used until load finds a background
     * schedule component.
     */
    private ScheduleConfiguration backgroundSchedule = new IntervalScheduleConfiguration(5 * 60 * 1000);
    /**
     * Default 60000 ms; load overwrites it whenever a content component is present.
     */
    private long minimumPersistencePeriod = 60L * 1000L;                // the period in milliseconds before data can be persisted again

    // SSR properties
    private boolean lthEnabled = false;                                             // should we write SSR data
    private boolean lthEditable = false;                                            // can users adjust the collection schedule
    /**
     * 6 * 60 * 60 * 1000 = 21600000 ms, a six-hour interval, which fits within int range;
     * doValidate rejects interval schedules under 60000 ms when SSR is enabled.
     */
    private ScheduleConfiguration lthSchedule = new IntervalScheduleConfiguration(6 * 60 * 60 * 1000);
    /**
     * Default of 365 days, replaced by the SSR component's retention days when that component is
     * loaded.
     */
    private int lthRetentionDays = 365;

    // Trigger alarm properties

    private final List<DMTriggerAlarm> triggerAlarms = new ArrayList<DMTriggerAlarm>();

    /**
     * When non-empty it must compile as a java.util.regex.Pattern, or doValidate fails.
     */
    private String reExecutionPropertyRegExp;
    private int reExecutionPriority;
    /**
     * When true, doValidate no longer requires a nameless query for the package's default
     * technology.
     */
    private boolean isSkippedIfNoMatchingQuery;

    /**
     * Can be null; getDataRetentionMode reports null as DEFAULT, and setDataRetentionMode never
     * stores null.
     */
    private Procedure.DataRetentionMode dataRetentionMode;

    // Spotlight Essentials properties
    private boolean lucyEnabled = false;                                                    // should we collect data for Spotlight Essentials?
    private boolean lucyEditable = false;

    private boolean collectorWritingXML = false;        // does the collector write XML data
    /**
     * Same six-hour default as the SSR schedule; the same one-minute minimum applies when Lucy
     * collection is enabled.
     */
    private ScheduleConfiguration lucySchedule = new IntervalScheduleConfiguration(6 * 60 * 60 * 1000);
    /**
     * Required by doValidate when Lucy collection, always-save-to-Lucy or SSR-to-Lucy is on, and
     * also when the procedure is not read-only but Lucy is user editable.
     */
    private String lucyCollectionName;

    /**
     * Read from the content component and passed back to it on save without being checked here.
     */
    private int lthTextLimit;

    private boolean ssrDataSavedToLucy;
    /**
     * When true, every non-script query must use the package's ON_DEMAND_AUXILIARY connection;
     * when false, none may.
     */
    private boolean usingAuxiliaryConnection;

    // Editable flags read from the schedule components, applied by moveEditableFlags()
    private boolean multableBackgroundEditable = false;
    /**
     * The multable values come from the schedule components and are written back into them, while
     * the plain editable flags come from and return to the content component.
     */
    private boolean multableLthEditable = false;
    private boolean multableLucyEditable = false;

    private boolean executableInteractively;

    /**
     * Path of another procedure, carried between load and save without being resolved or validated
     * here.
     */
    private DefinitionPath procedureToRunWhenDisabled;

    // mobile monitoring
    private boolean copyBackgroundToMobileMonitoring = false;
    /**
     * doValidate forbids enabling this together with copyBackgroundToMobileMonitoring, and forbids
     * it for procedures with required arguments.
     */
    private boolean mobileMonitoringUploadEnabled = false;
    /**
     * Five-minute default (300000 ms), replaced when a mobile-monitoring component is loaded.
     */
    private ScheduleConfiguration mobileMonitoringUploadSchedule = new IntervalScheduleConfiguration(5 * 60 * 1000);

    public Role getRole()
    {
        return role;
    }

    public void setRole(Role r)
    {
        role = r;
    }

    /**
     * Leaves every field at its default and sets no parent; copy starts from this constructor.
     */
    public DMProcedure()
    {
    }

    /**
     * All state comes from load, so a definition lacking some components keeps the defaults for
     * those fields.
     */
    public DMProcedure(PersistentDefinition persistentDefinition) throws DataModelException
    {
        load(persistentDefinition);
    }

    @Override
    public Icon getNewInstanceIcon()
    {
        return ImageFinder.getImage("adk-icn-new-proc.gif");
    }

    public Icon getIcon()
    {
        return ImageFinder.getImage("adk-icn-proc.gif");
    }

    /**
     * Falls back to the "<New Procedure>" label when the name is null or only whitespace, so the
     * tree never shows a blank entry.
     */
    public String getShortText()
    {
        if ((getName() != null) && (getName().trim().length() > 0))
        {
            return getName();
        }
        return "<New Procedure>";
    }

    public char getCategoryMnemonic()
    {
        return 'p';
    }

    public String getCategory()
    {
        return "procedure";
    }

    @Override
    public Action[] getUIActions()
    {
        return new Action[]{new PackageActions.ProcedureCreatorAction()};
    }

    /**
     * Reads the content component first and then each optional schedule, Lucy, mobile-monitoring
     * and properties component; a missing component leaves its fields untouched rather than reset.
     */
    @Override
    public void load(PersistentDefinition persistentDefinition) throws DataModelException
    {
        name = persistentDefinition.getName();
        displayName = persistentDefinition.getDisplayName();

        // Clearing the child collections first makes a reload replace the children instead of
        // appending to them; scalar fields are only overwritten when their component exists.
        dependencies.clear();
        dependentRules.clear();
        resultColumns.clear();
        arguments.clear();
        queries.clear();
        triggerAlarms.clear();

        ProcedureContentComponent procedureContentComponent = (ProcedureContentComponent) persistentDefinition.getComponent(ComponentType.PROCEDURE_CONTENT);
        if (procedureContentComponent != null)
        {
            // The package name taken from the definition path is handed to every dependency and
            // query built below.
            final String packageName = persistentDefinition.getDefinitionPath().getDefinitionNameForType(DefinitionType.PACKAGE);
            for (ProcedureDependency procedureDependency : procedureContentComponent.getDependentOnProcedures())
            {
                addDependency(new DMDependency(procedureDependency, packageName));
            }

            dependentRules.addAll(procedureContentComponent.getDependentRulePaths());
            keyColumnName = procedureContentComponent.getKeyColumnName();
            prettyKeyColumnName = procedureContentComponent.getPrettyKeyColumnName();

            // When the pretty key column is the same as the key column it is stored as an empty
            // string, so the pretty-key checks in doValidate are skipped.
            if (Strings.isSame(keyColumnName, prettyKeyColumnName))
            {
                prettyKeyColumnName = "";
            }

            // Columns, arguments, queries and alarms all go through the add methods so that each
            // one gets this procedure as its parent.
            for (ProcedureColumn procedureColumn : procedureContentComponent.getColumns())
            {
                addResultColumn(new DMColumn(procedureColumn));
            }

            // Arguments come from the values of a map, so their order follows that map's iteration
            // order.
            for (Argument procedureArgument : procedureContentComponent.getArguments().values())
            {
                addArgument(new DMArgument(procedureArgument));
            }

            for (QueryConfiguration conf : procedureContentComponent.getQueries())
            {
                addQuery(new DMQuery(conf, packageName));
            }

            contextHelpKeyword = procedureContentComponent.getContextHelpKeyword();
            isProtected = procedureContentComponent.isReadOnly();

            // These editable flags fill the plain fields that doValidate checks; the schedule
            // components below fill the multable fields instead.
            backgroundEditable = procedureContentComponent.isBackgroundEditable();
            lthEditable = procedureContentComponent.isLthEditable();
            lucyEditable = procedureContentComponent.isLucyEditable();

            alwaysSaveToSSR = procedureContentComponent.isAlwaysSaveToSSR();
            alwaysSaveToLucy = procedureContentComponent.isAlwaysSaveToLucy();
            ssrDataSavedToLucy = procedureContentComponent.isSSRDataSavedToLucy();
            savedToPlayback = procedureContentComponent.isSavedToPlayback();
            usingAuxiliaryConnection = procedureContentComponent.isUsingAuxiliaryConnection();
            executableInteractively = procedureContentComponent.isExecutableInteractively();
            procedureToRunWhenDisabled = procedureContentComponent.getProcedureToRunWhenDisabled();
            subscriptionIgnoredByScheduling = procedureContentComponent.isSubscriptionIgnoredByScheduling();
            role = procedureContentComponent.getRole();
            aggregationType = procedureContentComponent.getAggregationType();
            // Only a non-null type touches the flag; a null type leaves racAggregation at whatever
            // value it already had.
            if (aggregationType != null)
            {
                racAggregation = true;
            }

            minimumPersistencePeriod = procedureContentComponent.getMinimumPersistencePeriod();
            reExecutionPropertyRegExp = procedureContentComponent.getReExecutionPropertyRegExp();
            reExecutionPriority = procedureContentComponent.getReExecutionPriority();

            isSkippedIfNoMatchingQuery = procedureContentComponent.isSkippedIfNoMatchingQuery();

            dataRetentionMode = procedureContentComponent.getDataRetentionMode();
            lthTextLimit = procedureContentComponent.getLthTextLimit();

            for (TriggerAlarmConfiguration conf : procedureContentComponent.getTriggerAlarms())
            {
                addTriggerAlarm(new DMTriggerAlarm(conf));
            }
        }

        ProcedureScheduleComponent procedureScheduleComponent = (ProcedureScheduleComponent) persistentDefinition.getComponent(ComponentType.PROCEDURE_SCHEDULE);
        if (procedureScheduleComponent != null)
        {
            backgroundEnabled = procedureScheduleComponent.isEnabled();
            // Stored in the multable field, not backgroundEditable; moveEditableFlags copies it
            // across, and save writes it back into this component.
            multableBackgroundEditable = procedureScheduleComponent.isEditable();
            backgroundSchedule = procedureScheduleComponent.getSchedule();
        }

        ProcedureLTHComponent procedureLTHComponent = (ProcedureLTHComponent) persistentDefinition.getComponent(ComponentType.PROCEDURE_SSR);
        if (procedureLTHComponent != null)
        {
            lthSchedule = procedureLTHComponent.getSchedule();
            lthEnabled = procedureLTHComponent.isEnabled();
            multableLthEditable = procedureLTHComponent.isEditable();
            lthRetentionDays = procedureLTHComponent.getRetentionDays();
        }

        // The two Lucy components are optional, because toPersistentDefinition writes them only
        // when certain Lucy flags are set.
        LucyProcedureComponent lucyProcedureComponent = (LucyProcedureComponent) persistentDefinition.getComponent(ComponentType.LUCY_PROCEDURE);
        if (lucyProcedureComponent != null)
        {
            multableLucyEditable = lucyProcedureComponent.isEditable();
            collectorWritingXML = lucyProcedureComponent.isCollectorWritingXML();
            lucyCollectionName = lucyProcedureComponent.getCollectionName();
            onlyCollectedIfSSRNotCollected = lucyProcedureComponent.isOnlyCollectedIfSSRNotCollected();
        }

        LucyScheduleComponent lucyScheduleComponent = (LucyScheduleComponent) persistentDefinition.getComponent(ComponentType.LUCY_SCHEDULE);
        if (lucyScheduleComponent != null)
        {
            lucySchedule = lucyScheduleComponent.getSchedule();
            lucyEnabled = lucyScheduleComponent.isEnabled();
        }

        final ProcedureMobileMonitoringComponent procedureMobileMonitoringComponent = (ProcedureMobileMonitoringComponent) persistentDefinition.getComponent(ComponentType.PROCEDURE_MOBILE_MONITORING);
        if (null != procedureMobileMonitoringComponent)
        {
            copyBackgroundToMobileMonitoring = procedureMobileMonitoringComponent.isCopyBackgroundToMobileMonitoring();
            mobileMonitoringUploadEnabled = procedureMobileMonitoringComponent.isEnabled();
            mobileMonitoringUploadSchedule = procedureMobileMonitoringComponent.getSchedule();
        }

        // Generic properties are handed to the inherited loadProperties.
        PropertiesComponent propertiesComponent = (PropertiesComponent) persistentDefinition.getComponent(ComponentType.PROPERTIES);
        if (propertiesComponent != null)
        {
            loadProperties(propertiesComponent);
        }
    }

    /**
     * Casts the parent, so the procedure must sit under a DMPackage before anything calls this, or
     * a ClassCastException follows.
     */
    public DMPackage getPackage()
    {
        return (DMPackage) getParent();
    }

    @Override
    public boolean canShowWIKIEntry()
    {
        return true;
    }

    @Override
    public boolean canExport()
    {
        return true;
    }

    @Override
    public boolean canImportColumnDefinitions()
    {
        return true;
    }

    public DefinitionPath getProcedureToRunWhenDisabled()
    {
        return procedureToRunWhenDisabled;
    }

    public void setProcedureToRunWhenDisabled(DefinitionPath pProcedureToRunWhenDisabled)
    {
        procedureToRunWhenDisabled = pProcedureToRunWhenDisabled;
    }

    public boolean isUsingAuxiliaryConnection()
    {
        return usingAuxiliaryConnection;
    }

    /**
     * Switching this on finds the package's first ON_DEMAND_AUXILIARY connection and points every
     * query at it; switching it off leaves the queries' connections unchanged.
     */
    public void setUsingAuxiliaryConnection(final boolean pIsUsingAuxiliaryConnection)
    {
        usingAuxiliaryConnection = pIsUsingAuxiliaryConnection;

        if (pIsUsingAuxiliaryConnection)
        {
            String auxilaryConnectionName = null;

            final DMPackage dmPackage = getPackage();

            // Only the first connection of the auxiliary type counts, which matches the lookup
            // doValidate performs.
            for (final DMConnection dmConnection : dmPackage.getConnections())
            {
                if (dmConnection.getType().equals(ConnectionType.ON_DEMAND_AUXILIARY))
                {
                    auxilaryConnectionName = dmConnection.getName();

                    break;
                }
            }

            for (DMQuery query : queries)
            {
                String connectionName = query.getConnectionName();

                // Only queries whose connection actually differs are changed and marked modified,
                // so queries that already match stay unmodified.
                if (!connectionName.equals(auxilaryConnectionName))
                {
                    query.setConnectionName(auxilaryConnectionName);
                    query.setModified(true);
                }
            }
        }
    }

    /**
     * Parses one column per line as name,type,playback,SSR,wide SSR,Lucy. For example
     * "Total,<type>,y,n,no,true" gives playback true, SSR false, wide false and Lucy true. Names
     * already present are skipped, ignoring case. New columns are buffered and added only after
     * every line parses, so one bad line leaves the columns unchanged.
     */
    @Override
    public void importColumnDefinitions(final String pContents) throws ADKException
    {
        // String.split drops trailing empty strings, so a final newline adds no line, but a blank
        // line in the middle yields one part and fails the six-part check.
        String[] lines = pContents.split("\n");
        List<DMColumn> newColumns = new ArrayList<DMColumn>();
        for (String line : lines)
        {
            String[] parts = line.split(",");

            // A trailing empty field also counts as missing, because split drops it; "a,b,y,y,y,"
            // gives five parts and throws.
            if (parts.length != 6)
            {
                throw new ADKException("Column definition must be in the format name,type,playback(y/n),SSR(y/n),Wide SSR(y/n),Lucy (y/n) in " + line);
            }

            String name = parts[0];

            boolean found = false;
            for (DMColumn dmColumn : resultColumns)
            {
                if (name.equalsIgnoreCase(dmColumn.getName()))
                {
                    found = true;
                    break;
                }
            }

            if (!found)
            {
                DMColumn column = new DMColumn();
                // The name is used as it stands, untrimmed, while the type field is trimmed before
                // lookup.
                column.setText(name);

                DataType dataType = DataType.findByShortNameEx(parts[1].trim());

                if (dataType == null)
                {
                    throw new ADKException("Unknown column type " + parts[1] + " in " + line);
                }

                column.setDataType(dataType);
                // Fields map in order: playback sets persistent, SSR sets LTH-persistent, then
                // wide string in SSR, then sent to Lucy.
                column.setPersistent(getBoolean(parts[2], line));
                column.setLTHPersistent(getBoolean(parts[3], line));
                column.setWideStringInSSR(getBoolean(parts[4], line));
                column.setSentToProjectLucy(getBoolean(parts[5], line));
                newColumns.add(column);
            }
        }

        for (DMColumn newColumn : newColumns)
        {
            addResultColumn(newColumn);
        }

        // The procedure is marked modified and listeners are notified even when every line named
        // an existing column.
        setModified(true);
        firePropertiesChanged(false);
    }

    /**
     * Only a null or empty value is an error; after trimming and lower-casing, y, yes, t and true
     * give true and any other text, such as "n" or "maybe", gives false.
     */
    private boolean getBoolean(String pValue, String line) throws ADKException
    {
        if (Strings.isNullOrEmpty(pValue))
        {
            throw new ADKException("Unknown boolean " + pValue + " in " + line);
        }

        String value = pValue.trim().toLowerCase();

        return value.equals("y") || value.equals("yes") || value.equals("t") || value.equals("true");
    }

    /**
     * For example, a package named "Foo" gives the prefix "Foo+procedure".
     */
    @Override
    public String getWIKIPrefix()
    {
        return getPackage().getName() + "+procedure";
    }

    public String getName()
    {
        return name;
    }

    /**
     * super.setName runs first, so if it throws, neither field changes. The display name follows
     * the name only when it was null or equal to the old name, ignoring case. For example, name
     * "cpu" with display "CPU" renamed to "mem" gets display "mem", while a display "Processor" is
     * kept.
     */
    public void setName(String pName) throws ValidationException
    {
        super.setName(pName);
        if ((this.displayName == null) ||
                this.displayName.equalsIgnoreCase(name))
        {
            this.displayName = pName;
        }
        this.name = pName;
    }

    public String getDisplayName()
    {
        return this.displayName;
    }

    public void setDisplayName(String pDisplayName)
    {
        this.displayName = pDisplayName;
    }

    public String getContextHelpKeyword()
    {
        return contextHelpKeyword;
    }

    public void setContextHelpKeyword(String keyword)
    {
        contextHelpKeyword = keyword;
    }

    public String getKeyColumnName()
    {
        return keyColumnName;
    }

    public void setPrettyKeyColumnName(String prettyKeyColumnName)
    {
        this.prettyKeyColumnName = prettyKeyColumnName;
    }

    public String getPrettyKeyColumnName()
    {
        return this.prettyKeyColumnName;
    }

    public void setKeyColumnName(String keyColumnName)
    {
        this.keyColumnName = keyColumnName;
    }

    /**
     * Returns the same flag as isProtected.
     */
    public boolean getProtected()
    {
        return isProtected;
    }


    public boolean isProtected()
    {
        return isProtected;
    }

    public boolean getAlwaysSaveToSSR()
    {
        return alwaysSaveToSSR;
    }

    public boolean isAlwaysSaveToLucy()
    {
        return alwaysSaveToLucy;
    }

    public boolean isExecutableInteractively()
    {
        return executableInteractively;
    }

    public void setExecutableInteractively(boolean pExecutableInteractively)
    {
        executableInteractively = pExecutableInteractively;
    }

    public void setAlwaysSaveToLucy(boolean alwaysSaveToLucy)
    {
        this.alwaysSaveToLucy = alwaysSaveToLucy;
    }

    public boolean isSSRDataSavedToLucy()
    {
        return ssrDataSavedToLucy;
    }

    public void setSSRDataSavedToLucy(boolean ssrDataSavedToLucy)
    {
        this.ssrDataSavedToLucy = ssrDataSavedToLucy;
    }

    public boolean isSavedToPlayback()
    {
        return savedToPlayback;
    }

    public void setAlwaysSaveToSSR(boolean alwaysSaveToSSR)
    {
        this.alwaysSaveToSSR = alwaysSaveToSSR;
    }

    public void setSavedToPlayback(boolean savedToPlayback)
    {
        this.savedToPlayback = savedToPlayback;
    }

    public boolean isRacAggregation()
    {
        return racAggregation;
    }

    public void setRacAggregation(boolean racAggregation)
    {
        this.racAggregation = racAggregation;
    }

    public String getAggregationType()
    {
        return aggregationType;
    }

    public void setAggregationType(String type)
    {
        aggregationType = type;
    }

    public void setProtected(boolean b)
    {
        isProtected = b;
    }

    /**
     * SSR schedule accessors use the lthSchedule field, the same one that the SSR component reads
     * and writes.
     */
    public ScheduleConfiguration getSSRSchedule()
    {
        return lthSchedule;
    }

    public void setSSRSchedule(ScheduleConfiguration schedule)
    {
        lthSchedule = schedule;
    }

    public int getLthTextLimit()
    {
        return lthTextLimit;
    }

    public void setLthTextLimit(int lthTextLimit)
    {
        this.lthTextLimit = lthTextLimit;
    }

    /**
     * Matches the text against each mode's toString exactly and case-sensitively; null or unknown
     * text leaves the mode at DEFAULT.
     */
    public void setDataRetentionMode(final String dataRetentionModeString)
    {
        dataRetentionMode = Procedure.DataRetentionMode.DEFAULT;

        for (final Procedure.DataRetentionMode dataUnloadingValue : Procedure.DataRetentionMode.values())
        {
            if (dataUnloadingValue.toString().equals(dataRetentionModeString))
            {
                dataRetentionMode = dataUnloadingValue;

                break;
            }
        }
    }

    /**
     * Reports a null mode as DEFAULT's text, so callers always get a mode name.
     */
    public String getDataRetentionMode()
    {
        if (dataRetentionMode == null)
        {
            return Procedure.DataRetentionMode.DEFAULT.toString();
        }

        return dataRetentionMode.toString();
    }

    public boolean getLthEnabled()
    {
        return lthEnabled;
    }

    public void setLthEnabled(boolean lthEnabled)
    {
        this.lthEnabled = lthEnabled;
    }

    public boolean getLthEditable()
    {
        return lthEditable;
    }

    public void setLthEditable(boolean lthEditable)
    {
        this.lthEditable = lthEditable;
    }

    public int getLthRetentionDays()
    {
        return lthRetentionDays;
    }

    public void setLthRetentionDays(int lthRetentionDays)
    {
        this.lthRetentionDays = lthRetentionDays;
    }

    /**
     * The Lucy accessors are final, so subclasses cannot change how these flags are read or set.
     */
    public final boolean isLucyEnabled()
    {
        return lucyEnabled;
    }

    public final void setLucyEnabled(boolean lucyEnabled)
    {
        this.lucyEnabled = lucyEnabled;
    }

    public final boolean isLucyEditable()
    {
        return lucyEditable;
    }

    public final void setLucyEditable(boolean lucyEditable)
    {
        this.lucyEditable = lucyEditable;
    }

    public final boolean isCollectorWritingXML()
    {
        return collectorWritingXML;
    }

    public final void setCollectorWritingXML(boolean collectorWritingXML)
    {
        this.collectorWritingXML = collectorWritingXML;
    }

    public final ScheduleConfiguration getLucySchedule()
    {
        return lucySchedule;
    }

    public String getLucyCollectionName()
    {
        return lucyCollectionName;
    }

    public final void setLucySchedule(ScheduleConfiguration lucySchedule)
    {
        this.lucySchedule = lucySchedule;
    }

    public void setLucyCollectionName(String lucyCollectionName)
    {
        this.lucyCollectionName = lucyCollectionName;
    }

    public boolean isOnlyCollectedIfSSRNotCollected()
    {
        return onlyCollectedIfSSRNotCollected;
    }

    public void setOnlyCollectedIfSSRNotCollected(boolean pOnlyCollectedIfSSRNotCollected)
    {
        onlyCollectedIfSSRNotCollected = pOnlyCollectedIfSSRNotCollected;
    }

    /**
     * Sets backgroundEnabled, which is saved as the enabled flag of the background schedule
     * component.
     */
    public void setBackground(boolean b)
    {
        backgroundEnabled = b;
    }

    public boolean getBackground()
    {
        return this.backgroundEnabled;
    }

    public void setBackgroundEditable(boolean b)
    {
        backgroundEditable = b;
    }

    public boolean getBackgroundEditable()
    {
        return this.backgroundEditable;
    }

    public boolean isSubscriptionIgnoredByScheduling()
    {
        return subscriptionIgnoredByScheduling;
    }

    public void setSubscriptionIgnoredByScheduling(final boolean b)
    {
        subscriptionIgnoredByScheduling = b;
    }

    public ScheduleConfiguration getBackgroundSchedule()
    {
        return backgroundSchedule;
    }

    public long getMinimumPersistencePeriod()
    {
        return minimumPersistencePeriod;
    }

    public void setBackgroundSchedule(ScheduleConfiguration schedule)
    {
        backgroundSchedule = schedule;
    }

    public void setMinimumPersistencePeriod(long pMinimumPersistencePeriod)
    {
        minimumPersistencePeriod = pMinimumPersistencePeriod;
    }

    /**
     * The value is not checked here; doValidate compiles it.
     */
    public String getReExecutionPropertyRegExp()
    {

        return reExecutionPropertyRegExp;
    }

    public void setReExecutionPropertyRegExp(String executionPropertyMatchers)
    {
        reExecutionPropertyRegExp = executionPropertyMatchers;
    }

    public int getReExecutionPriority()
    {
        return reExecutionPriority;
    }

    public void setReExecutionPriority(int reExecutionPrecedence)
    {
        reExecutionPriority = reExecutionPrecedence;
    }

    public void setSkippedIfNoMatchingQuery(boolean isSkippedIfNoMatchingQuery)
    {
        this.isSkippedIfNoMatchingQuery = isSkippedIfNoMatchingQuery;
    }

    public boolean getSkippedIfNoMatchingQuery()
    {
        return isSkippedIfNoMatchingQuery;
    }

    /**
     * Returns a live read-only view, so later adds and removes show through it; changes must use
     * addQuery and removeQuery.
     */
    public Collection<DMQuery> getQueries()
    {
        return Collections.unmodifiableCollection(queries);
    }

    /**
     * The parent is set before the query joins the list; the list does not reject the same query
     * added twice.
     */
    public void addQuery(DMQuery query)
    {
        query.setParent(this);
        queries.add(query);
    }

    public void removeQuery(DMQuery query)
    {
        queries.remove(query);
    }

    /**
     * Alias for getKeyColumnName over the same field.
     */
    public String getResultsKeyColumn()
    {
        return keyColumnName;
    }

    public void setResultsKeyColumn(String s)
    {
        keyColumnName = s;
    }

    public Collection<DMDependency> getDependencies()
    {
        return Collections.unmodifiableCollection(dependencies);
    }

    /**
     * The parent is set even when the set already holds an equal dependency and ignores this one.
     */
    public void addDependency(DMDependency dep)
    {
        dependencies.add(dep);
        dep.setParent(this);
    }

    public void removeDependency(DMDependency dep)
    {
        dependencies.remove(dep);
    }

    /**
     * Only the path is stored; the rule is resolved by definition name from the package whenever
     * it is needed.
     */
    public void addDependentRule(DefinitionPath rulePath)
    {
        dependentRules.add(rulePath);
    }

    public void removeDependentRule(DefinitionPath rulePath)
    {
        dependentRules.remove(rulePath);
    }

    public Collection<DefinitionPath> getDependentRules()
    {
        return Collections.unmodifiableCollection(dependentRules);
    }

    public void clearDependentRules()
    {
        dependentRules.clear();
    }

    public void clearResultColumns()
    {
        resultColumns.clear();
    }

    public Collection<DMColumn> getResultColumns()
    {
        return Collections.unmodifiableCollection(resultColumns);
    }

    /**
     * No duplicate check here; duplicate names, including clashes with standard columns, are only
     * caught by doValidate.
     */
    public void addResultColumn(DMColumn col)
    {
        resultColumns.add(col);
        col.setParent(this);
    }

    public void removeResultColumn(DMColumn col)
    {
        resultColumns.remove(col);
    }

    /**
     * Alarms are not checked for uniqueness here; validateTriggerAlarmsUniqueness does that during
     * validation.
     */
    public void addTriggerAlarm(DMTriggerAlarm alarm)
    {
        triggerAlarms.add(alarm);
        alarm.setParent(this);
    }

    public void removeTriggerAlarm(DMTriggerAlarm alarm)
    {
        triggerAlarms.remove(alarm);
    }

    public void clearTriggerAlarms()
    {
        triggerAlarms.clear();
    }

    public Collection<DMTriggerAlarm> getTriggerAlarms()
    {
        return Collections.unmodifiableCollection(triggerAlarms);
    }

    public Collection<DMArgument> getArguments()
    {
        return Collections.unmodifiableCollection(arguments);
    }

    public void addArgument(DMArgument arg)
    {
        arguments.add(arg);
        arg.setParent(this);
    }

    public void removeArgument(DMArgument arg)
    {
        arguments.remove(arg);
    }

    /**
     * Returns true at the first required argument and false for an empty list.
     */
    public boolean hasRequiredArguments()
    {
        for (DMArgument arg : arguments)
        {
            if (arg.isRequired())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares column text ignoring case and returns the first match, or null when nothing
     * matches, including for a null name.
     */
    public DMColumn findColumn(String columnName)
    {
        for (DMColumn col : resultColumns)
        {
            if (col.getText().equalsIgnoreCase(columnName))
            {
                return col;
            }
        }
        return null;
    }

    /**
     * Same lookup as findColumn, over argument names.
     */
    public DMArgument findArgument(String argumentName)
    {
        for (DMArgument arg : arguments)
        {
            if (arg.getName().equalsIgnoreCase(argumentName))
            {
                return arg;
            }
        }
        return null;
    }

    /**
     * Lists inherited children, then arguments, dependencies, queries, columns and alarms, then
     * the dependent rules. The rules are resolved from the package by name and are references to
     * package-owned rules; a path with no matching rule is left out.
     */
    @Override
    public List<DMObject> getChildren()
    {
        List<DMObject> childList = new ArrayList<DMObject>();
        childList.addAll(super.getChildren());

        childList.addAll(arguments);
        childList.addAll(dependencies);
        childList.addAll(queries);
        childList.addAll(resultColumns);
        childList.addAll(triggerAlarms);

        for (DefinitionPath definitionPath : dependentRules)
        {
            DMRule dependentRule = getPackage().findRule(definitionPath.getDefinitionName());

            if (dependentRule != null)
            {
                childList.add(dependentRule);
            }
        }

        return childList;
    }

    /**
     * Builds a fresh procedure field by field. The background and SSR schedules are copied through
     * their own copy method, and children are copied through the add methods so they take the copy
     * as parent. The copy starts with no parent until it is attached somewhere.
     */
    public DMProcedure copy() throws DataModelException
    {
        DMProcedure copy = new DMProcedure();
        copy.name = this.name;
        copy.displayName = this.displayName;
        copy.contextHelpKeyword = contextHelpKeyword;

        copy.backgroundEnabled = backgroundEnabled;
        copy.backgroundEditable = backgroundEditable;
        copy.backgroundSchedule = backgroundSchedule.copy();
        copy.subscriptionIgnoredByScheduling = subscriptionIgnoredByScheduling;
        copy.minimumPersistencePeriod = minimumPersistencePeriod;

        copy.isProtected = isProtected;
        copy.role = role;
        copy.keyColumnName = keyColumnName;
        copy.prettyKeyColumnName = prettyKeyColumnName;

        // SSR properties
        copy.lthEnabled = lthEnabled;
        copy.lthEditable = lthEditable;
        copy.lthSchedule = lthSchedule.copy();
        copy.lthRetentionDays = lthRetentionDays;

        // Lucy properties

        copy.lucyEditable = lucyEditable;
        copy.lucyEnabled = lucyEnabled;
        copy.lucySchedule = lucySchedule;
        copy.lucyCollectionName = lucyCollectionName;
        copy.onlyCollectedIfSSRNotCollected = onlyCollectedIfSSRNotCollected;
        copy.alwaysSaveToSSR = alwaysSaveToSSR;
        copy.alwaysSaveToLucy = alwaysSaveToLucy;
        copy.ssrDataSavedToLucy = ssrDataSavedToLucy;

        copy.savedToPlayback = savedToPlayback;
        copy.reExecutionPropertyRegExp = reExecutionPropertyRegExp;
        copy.reExecutionPriority = reExecutionPriority;
        copy.isSkippedIfNoMatchingQuery = isSkippedIfNoMatchingQuery;

        copy.dataRetentionMode = dataRetentionMode;
        copy.lthTextLimit = lthTextLimit;
        copy.executableInteractively = executableInteractively;

        // copy children

        for (DMDependency dep : dependencies)
        {
            copy.addDependency(dep.copy());
        }

        for (DMQuery query : queries)
        {
            copy.addQuery(query.copy());
        }

        for (DMColumn col : resultColumns)
        {
            copy.addResultColumn(col.copy());
        }

        for (DMArgument arg : arguments)
        {
            copy.addArgument(arg.copy());
        }

        for (DMTriggerAlarm alarm : triggerAlarms)
        {
            // An alarm is copied by saving it and building a new alarm from that configuration,
            // giving an independent object.
            copy.addTriggerAlarm(new DMTriggerAlarm(alarm.save()));
        }

        // Inherited properties are copied by the superclass.
        copyProperties(copy);

        return copy;
    }


    /**
     * Checks run in a fixed order and the first failure is thrown, so a definition with several
     * problems reports only the earliest. Query checks run before validateChildren, and the
     * inherited property checks run last.
     */
    protected void doValidate() throws ValidationException
    {
        if (Strings.isNullOrEmpty(name))
        {
            throw new ValidationException(this, "Procedure name must be defined");
        }

        // The name "_status" is reserved, compared ignoring case, so "_STATUS" is also rejected.
        if (name.equalsIgnoreCase("_status"))
        {
            throw new ValidationException(this, "Procedure [" + name + "]: usage of internal agent name is not allowed");
        }

        // Each dependency must name a procedure in this same package.
        for (DMDependency dependency : dependencies)
        {
            if (getPackage().findProcedure(dependency.getName()) == null)
            {
                throw new ValidationException(this, "Procedure [" + name + "]: dependency procedure not found: " + dependency.getName());
            }
        }

        for (DefinitionPath definitionPath : dependentRules)
        {
            if (getPackage().findRule(definitionPath.getDefinitionName()) == null)
            {
                throw new ValidationException(this, "Procedure [" + name + "]: dependent rule [" + definitionPath + "] doesn't exist (see XML for details)");
            }
        }

        // validate the minimum schedule time

        if (lthEnabled && lthSchedule.getScheduleType() == ScheduleType.INTERVAL)
        {
            if (((IntervalScheduleConfiguration) lthSchedule).getInterval() < 60 * 1000L)
            {
                throw new ValidationException(this, "Procedure [" + name + "]: minimum SSR interval is 1 minute");
            }
        }

        if (lucyEnabled)
        {
            if (lucySchedule.getScheduleType() == ScheduleType.INTERVAL)
            {
                if (((IntervalScheduleConfiguration) lucySchedule).getInterval() < 60 * 1000L)
                {
                    throw new ValidationException(this, "Procedure [" + name + "]: minimum Spotlight Essentials interval is 1 minute");
                }
            }

            if (Strings.isNullOrEmpty(lucyCollectionName))
            {
                throw new ValidationException(this, "Procedure [" + name + "]: the Spotlight Essentials collection name must be entered if collecting for Spotlight Essentials");
            }

            if (onlyCollectedIfSSRNotCollected && !lthEnabled)
            {
                throw new ValidationException(this, "Procedure [" + name + "]: 'Only collect if SSR is not collected' can only be enabled if SSR is enabled");
            }

            if (onlyCollectedIfSSRNotCollected && !ssrDataSavedToLucy)
            {
                throw new ValidationException(this, "Procedure [" + name + "]: 'Only collect if SSR is not collected' can only be enabled if 'Save SSR data to Spotlight Essentials' is enabled");
            }

            // Collector-written XML cannot be combined with any query that uses rate or delta
            // expressions.
            if (collectorWritingXML)
            {
                for (final DMQuery dmQuery : queries)
                {
                    if (dmQuery.isCollectionUseRateAndDelta())
                    {
                        throw new ValidationException(this,
                                "Procedure [" + name + "]: 'Collector writes XML' must be disabled if Query [" + dmQuery.getName() + "] is use rate or delta expression");
                    }
                }
            }
        }
        else
        {
            // With Lucy collection off, the two Lucy-only options must also be off.
            if (onlyCollectedIfSSRNotCollected)
            {
                throw new ValidationException(this, "Procedure [" + name + "]: 'Only collect if SSR is not collected' must be disabled if Spotlight Essentials is not enabled");
            }

            if (collectorWritingXML)
            {
                throw new ValidationException(this,
                        "Procedure [" + name + "]: 'Collector writes XML' must be disabled if Spotlight Essentials is not enabled");
            }
        }

        // The rule name comes from the alarm's rule path; a trigger alarm whose rule is found in
        // this package is rejected.
        for (DMTriggerAlarm alarm : triggerAlarms)
        {
            String ruleName = alarm.getRulePath().getDefinitionNameForType(DefinitionType.RULE);

            if (getPackage().findRule(ruleName) != null)
            {
                throw new ValidationException(this, "Procedure [" + name + "]: trigger alarm [" + ruleName + "] should not be in the same package");
            }
        }

        validateTriggerAlarmsUniqueness();

        // check that only valid columns are used if rate and delta are used

        if (!Strings.isNullOrEmpty(keyColumnName))
        {
            if (!isValidKeyColumn(keyColumnName))
            {
                throw new ValidationException(this,
                        "Procedure [" + name + "]: when rate() and delta() functions are present the key column name must have the same name as a command output column name");
            }
        }

        // check for duplicate columns

        Set<String> colNames = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

        for (int i = 0; i < Column.STANDARD_COLUMNS.length; i++)
        {
            colNames.add(Column.STANDARD_COLUMNS[i]);
        }

        boolean hasLTHColumns = false;
        boolean hasPlaybackColumns = false;
        boolean hasLucyColumns = false;

        // This loop also records whether any column goes to SSR, playback or Lucy; the later
        // checks depend on those flags.
        for (DMColumn col : resultColumns)
        {
            if (colNames.contains(col.getText()))
            {
                throw new ValidationException(this, "Procedure [" + name + "]: duplicate columns named " + col.getText());
            }

            if (col.getLTHPersistent())
            {
                hasLTHColumns = true;
            }

            if (col.getPersistent())
            {
                hasPlaybackColumns = true;
            }

            if (col.isSentToProjectLucy())
            {
                hasLucyColumns = true;
            }

            // A column put in the Lucy header must also be sent to Lucy.
            if (col.isPutInLucyHeader() && !col.isSentToProjectLucy())
            {
                throw new ValidationException(this, "Procedure [" + name + "]: column " + col.getText() + " should be sent to lucy if put in SE header is true");
            }

            colNames.add(col.getText());
        }

        // Because colNames also holds the standard columns, a key or pretty key column may name a
        // standard column.
        if (!Strings.isNullOrEmpty(keyColumnName))
        {
            if (!colNames.contains(keyColumnName))
            {
                throw new ValidationException(this, "Procedure [" + name + "]: unknown key column " + keyColumnName);
            }
        }


        if (!Strings.isNullOrEmpty(prettyKeyColumnName))
        {
            if (!colNames.contains(prettyKeyColumnName))
            {
                throw new ValidationException(this, "Procedure [" + name + "]: unknown pretty key column " + prettyKeyColumnName);
            }
            if (Strings.isNullOrEmpty(keyColumnName))
            {
                throw new ValidationException(this, "Procedure [" + name + "]: cannot define a pretty key column when there is no key column");
            }
        }

        if (lthEnabled && !hasLTHColumns)
        {
            throw new ValidationException(this, "Procedure [" + name + "]: at least one column must be configured for SSR if save to SSR is enabled");
        }

        if (alwaysSaveToSSR && !hasLTHColumns)
        {
            throw new ValidationException(this, "Procedure [" + name + "]: at least one column must be configured for SSR if 'Always save to SSR' is enabled");
        }

        // Read-only procedures may not keep any of the three user-editable schedule flags.
        if (isProtected)            // a read-only procedure cannot have user editable flags set
        {
            if (backgroundEditable)
            {
                throw new ValidationException(this, "Procedure [" + name + "]: 'Background schedule is user editable' must be disabled if procedure is read only");
            }
            if (lthEditable)
            {
                throw new ValidationException(this, "Procedure [" + name + "]: 'SSR schedule is user editable' must be disabled if procedure is read only");
            }
            if (lucyEditable)
            {
                throw new ValidationException(this, "Procedure [" + name + "]: 'Spotlight Essentials schedule is user editable' must be disabled if procedure is read only");
            }
        }

        if (lthEditable && !hasLTHColumns)
        {
            throw new ValidationException(this, "Procedure [" + name + "]: at least one column must be configured for SSR if 'SSR schedule is user editable' is enabled");
        }

        if (lucyEnabled && !hasLucyColumns)
        {
            throw new ValidationException(
                    this,
                    "Procedure [" + name +
                            "]: at least one column must be configured for Spotlight Essentials if 'Collect for Project Spotlight Essentials' is enabled"
            );
        }

        // Lucy collection needs a column named "diagnostic_server", matched ignoring case, either
        // a result column or a standard column.
        if (lucyEnabled && !colNames.contains("diagnostic_server"))
        {
            throw new ValidationException(this, "Procedure [" + name + "]: procedure column "+ "diagnostic_server" + " must be configured for Spotlight Essentials if 'Collect for Spotlight Essentials' is enabled");
        }

        if (lucyEditable && !hasLucyColumns)
        {
            throw new ValidationException(
                    this,
                    "Procedure [" + name +
                            "]: at least one column must be configured for Spotlight Essentials if 'Spotlight Essentials schedule is user editable' is enabled"
            );
        }

        if (alwaysSaveToLucy && !hasLucyColumns)
        {
            throw new ValidationException(
                    this,
                    "Procedure [" + name +
                            "]: at least one column must be configured for Spotlight Essentials if 'Always save to Spotlight Essentials' is enabled"
            );
        }

        if (ssrDataSavedToLucy && !hasLucyColumns)
        {
            throw new ValidationException(
                    this,
                    "Procedure [" + name +
                            "]: at least one column must be configured for Spotlight Essentials if 'Save SSR data to Spotlight Essentials' is enabled"
            );
        }

        // The collection name is required when Lucy collection is on, or when the procedure is not
        // read-only and Lucy is user editable; every other case skips the check.
        if ((isProtected || !lucyEditable) && !lucyEnabled)
        {
            // skip validation
        }
        else
        {
            if (Strings.isNullOrEmpty(lucyCollectionName))
            {
                throw new ValidationException(
                        this,
                        "Procedure [" + name +
                                "]: a Spotlight Essentials collection name must be entered if either 'Collect for Spotlight Essentials' or 'Spotlight Essentials schedule is user editable' is enabled"
                );
            }
        }

        if (alwaysSaveToLucy && Strings.isNullOrEmpty(lucyCollectionName))
        {
            throw new ValidationException(
                    this,
                    "Procedure [" + name +
                            "]: a Spotlight Essentials collection name must be entered if 'Always save to Spotlight Essentials' is enabled"
            );
        }

        if (ssrDataSavedToLucy && Strings.isNullOrEmpty(lucyCollectionName))
        {
            throw new ValidationException(
                    this,
                    "Procedure [" + name +
                            "]: a Spotlight Essentials collection name must be entered if 'Save SSR data to Spotlight Essentials' is enabled"
            );
        }

        // VALIDATE QUERIES

        if (queries.isEmpty())
        {
            throw new ValidationException(this, "Procedure [" + name + "]: at least 1 query has to be defined");
        }

        // Keys join each query's callable name and technology; the case-insensitive set makes keys
        // that differ only in case count as duplicates.
        Set<String> set = new CaseInsensitiveHashSet();

        boolean defaultFound = false;
        String auxilaryConnectionName = null;

        // The first ON_DEMAND_AUXILIARY connection is the one queries are compared against, the
        // same rule setUsingAuxiliaryConnection uses.
        DMPackage dmPackage = getPackage();

        for (final DMConnection dmConnection : dmPackage.getConnections())
        {
            if (dmConnection.getType().equals(ConnectionType.ON_DEMAND_AUXILIARY))
            {
                auxilaryConnectionName = dmConnection.getName();

                break;
            }
        }

        DMPackage pkg = getPackage();
        for (DMQuery query : queries)
        {
            // check that the default technology query doesn't have a name
            if (pkg.getTechnology().equals(query.getTechnology()) && Strings.isNullOrEmpty(query.getCallableName()))
            {
                if (defaultFound)
                {
                    throw new ValidationException(this, "Procedure [" + name + "]: only one nameless query for default (package) technology can be defined");
                }

                defaultFound = true;
            }

            String key = query.getCallableNameAndTechnology();
            if (set.contains(key))
            {
                throw new ValidationException(this, "Procedure [" + name + "]: duplicate queries for: " + key);
            }

            set.add(key);

            // Script queries are exempt from the connection rules below.
            if (! query.isScript())
            {
                String connectionName = query.getConnectionName();

                if (usingAuxiliaryConnection)
                {
                    if (auxilaryConnectionName == null)
                    {
                        throw new ValidationException(this, "Procedure [" + name + "]: query [ " + query.getCallableNameAndTechnology() + "]: for a procedure to run on the auxiliary connection a connection with the type 'On demand auxiliary' must be defined");
                    }

                    if (! connectionName.equals(auxilaryConnectionName))
                    {
                        throw new ValidationException(this, "Procedure [" + name + "]: query [ " + query.getCallableNameAndTechnology() + "]: all non-script queries for a procedure that runs on the auxiliary connection must use the connection with the type 'On demand auxiliary'");
                    }
                }
                else
                {
                    if (connectionName.equals(auxilaryConnectionName))
                    {
                        throw new ValidationException(this, "Procedure [" + name + "]: query [ " + query.getCallableNameAndTechnology() + "]: a query for a procedure that does not run on the auxiliary connection cannot use the connection with the type 'On demand auxiliary'");
                    }
                }
            }
        }

        // A default query is required unless the procedure is skipped when no query matches.
        if (! defaultFound && ! isSkippedIfNoMatchingQuery)
        {
            throw new ValidationException(this, "Procedure [" + name + "]: one nameless query for default (package) technology must be defined");
        }

        // Child objects are validated only after all procedure-level and query checks pass.
        validateChildren();

        // A procedure that needs arguments cannot run on any schedule, because scheduled runs are
        // never given argument values.
        if (hasRequiredArguments())
        {
            if (getBackground() || getBackgroundEditable())
            {
                throw new ValidationException(this, "Procedure [" + name + "]: procedure with required arguments cannot be run in background");
            }

            if (getLthEnabled() || getLthEditable())
            {
                throw new ValidationException(this, "Procedure [" + name + "]: procedure with required arguments cannot be run for SSR");
            }

            if (isLucyEnabled() || isLucyEditable())
            {
                throw new ValidationException(this, "Procedure [" + name + "]: procedure with required arguments cannot be run for Spotlight Essentials");
            }

            if (isMobileMonitoringUploadEnabled())
            {
                throw new ValidationException(this, "Procedure [" + name + "]: procedure with required arguments cannot be run for Spotlight Essentials");
            }
        }

        // Together with the read-only check above, this means a procedure with required arguments
        // must be read-only and have every editable flag off.
        if (!isProtected() && hasRequiredArguments())
        {
            throw new ValidationException(this, "Procedure [" + name + "]: procedure with required arguments must be read-only");
        }

        // Only a compile check; matching against properties happens elsewhere.
        if (!Strings.isNullOrEmpty(reExecutionPropertyRegExp))
        {
            try
            {
                Pattern.compile(reExecutionPropertyRegExp);
            }
            catch (PatternSyntaxException exception)
            {
                throw new ValidationException(this, "Procedure [" + name + "]: invalid regular expression in 'Re-execute if property matches'");
            }
        }

        // A procedure that is not read-only must keep at least one column for SSR, playback or
        // Lucy.
        if (!isProtected && !hasLTHColumns && !hasPlaybackColumns && !hasLucyColumns)
        {
            throw new ValidationException(this, "Procedure [" + name + "]: is not set to read only and has no columns set to persist to SSR or Playback or Spotlight Essentials");
        }

        // racAggregation alone is not enough to require a key column; an aggregation type must
        // also be set.
        if (racAggregation && (aggregationType != null)
                && Strings.isNullOrEmpty(keyColumnName))
        {
            throw new ValidationException(this, "Procedure [" + name + "]: if the RAC aggregation flag is on then a key column must be defined");
        }

        if (copyBackgroundToMobileMonitoring && mobileMonitoringUploadEnabled)
        {
            throw new ValidationException(this, "Only one of 'Upload background data to cloud' and 'Upload to cloud' can be enabled");
        }

        // validation of properties etc.
        super.doValidate();
    }

    /**
     * Compares each alarm with every earlier one using equalsIgnoringExecuteMode, so two alarms
     * that differ only in execute mode count as duplicates. The exception names the later alarm,
     * not the procedure, as its source.
     */
    private void validateTriggerAlarmsUniqueness() throws ValidationException
    {
        List<DMTriggerAlarm> alarms = new ArrayList<DMTriggerAlarm>();

        for (DMTriggerAlarm triggerAlarm : triggerAlarms)
        {
            for (DMTriggerAlarm tempAlarm : alarms)
            {
                if (triggerAlarm.equalsIgnoringExecuteMode(tempAlarm))
                {
                    throw new ValidationException(triggerAlarm, "Procedure [" + name + "]: duplicate trigger alarm severity: "
                            + triggerAlarm.getRulePath());
                }
            }

            alarms.add(triggerAlarm);
        }
    }

    /**
     * Returns true only if every query accepts the name, and so returns true when there are no
     * queries.
     */
    private boolean isValidKeyColumn(String keyColumnName)
    {
        for (DMQuery query : queries)
        {
            if (!query.isValidKeyColumn(keyColumnName))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Copies the editable flags read from the schedule components into the fields that validation
     * and the content component use, then notifies listeners.
     */
    @Override
    public void moveEditableFlags()
    {
        backgroundEditable = multableBackgroundEditable;
        lthEditable = multableLthEditable;
        lucyEditable = multableLucyEditable;

        firePropertiesChanged(false);
    }

    @Override
    public DefinitionPath getDefinitionPath() throws DataModelException
    {
        // The path is built from the parent's path, the PROCEDURE type and the current name, so it
        // changes when the procedure is renamed.
        return new DefinitionPath(getParent().getDefinitionPath(), DefinitionType.PROCEDURE, getName());
    }

    /**
     * Builds one component per concern from the current fields. The inner content component is
     * wrapped by an outer one that adds the three editable flags, while the SSR and background
     * components take the multable editable values. Any ADKException from setting components is
     * wrapped in a DataModelException.
     */
    @Override
    public PersistentDefinition toPersistentDefinition() throws DataModelException
    {
        final PersistentDefinition procedureDefinition = new PersistentDefinition(getParent().getDefinitionPath(), DefinitionType.PROCEDURE, getName());

        procedureDefinition.setDisplayName(displayName);

        final List<ProcedureDependency> dependencyList = new ArrayList<ProcedureDependency>();

        for (DMDependency dmDependency : dependencies)
        {
            // Recency is boxed to Long for the ProcedureDependency constructor.
            dependencyList.add(new ProcedureDependency(dmDependency.getDefinitionPath(), Long.valueOf(dmDependency.getRecency())));
        }

        final List<DefinitionPath> rulePaths = new ArrayList<DefinitionPath>(dependentRules);

        final List<ProcedureColumn> columnList = new ArrayList<ProcedureColumn>();

        for (DMColumn column : resultColumns)
        {
            columnList.add(
                    new ProcedureColumn(
                            column.getText(),
                            column.getDataType(),
                            column.getPersistent(),
                            column.getLTHPersistent(),
                            column.isSentToProjectLucy(),
                            column.isWideStringInSSR(),
                            column.isPutInLucyHeader(),
                            column.isNormalised()
                    )
            );
        }

        // Keyed by argument name, so a later argument with the same name replaces an earlier one
        // in the saved map.
        final Map<String, Argument> argumentMap = new HashMap<String, Argument>();

        for (DMArgument argument : arguments)
        {
            argumentMap.put(argument.getName(), argument.save());
        }

        final List<QueryConfiguration> queryList = new ArrayList<QueryConfiguration>();

        for (DMQuery dmQuery : queries)
        {
            queryList.add(dmQuery.save());
        }

        final List<TriggerAlarmConfiguration> triggerAlarmsCollection = new ArrayList<TriggerAlarmConfiguration>();

        for (DMTriggerAlarm dmTriggerAlarm : triggerAlarms)
        {
            triggerAlarmsCollection.add(dmTriggerAlarm.save());
        }

        try
        {
            procedureDefinition.setComponent(
                    new ProcedureContentComponent(
                            new ProcedureContentComponent(
                                    contextHelpKeyword,
                                    isProtected,
                                    dependencyList,
                                    rulePaths,
                                    keyColumnName,
                                    prettyKeyColumnName,
                                    role,
                                    aggregationType,
                                    columnList,
                                    argumentMap,
                                    queryList,
                                    triggerAlarmsCollection,
                                    minimumPersistencePeriod,
                                    savedToPlayback,
                                    isSkippedIfNoMatchingQuery,
                                    alwaysSaveToSSR,
                                    alwaysSaveToLucy,
                                    reExecutionPropertyRegExp,
                                    reExecutionPriority,
                                    dataRetentionMode,
                                    lthTextLimit,
                                    ssrDataSavedToLucy,
                                    !executableInteractively,
                                    usingAuxiliaryConnection,
                                    procedureToRunWhenDisabled,
                                    subscriptionIgnoredByScheduling
                            ),
                            backgroundEditable,
                            lthEditable,
                            lucyEditable
                    )
            );

            procedureDefinition.setComponent(
                    new ProcedureLTHComponent(
                            lthEnabled,
                            multableLthEditable,
                            lthSchedule,
                            lthRetentionDays
                    )
            );

            procedureDefinition.setComponent(
                    new ProcedureScheduleComponent(
                            backgroundEnabled,
                            multableBackgroundEditable,
                            backgroundSchedule
                    )
            );

            // When these components are not written, a later load finds neither Lucy component and
            // leaves the Lucy fields at the values they already hold.
            if ((!isProtected && multableLucyEditable) || lucyEnabled || alwaysSaveToLucy || ssrDataSavedToLucy)
            {
                // the Spotlight Essentials components are only persisted when one of these flags is set
                procedureDefinition.setComponent(
                        new LucyProcedureComponent(
                                multableLucyEditable,
                                lucyCollectionName,
                                onlyCollectedIfSSRNotCollected,
                                collectorWritingXML
                        )
                );

                procedureDefinition.setComponent(
                        new LucyScheduleComponent(
                                lucyEnabled,
                                lucySchedule
                        )
                );
            }

            // The mobile-monitoring component is written every time, unlike the Lucy components.
            procedureDefinition.setComponent(
                    new ProcedureMobileMonitoringComponent(
                            mobileMonitoringUploadEnabled,
                            copyBackgroundToMobileMonitoring,
                            mobileMonitoringUploadSchedule
                    )
            );

            final PropertiesComponent propertiesComponent = toPropertiesComponent();

            // The properties component is written only when it holds at least one property.
            if (propertiesComponent.size() > 0)
            {
                procedureDefinition.setComponent(propertiesComponent);
            }

            return procedureDefinition;
        }
        catch (ADKException exception)
        {
            throw new DataModelException("Failed to save definition for: " + procedureDefinition, exception);
        }
    }

    /**
     * After a rename, each dependent rule is told the new trigger procedure name and the model is
     * notified, and every query's expression validator is reset. This expects each dependent rule
     * path to resolve in the package, as doValidate requires.
     */
    public void checkForRenaming(DataModel dataModel)
    {
        if (isNameChanged())
        {
            for (DefinitionPath definitionPath : dependentRules)
            {
                DMRule dmRule = getPackage().findRule(definitionPath.getDefinitionName());

                dmRule.renameTriggerProcedure(getName());
                dataModel.fireDataModelPropertiesChange(dmRule);
            }

            for (DMQuery query : queries)
            {
                query.resetExpressionValidator();
            }
        }
    }

    /**
     * Passes the rename to each query; the procedure keeps no connection name of its own.
     */
    public void connectionRenamed(String originalName, String newName, DataModel model)
    {
        for (DMQuery query : queries)
        {
            query.connectionRenamed(originalName, newName, model);
        }
    }

    /**
     * The new column is marked persistent for playback only, leaves the other storage flags at
     * their defaults and is not checked against existing names; the procedure is marked modified
     * and listeners are notified.
     */
    public void createColumn(String columnName, DataType dataType)
    {
        DMColumn column = new DMColumn();
        column.setText(columnName);
        column.setDataType(dataType);
        column.setPersistent(true);

        addResultColumn(column);
        setModified(true);
        firePropertiesChanged(false);
    }

    public boolean isCopyBackgroundToMobileMonitoring()
    {
        return copyBackgroundToMobileMonitoring;
    }

    public void setCopyBackgroundToMobileMonitoring(final boolean copyBackgroundToMobileMonitoring)
    {
        this.copyBackgroundToMobileMonitoring = copyBackgroundToMobileMonitoring;
    }

    public boolean isMobileMonitoringUploadEnabled()
    {
        return mobileMonitoringUploadEnabled;
    }

    public void setMobileMonitoringUploadEnabled(final boolean mobileMonitoringUploadEnabled)
    {
        this.mobileMonitoringUploadEnabled = mobileMonitoringUploadEnabled;
    }

    public ScheduleConfiguration getMobileMonitoringUploadSchedule()
    {
        return mobileMonitoringUploadSchedule;
    }

    public void setMobileMonitoringUploadSchedule(final ScheduleConfiguration mobileMonitoringUploadSchedule)
    {
        this.mobileMonitoringUploadSchedule = mobileMonitoringUploadSchedule;
    }
}

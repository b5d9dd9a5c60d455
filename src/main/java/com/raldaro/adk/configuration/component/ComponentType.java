package com.raldaro.adk.configuration.component;

import com.raldaro.adk.util.log.Log;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * Enum of each physical component that is part of a definition.
 * 
 */
public enum ComponentType {
    /**
     * Arguments are the implementing class, whether the component can be obtained from the owner's
     * parent, and whether it is mandatory. Declaration order fixes the ordinals and therefore the
     * iteration order of every EnumSet-based *_TYPES set below.
     */
    ACTION(ActionComponent.class, false, false),
    AUTO_UPDATE(AutoUpdateComponent.class, false, false),    
    COLLECTOR_CONTENT(CollectorContentComponent.class, false, true),
    CONNECTION_CONTENT(ConnectionContentComponent.class, false, true),
    PACKAGE_CONTENT(PackageContentComponent.class, true, true), 
    LUCY(LucyComponent.class, false, false),    
    MAINTENANCE_SCHEDULE(MaintenanceScheduleComponent.class, false, false), 
    ME_CONNECTION_PROPERTIES(MEConnectionPropertiesComponent.class, false, false),
    ME_ENABLED(MEEnabledComponent.class, false, true),
    ME_RELATIONSHIPS(MERelationshipsComponent.class, false, false),
    OUTAGES(OutagesComponent.class, true, false), 
    PROCEDURE_CONTENT(ProcedureContentComponent.class, true, true),
    LUCY_PROCEDURE(LucyProcedureComponent.class, true, false),
    LUCY_SCHEDULE(LucyScheduleComponent.class, true, false),
    PROCEDURE_SCHEDULE(ProcedureScheduleComponent.class, true, false),
    PROCEDURE_SSR(ProcedureLTHComponent.class, true, false),
    PROPERTIES(PropertiesComponent.class, true, false),
    PROCEDURE_IGNORED(ProcedureIgnoredComponent.class, true, false),
    PROCEDURE_MOBILE_MONITORING(ProcedureMobileMonitoringComponent.class, true, false), 
    RULE_ACKNOWLEDGEMENT(RuleAcknowledgementComponent.class, true, false),
    RULE_ACTIONS(RuleActionsComponent.class, true, false),
    RULE_PROCEDURE_CALL_ACTIONS(ProcedureCallActionsComponent.class, true, false),
    RULE_PROCEDURE_CALL_OVERRIDE(RuleProcedureCallOverrideComponent.class, true, false),
    RULE_CONTENT(RuleContentComponent.class, true, true),
    RULE_BOOLEAN_CONTENT(RuleBooleanContentComponent.class, true, false),
    RULE_OPERATIONAL_CONTENT(RuleOperationalContentComponent.class, true, false),
    RULE_THRESHOLD_CONTENT(RuleThresholdContentComponent.class, true, false),
    RULE_ENABLED(RuleEnabledComponent.class, true, true),
    RULE_EXCLUSIONS(RuleExclusionsComponent.class, true, false),
    RULE_THRESHOLDS(RuleThresholdsComponent.class, true, false),
    RULE_SNOOZES(RuleSnoozeComponent.class, false, false),
    RULE_IGNORED(RuleIgnoredComponent.class, true, false), 
    SSR(LongTermHistoryComponent.class, true, false), 
    TAGS(TagsComponent.class, false, false), 
    TECHNOLOGY(TechnologyComponent.class, true, true), 
    TECHNOLOGY_CONTENT(TechnologyContentComponent.class, false, true),
    PRODUCT(ProductComponent.class, false, true);

    /** An instance of the Logger. */
    private static final Log log = new Log(ComponentType.class);
    
    /** The Component class that represents the Definition Component. */
    private final Class<? extends Component> implementingClass;
    
    /** True if the component can be obtained from its owner's parent. */
    private final boolean obtainableFromParent;
    
    /** True if the component is mandatory. */
    private final boolean mandatory;

    /** The Constant ACTION_TYPES. */
    public static final Set<ComponentType> ACTION_TYPES = createSet(ACTION);
    
    /** The Constant AGENT_TYPES. */
    public static final Set<ComponentType> AGENT_TYPES = createSet(PROPERTIES);
    
    /** The Constant COLLECTOR_TYPES. */
    public static final Set<ComponentType> COLLECTOR_TYPES = createSet(PROPERTIES, COLLECTOR_CONTENT);
    
    /** The Constant CONNECTION_TYPES. */
    public static final Set<ComponentType> CONNECTION_TYPES = createSet(CONNECTION_CONTENT, PROPERTIES);
    
    /** The Constant MONITORED_ENTITY_TYPES. */
    public static final Set<ComponentType> MONITORED_ENTITY_TYPES = createSet(SSR, ME_CONNECTION_PROPERTIES, ME_ENABLED, ME_RELATIONSHIPS, OUTAGES, PROPERTIES, TAGS, TECHNOLOGY);
    
    /** The Constant TEMPLATE_TYPES. */
    public static final Set<ComponentType> TEMPLATE_TYPES = createSet(SSR, OUTAGES, PROPERTIES, TECHNOLOGY);
    
    /** The Constant PACKAGE_TYPES. */
    public static final Set<ComponentType> PACKAGE_TYPES = createSet(PACKAGE_CONTENT, TECHNOLOGY, PROPERTIES);

    /** The Constant SERVICE_TYPES. */
    public static final Set<ComponentType> SERVICE_TYPES = createSet(PROPERTIES, MAINTENANCE_SCHEDULE, LUCY, AUTO_UPDATE);
    
    /** The Constant PROCEDURE_TYPES. */
    public static final Set<ComponentType> PROCEDURE_TYPES = createSet(PROCEDURE_CONTENT, PROCEDURE_SSR, PROCEDURE_SCHEDULE, LUCY_PROCEDURE, LUCY_SCHEDULE, PROPERTIES, PROCEDURE_IGNORED, PROCEDURE_MOBILE_MONITORING);
    
    /**
     * Like the other *_TYPES sets, this is initialized after all constants and after the logger,
     * in textual order. createSet can therefore use any constant, and log is already set when
     * createDefinitionComponent runs.
     */
    public static final Set<ComponentType> PRODUCT_TYPES = createSet(PROPERTIES, PRODUCT);
    
    /** The Constant RULE_TYPES. */
    public static final Set<ComponentType> RULE_TYPES = createSet(RULE_ACKNOWLEDGEMENT, RULE_ACTIONS, RULE_CONTENT, RULE_BOOLEAN_CONTENT, RULE_PROCEDURE_CALL_ACTIONS, RULE_PROCEDURE_CALL_OVERRIDE, 
            RULE_THRESHOLD_CONTENT, RULE_OPERATIONAL_CONTENT, RULE_ENABLED, RULE_EXCLUSIONS, RULE_THRESHOLDS, RULE_SNOOZES, RULE_IGNORED);
    
    /** The Constant TECHNOLOGY_TYPES. */
    public static final Set<ComponentType> TECHNOLOGY_TYPES = createSet(PROPERTIES, TECHNOLOGY_CONTENT);
    
    /** The Constant USER_TYPES. */
    public static final Set<ComponentType> USER_TYPES = createSet(PROPERTIES);
    
    /**
     * Instantiates a new component definition type.
     *
     * @param pImplementingClass the implementing class
     * @param pObtainableFromParent the obtainable from parent
     * @param pMandatory the mandatory
     */
    private ComponentType(final Class<? extends Component> pImplementingClass, final boolean pObtainableFromParent, final boolean pMandatory) {
        implementingClass = pImplementingClass;
        obtainableFromParent = pObtainableFromParent;
        mandatory = pMandatory;
    }
    
    /**
     * Creates the definition component.
     *
     * @return the component
     */
    public Component createDefinitionComponent() {
        // Every constant shown supplies a class. The null guard still makes an absent class yield
        // null rather than throw.
        if (implementingClass != null) {
            try {
                // Needs an accessible no-arg constructor. Any exception, including ones thrown by
                // the constructor itself, is logged and turned into null, so callers must handle a
                // null component.
                return implementingClass.newInstance();
            } catch (Exception ex) {
                log.error("Unable to create component of type " + this + " using implementing class " + implementingClass, ex);
                return null;
            }
        }
        return null;
    }
    
    /**
     * Checks if is obtainable from parent.
     *
     * @return true, if is obtainable from parent
     */
    public boolean isObtainableFromParent() {
        return obtainableFromParent;
    }
    
    /**
     * Checks if is mandatory.
     *
     * @return true, if is mandatory
     */
    public boolean isMandatory() {
        return mandatory;
    }
    
    /**
     * Gets the implementing class.
     *
     * @return the implementing class
     */
    public Class<? extends Component> getImplementingClass() {
        return implementingClass;
    }
    
    /**
     * Creates the set.
     *
     * @param first the first
     * @param remainder the remainder
     * @return the sets the
     */
    private static Set<ComponentType> createSet(final ComponentType first, final ComponentType ... remainder) {
        // The separate first parameter guarantees at least one element, as EnumSet.of requires.
        // The result iterates in declaration order, and any attempt to modify it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableSet(EnumSet.of(first, remainder));
    }
}

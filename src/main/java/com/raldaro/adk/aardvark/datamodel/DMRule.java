package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.aardvark.ui.swing.ExpressionValidationProvider;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.RuleAcknowledgementComponent;
import com.raldaro.adk.configuration.component.RuleBooleanContentComponent;
import com.raldaro.adk.configuration.component.RuleContentComponent;
import com.raldaro.adk.configuration.component.RuleOperationalContentComponent;
import com.raldaro.adk.configuration.component.RuleProcedureCallOverrideComponent;
import com.raldaro.adk.configuration.component.RuleThresholdContentComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.expression.ExpressionException;
import com.raldaro.adk.runtime.rule.RuleType;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.util.Strings;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

/**
 * Defines a rule within a package. A rule is made up of a presentation layout and calculation.
 * This is made up of one rule content component and one rule threshold content component.</br>
 */

public class DMRule extends DMRuleOverride
{
    private String name;
    private String displayName;
    private String keyword;
    private ExecuteMode defaultExecuteMode = ExecuteMode.ON_SEVERITY_CHANGE;
    private boolean internal = false;
    private boolean alwaysEnabled = false;
    private boolean keyed;
    private String keyDescription;
    private String additionalTextExpression;
    private String drilldownLocation;
    private DefinitionPath triggerProcedurePath;
    /**
     * Null when no procedures are triggered; add and remove never leave it as an empty list.
     */
    private List<DefinitionPath> proceduresTriggered;
    private String snmpOID;
    private RuleType type = RuleType.THRESHOLD;
    private boolean procedureCallDisabled;
    private boolean eventAlarm;

    // for threshold rules:
    private String thresholdExpression;
    private int thresholdExpressionPrecision = 2;
    /**
     * -Double.MAX_VALUE is the most negative finite double; Double.MIN_VALUE would be the smallest
     * positive one. With threshExpMax, the default range covers every finite double.
     */
    private double threshExpMin = -Double.MAX_VALUE;
    private double threshExpMax = Double.MAX_VALUE;
    private String guardExpression;
    private String guardFailureMessage;
    private Severity guardFailureSeverity;

    // for optional email attachment
    private String eMailAttachmentMIMEType;
    private String eMailAttachmentName;
    private String eMailAttachmentExpression;

    // measurement unit for threshold rules
    private String unitOfMeasure;

    //for boolean rules:
    private String booleanExpression;

    // for operational rules:
    private RuleOperationalContentComponent.SourceType sourceType = RuleOperationalContentComponent.SourceType.ENUM;
    private String source;
    private String hyperLink;
    private String hyperText;

    /**
     * Built on the first expression validation and reused for later ones; see validateExpression.
     */
    private ExpressionValidator exprValidator;

    /**
     * Create an empty rule
     */
    public DMRule()
    {
    }

    /**
     * Load the rule from the definition
     *
     * @param defn the definition to load from.
     *
     * @throws DataModelException on error loading
     */
    public DMRule(PersistentDefinition defn)
            throws DataModelException
    {
        load(defn);
    }

    @Override
    public Icon getNewInstanceIcon()
    {
        return ImageFinder.getImage("adk-icn-new-rule.gif");
    }

    @Override
    public String getShortText()
    {
        // A blank or whitespace-only name shows the placeholder rather than an empty label.
        if (getName() != null && getName().trim().length() > 0)
        {
            return getName();
        }
        else
        {
            return "<New Rule>";
        }
    }

    @Override
    public char getCategoryMnemonic()
    {
        return 'u';
    }

    @Override
    public String getCategory()
    {
        return "rule";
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

    /**
     * Get the package this rule is in
     *
     * @return the package
     */
    public DMPackage getPackage()
    {
        // The parent must be a DMPackage. getWIKIPrefix, getLongName, findTriggerProcedure and
        // getHighestOID all rely on this cast.
        return (DMPackage) getParent();
    }

    /*
     * Get the WIKI prefix for this rule, made of the package name and "+rule"
     */
    @Override
    public String getWIKIPrefix()
    {
        return getPackage().getName() + "+rule";
    }

    @Override
    public boolean isOverridden()
    {
        // Always false for a full rule, whatever override values it holds.
        return false;
    }

    /**
     * Set the GUI display Name for the rule.
     *
     * @param s the new display name
     */
    public void setDisplayName(String s)
    {
        displayName = s;
    }

    /**
     * Get the display name for the rule
     *
     * @return the display Name
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Set the guard expression
     *
     * @param s the guard expression
     */
    public void setGuardExpression(String s)
    {
        guardExpression = s;
    }

    /**
     * Get the guard expression
     *
     * @return get the guard expression
     */
    public String getGuardExpression()
    {
        return guardExpression;
    }

    /**
     * Get the guard failure message
     *
     * @return return the guard failure message
     */
    public String getGuardFailureMessage()
    {
        return guardFailureMessage;
    }

    /**
     * Set the guard failure message
     *
     * @param s the message
     */
    public void setGuardFailureMessage(String s)
    {
        guardFailureMessage = s;
    }

    /**
     * Set the guard failure severity
     *
     * @param guardFailureSeverity the severity used when the guard expression fails
     */
    public void setGuardFailureSeverity(Severity guardFailureSeverity)
    {
        this.guardFailureSeverity = guardFailureSeverity;
    }

    /**
     * Get the guard failure severity
     *
     * @return severity from the failed expression
     */
    public Severity getGuardFailureSeverity()
    {
        return guardFailureSeverity;
    }

    /**
     * Set the Threshold expression
     *
     * @param s the threshold expression
     */
    public void setThresholdExpression(String s)
    {
        thresholdExpression = s;
    }

    /**
     * Threshold expression
     *
     * @return the threshold expression
     */
    public String getThresholdExpression()
    {
        return thresholdExpression;
    }

    /**
     * Set the decimal place precision for the threshold expression
     *
     * @param precision the new decimal place precision
     */
    public void setThresholdExpressionPrecision(int precision)
    {
        thresholdExpressionPrecision = precision;
    }

    /**
     * Get the decimal place precision for calculation of the threshold expression
     *
     * @return the precision
     */
    public int getThresholdExpressionPrecision()
    {
        return thresholdExpressionPrecision;
    }

    /**
     * Rule if marked as internal within the package
     *
     * @param b true for internal rules
     */
    public void setInternal(boolean b)
    {
        internal = b;
    }

    /**
     * If rule is internal within the package
     *
     * @return true for internal
     */
    public boolean getInternal()
    {
        return internal;
    }

    /**
     * Set the unit of measurement
     *
     * @param pUnitOfMeasure new unit of measurement
     */
    public void setUnitOfMeasure(String pUnitOfMeasure)
    {
        unitOfMeasure = pUnitOfMeasure;
    }

    /**
     * Get the unit of measurement value
     *
     * @return the unit of measurement
     */
    public String getUnitOfMeasure()
    {
        return unitOfMeasure;
    }

    /**
     * Set if rule should always be enabled
     *
     * @param b true to always be enabled
     */
    public void setAlwaysEnabled(boolean b)
    {
        alwaysEnabled = b;
    }

    /**
     * get if the rule is always enabled
     *
     * @return true if always enabled
     */
    public boolean getAlwaysEnabled()
    {
        return alwaysEnabled;
    }

    /**
     * Default execute on mode
     *
     * @param b the new execute on mode
     */
    public void setDefaultExecuteMode(ExecuteMode b)
    {
        defaultExecuteMode = b;
    }

    /**
     * Set if this is an eventalarm
     *
     * @param eventAlarm true for operational rules as eventalarms
     */
    public void setEventAlarm(boolean eventAlarm)
    {
        this.eventAlarm = eventAlarm;
    }

    /*
    * Return whether this is an eventalarm
    *
    * @return true for operational eventalarm rules
    */
    public boolean isEventAlarm()
    {
        return eventAlarm;
    }

    /**
     * Additional text expression to show in displays
     *
     * @param additionalTextExpression the new expression
     */
    public void setAdditionalTextExpression(String additionalTextExpression)
    {
        this.additionalTextExpression = additionalTextExpression;
    }


    /**
     * Set the drilldown location
     *
     * @param drilldownLocation - URL for drilldown link
     */
    public void setDrilldownLocation(String drilldownLocation)
    {
        this.drilldownLocation = drilldownLocation;
    }

    /**
     * Get the drilldown location
     *
     * @return URL for drilldown link
     */
    public String getDrilldownLocation()
    {
        return drilldownLocation;
    }

    /**
     * Get the default execute on mode
     *
     * @return the execute mode
     */
    @Override
    public ExecuteMode getDefaultExecuteMode()
    {
        return defaultExecuteMode;
    }

    @Override
    public void setName(String newName)
            throws ValidationException
    {
        // Runs first, so a name the superclass rejects leaves both name and displayName unchanged.
        super.setName(newName);
        // Compared against the old name, so this must run before name is reassigned. The display
        // name follows the name while it is unset or equal to the old name ignoring case. Renaming
        // "CpuLoad" to "CpuUsage" replaces a display name of "cpuload" but keeps one of "CPU load
        // %".
        if (displayName == null || displayName.equalsIgnoreCase(name))
        {
            displayName = newName;
        }
        name = newName;
    }

    /**
     * Get the rule name
     *
     * @return the rule name
     */
    @Override
    public String getName()
    {
        return name;
    }
    

    public String getLongName()
    {
        // Package name and rule name joined by '$'; package "Host" and rule "CpuLoad" give
        // "Host$CpuLoad".
        return getPackage().getName() + "$" + getName();
    }

    /**
     * Set the context help keyword
     *
     * @param s the keyword
     */
    public void setKeyword(String s)
    {
        keyword = s;
    }

    /**
     * Get the context help keyword
     *
     * @return the keyword
     */
    public String getKeyword()
    {
        return keyword;
    }
    

    /**
     * Get the minimum value expected from the threshold expression
     *
     * @return the minimum value (default is -Double.MAX_VALUE)
     */
    @Override
    public double getThreshExpMin()
    {
        return threshExpMin;
    }


    /**
     * Set the minimum value expected from the threshold expression
     *
     * @param d the minimum value (default is -Double.MAX_VALUE)
     */
    public void setThreshExpMin(double d)
    {
        threshExpMin = d;
    }

    /**
     * Get the maximum value expected from the threshold expression
     *
     * @return the maximum value (default is Double.MAX_VALUE)
     */
    @Override
    public double getThreshExpMax()
    {
        return threshExpMax;
    }

    /**
     * Set the maximum value expected from the threshold expression
     *
     * @param d the maximum value (default is Double.MAX_VALUE)
     */
    public void setThreshExpMax(double d)
    {
        threshExpMax = d;
    }

    /**
     * Find the trigger procedure if set, the package must be set for this method to work
     *
     * @return the trigger procedure or null if not found
     */
    public DMProcedure findTriggerProcedure()
    {
        // Returns null when the package has no matching procedure; the parent must already be set.
        return ((DMPackage) getParent()).findProcedure(getTriggerProcedurePath());
    }

    public String getHyperLink()
    {
        return hyperLink;
    }

    public void setHyperLink(String hl)
    {
        hyperLink = hl;
    }

    public String getHyperText()
    {
        return hyperText;
    }

    public void setHyperText(String ht)
    {
        hyperText = ht;
    }

    public void setSourceType(RuleOperationalContentComponent.SourceType st)
    {
        sourceType = st;
    }

    public RuleOperationalContentComponent.SourceType getSourceType()
    {
        return sourceType;
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public String getSource()
    {
        return source;
    }

    public boolean isProcedureCallDisabled()
    {
        return procedureCallDisabled;
    }

    public void setProcedureCallDisabled(boolean procedureCallDisabled)
    {
        this.procedureCallDisabled = procedureCallDisabled;
    }

    @Override
    public boolean isChildCapable()
    {
        return true;
    }

    @Override
    protected void doValidate()
            throws ValidationException
    {
        // Checked before super.doValidate, so a rule without a name fails with this message
        // whatever the superclass checks.
        if (Strings.isNullOrEmpty(name))
        {
            throw new ValidationException(this, "Rule name must be defined");
        }
        super.doValidate();

        if (Strings.isNullOrEmpty(keyword))
        {
            throw new ValidationException(this, "Rule [" + name + "]: context help keyword must be defined");
        }

        validateExpression(additionalTextExpression, "additional text expression", null, true);
        // Each side compares emptiness, so this fails unless all three attachment fields are empty
        // or all three are set. For example, a MIME type and name with no expression fail.
        if (Strings.isNullOrEmpty(eMailAttachmentMIMEType) != Strings.isNullOrEmpty(eMailAttachmentName) ||
                Strings.isNullOrEmpty(eMailAttachmentMIMEType) != Strings.isNullOrEmpty(eMailAttachmentExpression))
        {
            throw new ValidationException(this, "Rule [" + name + "]: either all email attachment fields must be entered or none");
        }
        if (!Strings.isNullOrEmpty(eMailAttachmentExpression))
        {
            validateExpression(eMailAttachmentExpression, "Email attachment expression", null, true);
        }
        // A keyed rule needs a non-null description; an empty string passes here. A non-keyed rule
        // accepts only null or empty.
        if (keyed && keyDescription == null)
        {
            throw new ValidationException(this, "Rule [" + name + "]: key description must be configured if 'Keyed' is enabled");
        }
        if (!keyed && !Strings.isNullOrEmpty(keyDescription))
        {
            throw new ValidationException(this, "Rule [" + name + "]: key description must be blank if it is not a keyed rule");
        }

        // Operational rules skip the trigger procedure and expression checks entirely;
        // toPersistentDefinition also drops their trigger path.
        if (type != RuleType.OPERATIONAL)
        {
            if (triggerProcedurePath == null)
            {
                throw new ValidationException(this, "Rule [" + name + "]: trigger procedure must be specified");
            }

            // check trigger procedure
            DMProcedure triggerProc = ((DMPackage) getParent()).findProcedure(triggerProcedurePath.getDefinitionName());
            // The lookup uses only the definition name of the path, within this rule's package.
            // The cast fails if the parent is not a DMPackage.
            if (triggerProc == null)
            {
                throw new ValidationException(this, "Rule [" + name + "]: unknown trigger procedure: " + triggerProcedurePath);
            }
            try
            {
                // The link must hold both ways: this rule names the procedure, and the procedure
                // lists this rule among its dependent rules.
                if (!triggerProc.getDependentRules().contains(getDefinitionPath()))
                {
                    throw new ValidationException(this, "Rule [" + name + "]: trigger procedure [" + triggerProcedurePath + "] must list this rule as a dependent rule");
                }
            }
            catch (ValidationException validationException)
            {
                // Rethrown unchanged, so only a DataModelException from getDependentRules is
                // turned into a ValidationException.
                throw validationException;
            }
            catch (DataModelException dme)
            {
                throw new ValidationException(this, dme.toString());
            }

            if (type == RuleType.BOOLEAN)
            {

                // boolean expression must be defined:
                if (Strings.isNullOrEmpty(booleanExpression))
                {
                    throw new ValidationException(this, "Rule [" + name + "]: boolean rule must define a boolean expression");
                }
                // Boolean, guard and threshold expressions pass the trigger procedure, so every
                // table they use must be reachable from it. The additional text and email
                // attachment expressions pass null and skip that check.
                validateExpression(booleanExpression, "boolean expression", triggerProc, true);
            }
            else if (type == RuleType.THRESHOLD)
            {
                // check guard expression
                if (!Strings.isNullOrEmpty(guardExpression))
                {
                    // The failure message and severity are required only when a guard expression
                    // is present.
                    validateExpression(guardExpression, "guard expression", triggerProc, true);
                    if (Strings.isNullOrEmpty(guardFailureMessage))
                    {
                        throw new ValidationException(this, "Rule [" + name + "]: guard failure message must be defined");
                    }
                    if (guardFailureSeverity == null)
                    {
                        throw new ValidationException(this, "Rule [" + name + "]: guard failure severity must be defined");
                    }
                }

                // check threshold expression
                if (Strings.isNullOrEmpty(thresholdExpression))
                {
                    throw new ValidationException(this, "Rule [" + name + "]: threshold expression must be defined");
                }
                validateExpression(thresholdExpression, "threshold expression", triggerProc, true);
            }
        }

        // Boolean and operational rules need exactly one threshold per key, and one of the keys
        // must be null, which holds the non-keyed threshold.
        if (type == RuleType.BOOLEAN || type == RuleType.OPERATIONAL)
        {
            // check for one non-keyed threshold
            if (!getThresholds().containsKey(null))
            {
                throw new ValidationException(this, "Rule [" + name + "]: " + type + " rule must define one non-keyed threshold");
            }

            // check that there are no more than one per key
            for (List<DMThreshold> thresholds : getThresholds().values())
            {
                if (thresholds.size() > 1)
                {
                    throw new ValidationException(this, "Rule [" + name + "]: " + type + " rule can't define more than one threshold per key");
                }
            }
        }
        else
        {
            // check threshold expression precision
            if (thresholdExpressionPrecision < 0 || thresholdExpressionPrecision > 6)
            {
                throw new ValidationException(this, "Rule [" + name + "]: threshold expression precision must be 0 to 6 decimal places");
            }

            // check range of expression min/max
            if (threshExpMin >= threshExpMax)
            {
                // Equal bounds are rejected too. The defaults, -Double.MAX_VALUE and
                // Double.MAX_VALUE, pass.
                throw new ValidationException(this, "Rule [" + name + "]: invalid expression range: min must be less then max");
            }

            // check thresholds for non-keyed
            if (!getThresholds().containsKey(null))
            {
                throw new ValidationException(this, "Rule [" + name + "]: must define at least one severity/threshold");
            }
            // Thresholds stored under the null key are the non-keyed ones. This list must start at
            // threshExpMin, and the last one must start below threshExpMax. For example, with
            // threshExpMin 0 and threshExpMax 100, thresholds starting at 0, 50 and 80 pass, while
            // a first threshold starting at 10 fails.
            List<DMThreshold> thresholds = getThresholds().get(null);

            // check the ranges
            if (thresholds.get(0).getMinimum() != threshExpMin)
            {
                // The first minimum must equal threshExpMin exactly, as a double comparison, so
                // with the default range the first threshold has to start at -Double.MAX_VALUE.
                throw new ValidationException(this, "Rule [" + name + "]: invalid threshold value: " + thresholds.get(0).getMinimum() + ", must be equal to threshold expression minimum");
            }
            // The last threshold is left out of this loop, and each other threshold is compared
            // only with itself (maximum above its own minimum). With a single threshold the loop
            // runs zero times.
            for (DMThreshold threshold : thresholds.subList(0, thresholds.size() - 1))
            {
                if (threshold.getMaximum() <= threshold.getMinimum())
                {
                    throw new ValidationException(this, "Rule [" + name + "]: invalid threshold value: " + threshold.getMaximum() + ", must be greater then previous threshold");
                }
            }
            // Strictly below: a last threshold starting at 100 with threshExpMax 100 is rejected.
            // Only the last threshold's minimum is checked here, not its maximum.
            if (thresholds.get(thresholds.size() - 1).getMinimum() >= threshExpMax)
            {
                throw new ValidationException(this, "Rule [" + name + "]: invalid threshold value: " + thresholds.get(thresholds.size() - 1).getMinimum() + ", must be less then threshold expression maximum");
            }
        }
    }

    private void validateExpression(String exprText, String dispName, DMProcedure triggerProc, boolean validateBackground)
            throws ValidationException
    {
        // An empty expression is accepted here; callers that require one check for it before
        // calling.
        if (Strings.isNullOrEmpty(exprText))
        {
            // ignore
            return;
        }

        DMAgent agent = (DMAgent) getRoot();
        DMPackage pkg = (DMPackage) getParent();

        // Created on first use and kept, scoped to the package seen on that first call.
        // renameTriggerProcedure resets it so identifiers are rebuilt.
        if (exprValidator == null)
        {
            exprValidator = new ExpressionValidator(agent.getDataModel());
            exprValidator.setScope(pkg);
        }

        // Only the first error is reported.
        ExpressionValidationProvider.ValidationError[] errors = exprValidator.validateText(exprText);
        if (errors != null && errors.length > 0)
        {
            String error = errors[0].errorMessage;
            throw new ValidationException(this, "Rule [" + name + "]: invalid " + dispName + ": " + error);
        }

        // all referenced datatables must be the trigger procedure or one of its dependencies
        if (triggerProc != null)
        {
            try
            {
                for (Identifier tableID : exprValidator.getRequiredTables(exprText))
                {
                    if (!isReferenced(triggerProc, tableID.getTableName()))
                    {
                        throw new ValidationException(this, "Rule [" + name + "]: invalid " + dispName + ": procedure " + tableID.getTableName() + " is not this rule's trigger procedure or one of its dependencies");
                    }
                }
            }
            catch (ExpressionException ee)
            {
                // Shouldn't happen, since we just validated the expression above
                throw new ValidationException(this, "Rule [" + name + "]: failed to parse " + dispName + ": " + exprText);
            }
        }

        if (validateBackground)
        {
            validateOnConnectAndBackground(exprValidator, pkg, exprText, dispName);
        }
    }

    /**
     * Names match ignoring case. All direct dependencies are compared by name before any is
     * searched recursively. A dependency that names no procedure in the package ends that branch.
     * For example, if the trigger procedure depends on B and B depends on C, table C is accepted.
     */
    private static boolean isReferenced(DMProcedure proc, String tableName)
    {
        if (tableName.equalsIgnoreCase(proc.getName()))
        {
            return true;
        }

        for (DMDependency dependency : proc.getDependencies())
        {
            if (tableName.equalsIgnoreCase(dependency.getName()))
            {
                return true;
            }

        }

        for (DMDependency dependency : proc.getDependencies())
        {
            DMProcedure dependProc = proc.getPackage().findProcedure(dependency.getName());
            if (dependProc != null && isReferenced(dependProc, tableName))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Each referenced table must name a procedure in the package. An on-connect procedure is an
     * error unless it is also background, in which case it is only a warning. Any other
     * non-background procedure is a warning, and background procedures that are not on-connect
     * pass silently.
     */
    private void validateOnConnectAndBackground(ExpressionValidator validator, DMPackage pkg, String exprText, String dispName)
            throws ValidationException
    {
        try
        {
            for (Identifier id : validator.getRequiredTables(exprText))
            {
                String procName = id.getTableName();
                DMProcedure proc = pkg.findProcedure(procName);
                if (proc == null)
                {
                    throw new ValidationException(this, "Rule [" + name + "]: invalid procedure in " + dispName + ": " + procName);
                }

                if (pkg.isOnConnect(proc))
                {
                    String msg = "Rule [" + name + "]: on-connect procedure in " + dispName + ": " + procName;
                    if (proc.getBackground())
                    {
                        // just a warning, since on-connect procedures can also be background
                        addWarning(msg);
                    }
                    else
                    {
                        throw new ValidationException(this, msg);
                    }
                }
                else if (!proc.getBackground())
                {
                    addWarning("Rule " + name + ": non-background procedure in " + dispName + ": " + procName);
                }
            }
        }
        catch (ExpressionException ee)
        {
            // Shouldn't happen, since the expression is validated before this is called
            throw new ValidationException(this, "Rule [" + name + "]: failed to parse " + dispName + ": " + exprText);
        }
    }

    /**
     * Create a copy of this rule including the overriding values (objects are shared).
     *
     * @return the copy
     *
     * @throws DataModelException on a duplicate child rule or error
     */
    @Override
    public DMRule copy()
            throws DataModelException
    {
        // Fields are copied by reference, so the copy shares list and path objects with this rule;
        // the override values come from super.copy.
        DMRule ret = new DMRule();
        super.copy(ret);
        ret.name = name;
        ret.displayName = displayName;
        ret.keyword = keyword;
        ret.internal = internal;
        ret.alwaysEnabled = alwaysEnabled;
        ret.defaultExecuteMode = defaultExecuteMode;
        ret.keyed = keyed;
        ret.keyDescription = keyDescription;
        ret.type = type;
        ret.additionalTextExpression = additionalTextExpression;
        ret.drilldownLocation = drilldownLocation;
        ret.eMailAttachmentMIMEType = eMailAttachmentMIMEType;
        ret.eMailAttachmentName = eMailAttachmentName;
        ret.eMailAttachmentExpression = eMailAttachmentExpression;
        ret.guardExpression = guardExpression;
        ret.guardFailureMessage = guardFailureMessage;
        ret.guardFailureSeverity = guardFailureSeverity;
        ret.thresholdExpression = thresholdExpression;
        ret.thresholdExpressionPrecision = thresholdExpressionPrecision;
        ret.threshExpMax = threshExpMax;
        ret.threshExpMin = threshExpMin;
        ret.booleanExpression = booleanExpression;
        ret.sourceType = sourceType;
        ret.source = source;
        ret.hyperLink = hyperLink;
        ret.hyperText = hyperText;

        // The same list instance, not a copy: addProcedureTriggered on either rule changes both.
        // removeProcedureTriggered nulls only the field of the rule it is called on.
        ret.proceduresTriggered = proceduresTriggered;

        ret.procedureCallDisabled = procedureCallDisabled;
        ret.eventAlarm = eventAlarm;

        ret.unitOfMeasure = unitOfMeasure;

        ret.setRequiringAcknowledgement(isRequiringAcknowledgement());

        return ret;
    }

    /**
     * Create an override only version of this rule.
     *
     * @return the override only version
     *
     * @throws DataModelException on a duplicate child rule or error
     */
    public DMRuleOverride copyOverride()
            throws DataModelException
    {
        DMRuleOverride override = new DMRuleOverride();
        // Uses the inherited copy into a plain DMRuleOverride, so none of the rule-only fields
        // declared here are carried over.
        copy(override);
        return override;
    }

    /**
     * Load the content and overrides from the definition
     *
     * @param defn the definition to load from.
     *
     * @throws DataModelException on error loading
     */
    @Override
    public void load(PersistentDefinition defn)
            throws DataModelException
    {
        // Set before super.load, so getName() already returns the loaded name while the superclass
        // loads.
        name = defn.getName();
        displayName = defn.getDisplayName();
        super.load(defn);

        // first the rule content component
        // Note: needs to be present and not null
        RuleContentComponent contComp = (RuleContentComponent) defn.getComponent(ComponentType.RULE_CONTENT);
        // Required for every rule type. A definition without it fails to load rather than yielding
        // a rule with default fields.
        if (contComp == null)
        {
            throw new DataModelException("Rule content component is null: " + defn);
        }
        keyword = contComp.getContextHelpKeyword();
        defaultExecuteMode = contComp.getDefaultExecuteMode();
        internal = contComp.isInternal();
        alwaysEnabled = contComp.isAlwaysEnabled();
        triggerProcedurePath = contComp.getTriggerProcedurePath();
        keyed = contComp.isKeyed();
        keyDescription = contComp.getKeyDescription();
        type = contComp.getRuleType();
        additionalTextExpression = contComp.getAdditionalTextExpression();
        drilldownLocation = contComp.getDrilldownLocation();
        proceduresTriggered = contComp.getProceduresTriggered();
        eMailAttachmentMIMEType = contComp.getEMailAttachmentMIMEType();
        eMailAttachmentName = contComp.getEMailAttachmentName();
        eMailAttachmentExpression = contComp.getEMailAttachmentExpression();
        eventAlarm = contComp.isEventRule();
        snmpOID = contComp.getSnmpOID();


        // load the RuleProcedureCallOverrideComponent if present:
        RuleProcedureCallOverrideComponent procedureCallOverrideComponent = (RuleProcedureCallOverrideComponent)
                defn.getComponent(ComponentType.RULE_PROCEDURE_CALL_OVERRIDE);
        // An absent component means procedure calls are enabled, matching toPersistentDefinition,
        // which writes it only when disabled.
        if (procedureCallOverrideComponent == null)
        {
            procedureCallDisabled = false;
        }
        else
        {
            procedureCallDisabled = procedureCallOverrideComponent.isDisabled();
        }

        // load the RuleAcknowledgementComponent if present:
        RuleAcknowledgementComponent ruleAcknowledgementComponent = (RuleAcknowledgementComponent) defn.getComponent(ComponentType.RULE_ACKNOWLEDGEMENT);
        if (ruleAcknowledgementComponent == null)
        {
            setRequiringAcknowledgement(false);
        }
        else
        {
            setRequiringAcknowledgement(ruleAcknowledgementComponent.isRequiringAcknowledgement());
        }

        // Only the fields of the loaded type are assigned; fields for the other two types keep
        // whatever values they held before. A null type from the content component makes this
        // switch throw NullPointerException, not the DataModelException below.
        switch (type)
        {
            case BOOLEAN:
                // boolean content component:
                RuleBooleanContentComponent boolContent = (RuleBooleanContentComponent) defn.getComponent(ComponentType.RULE_BOOLEAN_CONTENT);
                if (boolContent == null)
                {
                    throw new DataModelException("Rule boolean content component is null: " + defn);
                }
                booleanExpression = boolContent.getBooleanExpression();

                break;

            case OPERATIONAL:
                RuleOperationalContentComponent operationalContent = (RuleOperationalContentComponent) defn.getComponent(ComponentType.RULE_OPERATIONAL_CONTENT);
                if (operationalContent == null)
                {
                    throw new DataModelException("Rule operational content component is null: " + defn);
                }
                sourceType = operationalContent.getSourceType();
                source = operationalContent.getSource();
                hyperLink = operationalContent.getHyperLink();
                hyperText = operationalContent.getHyperText();
                break;

            case THRESHOLD:
                // threshold content component
                RuleThresholdContentComponent thresholdContent = (RuleThresholdContentComponent) defn.getComponent(ComponentType.RULE_THRESHOLD_CONTENT);
                if (thresholdContent == null)
                {
                    throw new DataModelException("Rule threshold content component is null: " + defn);
                }
                thresholdExpression = thresholdContent.getThresholdExpressionText();
                thresholdExpressionPrecision = thresholdContent.getThresholdExpressionDecimalPlaces();
                threshExpMin = thresholdContent.getThresholdExpressionMinimum();
                threshExpMax = thresholdContent.getThresholdExpressionMaximum();


                unitOfMeasure = thresholdContent.getUnitOfMeasure();
                guardExpression = thresholdContent.getGuardExpressionText();
                guardFailureMessage = thresholdContent.getGuardFailureMessage();
                guardFailureSeverity = thresholdContent.getGuardFailureSeverity();
                // A guard expression loaded without a severity gets Severity.DISABLED, so
                // doValidate's guard severity check passes for such definitions.
                if (!Strings.isNullOrEmpty(guardExpression) && guardFailureSeverity == null)
                {
                    guardFailureSeverity = Severity.DISABLED;
                }
                break;

            default:
                throw new DataModelException("Invalid rule type: " + type);
        }
    }

    /**
     * Create a persistent definition for the rule and its overrides. It holds the rule content component, the
     * procedure call override and acknowledgement components when needed, and the content component for the
     * rule type.
     *
     * @return the definition
     *
     * @throws DataModelException on error
     */
    @Override
    public PersistentDefinition toPersistentDefinition()
            throws DataModelException
    {
        PersistentDefinition defn = super.toPersistentDefinition();
        defn.setDisplayName(displayName);

        try
        {
            // snmpOID is generated & saved at time of definition creation
            if (Strings.isNullOrEmpty(snmpOID))
            {
                // The OID is assigned once, on the first save. It is one more than the highest
                // numeric OID of any rule in the package, and it is stored on this rule so later
                // saves reuse it. With sibling OIDs "3" and "7" this rule gets "8"; in a package
                // with no OIDs it gets "1".
                int highestOID = getHighestOID();
                highestOID++;
                snmpOID = String.valueOf(highestOID);
            }

            // Operational rules always save a null trigger procedure path, whatever the field
            // holds. The inner component carries the rule content, and snmpOID is passed with it
            // to the outer constructor.
            defn.setComponent(new RuleContentComponent(new RuleContentComponent(type,
                    keyword,
                    defaultExecuteMode,
                    internal,
                    alwaysEnabled,
                    type == RuleType.OPERATIONAL ? null : triggerProcedurePath,
                    keyed,
                    keyDescription,
                    additionalTextExpression,
                    drilldownLocation, proceduresTriggered, eMailAttachmentMIMEType,

                    eMailAttachmentName, eMailAttachmentExpression,
                    eventAlarm),
                    snmpOID));

            // Load reads a missing component as not disabled. A disabled flag on a rule that
            // triggers no procedures is therefore not saved, and it reads back as false. The
            // component the override part wrote is replaced or removed here.
            if (isCallingOrTriggeringProcedures() && procedureCallDisabled)
            {
                // only save if there are procedures triggered or called and it is disabled:
                defn.setComponent(new RuleProcedureCallOverrideComponent(procedureCallDisabled));
            }
            else
            {
                defn.removeComponent(ComponentType.RULE_PROCEDURE_CALL_OVERRIDE);
            }

            // Saved only when true; load reads an absent acknowledgement component as false.
            if (isRequiringAcknowledgement())
            {
                defn.setComponent(new RuleAcknowledgementComponent(isRequiringAcknowledgement()));
            }

            switch (type)
            {
                case BOOLEAN:
                    defn.setComponent(new RuleBooleanContentComponent(booleanExpression));
                    break;

                case OPERATIONAL:
                    defn.setComponent(new RuleOperationalContentComponent(sourceType, source, hyperText, hyperLink));
                    break;

                case THRESHOLD:
                    defn.setComponent(new RuleThresholdContentComponent(thresholdExpression,
                            thresholdExpressionPrecision,
                            threshExpMin,
                            threshExpMax,
                            guardExpression,
                            guardFailureMessage,
                            guardFailureSeverity,
                            unitOfMeasure));
                    break;

                default:
                    throw new DataModelException("Invalid rule type: " + type);
            }

        }
        catch (ADKException e)
        {
            throw new DataModelException("Failed to save definition for: " + defn, e);
        }

        return defn;
    }

    /**
     * Returns 0 when no rule in the package has an OID. Every non-empty OID must parse as a
     * decimal int. A non-numeric one makes Integer.parseInt throw NumberFormatException, which the
     * ADKException handler in toPersistentDefinition does not catch.
     */
    private int getHighestOID()
    {
        int highestOID = 0;

        for (DMRule rule : getPackage().getRules())
        {
            String oid = rule.getSnmpOID();
            if (!Strings.isNullOrEmpty(oid))
            {
                int temp = Integer.parseInt(oid);
                highestOID = (highestOID > temp) ? highestOID : temp;
            }
        }

        return highestOID;
    }

    /**
     * Return the trigger procedure used by this rule.
     *
     * @return a definition path, null if not set.
     */
    public DefinitionPath getTriggerProcedurePath()
    {
        return triggerProcedurePath;
    }

    /**
     * Set the trigger procedure for this rule.
     *
     * @param triggerProcedure a definition path of the trigger procedure
     */
    public void setTriggerProcedurePath(DefinitionPath triggerProcedure)
    {
        this.triggerProcedurePath = triggerProcedure;
    }

    /**
     * Return if this is a keyed rule
     *
     * @return true if keyed, false if no
     */
    public boolean getKeyed()
    {
        return keyed;
    }

    /**
     * Set if this is a keyed rule
     *
     * @param keyed true if keyed, false if no
     */
    public void setKeyed(boolean keyed)
    {
        this.keyed = keyed;
    }

    /**
     * Get the keyed description
     *
     * @return the description, may be null
     */
    public String getKeyDescription()
    {
        return keyDescription;
    }

    /**
     * Set the keyed description, set to null if not keyed
     *
     * @param keyDescription the description
     */
    public void setKeyDescription(String keyDescription)
    {
        this.keyDescription = keyDescription;
    }

    /**
     * Set the type of rule, default type is THRESHOLD
     *
     * @param type the type of rule
     */
    public void setType(RuleType type)
    {
        this.type = type;
    }

    /**
     * Return the type of rule
     *
     * @return the rule type, THRESHOLD, BOOLEAN or OPERATIONAL
     */
    public RuleType getType()
    {
        return type;
    }

    public String getSnmpOID()
    {
        return snmpOID;
    }

    public void setSnmpOID(String pSnmpOID)
    {
        this.snmpOID = pSnmpOID;
    }

    public void setBooleanExpression(String booleanExpression)
    {
        this.booleanExpression = booleanExpression;
    }

    public String getBooleanExpression()
    {
        return booleanExpression;
    }

    public String getAdditionalTextExpression()
    {
        return additionalTextExpression;
    }

    public String getEMailAttachmentMIMEType()
    {
        return eMailAttachmentMIMEType;
    }

    public void setEMailAttachmentMIMEType(String eMailAttachmentMIMEType)
    {
        this.eMailAttachmentMIMEType = eMailAttachmentMIMEType;
    }

    public String getEMailAttachmentName()
    {
        return eMailAttachmentName;
    }

    public void setEMailAttachmentName(String eMailAttachmentName)
    {
        this.eMailAttachmentName = eMailAttachmentName;
    }

    public String getEMailAttachmentExpression()
    {
        return eMailAttachmentExpression;
    }

    public void setEMailAttachmentExpression(String eMailAttachmentExpression)
    {
        this.eMailAttachmentExpression = eMailAttachmentExpression;
    }

    /**
     * Notification that the rule was deleted from the data model
     *
     * @param dataModel the data model
     */
    public void wasDeleted(DataModel dataModel)
    {
        // remove rule dependency from the trigger procedure
        DMProcedure triggerProcedure = findTriggerProcedure();
        try
        {
            if (triggerProcedure != null)
            {
                // Keeps the two-way link checked by doValidate consistent after deletion. A
                // failure is shown in a dialog, not thrown.
                triggerProcedure.removeDependentRule(getDefinitionPath());
                dataModel.fireDataModelPropertiesChange(triggerProcedure);
            }
        }
        catch (DataModelException dme)
        {
            Dialogs.showErrorDialog("Failed to remove trigger procedure on: " + this, dme);
        }
    }

    public void renameTriggerProcedure(String newProcedureName)
    {
        if (getTriggerProcedurePath() != null)
        {
            // Keeps the path's location and changes only its name.
            setTriggerProcedurePath(getTriggerProcedurePath().toPathWithNewName(newProcedureName));
        }
        if (exprValidator != null)
        {
            // force new identifiers when validation takes place
            exprValidator.reset();
        }
    }

    /**
     * Add the path of a triggered procedure
     *
     * @param procedurePath The fully qualified name of the procedure that is triggered
     * @param dataModel     DataModel to be notified of changes to this rule
     */
    public void addProcedureTriggered(DefinitionPath procedurePath, DataModel dataModel)
    {
        // The list is created on first add. A path already present is ignored, and then no change
        // event fires.
        if (proceduresTriggered == null)
        {
            proceduresTriggered = new ArrayList<DefinitionPath>();
        }
        if (!proceduresTriggered.contains(procedurePath))
        {
            proceduresTriggered.add(procedurePath);
            dataModel.fireDataModelPropertiesChange(this);
        }
    }

    /**
     * Remove a procedure from the list of procedures triggered
     *
     * @param procedurePath The fully qualified name of the procedure that is no longer triggered
     * @param dataModel     DataModel to be notified of changes to this rule
     */
    public void removeProcedureTriggered(DefinitionPath procedurePath, DataModel dataModel)
    {
        if (proceduresTriggered != null && proceduresTriggered.remove(procedurePath))
        {
            // An emptied list goes back to null, the same state as before the first add. The
            // change event fires only when something was removed.
            if (proceduresTriggered.size() == 0)
            {
                proceduresTriggered = null;
            }
            dataModel.fireDataModelPropertiesChange(this);
        }
    }

    public boolean isCallingOrTriggeringProcedures()
    {
        // True only for a non-null, non-empty list; toPersistentDefinition uses it to decide
        // whether to save the procedure call override.
        return proceduresTriggered != null && proceduresTriggered.size() > 0;
    }
}

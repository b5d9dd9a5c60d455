/*
 * Edits one rule action of the procedure-call kind: it loads from and saves to a
 * ProcedureCallActionConfiguration and holds name, procedure, package, execute mode, a set of
 * severities and a map of arguments. load casts the given RuleActionConfiguration, so any other
 * configuration type fails with ClassCastException. copy duplicates the fields into a new
 * DMAction, typeChanged resets the procedure-specific ones, and doValidate checks all of them.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.configuration.component.ProcedureCallActionConfiguration;
import com.raldaro.adk.configuration.component.RuleActionConfiguration;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.runtime.rule.action.RuleActionType;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;

public class DMAction extends DMObject
{
    /**
     * Applies to a new action; the constructor taking a configuration overwrites it with
     * cfg.getExecuteMode().
     */
    public static final ExecuteMode DEFAULT_EXECUTE_MODE = ExecuteMode.ON_SEVERITY_CHANGE;

    private static final Log log = new Log(DMAction.class);

    private String name;

    private String procedureName;

    private String packageName;

    private boolean persistent;

    private boolean callPerKey;

    private ExecuteMode executeMode = DEFAULT_EXECUTE_MODE;

    // Set of severities to handle
    private final Set<Severity> severities;

    // map of arguments, names to values
    private final Map<String, String> arguments;

    public DMAction()
    {
        severities = new HashSet<Severity>();
        arguments = new HashMap<String, String>();
    }

    /**
     * The collections are created before load, which clears them and fills them from cfg.
     */
    public DMAction(RuleActionConfiguration cfg)
    {
        severities = new HashSet<Severity>();
        arguments = new HashMap<String, String>();
        load(cfg);
        if (log.isDebug())
            log.debug(this.getClass().getSimpleName() + " created from: " + cfg);
    }

    private void load(RuleActionConfiguration cfg)
    {
        this.name = cfg.getName();
        this.executeMode = cfg.getExecuteMode();
        this.severities.clear();
        this.severities.addAll(cfg.getSeverities());

        ProcedureCallActionConfiguration pcac = (ProcedureCallActionConfiguration) cfg;
        this.procedureName = pcac.getProcedureName();
        this.packageName = pcac.getPackageName();
        this.persistent = pcac.isPersistent();
        this.callPerKey = pcac.isCallPerKey();

        this.arguments.clear();
        this.arguments.putAll(pcac.getArgumentsMap());

    }

    /**
     * Builds a new configuration from the current fields on each call.
     */
    public RuleActionConfiguration save()
    {
        return new ProcedureCallActionConfiguration(name, executeMode, getSeverities(), procedureName, packageName,
                persistent, arguments, callPerKey);
    }

    public Icon getNewInstanceIcon()
    {
        return ImageFinder.getImage("adk-icn-new-rule-action.gif");
    }

    public Icon getIcon()
    {
        return ImageFinder.getImage("adk-icn-rule-action.gif");
    }

    /**
     * Names that are null, empty or only whitespace show as a placeholder.
     */
    public String getShortText()
    {
        if (getName() != null && getName().trim().length() > 0)
            return getName();
        else
            return "<New Action>";
    }

    public char getCategoryMnemonic()
    {
        return 'a';
    }

    public String getCategory()
    {
        return "action";
    }


    /**
     * super.setName runs first, so if it rejects the name with ValidationException the local field
     * keeps its old value.
     */
    public void setName(String s) throws ValidationException
    {
        super.setName(s);

        this.name = s;
    }

    public String getName()
    {
        return name;
    }

    public void setProcedureName(String s)
    {
        this.procedureName = s;
    }

    public String getProcedureName()
    {
        return procedureName;
    }

    public void setPackageName(String s)
    {
        this.packageName = s;
    }

    public String getPackageName()
    {
        return packageName;
    }

    public void setPersistent(boolean b)
    {
        this.persistent = b;
    }

    public boolean isPersistent()
    {
        return persistent;
    }

    public boolean isCallPerKey()
    {
        return callPerKey;
    }

    public void setCallPerKey(boolean pCallPerKey)
    {
        callPerKey = pCallPerKey;
    }

    public ExecuteMode getExecuteMode()
    {
        return executeMode;
    }

    public void setExecuteMode(ExecuteMode executeMode)
    {
        this.executeMode = executeMode;
    }

    public void addSeverity(Severity s)
    {
        if (s != null)
            severities.add(s);
    }

    public void removeSeverity(Severity s)
    {
        severities.remove(s);
    }

    public void removeAllSeverities()
    {
        severities.clear();
    }

    public Collection<Severity> getSeverities()
    {
        return Collections.unmodifiableCollection(severities);
    }

    public void addArgument(String name, String value)
    {
        arguments.put(name, value);
    }

    /**
     * Returns the argument's string typed as Object, or null when it is absent.
     */
    public Object getArgument(String name)
    {
        return arguments.get(name);
    }

    public void removeArgument(String name)
    {
        arguments.remove(name);
    }

    public void removeAllArguments()
    {
        arguments.clear();
    }

    public Collection<Map.Entry<String, String>> getArguments()
    {
        return Collections.unmodifiableCollection(arguments.entrySet());
    }


    /**
     * Copies the scalar fields and the contents of arguments and severities into the new object's
     * own collections, so adding to or removing from the copy's map and set does not touch this
     * object.
     */
    public DMAction copy() throws DataModelException
    {
        DMAction ret = new DMAction();
        ret.name = name;
        ret.executeMode = executeMode;
        ret.procedureName = procedureName;
        ret.packageName = packageName;
        ret.persistent = persistent;
        ret.callPerKey = callPerKey;
        ret.arguments.putAll(this.arguments);
        ret.severities.addAll(this.severities);
        return ret;
    }

    /**
     * Resets the procedure-specific settings to empty strings and false and clears the arguments;
     * name, execute mode and severities are kept.
     */
    protected void typeChanged()
    {
        this.procedureName = "";
        this.packageName = "";
        this.persistent = false;
        this.callPerKey = false;
        this.arguments.clear();
    }

    /**
     * Checks run in a fixed order and throw on the first failure: name, the base checks, an
     * execute mode valid for PROCEDURE_CALL, at least one severity, contiguous severities,
     * procedure name, package name, and finally a package matching the grandparent's name.
     */
    protected void doValidate() throws ValidationException
    {
        if (Strings.isNullOrEmpty(name))
            throw new ValidationException(this, "Action name must be defined");

        super.doValidate();

        if (!executeMode.appliesToRuleActionType(RuleActionType.PROCEDURE_CALL))
            throw new ValidationException(this, "Action [" + name + "]: valid execute modes for action type "
                    + RuleActionType.PROCEDURE_CALL
                    + " are: "
                    + Arrays.toString(ExecuteMode.getModes(RuleActionType.PROCEDURE_CALL)));

        if (severities.isEmpty())
            throw new ValidationException(this, "Action [" + name + "]: at least one severity must be defined");

        // The set is non-empty here, so toArray returns an array of exactly its size.
        Severity[] severitiesArray = severities.toArray(new Severity[1]);
        // Starting from HIGH, the loop keeps whichever selected severity compares lowest in enum
        // order.
        Severity lowestSeverity = Severity.HIGH;

        for (Severity severity : severitiesArray)
        {
            if(severity.compareTo(lowestSeverity) < 0)
                lowestSeverity = severity;
        }

        // every severity from the lowest selected one up to HIGH must be selected
        int count = Severity.values().length - lowestSeverity.ordinal();
        // count starts as the number of enum constants from the lowest selected one to the last.
        // Each selected severity at or above it subtracts one, and since a set holds no
        // duplicates, a result above zero means a gap. Example: if the enum had four constants and
        // the lowest selected were at ordinal 1, count would start at 3, so ordinals 1 and 3 leave
        // 1 and fail, while 1, 2 and 3 leave 0 and pass.
        for (Severity severity : severitiesArray)
        {
            if(severity.compareTo(lowestSeverity) >= 0)
                count--;
        }

        if (count > 0)
            throw new ValidationException(this, "Action [" + name + "]: selected severities must be contiguous up to HIGH");

        if (Strings.isNullOrEmpty(procedureName))
            throw new ValidationException(this, "Action [" + name + "]: procedure name must be defined");

        if (Strings.isNullOrEmpty(packageName))
            throw new ValidationException(this, "Action [" + name + "]: package name must be defined");

        // Requires the action to have a grandparent object, whose name must equal packageName
        // ignoring case.
        if (!this.getParent().getParent().getName().equalsIgnoreCase(packageName))
            throw new ValidationException(this, "Action [" + name + "]: cross-package references are not recommended");
    }
}

/*
 * Models a package in the agent data model. It owns lists of connections, procedures and rules,
 * plus locale and support file collections, and it reads itself from a PersistentDefinition and
 * writes itself back to one. load clears the three child lists and rebuilds them by child type.
 * toPersistentDefinition walks getChildren in connection, procedure, rule order. doValidate checks
 * the package's own fields, resolves the technology through the root agent, validates the children
 * and reports a circular dependency as a warning. generateOID sorts the rules by name and numbers
 * them from 1.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.PackageContentComponent;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.component.TechnologyDefinitionType;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.util.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

public class DMPackage
    extends DMPropertiesObject
    implements
        DMLocalizationObject,
        DMSupportFilesObject
{
    private String name;
    private String displayName;
    private String connectionDescription;
    private DefinitionPath technology;
    /**
     * The child lists are exposed only as unmodifiable views, so changes go through the add and
     * remove methods, and the add methods also set this package as the child's parent.
     */
    private final List<DMConnection> connections = new ArrayList<DMConnection>();
    private final List<DMProcedure> procedures = new ArrayList<DMProcedure>();
    private final List<DMRule> rules = new ArrayList<DMRule>();
    /**
     * Each package starts with its own file collections, and copy replaces them with copies so the
     * two packages never share one.
     */
    private FileCollection localeFiles = FileCollectionImpl.createLocaleFiles();
    private FileCollection supportFiles = FileCollectionImpl.createSupportFiles();

    public DMPackage()
    {
        // The loading constructor calls this one first, so packages built from a definition are
        // file roots too.
        setFileRoot(true);
    }

    public DMPackage(PersistentDefinition defn) throws DataModelException
    {
        // The file-root flag is set before load fills in the fields and children.
        this();
        load(defn);
    }

    @Override
    public Icon getNewInstanceIcon()
    {
        return ImageFinder.getImage("adk-icn-new-package.gif"); //NON-NLS
    }

    @Override
    public Icon getIcon()
    {
        return ImageFinder.getImage("adk-icn-package-generic.gif"); //NON-NLS
    }

    @Override
    public String getShortText()
    {
        // A name that is null or only whitespace shows as a placeholder, so a name of "  " yields
        // "<New Package>".
        if (getName() != null && getName().trim().length() > 0)
        {
            return getName();
        }
        else
        {
            return "<New Package>"; //NON-NLS
        }
    }

    @Override
    public char getCategoryMnemonic()
    {
        return 'a';
    }

    @Override
    public String getCategory()
    {
        return "package"; //NON-NLS
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String s) throws ValidationException
    {
        // The superclass check runs first, so if it throws ValidationException neither field below
        // changes.
        super.setName(s);

        // The display name follows the name while it is empty or still equal, ignoring case, to
        // the old name. With name "Disk" and display name "disk", setName("Net") sets both to
        // "Net", but a display name of "Disk Usage" is kept.
        if (Strings.isNullOrEmpty(displayName) || displayName.equalsIgnoreCase(name))
        {
            displayName = s;
        }

        // This is assigned last because the check above must compare against the old name.
        name = s;
    }

    @Override
    protected boolean isRenamingForbidden()
    {
        // packages can not be renamed
        return true;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String s)
    {
        displayName = s;
    }

    public String getConnectionDescription()
    {
        return connectionDescription;
    }

    public void setConnectionDescription(String s)
    {
        connectionDescription = s;
    }

    public void setTechnology(DefinitionPath technology)
    {
        this.technology = technology;
    }

    public DefinitionPath getTechnology()
    {
        return technology;
    }

    public Collection<DMProcedure> getProcedures()
    {
        return Collections.unmodifiableCollection(procedures);
    }

    public void addProcedure(DMProcedure proc)
    {

        proc.setParent(this);

        procedures.add(proc);
    }

    public void removeProcedure(DMProcedure proc)
    {
        // Unlike removeRule, this does not call wasDeleted on the removed child.
        procedures.remove(proc);
    }

    public Collection<DMRule> getRules()
    {
        return Collections.unmodifiableCollection(rules);
    }

    public void addRule(DMRule rule)
    {
        rules.add(rule);

        rule.setParent(this);
    }

    public void removeRule(DMRule rule, DataModel dataModel)
    {
        rules.remove(rule);
        // The rule is notified with the data model after it has left the list.
        rule.wasDeleted(dataModel);
    }

    public Collection<DMConnection> getConnections()
    {
        return Collections.unmodifiableCollection(connections);
    }

    public void addConnection(DMConnection c)
    {
        connections.add(c);

        c.setParent(this);
    }

    public void removeConnection(DMConnection c)
    {
        connections.remove(c);
    }

    /**
     * Returns true as soon as any connection's isOnConnect accepts the procedure, and false when
     * there are no connections.
     */
    public boolean isOnConnect(DMProcedure proc)
    {
        for (DMConnection conn : connections)
        {
            if (conn.isOnConnect(proc))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * The name lookup ignores case and returns the first match in insertion order, and a null name
     * returns null without scanning; findRule and findConnection work the same way.
     */
    public DMProcedure findProcedure(String procedureName)
    {
        if (procedureName == null)
        {
            return null;
        }
        for (DMProcedure proc : procedures)
        {
            if (procedureName.equalsIgnoreCase(proc.getName()))
            {
                return proc;
            }
        }

        return null;
    }

    /**
     * A procedure whose getDefinitionPath throws is skipped, and the search goes on to the rest of
     * the list.
     */
    public DMProcedure findProcedure(DefinitionPath procedureDefinitionPath)
    {
        if (procedureDefinitionPath == null)
        {
            return null;
        }
        for (DMProcedure proc : procedures)
        {
            try
            {
                if (proc.getDefinitionPath().equals(procedureDefinitionPath))
                {
                    return proc;
                }
            }
            catch (DataModelException e)
            {
                // Skip procedures whose definition path can not be resolved
            }
        }

        return null;
    }

    public DMRule findRule(String ruleName)
    {
        if (ruleName == null)
        {
            return null;
        }
        for (DMRule rule : rules)
        {
            if (ruleName.equalsIgnoreCase(rule.getName()))
            {
                return rule;
            }
        }

        return null;
    }

    public DMConnection findConnection(String connectionName)
    {
        if (connectionName == null)
        {
            return null;
        }
        for (DMConnection conn : connections)
        {
            if (connectionName.equalsIgnoreCase(conn.getName()))
            {
                return conn;
            }
        }

        return null;
    }

    @Override
    public List<DMObject> getChildren()
    {
        // Builds a fresh list on each call, with the superclass children first, then connections,
        // procedures and rules; toPersistentDefinition saves children in this order.
        List<DMObject> ret = new ArrayList<DMObject>();

        ret.addAll(super.getChildren());
        ret.addAll(connections);
        ret.addAll(procedures);
        ret.addAll(rules);

        return ret;
    }

    @Override
    public DMObject copy() throws DataModelException
    {
        // The copy comes from the no-argument constructor, so it is a file root and gets fresh
        // file collections, which are replaced below.
        DMPackage copy = new DMPackage();
        copyProperties(copy);

        copy.name = name;
        copy.displayName = displayName;
        copy.connectionDescription = connectionDescription;
        // The technology path object is shared with the copy, not duplicated.
        copy.technology = technology;

        for (DMConnection conn : connections)
        {
            // Each child is copied and added through the add methods, so every copy gets the new
            // package as its parent.
            copy.addConnection(conn.copy());
        }

        for (DMProcedure proc : procedures)
        {
            copy.addProcedure(proc.copy());
        }

        for (DMRule rule : rules)
        {
            copy.addRule(rule.copy());
        }
        
        // Copy the locale string files so the two packages don't share the same file collection
        copy.localeFiles = localeFiles.copy();
        
        // Copy the support files as well, for the same reason
        copy.supportFiles = supportFiles.copy();

        return copy;
    }

    @Override
    public FileCollection getLocaleFiles()
    {
        return localeFiles;
    }

    @Override
    public FileCollection getSupportFiles()
    {
        return supportFiles;
    }

    @Override
    protected void doValidate() throws ValidationException
    {
        // The name is checked before super.doValidate so that a missing name fails first, since
        // the later messages embed the name.
        if (Strings.isNullOrEmpty(name))
        {
            throw new ValidationException(this,"Package name must be defined"); //NON-NLS
        }

        super.doValidate();

        if (Strings.isNullOrEmpty(displayName))
        {
            throw new ValidationException(this, "Package [" + name + "]: display name must be defined");
        }

        if (technology == null)
        {
            throw new ValidationException(this, "Package [" + name + "]: technology must be defined"); //NON-NLS
        }

        // Only null fails here, so an empty connection description passes, unlike the empty checks
        // for the name and display name.
        if (connectionDescription == null)
        {
            throw new ValidationException(this, "Package [" + name + "]: connection description must be defined"); //NON-NLS
        }

        try
        {
            // The root is cast to DMAgent, and a DataModelException thrown during resolution is
            // turned into a ValidationException below.
            DMTechnology tech = ((DMAgent) getRoot()).findTechnology(technology);
            if (tech == null)
            {
                throw new ValidationException(this, "Package [" + name + "]: technology [" + technology + "] can not be resolved"); //NON-NLS
            }

            // A technology path that resolves to a version-level entry is rejected.
            if (tech.getType() == TechnologyDefinitionType.VERSION)
            {
                throw new ValidationException(this, "Package [" + name + "]: technology must not include version"); //NON-NLS
            }
        }

        catch (ValidationException ve)
        {
            // The ValidationException is rethrown unchanged, so only a DataModelException gets
            // wrapped with the resolution message.
            throw ve;
        }
        catch (DataModelException dme)
        {
            throw new ValidationException(this, "Package [" + name + "]: technology [" + technology + "] can not be resolved: " + dme.getMessage()); //NON-NLS
        }

        if (procedures.isEmpty())
        {
            throw new ValidationException(this, "Package [" + name + "]: no procedures defined"); //NON-NLS
        }

        // With no connections, the package fails only if some procedure has a query that is not a
        // script. Two procedures whose queries are all scripts pass with a warning, but a single
        // non-script query anywhere throws.
        if (connections.isEmpty())
        {
            boolean procReqConn = false;
            for (DMProcedure proc : procedures)
            {
                for (DMQuery query : proc.getQueries())
                {
                    if (!query.isScript())
                    {
                        procReqConn = true;
                        // The inner break stops scanning queries, and the check below stops
                        // scanning procedures, at the first non-script query.
                        break;
                    }
                }

                if (procReqConn)
                {
                    break;
                }
            }

            if (procReqConn)
            {
                throw new ValidationException(this, "Package [" + name + "]: no connections defined"); //NON-NLS
            }
            else
            {
                addWarning("Package [" + name + "]: no connections defined. This will be acceptable if the package only contains script procedures"); //NON-NLS
            }
        }

        // Children are validated only after all package-level checks pass, since each check above
        // throws on failure.
        validateChildren();

        // Validate the dependency graph, reporting a circular loop as a warning
        DependencyGraph graph = new DependencyGraph(this);
        // A loop is only a warning, so validation still succeeds.
        List<DMObject> loop = graph.findFirstCircularLoop();
        if (loop != null)
        {
            StringBuilder msg = new StringBuilder();
            for (Iterator<DMObject> it = loop.iterator(); it.hasNext(); )
            {
                // Joins the names with ", " and no trailing separator, so a loop over A and B
                // gives "A, B".
                msg.append(it.next().getName()).append(it.hasNext() ? ", " : "");
            }
            addWarning("Circular dependency loop found across " + msg + " This could cause certain procedure executions to run forever " +
                       "and cause the agent to use up all available resources");
        }
    }

    @Override
    public DefinitionPath getDefinitionPath() throws DataModelException
    {
        // The path nests under the parent's path, so this requires the package to have a parent.
        return new DefinitionPath(getParent().getDefinitionPath(), DefinitionType.PACKAGE, getName());
    }

    @Override
    public void load(PersistentDefinition defn) throws DataModelException
    {
        // The name is set directly, which bypasses setName and its display-name logic.
        name = defn.getName();
        displayName = defn.getDisplayName();

        PackageContentComponent packComp = (PackageContentComponent) defn.getComponent(ComponentType.PACKAGE_CONTENT);
        if (packComp != null)
        {
            connectionDescription = packComp.getConnectionDescription();
        }

        TechnologyComponent techComp = (TechnologyComponent) defn.getComponent(ComponentType.TECHNOLOGY);
        if (techComp != null)
        {
            technology = techComp.getPath();
        }

        loadProperties(defn);

        // The lists are cleared before rebuilding so that loading twice does not duplicate
        // children.
        connections.clear();
        procedures.clear();
        rules.clear();

        for (PersistentDefinition childDefn : defn.getChildren())
        {
            // A child definition that is not a connection, procedure or rule makes load throw,
            // leaving the lists only partly filled and the file collections not loaded.
            addChild(childDefn);
        }

        localeFiles.load(defn);
        supportFiles.load(defn);
    }

    private void addChild(PersistentDefinition defn) throws DataModelException
    {
        switch (defn.getDefinitionType())
        {
            case CONNECTION:
                addConnection(new DMConnection(defn));
                break;

            case PROCEDURE:
                addProcedure(new DMProcedure(defn));
                break;

            case RULE:
                addRule(new DMRule(defn));
                break;

            default:
                throw new DataModelException("Unsupported child type: " + defn.getDefinitionType()); //NON-NLS
        }
    }


    @Override
    public PersistentDefinition toPersistentDefinition() throws DataModelException
    {
        // The definition is always created under the fixed agent path, whatever the actual parent
        // is.
        PersistentDefinition defn = new PersistentDefinition(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE, name);

        defn.setDisplayName(getDisplayName());

        try
        {
            defn.setComponent(new TechnologyComponent(technology));

            defn.setComponent(new PackageContentComponent(connectionDescription));
        }
        catch (ADKException adke)
        {
            throw new DataModelException("Failed to save definition for: " + this, adke); //NON-NLS
        }

        saveProperties(defn);

        // Walks getChildren, which includes the superclass children, and skips any child that is
        // not persistable; a single failing child aborts the whole save.
        for (DMObject child : getChildren())
        {
            try
            {
                if (child.isPersistable())
                {
                    defn.addDefinition(child.toPersistentDefinition());
                }
            }
            catch (ADKException e)
            {
                throw new DataModelException("Failed to add child [" + child + "] to package definition [" + defn + "]", e); //NON-NLS
            }
        }

        localeFiles.save(defn);
        supportFiles.save(defn);
        
        return defn;
    }

    public List<SizingWizardProcedureMetrics> getPlaybackSizingWizardMetrics()
    {
        List<SizingWizardProcedureMetrics> list = new ArrayList<SizingWizardProcedureMetrics>();
        
        for (DMProcedure dmProc : procedures)
        {
            if (dmProc.isSavedToPlayback() && dmProc.getBackground())
            {
                // Only background procedures saved to playback count, with their names lowercased.
                // The two trailing arguments are 0, where the SSR metrics pass retention days and
                // a column count.
                list.add(new SizingWizardProcedureMetrics(dmProc.getName().toLowerCase(), dmProc.getBackgroundSchedule().getTimesPerDay(), 0, 0));
            }
        }
        
        return list;
    }

    public List<SizingWizardProcedureMetrics> getSSRSizingWizardMetrics()
    {
        List<SizingWizardProcedureMetrics> list = new ArrayList<SizingWizardProcedureMetrics>();
        
        for (DMProcedure dmProc : procedures)
        {
            // Only procedures with long-term history enabled count. A procedure with five result
            // columns, three of them persisted to long-term history, reports 3.
            if (dmProc.getLthEnabled())
            {
                // Count only the columns that are persisted to long-term history
                int colCount = 0;
                for (DMColumn col : dmProc.getResultColumns())
                {
                    if (col.isLTHPersistent())
                    {
                        colCount++;
                    }
                }
                
                list.add(new SizingWizardProcedureMetrics(dmProc.getName().toLowerCase(), dmProc.getSSRSchedule().getTimesPerDay(), dmProc.getLthRetentionDays(), colCount));
            }
        }
        
        return list;
    }

    @Override
    public void generateOID()
    {
        // OIDs start at 1 and follow name order. Because compareTo is case-sensitive and uppercase
        // sorts first, rules named "b", "a" and "C" get C=1, a=2 and b=3.
        int counter = 1;
        
        // The rules are sorted by name...
        Collections.sort(rules, new Comparator<Object>()
        {
            @Override
            public int compare(Object pO1, Object pO2)
            {
                DMRule rule1 = (DMRule)pO1;
                DMRule rule2 = (DMRule)pO2;
                
                return rule1.getName().compareTo(rule2.getName());
            }
        });
        // ...before assigning the OIDs
        for (DMRule rule : rules)
        {
            rule.setSnmpOID(String.valueOf(counter++));
            // Each rule fires a properties-changed event after its OID is set.
            rule.firePropertiesChanged(false);
        }
    }
}

package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ConnectionContentComponent;
import com.raldaro.adk.configuration.component.ConnectionType;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.util.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

/**
 * Data-model node for one connection of a package: its collector, connection type, idle timeout,
 * optional version-detection procedure and on-connect/on-disconnect procedure references. It is
 * loaded from and saved to a PersistentDefinition.
 */
public class DMConnection extends DMPropertiesObject {
    /**
     * Milliseconds, matching the value load reads from getIdleTimeoutMS; 360000 ms is 360 s, or 6
     * minutes.
     */
    public static final long DEFAULT_IDLE_TIMEOUT = 360000;
    
    /** The local connection name */
    private String name;
    
    /** User-friendly name for the connection */
    private String displayName;
    
    private String collectorName;
    private long idleTimeout = DEFAULT_IDLE_TIMEOUT;
    /**
     * New connections start as ON_DEMAND; load replaces this only when the definition has a
     * connection-content component.
     */
    private ConnectionType type = ConnectionType.ON_DEMAND;
    private DefinitionPath versionDetectionProcedurePath;
    
    private final List<DMProcedureRef> onConnectProcedures = new ArrayList<DMProcedureRef>();
    private final List<DMProcedureRef> onDisconnectProcedures = new ArrayList<DMProcedureRef>();
    
    /**
     * Creates a new, empty, connection.
     */
    public DMConnection() {
    }
    
    /**
     * Creates a connection loaded from the given definition.
     * 
     * @param defn the definition to load from
     * @throws DataModelException when there is a problem loading the definition
     */
    public DMConnection(PersistentDefinition defn) throws DataModelException {
        load(defn);
    }
    
    @Override
    public Icon getNewInstanceIcon() {
        return ImageFinder.getImage("adk-icn-new-connection.gif");
    }
    
    @Override
    public Icon getIcon() {
        return ImageFinder.getImage("adk-icn-not-connected.gif");
    }
    
    @Override
    public String getShortText() {
        return getName() != null && getName().trim().length() > 0 ? getName() : "<New Connection>";
    }
    
    @Override
    public char getCategoryMnemonic() {
        return 'e';
    }
    
    @Override
    public String getCategory() {
        return "connection";
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    /* (non-Javadoc)
     * @see com.raldaro.adk.aardvark.datamodel.DMObject#setName(java.lang.String)
     */
    @Override
    public void setName(String newName) throws ValidationException {
        // The parent check runs first, so if it throws, neither name nor displayName changes.
        super.setName(newName);
        // The display name follows renames while it is empty or still equals the old name,
        // ignoring case; once set to something else, renames leave it alone. This must compare
        // against name before name is reassigned below.
        if (Strings.isNullOrEmpty(displayName) || displayName.equalsIgnoreCase(name)) {
            displayName = newName; // update display name if the original value was the same as
                                   // original name.
        }
        name = newName;
    }
    
    public long getIdleTimeout() {
        return idleTimeout;
    }
    
    public void setIdleTimeout(long timeout) {
        idleTimeout = timeout;
    }
    
    /**
     * @return the connection type.
     */
    public ConnectionType getType() {
        return type;
    }
    
    /**
     * @param type connection type.
     */
    public void setType(ConnectionType type) {
        this.type = type;
        // Only VERSION_DETECT may keep a version-detection path; clearing it here stops
        // doValidate's "must not be defined" check from failing after a type change.
        if (type != ConnectionType.VERSION_DETECT) {
            versionDetectionProcedurePath = null;
        }
    }
    
    /**
     * @param procPath procedure path for version detection (trigger) procedure, if any
     */
    public void setVersionDetectionProcedurePath(DefinitionPath procPath) {
        versionDetectionProcedurePath = procPath;
    }
    
    /**
     * @return the procedure path used for version detection (trigger) procedure, or null.
     */
    public DefinitionPath getVersionDetectionProcedurePath() {
        return versionDetectionProcedurePath;
    }
    
    /**
     * Return true if the given procedure is referenced by the on-connect list, false otherwise
     * 
     * @param proc the procedure to check for
     * @return true if the given procedure is referenced by the on-connect list, false otherwise
     */
    public boolean isOnConnect(DMProcedure proc) {
        for (DMProcedureRef ref : onConnectProcedures) {
            if (ref.matchesProcedure(proc)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * @return the display name of the connection.
     */
    public String getDisplayName() {
        return displayName;
    }
    
    /**
     * @param newName connection display name.
     */
    public void setDisplayName(String newName) {
        this.displayName = newName;
    }
    
    /**
     * @param newName collector name.
     */
    public void setCollectorName(String newName) {
        this.collectorName = newName;
    }
    
    /**
     * @return the collector name.
     */
    public String getCollectorName() {
        return collectorName;
    }
    
    public void clearOnConnectProcedures() {
        onConnectProcedures.clear();
    }
    
    /**
     * @param ref the new reference to add to the on-connect procedure list.
     */
    public void addOnConnectProcedure(DMProcedureRef ref) {
        // Adding makes this connection the reference's parent; duplicates are not rejected.
        onConnectProcedures.add(ref);
        ref.setParent(this);
    }
    
    public void clearOnDisconnectProcedures() {
        onDisconnectProcedures.clear();
    }
    
    /**
     * @return the current list of on-connect procedure references.
     */
    public Collection<DMProcedureRef> getOnConnectProcedures() {
        // Read-only view; changes go through the add/remove methods so the parent is set.
        return Collections.unmodifiableCollection(onConnectProcedures);
    }
    
    /**
     * @param ref the new reference to add to the on-disconnect procedure list.
     */
    public void addOnDisconnectProcedure(DMProcedureRef ref) {
        onDisconnectProcedures.add(ref);
        ref.setParent(this);
    }
    
    @Override
    public Collection<? extends DMObject> getChildren() {
        // Only on-connect references are reported as children; on-disconnect references are not.
        return onConnectProcedures;
    }
    
    /**
     * Remove the given on-connect procedure reference if it exists.
     * 
     * @param ref the reference to remove.
     */
    public void removeOnConnectProcedure(DMProcedureRef ref) {
        onConnectProcedures.remove(ref);
    }
    
    /**
     * Remove procedure references for the given procedure by definition path.
     * 
     * @param procDefn the definition path
     */
    public void removeOnConnectProcedure(DefinitionPath procDefn) {
        // Removes every matching reference, not just the first; iterator removal avoids a
        // ConcurrentModificationException.
        Iterator<DMProcedureRef> it = onConnectProcedures.iterator();
        
        while (it.hasNext()) {
            DMProcedureRef ref = it.next();
            
            if (ref.definitionPath.equals(procDefn)) {
                it.remove();
            }
        }
    }
    
    /**
     * Remove procedure references for the given procedure by procedure name.
     * 
     * @param procName the procedure name
     */
    public void removeOnConnectProcedure(String procName) {
        Iterator<DMProcedureRef> it = onConnectProcedures.iterator();
        
        while (it.hasNext()) {
            DMProcedureRef ref = it.next();
            
            // The name match ignores case and removes all matches.
            if (ref.getName().equalsIgnoreCase(procName)) {
                it.remove();
            }
        }
    }
    
    /**
     * Remove the given on-disconnect procedure reference if it exists.
     * 
     * @param ref the reference to remove.
     */
    public void removeOnDisconnectProcedure(DMProcedureRef ref) {
        onDisconnectProcedures.remove(ref);
    }
    
    /**
     * Remove procedure references for the given procedure by definition path.
     * 
     * @param procDefn the definition path
     */
    public void removeOnDisconnectProcedure(DefinitionPath procDefn) {
        // Same removal rules as the on-connect variant.
        Iterator<DMProcedureRef> it = onDisconnectProcedures.iterator();
        
        while (it.hasNext()) {
            DMProcedureRef ref = it.next();
            
            if (ref.definitionPath.equals(procDefn)) {
                it.remove();
            }
        }
    }
    
    /**
     * Remove procedure references for the given procedure by procedure name.
     * 
     * @param procName the procedure name
     */
    public void removeOnDisconnectProcedure(String procName) {
        // Same removal rules as the on-connect variant: ignores case, removes all matches.
        Iterator<DMProcedureRef> it = onDisconnectProcedures.iterator();
        
        while (it.hasNext()) {
            DMProcedureRef ref = it.next();
            
            if (ref.getName().equalsIgnoreCase(procName)) {
                it.remove();
            }
        }
    }
    
    /**
     * @return the current list of on-disconnect procedure references.
     */
    public Collection<DMProcedureRef> getOnDisconnectProcedures() {
        return Collections.unmodifiableCollection(onDisconnectProcedures);
    }
    
    /**
     * Validate the connection.
     * 
     * @throws ValidationException when the connection is not valid
     */
    @Override
    protected void doValidate() throws ValidationException {
        DMPackage pkg;
        
        // Name is checked first because every later message embeds it.
        if (Strings.isNullOrEmpty(name)) {
            throw new ValidationException(this, "Connection name must be defined");
        }
        
        super.doValidate();
        
        // Type must be non-null before the comparisons below and the equals call near the end.
        if (type == null) {
            throw new ValidationException(this, "Connection [" + name + "] - type must be defined");
        }
        
        if (type == ConnectionType.VERSION_DETECT && versionDetectionProcedurePath == null) {
            throw new ValidationException(this, "Connection [" + name + "] - version-detection procedure must be defined");
        }
        
        if (type != ConnectionType.VERSION_DETECT && versionDetectionProcedurePath != null) {
            throw new ValidationException(this, "Connection [" + name + "] - version-detection procedure must not be defined");
        }
        
        // Procedure references are checked only when the connection has a parent package; they are
        // looked up by name, not path.
        pkg = (DMPackage) getParent();
        if (pkg != null) {
            if (type == ConnectionType.VERSION_DETECT && pkg.findProcedure(versionDetectionProcedurePath) == null) {
                throw new ValidationException(this, "Connection [" + name + "] - unknown version detection procedure: " + versionDetectionProcedurePath);
            }
            
            for (DMProcedureRef ref : onConnectProcedures) {
                if (pkg.findProcedure(ref.getName()) == null) {
                    throw new ValidationException(this, "Connection [" + name + "] - unknown on-connect procedure: " + ref.getName());
                }
            }
            for (DMProcedureRef ref : onDisconnectProcedures) {
                if (pkg.findProcedure(ref.getName()) == null) {
                    throw new ValidationException(this, "Connection [" + name + "] - unknown on-disconnect procedure: " + ref.getName());
                }
            }
        }
        
        if (Strings.isNullOrEmpty(collectorName)) {
            throw new ValidationException(this, "Connection [" + name + "] - collector must be defined");
        }
        
        // Collector lookup always runs and expects the root to be a DMAgent.
        DMCollector collector = ((DMAgent) getRoot()).findCollector(collectorName);
        
        if (collector == null) {
            throw new ValidationException(this, "Connection [" + name + "] - unknown collector: " + collectorName);
        }
        
        // check to see if any background procedure uses this connection.
        // add a warning for the first one found because it's not a valid combination of settings.
        if (pkg != null && getType() == ConnectionType.ON_SUBSCRIBE) {
            procLoop:
            for (DMProcedure proc : pkg.getProcedures()) {
                if (proc.getBackground()) {
                    for (DMQuery query : proc.getQueries()) {
                        if (query.getConnectionName() != null && query.getConnectionName().equalsIgnoreCase(name)) {
                            addWarning("Connection " + name + " is used by background procedure [" + proc.getName() + "]. Either change the Connection Type to a type that is not 'On Subscribe' or change the procedure to use a different connection.");
                            break procLoop;
                        }
                    }
                }
            }
            
            try {
                boolean foundFailureRule = false;
                // A rule whose definition name starts with "_" and ends with "connectionfailure"
                // must also exist in the package.
                for (DMRule rule : pkg.getRules()) {
                    if (rule.getDefinitionPath().getDefinitionName().startsWith("_") && rule.getDefinitionPath().getDefinitionName().endsWith("connectionfailure")) {
                        foundFailureRule = true;
                        break;
                    }
                }
                
                if (!foundFailureRule) {
                    throw new ValidationException(this, "Connection [" + name + "] - a connection failure rule with a name in the format _???ConnectionFailure must be defined for use of non-availability connections");
                }
            } catch (DataModelException dataModelException) {
                // A DataModelException from reading rule paths is rethrown as a
                // ValidationException, so doValidate keeps its declared exception.
                throw new ValidationException(this, dataModelException.getMessage());
            }
        }
        
        // Only one connection in the package may be of type On Demand Auxiliary.
        if (getType().equals(ConnectionType.ON_DEMAND_AUXILIARY)) {
            for (DMConnection conn : ((DMPackage) getParent()).getConnections()) {
                // The connection skips itself by identity, so with two ON_DEMAND_AUXILIARY
                // connections both fail validation.
                if (conn.getType().equals(ConnectionType.ON_DEMAND_AUXILIARY) && conn != this) {
                    throw new ValidationException(this, "Connection [" + name + "] - only one connection can have a type of " + ConnectionType.ON_DEMAND_AUXILIARY.getDisplayName());
                }
            }
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.raldaro.adk.aardvark.datamodel.DMObject#copy()
     */
    @SuppressWarnings("synthetic-access")
    @Override
    public DMConnection copy() throws DataModelException {
        // The copy has no parent. Procedure references are copied and re-parented to the copy
        // through the add methods.
        DMConnection copy = new DMConnection();
        
        copy.name = name;
        copy.displayName = displayName;
        copy.collectorName = collectorName;
        copy.type = type;
        copy.idleTimeout = idleTimeout;
        // A new DefinitionPath is built so the copy does not share the path instance.
        copy.versionDetectionProcedurePath = versionDetectionProcedurePath != null ? new DefinitionPath(versionDetectionProcedurePath) : null;
        
        for (DMProcedureRef procRef : onConnectProcedures) {
            copy.addOnConnectProcedure(procRef.copy());
        }
        
        for (DMProcedureRef procRef : onDisconnectProcedures) {
            copy.addOnDisconnectProcedure(procRef.copy());
        }
        
        return copy;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.raldaro.adk.aardvark.datamodel.DMObject#getDefinitionPath()
     */
    @Override
    public DefinitionPath getDefinitionPath() throws DataModelException {
        // Needs a parent; the path is the parent's path plus this connection's name.
        return new DefinitionPath(getParent().getDefinitionPath(), DefinitionType.CONNECTION, getName());
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.raldaro.adk.aardvark.datamodel.DMObject#load(com.raldaro.adk.configuration.definition.PersistentDefinition)
     */
    @Override
    public void load(PersistentDefinition defn) throws DataModelException {
        // Lists and properties are appended to, not cleared. Without a content component,
        // collector, type and timeout keep their current values.
        name = defn.getName();
        displayName = defn.getDisplayName();
        ConnectionContentComponent contentComp = (ConnectionContentComponent) defn.getComponent(ComponentType.CONNECTION_CONTENT);
        
        if (contentComp != null) {
            collectorName = contentComp.getCollectorName();
            type = contentComp.getConnectionType();
            idleTimeout = contentComp.getIdleTimeoutMS();
            versionDetectionProcedurePath = contentComp.getVersionDetectionProc();
            
            if (contentComp.getOnConnectProcedures() != null) {
                for (DefinitionPath definitionPath : contentComp.getOnConnectProcedures()) {
                    addOnConnectProcedure(new DMProcedureRef(definitionPath));
                }
            }
            
            if (contentComp.getOnDisconnectProcedures() != null) {
                for (DefinitionPath definitionPath : contentComp.getOnDisconnectProcedures()) {
                    addOnDisconnectProcedure(new DMProcedureRef(definitionPath));
                }
            }
        }
        
        PropertiesComponent pc = (PropertiesComponent) defn.getComponent(ComponentType.PROPERTIES);
        
        if (pc != null) {
            for (Property property : pc.getProperties()) {
                addProperty(new DMProperty(property));
            }
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.raldaro.adk.aardvark.datamodel.DMObject#toPersistentDefinition()
     */
    @Override
    public PersistentDefinition toPersistentDefinition() throws DataModelException {
        // Needs a parent for the definition path. References are saved as their definition paths,
        // in list order.
        PersistentDefinition defn = new PersistentDefinition(getParent().getDefinitionPath(), DefinitionType.CONNECTION, name);
        
        defn.setDisplayName(displayName);
        
        List<DefinitionPath> onConnectProcedures = new ArrayList<DefinitionPath>();
        for (DMProcedureRef dmProcRef : this.onConnectProcedures) {
            onConnectProcedures.add(dmProcRef.getDefinitionPath());
        }
        
        List<DefinitionPath> onDisconnectProcedures = new ArrayList<DefinitionPath>();
        for (DMProcedureRef dmProcRef : this.onDisconnectProcedures) {
            onDisconnectProcedures.add(dmProcRef.getDefinitionPath());
        }
        
        ConnectionContentComponent comp = new ConnectionContentComponent(type, idleTimeout, collectorName, onConnectProcedures, onDisconnectProcedures, getVersionDetectionProcedurePath());
        
        try {
            defn.setComponent(comp);
            
            PropertiesComponent propertiesComponent = toPropertiesComponent();
            
            // The properties component is written only when there is at least one property.
            if (propertiesComponent.getProperties().size() > 0) {
                defn.setComponent(propertiesComponent);
            }
        } catch (ADKException adke) {
            throw new DataModelException("Failed to save definition for: " + this, adke);
        }
        
        return defn;
    }
    
    /**
     * Notify all members containing procedure connection references that the name of one of the connections has changed.
     * 
     * @param model the data model we belong to
     */
    public void checkForRenaming(DataModel model) {
        // Only a changed name triggers this; every procedure in the parent package gets the
        // original and new names.
        if (isNameChanged()) {
            DMPackage dmPackage = (DMPackage) getParent();
            
            for (DMProcedure procedure : dmPackage.getProcedures()) {
                procedure.connectionRenamed(getOriginalName(), getName(), model);
            }
        }
    }
}

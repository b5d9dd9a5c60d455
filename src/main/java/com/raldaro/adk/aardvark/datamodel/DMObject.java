package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.GeneralConstants;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.xml.SimpleXMLUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;

import org.jdom.Element;

/**
 * This class is the abstract base class for all "DM" (Data Model)
 * instances. This corresponds to an ADK Object configuration that can be
 * edited. It has the following core responsibilities:
 * <ul>
 * <li>Provides access to a core set of chained information (name, parent,
 * children, etc.).</li>
 * <li>Provides access to validation functionality.</li>
 * <li>Provides a core functionality for conversion to and from an ADK
 * definition object.</li>
 * </ul>
 * Each implementation of this abstract base class will maintain its own fields
 * for holding the actual data. They will also provide specific functionality
 * tailored to their context.
 */

public abstract class DMObject implements GeneralConstants, Comparable<DMObject> {

    /**
     * Shared by every instance through getUIActions(); a zero-length array has no elements a
     * caller could change.
     */
    private static Action[] EMPTY_ACTION_ARRAY = {};

    /**
     * Starts true and stays true until a validate() run fails.
     */
    private boolean valid = true;
    /**
     * An empty string means the last validate() passed.
     */
    private String validationErrorText = "";
    private DMObject parent = null;
    private boolean modified = false;
    private boolean fileRoot = false;
    private boolean readOnly = false;
    /**
     * Holds only this object's own warnings; validate() clears them at the start of each run.
     */
    private final List<String> warnings = new ArrayList<>();

    // Name change tracking
    private String originalName;
    /**
     * originalName is null whenever no rename is pending. While it is set, nameChanged allows
     * exactly one name that differs from it.
     */
    private boolean nameChanged;

    /**
     * Explicit method for setting the parent instance. This is not a property
     * in itself.
     *
     * @param newParent The new parent. May be null (in the case of top level
     *            objects)
     */

    public void setParent(DMObject newParent) {
        parent = newParent;
    }

    /**
     * Returns a reference to the (DMO) parent instance.
     *
     * @return The parent. Will be null for top level objects.
     */

    public DMObject getParent() {
        return parent;
    }
    
    /** 
     * Returns true if this object is flagged as being read only and should
     * not be edited.
     */
    public boolean isReadOnly() {
        return readOnly;
    }
    
    /**
     * Finds the parent agent DMAgent instance that indirectly owns this 
     * DMInstance.
     * 
     * @return The agent or null if none of the parents up the tree was an
     *         Agent.
     */ 
    public DMAgent getAgent() {
        // Walks up the parents iteratively and stops at the first DMAgent, which may be this
        // object itself.
        DMObject dmObject = this;
        
        
        while (dmObject != null && !(dmObject instanceof DMAgent)) {
            
            dmObject = dmObject.getParent();
        }
        // Reaching the top without finding an agent leaves dmObject null, so null is returned.
        return (dmObject instanceof DMAgent ? (DMAgent)dmObject : null);
    }

    /**
     * Setter for read only state
     */
    protected void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }
    
    /** 
     * Returns true if this object is at the root level of a file. If so, it
     * is a valid candidate for showing in the package explorer view and
     * for saving back to file. 
     */
    public boolean isFileRoot() {
        return fileRoot;
    }
    
    /**
     * Sets the new file root state for this object.
     * 
     * @param fileRoot New file root state
     */
    protected void setFileRoot(boolean fileRoot) {
        this.fileRoot = fileRoot;        
    }

    /**
     * Flag for whether this <code>DMObject</code> can be linked to something on
     * the WIKI - default is false
     */

    public boolean canShowWIKIEntry() {
        return false;
    }

    public boolean canImportColumnDefinitions() {
        return false;
    }

    public boolean canAddMissingColumnDefinitions() {
        return false;
    }

    public String getWIKIPrefix() {
        return "";
    }

    /**
     * Gets an icon for displaying any "new instance" UI that needs a visual
     * representation of the object represented by the current instance.
     *
     * @return The icon if one is available, otherwise null (which may be
     *         replaced by a global default/unknown icon by the caller).
     */

    public Icon getNewInstanceIcon() {
        return null;
    }

    /*
     * Gets an icon for display in the UI that represents the object represented
     * by the current instance.
     *
     * @return The icon if one is available, otherwise null (which may be
     * replaced by a global default/unknown icon by the caller).
     */
    public Icon getIcon() {
        return null;
    }
    
    /**
     * Gets a short text description of this object intended as its basic
     * identification in the UI.
     *
     * @return The name, or "[Unknown Object]" if the name is null.
     */
    public String getShortText() {
        return getName() != null ? getName() : "[Unknown Object]";
    }

    /**
     * Used to get the mnemonic key assigned to the type of category of object
     * that this DMObject represents. This can be used by callers to leverage
     * the static mnemonics to assigned to menu items.
     *
     * @return The mnemonic character to associate with the mnemonic. By
     *         default, returns a space character (meaning the caller should
     *         select a default).
     */
    public char getCategoryMnemonic() {
        return ' ';
    }

    /**
     * Gets a text description for the interface category that this object
     * represents. This is a generic description of the category as it would
     * apply to the actual instances as well.
     *
     * @return The category text. By default, returns "[Unknown Category]".
     */
    public String getCategory() {
        return "[Unknown Category]";
    }

    /**
     * Gets a text description for the interface category that this object
     * represents. This is a generic description of the category as it would
     * apply to the actual instances as well.
     *
     * @param capitalizeFirstLetter When true, the first latter of the category
     *            is capitalized.
     * @return The category text. By default, returns "[Unknown Category]".
     */
    public String getCategory(final boolean capitalizeFirstLetter) {
        String result = getCategory();
        if (capitalizeFirstLetter && !Strings.isNullOrEmpty(result)) {
            // Only the first character is changed, e.g. "query column" becomes "Query column". A
            // null or empty category is returned unchanged.
            result = Character.toUpperCase(result.charAt(0)) + result.substring(1);
        }
        return result;
    }

    /**
     * Method to determine if two <code>DMObject</code> instances are similar
     * based on their type and name.
     *
     * @param other The other instance to inspect.
     * @return True if the two instances have the same object class and names,
     *         false otherwise.
     */

    public boolean isSimilar(final DMObject other) {
        if (other == null) {
            return false;
        }

        if (this == other) {
            return true;
        }
        else if (getClass() == other.getClass()) {
            return Strings.isSame(getName(), other.getName(), true);
        }

        return false;
    }
    
    /**
     * Traverse up the hierarchy to the root object of a DM instance (a 
     * file root); the root will be the last object caught without a parent. 
     * 
     * @return The root of the hierarchy. 
     */
    public DMObject getRoot() {
        // Recursive; the root is the first ancestor whose parent is null, or this object when it
        // has no parent.
        return parent == null ? this : parent.getRoot();
    }
    
    /** 
     * Magical "cast" method that provides a parametric workaround
     * convert a return type from root() to a specific subclass of
     * DMObject.
     * 
     * @return Converted object
     */
    @SuppressWarnings("unchecked")
    public <T> T cast() {
        // Unchecked: the real cast happens where the caller assigns the result, so a wrong T fails
        // there with ClassCastException.
        return (T)this;
    }
    

    /**
     * Gets the "name" of the object represented by this instance. This is used
     * by the getShortText() default implementation.
     *
     * @return The name of the object. By default is null.
     */
    public String getName() {
        return null;
    }

    /**
     * Sets the "name" of the object represented by this instance. The base
     * implementation only tracks the name change; subclasses store the name.
     *
     * @param newName New name
     */
    public void setName(String newName) throws ValidationException {
        // Track if the name has changed
        if (originalName == null) {
            originalName = getName();
        }
        // Setting the name back to the original clears the tracking. For example, with name "A":
        // setName("B") records "A"; setName("A") resets; setName("C") after "B" throws.
        if (Strings.isSame(originalName, newName)) {
            originalName = null;
            nameChanged = false;
        }
        else {
            
            // Prevent further changes to the name if renaming is forbidden
            if (originalName != null && isRenamingForbidden()) {
                // Tracking is reset before throwing so the object stays at its current name with
                // no pending rename.
                originalName = null;
                nameChanged = false;

                String type = getClass().getSimpleName();
                if (type.length() > 2) {
                    // Drops the first two characters of the simple class name, e.g. "DMOutage"
                    // becomes "Outage".
                    type = type.substring(2);
                }
                throw new ValidationException(this, "Renaming a " + type + " is not allowed");
            }
            
            // Name has changed; but only allow one change
            if (nameChanged) {
                // Because this throws, an override that assigns after super.setName() keeps its
                // current name.
                throw new ValidationException(this, "More than one name change is not allowed");
            }
            nameChanged = true;
        }
    }
    
    /**
     * The rename forbidden flag is used to prevent a rename after creation and before
     * save. The flag declares that this object must not be renamed.
     *  
     * @return true if renaming is forbidden
     */
    protected boolean isRenamingForbidden() {
        return false;
    }
    
    /**
     * This method allows setting a name without having to handle the 
     * exception and will show an error dialog if required.
     * 
     * @param newName The new name
     */
    public void setNameWithoutException(String newName) {
        try {
            // A rejected name is reported in an error dialog instead of propagating, and the
            // current name stays in place.
            setName(newName);
        } 
        catch (DataModelException ex) {
            Dialogs.showErrorDialog("Unable to set name", ex);
        }
    }
    
    /** 
     * @return the name as loaded from persistence, not the current in-memory
     *         name 
     */
    public String getOriginalName() {
        return originalName;
    }
    
    /** 
     * @return true if the name has been changed from the original 
     */
    public boolean isNameChanged() {
        // Compares the stored original against the current name rather than reading the
        // nameChanged flag.
        return Strings.isChanged(getOriginalName(), getName());
    }
    
    /**
     * @return the definition path that was originally loaded from persistence
     */
    public DefinitionPath getOriginalDefinitionPath() throws DataModelException {
        // With no rename pending, the current path is also the one loaded from persistence.
        if (originalName == null) {
            return getDefinitionPath();
        } 
        else {
            try {
                // Otherwise the current path is rebuilt with the name captured by the first
                // pending setName().
                return getDefinitionPath().toPathWithNewName(originalName);
            } 
            catch (ADKException ex) {
                throw new DataModelException("Error creating new DefinitionPath", ex);
            }
        }
    }

    /**
     * Determines whether this object is a currently in a valid state.
     *
     * @return True if it is valid.
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Gets the error message generated for the most recent call to the
     * "validate()" method.
     *
     * @return The message or empty string if the current state of the instance
     *         is valid.
     */
    public String getValidationErrorText() {
        return validationErrorText;
    }

    /**
     * Determine whether this object or one of its children has warnings.
     *
     * @param checkChildren Flag for whether children should be inspected.
     * @return True of either this object or a contained child
     *         (transitive=true) has warnings.
     */
    public boolean hasWarnings(boolean checkChildren) {
        boolean hasWarnings = !warnings.isEmpty();
        // Stops at the first object with warnings. Because each child is called with checkChildren
        // as well, the whole subtree is searched.
        if (checkChildren && !hasWarnings) {
            for (DMObject child : getChildren()) {
                hasWarnings |= child.hasWarnings(checkChildren);
                if (hasWarnings) {
                    break;
                }
            }
        }
        return hasWarnings;
    }

    /**
     * Returns the list of warning messages. If valid but warnings exist, the
     * validate operation populates the local warnings list.
     *
     * @param includeChildren When true, warnings are gathered from children as
     *            well.
     * @return The list of warnings.
     */
    public Collection<String> getWarnings(boolean includeChildren) {

        // A fresh list is returned, so callers cannot alter this object's warnings. This object's
        // warnings come first, then each child's subtree in child order.
        List<String> allWarnings = new ArrayList<>(warnings);
        if (includeChildren) {
            for (DMObject child : getChildren()) {
                allWarnings.addAll(child.getWarnings(includeChildren));
            }
        }
        return allWarnings;
    }

    /**
     * Used by the data model validation code to add a non-blocking warning
     * message. The warnings are cleared at the start of each validation.
     *
     * @param warning The message to add.
     *
     * @see DMObject#getWarnings(boolean)
     */
    @SuppressWarnings("javadoc")
    protected void addWarning(final String warning) {
        warnings.add(warning);
    }

    /**
     * Runs a validation check on the current object for its internal
     * consistency. Non-blocking warning messages get added. The warnings are
     * cleared before validating.
     *
     * @throws ValidationException If the object is not in a consistent state.
     * @see DMObject#addWarning(String)
     */

    public void validate() throws ValidationException {
        try {
            // Cleared first so only warnings from this run remain. Warnings added before
            // doValidate() throws are kept.
            warnings.clear();
            doValidate();
            valid = true;
            validationErrorText = "";
        }
        catch (ValidationException dme) {
            valid = false;
            validationErrorText = dme.getMessage();
            // State is recorded before the same exception is rethrown, so isValid() and
            // getValidationErrorText() match the failure.
            throw dme;
        }
    }

    /**
     * Determines whether the object has been modified and a re-save is
     * necessary.
     *
     * @return True if it has been modified.
     */

    public boolean getModified() {
        return modified;
    }

    /**
     * Explicit setter for the modified property.
     *
     * @param modified The new value.
     */

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * This method fires a specific property-changed event for this object.
     * Since this is an internal detail, even though it is a concrete method, it
     * should be considered protected.
     *
     * @param structureChange Indicates whether a structure change event should
     *            be fired (as opposed to a simple properties event.
     */

    public void firePropertiesChanged(boolean structureChange) {
        // Requires the root to be a DMAgent, otherwise the cast fails. A structure change is
        // reported against the parent whose child list changed; a properties change is reported
        // against this object.
        if (structureChange) {
            ((DMAgent) getRoot()).getDataModel().fireDataModelStructureChange(getParent());
        }
        else {
            ((DMAgent) getRoot()).getDataModel().fireDataModelPropertiesChange(this);
        }
    }

    /**
     * Iterates over the list of children validating them. This method is
     * typically called from the validate methods of child objects.
     */

    protected void validateChildren() throws ValidationException {
        
        // Stops at the first child that fails, so later children are not validated in this call.
        try {
            for (DMObject dmo : getChildren()) {
                dmo.validate();
            }
        } 
        catch (ValidationException ex) {
            
            // Prepend current class name to validation message so user knows
            // which instance has a validation issue
            throw new ValidationException(ex.getErrorObject(), getCategory(true) + 
                            " [" + getName() + "]: " + ex.getMessage());
        }
    }

    /**
     * Provides the implementation for the "validate()" method. This may be
     * overridden by subclasses.
     * <p>
     * By default, checks that the name is unique (ignoring case) among the
     * siblings of this object.
     * </p>
     *
     * @throws ValidationException If a problem is detected.
     */

    protected void doValidate() throws ValidationException {
        // Validate uniqueness of names at the same level (can also be override
        // if needed)
        if (isValidateNameUniqueness()) {
            // Top-level objects and unnamed objects skip the uniqueness check.
            DMObject parent = getParent();
            if (parent != null && getName() != null) {
                
                for (DMObject child : parent.getChildren()) {
                    
                    // The comparison ignores case, so "Foo" and "foo" clash. The identity check
                    // skips this object itself, and a sibling with a null name never matches.
                    if (this != child && getName().equalsIgnoreCase(child.getName())) {
                        throw new ValidationException(this, getCategory(true)
                            + " [" + getName() + "]: name must be unique across siblings");
                    }
                }
            }
        }
    }

    /**
     * Used to control whether to verify uniqueness of the name of this object
     * among siblings.
     *
     * @return true if need to validate the name uniqueness among siblings
     * 
     * @see DMObject#validate()
     */
    @SuppressWarnings("javadoc")
    protected boolean isValidateNameUniqueness() {
        // Subclasses return false to skip the sibling uniqueness check in doValidate().
        return true;
    }

    /**
     * This method imports the column definitions of the DMObject from a
     * String.
     *
     * @param pContents to import
     */

    public void importColumnDefinitions(final String pContents) throws ADKException {
        // Unchecked by default; callers should check canImportColumnDefinitions() first.
        throw new UnsupportedOperationException("importColumnDefinitions not valid for " + getClass().getSimpleName());
    }

    /**
     * Imports possible cached definitions to the DMObject
     */

    public void addMissingColumnDefinitions() throws ADKException {
        // Unchecked by default; callers should check canAddMissingColumnDefinitions() first.
        throw new UnsupportedOperationException("addMissingColumnDefinitions not valid for " + getClass().getSimpleName());
    }

    /**
     * This method assists in the operation of persisting contents back to the
     * persistence definition. In implementation, it directs the handler to the
     * definition object that it needs.
     *
     * @param pDefinitionHandler DefinitionHandler implementation of the
     *            container class
     */

    public void save(DefinitionHandler pDefinitionHandler) throws DataModelException {
        throw new DataModelException(this + ": save(DefinitionHandler) not implemented by " + this.getClass().getName());
    }

    /**
     * This method assists in the operation of persisting contents back to the
     * persistence definition.
     *
     * @return new instance of a "Definition" object representing this instance.
     */

    public PersistentDefinition toPersistentDefinition() throws DataModelException {

        throw new DataModelException(this + ": toPersistentDefinition() not implemented by " + this.getClass().getName());
    }

    /**
     * Determines if this object is an "root" of a persistence definition chain,
     * i.e. whether its own class declares toPersistentDefinition().
     * 
     * <p> 
     * This can only be overridden if ALL classes below this object in the 
     * hierarchy also override the save(DefinitionHandler) method. Otherwise a
     * call to toPersistentDefinition() for this object may throw an unsupported
     * exception. 
     * 
     * @return True if this oject should be instantiated as a direct handler
     *         extension.
     */

    public boolean isUpdateRoot() {

        boolean isRoot = false;
        try {
            // getDeclaredMethod only sees methods declared by the class itself, not inherited
            // ones. A subclass that inherits its parent's toPersistentDefinition() is therefore
            // not a root.
            isRoot = !getClass().equals(DMObject.class) && 
                this.getClass().getDeclaredMethod("toPersistentDefinition") != null;
        } 
        catch (NoSuchMethodException ex) {
            isRoot = false;
        }
        return isRoot;
    }
    
    /**
     * Method to actually convert this instances current data into an XML DOM
     * representation, built from the result of toPersistentDefinition().
     * <p>
     * Implementations of this method should convert the results
     * of toPersistentDefinition() without any other manipulation.
     * </p>
     *
     * @throws DataModelException If the conversion fails.
     */
    public Element toXML() throws DataModelException {
        try {
            // Call the generic code to convert the persistent definition into XML
            return SimpleXMLUtils.toXML(toPersistentDefinition());
        }
        catch (Exception exception) {
            throw new DataModelException(this + ": error converting to XML", exception);
        }
    }

    /**
     * This method assists in the operation of persisting contents back to the
     * persistence definition. It must be overridden by the DM objects where
     * it is valuable, but it is not abstract because specific extensions may
     * not need it.
     *
     * @return the definition path for this object.
     */

    public DefinitionPath getDefinitionPath() throws DataModelException {

        throw new DataModelException(this + ": getDefinitionPath() not implemented by " + this.getClass().getName());
    }

    /**
     * This method is invoked to populate this object with data but no
     * hierarchical information of any kind (for example, at this point in time,
     * the object should have no children).
     */

    public void load(final PersistentDefinition defn) throws DataModelException {
        throw new DataModelException(this + ": load(Definition) not implemented by " + this.getClass().getName());
    }

    /**
     * Enumerates the children of this object, if it as any. This provides a
     * generic method for getting the children on all data model objects.
     *
     * @return Collection of contained child objects
     */

    public Collection<? extends DMObject> getChildren() {
        // A shared immutable empty list, so by default an object is a leaf and the recursive walks
        // stop here.
        return Collections.emptyList();
    }

    /**
     * This default implementation of the "hasActions()" method returns true.
     * This means that most objects are, by default, "actionable".
     *
     * @return True by default. Will be false if the object is not to be treated
     *         as an "active" object for the purpose of being shown and
     *         selectable in the various views.
     */
    public boolean hasActions() {
        return true;
    }

    /**
     * Locates the "toPersistentDefinition()" method declared by the given
     * class. This is static because it can be done without the instances.
     *
     * @param clazz The class to search
     * @return The method or null if no such method exists on this class.
     */
    public static Method findSaveToDefinitionMethod(final Class<?> clazz) {
        try {
            // Uses the same declared-only lookup as isUpdateRoot(). Any exception, not just
            // NoSuchMethodException, yields null.
            return clazz.getDeclaredMethod("toPersistentDefinition");
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Determines whether this type of object is persistable. This does not
     * consider the "persistable state" of the instance (i.e., it may not be
     * rooted in any way and therefore cannot be persisted automatically).
     *
     * @return true if this object can be persisted.
     */
    public boolean isPersistable() {
        return findSaveToDefinitionMethod(getClass()) != null;
    }

    /**
     * Determines whether the current object allows children to be added. This
     * implementation returns true. A no-child object should override and
     * return false.
     *
     * @return true if children can be appended to this object
     */
    public boolean isChildCapable() {
        return true;
    }

    /**
     * Gets any UI actions exposed by this object. Objects that provide
     * interface-specific functionality should override this method.
     *
     * @return Array containing the public UI actions exposed by this object;
     *         empty by default.
     */
    public Action[] getUIActions() {
        return EMPTY_ACTION_ARRAY;
    }

    /**
     * This method provides for globally moving all of the user-editable flags
     * deep in an agent instance.
     */
    public void moveEditableFlags() {
        // Depth-first over the whole subtree. The base class changes nothing itself, only
        // overrides do.
        for (DMObject child : getChildren()) {
            child.moveEditableFlags();
        }
    }

    /**
     * Fixes the SE names of this object and its children. The base
     * implementation only recurses into the children; overriding classes
     * should do whatever is necessary for themselves.
     */
    public void fixSENames() {
        for (DMObject child : getChildren()) {
            child.fixSENames();
        }
    }

    /**
     * Generates OIDs for this object and its children. The base implementation
     * only recurses into the children.
     */
    public void generateOID() {
        for (DMObject child : getChildren()) {
            // Depth-first. Each child is responsible for its own subtree.
            child.generateOID();
        }
    }

    /**
     * Performs a copy of the DMObject. Deriving classes should implement the
     * functionality of this method
     *
     * @return a copy
     */
    public DMObject copy() throws DataModelException {
        throw new DataModelException(this + ": copy() not implemented by " + this.getClass().getName());
    }

    /**
     * Indicates whether the contents of this object may be exported as files
     * from the application to be restored via an import function subsequently.
     * This method allows nodes to exclude themselves from the export process.
     *
     * @return The objects exportability status. False by default.
     */
    public boolean canExport() {
        return false;
    }

    /**
     * Compares by short text, ignoring case.
     *
     * @return -1 if other is null or this object's short text is null and the
     *         other is non-null; otherwise, return short text's compareToIgnoreCase.
     */
    @Override
    public int compareTo(final DMObject other) {
        // The same instance always compares equal, without calling getShortText().
        if (this == other) {
            return 0;
        }

        // For null objects, always sort them first.
        if (other == null) {
            return -1;
        }

        // Get the short text for equality check; this enforces equality by name only.
        String thisText = getShortText();
        String otherText = other.getShortText();

        // Short text can be null; sorting by name will return no change.
        if (thisText == null) {
            if (otherText == null) {
                return 0;
            }
            // First sort objects with null short text first.
            return -1;
        }
        if (otherText == null) {
            // Last sort objects that have other with null short text.
            return 1;
        }

        // Case-insensitive, so distinct objects named "abc" and "ABC" compare as 0.
        return thisText.compareToIgnoreCase(otherText);
    }

    /**
     * @return class simple name and object name
     */
    @Override
    public String toString() {
        // A null name prints as "null", e.g. "DMOutputColumn[null]".
        return getClass().getSimpleName() + "[" + getName() + "]";
    }
}

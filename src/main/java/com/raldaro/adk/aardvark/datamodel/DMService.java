/*
 * Represents a service in the data model: its name, display name, properties and locale files,
 * loaded from and saved to a PersistentDefinition of type SERVICE. The display name follows the
 * name while it is empty or equal to the name ignoring case. Services have no children and forbid
 * renaming. copy duplicates the name, the display name, the locale files and the properties.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import javax.swing.Icon;

public class DMService extends DMPropertiesObject implements DMLocalizationObject {
    private static final Log log = new Log(DMService.class);

    private String name;
    private String displayName;
    /**
     * Replaced by the definition's files in load and by a copy of the source's files in copy.
     */
    private FileCollection localeFiles = FileCollectionImpl.createLocaleFiles();

    public DMService() {
        // Both the loading constructor and copy go through this constructor, so every instance is
        // marked as a file root.
        setFileRoot(true);
    }

    public DMService(PersistentDefinition defn) throws DataModelException {
        this();
        load(defn);
        // The debug check avoids building the message when debug logging is off.
        if (log.isDebug())
            log.debug(getClass().getSimpleName() + " created from: " + defn);
    }

    public Icon getNewInstanceIcon() {
        return ImageFinder.getImage("adk-icn-new-plugin.gif");
    }

    public Icon getIcon() {
        return ImageFinder.getImage("adk-icn-plugin.gif");
    }

    public String getShortText() {
        // A null or blank name shows the "<New Service>" placeholder.
        if (getName() != null && getName().trim().length() > 0)
            return getName();
        else
            return "<New Service>";
    }

    public char getCategoryMnemonic() {
        return 's';
    }

    public String getCategory() {
        return "service";
    }

    public String getName() {
        return name;
    }

    public void setName(String s) throws ValidationException {
        super.setName(s);

        // The check uses the old name, because the field is updated only afterwards. For example,
        // with name "svc" and display name "SVC", setName("x") makes the display name "x", while a
        // display name of "Custom" stays. If super.setName throws, neither field changes.
        if (Strings.isNullOrEmpty(displayName) || displayName.equalsIgnoreCase(name))
            displayName = s;

        name = s;
    }

    protected boolean isRenamingForbidden() {
        return true;
    }

    public boolean isChildCapable() {
        return false;
    }

    public FileCollection getLocaleFiles() {
        return localeFiles;
    }

    public final void setLocaleFiles(FileCollection localeFiles) {
        this.localeFiles = localeFiles;
    }

    protected void doValidate() throws ValidationException {
        // The name is checked before super.doValidate and the display name after it, so a missing
        // name is reported first.
        if (Strings.isNullOrEmpty(getName()))
            throw new ValidationException(this, "Service name must be defined");

        super.doValidate();

        if (Strings.isNullOrEmpty(getDisplayName()))
            throw new ValidationException(this, "Service [" + getName() + "]: display name must be defined");

        validateChildren();
    }

    public PersistentDefinition toPersistentDefinition() throws DataModelException {
        // The saved definition sits directly under DefinitionPathConstants.AGENT, whereas
        // getDefinitionPath builds the path from the parent's path.
        PersistentDefinition defn = new PersistentDefinition(DefinitionPathConstants.AGENT, DefinitionType.SERVICE,
                name);

        defn.setDisplayName(displayName);

        saveProperties(defn);

        localeFiles.save(defn);

        return defn;
    }

    public void load(PersistentDefinition defn) throws DataModelException {
        this.name = defn.getName();
        this.displayName = defn.getDisplayName();
        // A stored empty display name falls back to the service name.
        if (Strings.isNullOrEmpty(displayName))
            displayName = this.name;

        loadProperties(defn);

        localeFiles.load(defn);
    }

    public DMObject copy() throws DataModelException {
        DMService copy = new DMService();
        copy.name = name;
        copy.displayName = displayName;
        copy.localeFiles = localeFiles.copy();
        copyProperties(copy);
        return copy;
    }

    public DefinitionPath getDefinitionPath() throws DataModelException {
        return new DefinitionPath(getParent().getDefinitionPath(), DefinitionType.SERVICE, getName());
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

}

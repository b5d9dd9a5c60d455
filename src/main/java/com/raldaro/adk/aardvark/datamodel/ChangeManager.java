/*
 * Records which update-root objects of a data model were added, changed or deleted, and turns
 * those records into an ordered list of configuration change descriptors. Each DataModel listener
 * callback maps its event to the nearest update-root ancestor through findUpdateRoot and files it
 * in one of three sets. A record is skipped when an enclosing update root is already recorded as
 * added or changed, and records below an object are purged when a record for that object is made.
 * getConfigurationChanges then emits descriptors ordered by getDepth, and each
 * ConfigurationChangeDescriptor builds its CONFIGURATION_UPDATE message lazily.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.configuration.ConfigurationChangeType;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.constants.GeneralConstants;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.SimpleXMLUtils;
import com.raldaro.adk.util.xml.XMLHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChangeManager implements DataModelListener
{
    private static final Log log = new Log(ChangeManager.class);

    /**
     * The three sets keep insertion order, so descriptors at one depth follow the order in which
     * the changes were recorded.
     */
    private final Set<DMObject> changedDocs = new LinkedHashSet<DMObject>();
    /**
     * Contains added update root-level-objects
     */
    private final Set<DMObject> addedDocs = new LinkedHashSet<DMObject>();
    private final Set<DMObject> deletedDocs = new LinkedHashSet<DMObject>();

    // Original names of affected DMObjects.
    private final Map<DMObject, String> originalNames = new HashMap<DMObject, String>();

    /**
     * Takes a snapshot of names for the agent object and for every descendant reachable through
     * getChildren.
     */
    public ChangeManager(DataModel dataModel)
    {
        mapNames(dataModel.getAgent());
    }

    /**
     * Recursive depth-first walk, so the call depth equals the depth of the tree.
     */
    protected void mapNames(DMObject root)
    {
        originalNames.put(root, root.getName());
        for (DMObject child : root.getChildren())
            mapNames(child);
    }

    public void dataModelStructureChanged(DataModel model, DMObject parent)
    {
        addChange(model, findUpdateRoot(parent));
    }

    public void dataModelPropertiesChanged(DataModel model, DMObject object)
    {
        addChange(model, findUpdateRoot(object));
    }

    public void dataModelObjectRemoved(DataModel model, DMObject parent, DMObject object)
    {
        // A removed update root gets its own record, unless an enclosing update root is already in
        // addedDocs or changedDocs, in which case nothing is recorded.
        if (object.isUpdateRoot())
        {
            // look for a parent that was touched, return if found
            for (DMObject uparent = findUpdateRoot(object.getParent()); uparent != null; uparent = findUpdateRoot(uparent
                    .getParent()))
                if (addedDocs.contains(uparent) || changedDocs.contains(uparent))
                    return;
            changedDocs.remove(object);

            // Example: an update root added and then removed is put into addedDocs by
            // dataModelObjectAdded, taken out again here, and produces no descriptor at all.
            if (addedDocs.contains(object)) // no need to have both ADD and DELETE for an object
                addedDocs.remove(object);
            else
                deletedDocs.add(object);
            // Records that model.isAncestor places under the removed object are dropped, so no
            // descriptor is emitted below a deleted update root.
            removeChildMods(model, object);
        }
        else
            addChange(model, findUpdateRoot(parent));
    }

    public void dataModelObjectAdded(DataModel model, DMObject parent, DMObject child)
    {
        // A new update root becomes an ADD record of its own; unlike addChange, this branch keeps
        // existing descendant records. A child that is not an update root counts as a change to
        // the update root holding it.
        if (child.isUpdateRoot())
        {
            for (DMObject uparent = findUpdateRoot(child.getParent()); uparent != null; uparent = findUpdateRoot(uparent.getParent()))
                if (addedDocs.contains(uparent) || changedDocs.contains(uparent))
                    return;
            addedDocs.add(child);
        }
        else
            addChange(model, findUpdateRoot(parent));
    }

    /**
     * The object has already been resolved to an update root; null means no update root encloses
     * the event, so nothing is recorded. Example: editing under update root R whose enclosing
     * update root P is in addedDocs returns early, leaving P's record as the only one.
     */
    private void addChange(DataModel model, DMObject object)
    {
        if (object == null)
            return;

        for (DMObject parent = findUpdateRoot(object.getParent()); parent != null; parent = findUpdateRoot(parent.getParent()))
            if (addedDocs.contains(parent) || changedDocs.contains(parent))
                return; // change record for a parent already exists, so don't need to add one for a child

        // An object already pending as an ADD stays an ADD; a later edit does not also make it a
        // CHANGE.
        if (!addedDocs.contains(object))
            changedDocs.add(object);
        removeChildMods(model, object);
    }

    /**
     * Removes every added, changed or deleted record for which model.isAncestor(object, record)
     * holds, using each iterator's remove so the sets can be changed while they are being walked.
     */
    protected void removeChildMods(DataModel model, DMObject object)
    {
        for (Iterator<DMObject> iter = addedDocs.iterator(); iter.hasNext();)
            if (model.isAncestor(object, iter.next()))
                iter.remove();

        for (Iterator<DMObject> iter = changedDocs.iterator(); iter.hasNext();)
            if (model.isAncestor(object, iter.next()))
                iter.remove();

        for (Iterator<DMObject> iter = deletedDocs.iterator(); iter.hasNext();)
            if (model.isAncestor(object, iter.next()))
                iter.remove();
    }

    /**
     * Walks from pObject itself up the parent chain and returns the first update root, or null if
     * none is met or pObject is null.
     */
    protected DMObject findUpdateRoot(DMObject pObject)
    {
        for (DMObject object = pObject; object != null; object = object.getParent())
            if (object.isUpdateRoot())
                return object;
        return null;
    }


    /**
     * Counts update roots from pObject up to, but not including, the first file root. The
     * self-parent check stops an endless loop. Example: update root U under plain node N under
     * update root P under file root F gives depth 2 (U and P).
     */
    protected int getDepth(DMObject pObject)
    {
        int depth = 0;
        for (DMObject object = pObject; object != null && !object.isFileRoot(); object = object.getParent())
        {
            if (object.isUpdateRoot())
                depth ++;
            if (object == object.getParent())
            {
                log.warn("It happend!!! object == object.getParent()!!!!!: " + object);
                break;
            }
        }
        return depth;
    }

    /**
     * Replaces the contents of ret with descriptors for all recorded changes, emitted in passes
     * for depths 0 to 4 so that enclosing update roots come before nested ones. Within each depth,
     * deletes come first, then adds, then changes. Records at depth 5 or more yield no descriptor,
     * and the three sets are not cleared here.
     */
    public void getConfigurationChanges(List<ConfigurationChangeDescriptor> ret) throws DataModelException {
        if (log.isDebug())
            log.debug("getConfigurationChanges(...)");
        ret.clear();

        for(int depth = 0; depth < 5; depth++)
        {
            if (log.isDebug())
                log.debug("for(depth): " + depth);
            for(DMObject fileRoot : deletedDocs)
            {
                if (log.isDebug())
                    log.debug("\tfor(deletedDocs): " + fileRoot);
                if (getDepth(fileRoot) == depth)
                {
                    if (log.isDebug())
                        log.debug("\t\tfor(deletedDocs): " + fileRoot + ", depth = " + depth);
                    ConfigurationChangeDescriptor ccd = new ConfigurationChangeDescriptor();
                    ccd.defnPath = fileRoot.getDefinitionPath();
                    ccd.type = ConfigurationChangeType.DELETE;
                    ret.add(ccd);
                }
            }

            for(DMObject fileRoot : addedDocs)
            {
                if (log.isDebug())
                    log.debug("\tfor(addedDocs): " + fileRoot);
                if (getDepth(fileRoot) == depth)
                {
                    if (log.isDebug())
                        log.debug("\t\tfor(addedDocs): " + fileRoot + ", depth = " + depth);
                    ConfigurationChangeDescriptor ccd = new ConfigurationChangeDescriptor();
                    ccd.defnPath = fileRoot.getDefinitionPath();
                    ccd.defn = createDefinition(fileRoot);
                    ccd.type = ConfigurationChangeType.ADD;
                    ret.add(ccd);
                }
            }
            for(DMObject fileRoot : changedDocs)
            {
                if (log.isDebug())
                    log.debug("\tfor(changedDocs): " + fileRoot);
                if (getDepth(fileRoot) == depth)
                {
                    if (log.isDebug())
                        log.debug("\t\tfor(changedDocs): " + fileRoot + ", depth = " + depth);
                    // A non-null original name is handled as a rename: a DELETE at the parent path
                    // under the old name, followed by an ADD of the full definition at the new
                    // path.
                    if (fileRoot.getOriginalName() != null)
                    {
                        ConfigurationChangeDescriptor ccdDelete = new ConfigurationChangeDescriptor();
                        DefinitionPath newPath = fileRoot.getDefinitionPath();
                        DefinitionType type = newPath.getDefinitionType();
                        ccdDelete.defnPath =
                                new DefinitionPath(newPath.getParentPath(), type, fileRoot.getOriginalName());
                        ccdDelete.type = ConfigurationChangeType.DELETE;
                        ret.add(ccdDelete);

                        ConfigurationChangeDescriptor ccdAdd = new ConfigurationChangeDescriptor();
                        ccdAdd.defnPath = fileRoot.getDefinitionPath();
                        ccdAdd.defn = createDefinition(fileRoot);
                        ccdAdd.type = ConfigurationChangeType.ADD;
                        ret.add(ccdAdd);
                    }
                    else
                    {
                        ConfigurationChangeDescriptor ccd = new ConfigurationChangeDescriptor();
                        ccd.defnPath = fileRoot.getDefinitionPath();
                        ccd.defn = createDefinition(fileRoot);

                        ccd.type = ConfigurationChangeType.CHANGE;
                        ret.add(ccd);

                        // Only the in-place CHANGE branch refreshes the stored name in
                        // originalNames.
                        originalNames.put(fileRoot, fileRoot.getName());
                    }
                }
            }
        }
    }

    /**
     * On DataModelException this shows an error dialog and returns null, so a descriptor may carry
     * a null defn.
     */
    protected static Definition createDefinition(DMObject dmObject)
    {
        try
        {
            return dmObject.toPersistentDefinition();
        }
        catch (DataModelException e)
        {
            Dialogs.showErrorDialog("Failed to save DMObject [" + dmObject + "] to definition", e);
            return null;
        }
    }

    /**
     * Holds one change in public fields: its type, target path, an optional definition and, for
     * ADD, an optional position.
     */
    public static class ConfigurationChangeDescriptor
    {
        public ConfigurationChangeType type;
        /**
         * -1 means no position. Only values of 0 or more on an ADD become an Index property.
         */
        public int index = -1;
        public DefinitionPath defnPath;
        public Definition defn;
        protected Message msg = null;

        /**
         * Builds the message on the first call and returns the cached one afterwards, so fields
         * changed later are not reflected. defnPath must be set, because its toString is always
         * called. A serialization failure is reported in a dialog, and the message is still
         * returned without XML data.
         */
        public Message createConfigurationUpdateMessage()
        {
            if (msg == null)
            {
                msg = new Message(MessageType.CONFIGURATION_UPDATE);
                msg.setProperty("definitionPath", defnPath.toString());
                if (defn != null)
                {
                    if (defn.getDefinitionType() == DefinitionType.MONITORED_ENTITY)
                        msg.setProperty("waitForUpdates", GeneralConstants.BOOLEAN_TRUE);
                    try
                    {
                        msg.setXMLData(XMLHelper.parse(SimpleXMLUtils.toString(defn)));
                    }
                    catch (Exception e)
                    {
                        Dialogs.showErrorDialog("Failed to serialize the definition: " + defn, e);
                    }
                }

                msg.setProperty("Action", type.toString());
                if (type == ConfigurationChangeType.ADD && index >= 0)
                    msg.setProperty("Index", "" + index);

            }
            return msg;
        }
    }
}

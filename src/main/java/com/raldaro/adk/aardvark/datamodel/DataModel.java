/*
 * Holds the root agent of an editable configuration tree and broadcasts changes in it to
 * registered listeners, marking the affected node modified on the way. Callers edit DMObject nodes
 * and then call the matching fire method; tree helpers walk parent links or children to reset and
 * query modified flags, re-run validation and locate parents and file roots. Technology matching
 * decides whether a monitored entity applies to a query or package, and an inner data service
 * answers expression table lookups from the current agent's packages.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.AbstractTransaction;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.DataServiceImpl;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.data.store.playback.PlaybackHistory;
import com.raldaro.adk.runtime.RuntimeDefinition;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.procedure.Procedure;
import com.raldaro.adk.runtime.procedure.ProcedureResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataModel
{
    /**
     * Synchronized so listeners can be added and removed from any thread; the fire methods iterate
     * over a copy, so a listener may register or unregister during a callback without disturbing
     * the loop.
     */
    private final List<DataModelListener> listeners = Collections.synchronizedList(new ArrayList<DataModelListener>());
    private DMAgent agent;

    public DataModel()
    {
        // Each new DataModel installs its own service in the shared ExpressionFactory, replacing
        // any earlier one, so table lookups follow the agent of the most recently built model.
        ExpressionFactory.getInstance().setDataService(new DataModelDataService());
    }

    public DMAgent getAgent()
    {
        return agent;
    }

    public void setAgent(DMAgent pDma)
    {
        agent = pDma;
        if (pDma != null)
        {
            pDma.setDataModel(this);
        }
        // Passes false so attaching an agent notifies listeners without marking it modified; the
        // agent may be null here.
        fireDataModelStructureChange(agent, false);
    }

    public void addDataModelListener(DataModelListener pListener)
    {
        listeners.add(pListener);
    }

    public void removeDataModelListener(DataModelListener pListener)
    {
        listeners.remove(pListener);
    }

    public void resetModifiedFlags()
    {
        resetModFlags(agent);
    }
    
    /**
     * Clears the flag on the node and then on every descendant, depth first; resetModifiedFlags
     * needs the agent to be set.
     */
    private void resetModFlags(DMObject pObject)
    {
        pObject.setModified(false);
        for (DMObject child : pObject.getChildren())
        {
            resetModFlags(child);
        }
    }

    public void fireDataModelStructureChange(DMObject pParent)
    {
        fireDataModelStructureChange(pParent, true);
    }
    
    /**
     * pMod false suppresses only the modified mark; listeners are notified either way.
     */
    public void fireDataModelStructureChange(DMObject pParent, boolean pMod)
    {
        if (pMod)
        {
            pParent.setModified(true);
        }
        for (DataModelListener listener : new ArrayList<DataModelListener>(listeners))
        {
            listener.dataModelStructureChanged(this, pParent);
        }
    }

    public void fireDataModelPropertiesChange(DMObject pObject)
    {
        pObject.setModified(true);
        for (DataModelListener listener : new ArrayList<DataModelListener>(listeners))
        {
            listener.dataModelPropertiesChanged(this, pObject);
        }
    }

    public void fireDataModelObjectRemoved(DMObject pParent, DMObject pChild)
    {
        // The parent, not the removed child, is marked modified.
        pParent.setModified(true);
        for (DataModelListener listener : new ArrayList<DataModelListener>(listeners))
        {
            listener.dataModelObjectRemoved(this, pParent, pChild);
        }
    }

    public void fireDataModelObjectAdded(DMObject pParent, DMObject pChild)
    {
        pParent.setModified(true);
        for (DataModelListener listener : new ArrayList<DataModelListener>(listeners))
        {
            listener.dataModelObjectAdded(this, pParent, pChild);
        }
    }

    public boolean isAncestor(DMObject pParent, DMObject pChild)
    {
        // Walks parent links upward from pChild, which itself never counts, until a null parent
        // ends the walk. Example: for a rules package named X and a procedures package also named
        // X, asking whether the rules package is an ancestor of a node under the procedures
        // package returns true, because same-named rules and procedures packages count as one
        // ancestor.
        DMObject cParent = pChild;
        do
        {
            cParent = cParent.getParent();
            if (cParent == pParent)
            {
                return true;
            }
            // The instanceof tests are false for a null cParent, so getName is never called once
            // the walk passes the top of the tree.
            if (((pParent instanceof DMProductPackageRules) || (pParent instanceof DMProductPackageProcedures))
                            && ((cParent instanceof DMProductPackageProcedures) || (cParent instanceof DMProductPackageRules))
                            && cParent.getName().equals(pParent.getName()))
            {
                return true;
            }
        }
        while (cParent != null);
        return false;
    }

    /**
     * Same result as anyModificationsMade, but pParent must be non-null.
     */
    public boolean isModifiedRecursive(DMObject pParent)
    {
        if (pParent.getModified())
        {
            return true;
        }
        else
        {
            for (DMObject child : pParent.getChildren())
            {
                if (isModifiedRecursive(child))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public DMObject findParent(DMObject pNode)
    {
        if (pNode.getParent() != null)
        {
            return pNode.getParent();
        }
        // Without a parent link, searches the tree from the agent and returns null if the node is
        // not found.
        return findParent(agent, pNode);
    }

    protected DMObject findParent(DMObject pParent, DMObject pChild)
    {
        // Direct children are scanned before recursing, so an immediate child is found without
        // descending into earlier siblings' subtrees.
        for (DMObject child : pParent.getChildren())
        {
            if (child == pChild)
            {
                return pParent;
            }
        }
        for (DMObject child : pParent.getChildren())
        {
            DMObject found = findParent(child, pChild);
            if (found != null)
                return found;
        }
        return null;
    }

    public DMObject findFileRoot(DMObject pNode)
    {
        // Starts at the parent, so the node itself is never returned even if it is a file root;
        // null means no ancestor is one.
        DMObject parent = pNode.getParent();
        while (parent != null)
        {
            if (parent.isFileRoot())
            {
                return parent;
            }
            parent = parent.getParent();
        }

        return null;
    }

	public void validateTree(DMObject pObject)
	{
		if (pObject == null)
		{
			return;
		}
		// check parents if a node's validity changes
		final boolean isValid = pObject.isValid();
		// Validates children before the node itself; exceptions are discarded, so the comparison
		// below relies on validate updating isValid.
		validateDownTree(pObject);
		// if valid state has changed, need to recheck validity state up the tree
		if (pObject.isValid() != isValid)
		{
			DMObject object = pObject;
			// Revalidates each ancestor in turn up to the root, without revisiting the ancestors'
			// other children.
			while ((object = object.getParent()) != null)
			{
				try
				{
					object.validate();
				}
				catch (DataModelException dme)
				{
					// ignore
				}
			}
		}
	}

	private void validateDownTree(DMObject object)
	{
		// validate descendants
		for (DMObject child : object.getChildren())
		{
	        validateDownTree(child);
		}
		// and the node itself
		try
		{
			object.validate();
		}
		catch (DataModelException dme)
		{
			// ignore
		}
	}
	
	/**
	 * A null object yields false; otherwise returns true as soon as the object or any descendant
	 * has its modified flag set.
	 */
	public boolean anyModificationsMade(DMObject object)
	{
		if (object != null)
		{
			if (object.getModified())
			{
				return true;
			}
			for (DMObject child : object.getChildren())
			{
				if (anyModificationsMade(child))
				{
					return true;
				}
			}
		}
		return false;
	}

	public boolean willRunInPackage(DMMonitoredEntity me, DMQuery query)
	{
		// A disabled entity never runs; otherwise the query's extended-version flag selects how
		// versions are compared.
		if (!me.getEnabled())
		{
			return false;
		}
		return isTechnologyMatch(me, query.getTechnology(), query.isExtendedVersion() );
	}

	public boolean willRunInPackage(DMMonitoredEntity me, DMPackage query)
	{
	    // Packages always use exact version matching, with extendedVersion false.
	    return me.getEnabled() && isTechnologyMatch(me, query.getTechnology(), false);
	}

    public boolean isTechnologyMatch(DMMonitoredEntity me, DefinitionPath technologyPath, boolean extendedVersion)
    {
        DefinitionPath meTechnologyPath = me.getTechnology();
        try
        {
            // Both technologies are resolved through the agent; if either is not found the result
            // is false.
            DMTechnology meTechnology = agent.findTechnology(meTechnologyPath);
            DMTechnology comparisonTechnology = agent.findTechnology(technologyPath);
            if (extendedVersion)
            {
                // Extended mode: getMatchCount of the entity's technology path against
                // technologyPath must be at least 3, and the entity version must be at least the
                // comparison version; e.g. entity version 5 against 3 matches, 2 against 3 does
                // not.
                return meTechnology != null && comparisonTechnology != null && meTechnology.getDefinitionPath().getMatchCount(technologyPath) >= 3 && meTechnology.getVersion() >= comparisonTechnology.getVersion();
            }
            else
            {
                if (meTechnology == null || comparisonTechnology == null || meTechnology.getDefinitionPath().getMatchCount(technologyPath) < 3)
                {
                    return false;
                }
                // Exact mode: versions must be equal, or a comparison version of 0 accepts any
                // entity version; e.g. 5 against 5 or against 0 matches, 5 against 3 does not.
                return meTechnology.getVersion() == comparisonTechnology.getVersion() || comparisonTechnology.getVersion() == 0;
            }
        }
        catch (DataModelException e)
        {
            // if theres any hiccups in finding either the technology then think that
            //  they don't match
            return false;
        }
    }
    
    /**
     * Implementation of {@link DataService} for use as the DataService in the {@link ExpressionFactory} singleton<p>
     * 
     * Apart from table lookups, no implementation is provided
     */
    class DataModelDataService implements DataService
    {
        @Override public void start()
        {
            // not required
        }

        @Override public DataServiceImpl.DataServiceImplTestAccessor getTestAccessor()
        {
            return null;
        }

        @Override public boolean tableExists(Identifier pId)
        {
            if (agent == null)
            {
                // without an agent, every table is assumed to exist
                return true;
            }
            // The identifier's package name and table name map to a package and a procedure in it;
            // a table exists only if that procedure is defined.
            DMPackage pack = agent.findPackage(pId.getPackageName());
            if (pack == null)
            {
                return false;
            }
            return pack.findProcedure(pId.getTableName()) != null;
        }

        /**
         * From here on the methods answer false or null or do nothing; only table existence draws
         * on the model.
         */
        @Override public boolean tableDataExists(Identifier pId)
        {
            return false;
        }

        @Override public DataType findColumnDataType(Identifier pColumnIdentifier)
        {
            return null;
        }

        @Override public List<String> getTableColumnNames(Identifier pTableIdentifier)
        {
            return null;
        }

        @Override public String getKeyColumnName(Identifier pId)
        {
            return null;
        }

        @Override public boolean isNormalised(Identifier pId)
        {
            return false;
        }

        @Override public boolean handleProcedureResult(DefinitionPath pPath, ProcedureResult pResult, Arguments pArguments, Procedure pProcedure)
        {
            return false;
        }

        @Override public void commitTransaction(AbstractTransaction pTransaction)
        {
            // not required
        }

        @Override public <T extends RuntimeDefinition> T getRuntimeDefinition()
        {
            return null;
        }

        @Override public Map<String, Argument> getArguments(Identifier pId)
        {
            return null;
        }

        @Override public PlaybackHistory getPlaybackHistory()
        {
            return null;
        }

        @Override public ColumnHistory getColumnHistory(Identifier pColumnIdentifier, Arguments pArguments)
        {
            return null;
        }

        @Override public void stop()
        {
            // not required
        }

        @Override public ObjectNode toJSON()
        {
            return null;
        }

        @Override public Collection<MessageType> getMessageTypes()
        {
            return null;
        }

        @Override public Message processMessage(Message pMessage) throws ProcessMessageException
        {
            return null;
        }

        @Override public void startMaintenance()
        {
        }
    }
}

/*
 * Models a collector definition in the editable data model and converts it to and from a
 * PersistentDefinition. It holds a name, display name, runtime class and library, a thread-safety
 * flag, error actions and locale and support file collections. load fills these from a
 * definition's collector content component, properties and file collections, and
 * toPersistentDefinition rebuilds a definition of the same shape. doValidate checks the required
 * fields, the runtime class and error-action code uniqueness, then validates children. Error
 * actions are parented to this collector when added and are exposed to tree walks through
 * getChildren.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.configuration.component.CollectorContentComponent;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ErrorAction;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.runtime.collector.Collector;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

public class DMCollector extends DMPropertiesObject implements DMLocalizationObject, DMSupportFilesObject
{
	private static final Log log=new Log(DMCollector.class);
	
	private String name;
	private String displayName;
	private String runtimeClassName;
	private String runtimeLibrary;
	private boolean threadSafe=false;
	private final List<DMErrorAction> errorActions=new ArrayList<DMErrorAction>();
	private FileCollection localeFiles;
	private FileCollection supportFiles;
	
	/**
	 * Creates empty locale and support file collections and marks the object as a file root; copy
	 * uses this constructor and then replaces both collections.
	 */
	public DMCollector()
	{
		localeFiles=FileCollectionImpl.createLocaleFiles();
		supportFiles=FileCollectionImpl.createSupportFiles();
		setFileRoot(true);
	}
	
	public DMCollector(PersistentDefinition def) throws DataModelException
	{
		// Calling this() first makes sure the file collections exist before load calls their load
		// methods.
		this();
		load(def);
		if(log.isDebug())
			log.debug(getClass().getSimpleName()+" created from: "+def);
	}

	public Icon getNewInstanceIcon()
	{
		return ImageFinder.getImage("adk-icn-new-plugin.gif");
	}
	
	public Icon getIcon()
	{
		return ImageFinder.getImage("adk-icn-plugin-colector.gif");
	}
	
	public char getCategoryMnemonic()
	{
		return 'c';
	}

	public String getCategory()
	{
		return "collector";
	}

	public String getShortText()
	{
		if(!Strings.isNullOrEmpty(getName()))
			return getName();
		else
			return "<New Collector>";
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The display name follows the name only when it is empty or still matches the old name,
	 * ignoring case. Renaming "cpu" with display "CPU" to "mem" sets the display to "mem", but a
	 * display of "Processor" is kept.
	 */
	@Override
	public void setName(String newName) throws ValidationException
	{
		// If super.setName throws, neither field changes; the comparison below must also run
		// before name is overwritten.
		super.setName(newName);
		if(Strings.isNullOrEmpty(displayName) || displayName.equalsIgnoreCase(name))
			displayName=newName;
		name=newName;
	}

	protected boolean isRenamingForbidden()
	{
		return true;
	}

	public String getRuntimeClassName()
	{
		return runtimeClassName;
	}

	public String getRuntimeLibrary()
	{
		return runtimeLibrary;
	}
	
	public void setRuntimeLibrary(String runtimeLibrary)
	{
		this.runtimeLibrary=runtimeLibrary;
	}

	public void setRuntimeClassName(String className)
	{
		this.runtimeClassName=className;
	}

	public String getDisplayName()
	{
		return displayName;
	}

	public void setDisplayName(String newDisplayName)
	{
		displayName=newDisplayName;
	}

	public boolean getThreadSafe()
	{
		return threadSafe;
	}

	public void setThreadSafe(boolean threadSafe)
	{
		this.threadSafe=threadSafe;
	}
	
	public FileCollection getLocaleFiles()
	{
		return localeFiles;
	}
	
	public FileCollection getSupportFiles()
	{
		return supportFiles;
	}
	
	public Collection<DMErrorAction> getErrorActions()
	{
		// Callers get a read-only view, so changes go through addErrorAction and
		// removeErrorAction.
		return Collections.unmodifiableCollection(errorActions);
	}
	
	public void addErrorAction(DMErrorAction errorAction)
	{
		errorActions.add(errorAction);
		// Adding an action makes this collector its parent.
		errorAction.setParent(this);
	}
	
	public void removeErrorAction(DMErrorAction errorAction)
	{
		errorActions.remove(errorAction);
	}

	@Override
	protected void doValidate() throws ValidationException
	{
		// check name
		if(Strings.isNullOrEmpty(name))
			throw new ValidationException(this,"Collector name must be defined");
		// The name is checked before anything else so that every later message can include it.
		super.doValidate();
		if(Strings.isNullOrEmpty(displayName))
			throw new ValidationException(this,"Collector ["+name+"]: display name must be defined");
		// check runtime class
		if(Strings.isNullOrEmpty(runtimeClassName))
			throw new ValidationException(this,"Collector ["+name+"]: runtime class name must be defined");

		try
		{
			// The class is looked up on the editor's own classpath. If it is not found, only a
			// warning is added. If it is found but does not implement Collector, validation fails.
			Class<?> cls=Class.forName(runtimeClassName);
			if(!Collector.class.isAssignableFrom(cls))
				throw new ValidationException(this,"Collector ["+name+"]: runtime class does not implement Collector interface");
		}
		catch(ClassNotFoundException ex)
		{
			addWarning("Failed to load collector ["+name+"] runtime class: "+runtimeClassName
					+" The class may not be in the AarDvarK classpath");
		}
		catch(ValidationException vex)
		{
			throw vex;
		}
		
		if(Strings.isNullOrEmpty(runtimeLibrary))
			throw new ValidationException(this,"Collector ["+name+"]: runtime library must be defined");

		// Compares each action with every later one, O(n²). Codes are compared by their integer
		// form, because toPersistentDefinition keys the saved map by that integer and two
		// duplicates would collapse into one entry.
		for(int i=0;i<errorActions.size();i++)
		{
			DMErrorAction errorAction=errorActions.get(i);
			for(int j=i+1;j<errorActions.size();j++)
			{
				DMErrorAction otherErrorAction=errorActions.get(j);
				if(errorAction.getCodeAsInteger().equals(otherErrorAction.getCodeAsInteger()))
					throw new ValidationException(this,"Collector ["+name+"]: Error action codes must be unique: duplicate is "+errorAction.getCode());
			}
		}
		
		// Children are validated only after all of this collector's own checks pass.
		validateChildren();
	}

	public DMObject copy() throws DataModelException
	{
		// Scalar fields are assigned directly, file collections are copied by their own copy
		// method, properties go through copyProperties, and each error action is copied and
		// reparented to the new collector by addErrorAction.
		DMCollector copy=new DMCollector();
		copy.name=name;
		copy.runtimeClassName=runtimeClassName;
		copy.runtimeLibrary=runtimeLibrary;
		copy.displayName=displayName;
		copy.threadSafe=threadSafe;
		copy.localeFiles=localeFiles.copy();
		copy.supportFiles=supportFiles.copy();
		copyProperties(copy);
		for(DMErrorAction errorAction: errorActions)
			copy.addErrorAction(errorAction.copy());
		return copy;
	}
	
	@Override
	public Collection<? extends DMObject> getChildren()
	{
		// Builds a new list on each call: the inherited children first, then the error actions.
		List<DMObject> ret=new ArrayList<DMObject>();
		ret.addAll(super.getChildren());
		ret.addAll(errorActions);
		return ret;
	}

	public DefinitionPath getDefinitionPath() throws DataModelException
	{
		// The path is built from the parent's path, so the collector must already have a parent.
		return new DefinitionPath(getParent().getDefinitionPath(),DefinitionType.COLLECTOR,getName());
	}

	public PersistentDefinition toPersistentDefinition() throws DataModelException
	{
		// The definition is always created under the AGENT path constant, not under
		// getDefinitionPath.
		PersistentDefinition defn=new PersistentDefinition(DefinitionPathConstants.AGENT,DefinitionType.COLLECTOR,name);
		defn.setDisplayName(displayName);
		// save component
		Map<Integer,ErrorAction> errorActionMap=new HashMap<Integer,ErrorAction>();
		for(DMErrorAction errorAction: errorActions)
			errorActionMap.put(errorAction.getCodeAsInteger(),errorAction.toErrorAction());
		CollectorContentComponent collContentComp=
			new CollectorContentComponent(runtimeLibrary,threadSafe,runtimeClassName,errorActionMap);
		try
		{
			defn.setComponent(collContentComp);
		}
		catch(ADKException adke)
		{
			throw new DataModelException("Failed to save definition for: "+this,adke);
		}
		saveProperties(defn);
		localeFiles.save(defn);
		supportFiles.save(defn);
		return defn;
	}

	public void load(PersistentDefinition defn) throws DataModelException
	{
		name=defn.getName();
		displayName=defn.getDisplayName();
		// With no display name stored, the name is used instead, e.g. name "cpu" gives display
		// "cpu".
		if(Strings.isNullOrEmpty(displayName))
			displayName=name;
		
		CollectorContentComponent collContentComp=
			(CollectorContentComponent)defn.getComponent(ComponentType.COLLECTOR_CONTENT);
		// Without a collector content component, the runtime fields, thread flag and error actions
		// keep their current values.
		if(collContentComp!=null)
		{
			runtimeLibrary=collContentComp.getRuntimeLibrary();
			runtimeClassName=collContentComp.getRuntimeClassName();
			threadSafe=collContentComp.isThreadsafe();
			// Actions are added in the map's iteration order, each wrapped in a new DMErrorAction
			// and parented through addErrorAction.
			for(ErrorAction action: collContentComp.getErrorActions().values())
				addErrorAction(new DMErrorAction(action));
		}
		loadProperties(defn);
		localeFiles.load(defn);
		supportFiles.load(defn);
	}

}

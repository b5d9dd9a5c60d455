package com.raldaro.adk.aardvark.ui.actions;

import com.raldaro.adk.aardvark.datamodel.DMAction;
import com.raldaro.adk.aardvark.datamodel.DMAgent;
import com.raldaro.adk.aardvark.datamodel.DMAlarmAction;
import com.raldaro.adk.aardvark.datamodel.DMCollector;
import com.raldaro.adk.aardvark.datamodel.DMConnection;
import com.raldaro.adk.aardvark.datamodel.DMMonitoredEntity;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMOutage;
import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DMPackageRules;
import com.raldaro.adk.aardvark.datamodel.DMProcedure;
import com.raldaro.adk.aardvark.datamodel.DMProduct;
import com.raldaro.adk.aardvark.datamodel.DMQuery;
import com.raldaro.adk.aardvark.datamodel.DMRule;
import com.raldaro.adk.aardvark.datamodel.DMRuleOverride;
import com.raldaro.adk.aardvark.datamodel.DMService;
import com.raldaro.adk.aardvark.datamodel.DMTechnology;
import com.raldaro.adk.aardvark.datamodel.DMTemplate;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.datamodel.DataModelException;
import com.raldaro.adk.aardvark.datamodel.DataModelListener;
import com.raldaro.adk.aardvark.ui.DMObjectRenderer;
import com.raldaro.adk.aardvark.ui.SourceViewPanel;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.aardvark.ui.editors.PropertySheet;
import com.raldaro.adk.aardvark.ui.editors.PropertySheetFactory;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.xml.XMLHelper;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class ActionFinder {
	/**
	 * Action property key for looking up the current work area
	 */
	public static final String WORK_AREA = "WorkArea";

	/**
	 * Action property key for looking up the current data model
	 */
	public static final String DATA_MODEL = "DataModel";

	/**
	 * Action property key for looking up the current data model object
	 */
	public static final String DMOBJECT = "DMObject";

	/**
	 * Action property key for looking up the DMObjectParent
	 */
	public static final String DMOBJECT_PARENT = "DMObjectParent";

	/**
	 * Action property key for looking up the index of the mnemonic character
	 */
	public static final String MNEMONIC_INDEX = "MnemonicIndex";

	/**
	 * Initial path for all WIKI links
	 */
	public static final String SOSSE_WIKI_ADDRESS = "http://wiki.example/display/SoSSE/";

	/**
	 * Cache of actions by their data model objects.
	 */
	private final static Map<Object, List<Action>> actionCache = new HashMap<Object, List<Action>>();

	/**
	 * The last work area used to create actions. The cache will be dropped when this changes.
	 */
	private static WorkArea lastWorkArea = null;

	/**
	 * The last data model used to create actions. The cache will be dropped when this changes.
	 */
	private static DataModel lastDataModel = null;

	/**
	 * Gets all the sub-action categories for the given parent.
	 */
	public static String[] getSubActionCategories(final DMObject parent) {
		// Find the actions lookup class
		Class<?> cls = findActionLookupClass(parent.getClass().getName());

		// Call the lookup class method
		Method method;
		try {
			if (cls != null) {
				method = cls.getMethod("getSubActionCategories");
				if (method != null) {
					// The lookup method must be public, static, take no arguments and return
					// String[]; any failure falls through to the empty array.
					return (String[]) method.invoke(null);
				}
			}
		} catch (Exception ex) {
			// Ignore
		}
		return new String[0];
	}

	/**
	 * Gets all the 'group' sub-action categories for the given parent.
	 */
	public static String[] getGroupSubActionCategories(final Class<?> childClass) {
		// Find the actions lookup class
		Class<?> cls = findActionLookupClass(childClass.getName());

		// Call the lookup class method
		Method method;
		try {
			if (cls != null) {
				method = cls.getMethod("getGroupSubActionCategories");
				if (method != null) {
					// Same contract as getSubActionCategories, looked up from the child class name
					// instead of a parent object.
					return (String[]) method.invoke(null);
				}
			}
		} catch (Exception ex) {
			// Ignore
		}
		return new String[0];
	}

	/**
	 * Gets the relevant sub actions for the given DMObject.
	 */
	@SuppressWarnings("unchecked")
	public static List<Action> getSubActions(final String category, final DMObject parent, final WorkArea workArea, final DataModel dataModel) {
		List<Action> newList = null;
		Class<?> cls = findActionLookupClass(parent.getClass().getName());
		try {
			if (cls != null) {
				Method method = cls.getMethod("getSubActions", String.class, DMObject.class, DataModel.class);
				if (method != null) {
					// The lookup method must be public and static with parameters (String,
					// DMObject, DataModel). The work area is not passed to it but is set on every
					// returned action below. Any failure is treated like a null result.
					newList = (List<Action>) method.invoke(null, category, parent, dataModel);
				}
			}
		} catch (Exception ex) {
			// Ignore
		}

		// Null is a valid response
		if (newList == null) {
			return Collections.emptyList();
		}

		// Set default values
		for (Action action : newList) {
			action.putValue(ActionFinder.WORK_AREA, workArea);
			action.putValue(ActionFinder.DATA_MODEL, dataModel);
			action.putValue(ActionFinder.DMOBJECT, parent);
		}
		return newList;
	}

	/**
	 * Gets the relevant subactions for a group of DMObjects.
	 */
	@SuppressWarnings("unchecked")
	public static List<Action> getGroupSubActions(final String category, final DMObject parent, final WorkArea workArea, final DataModel dataModel) {
		List<Action> newList = null;

		// Find the actions lookup class
		if (parent instanceof DMPackage) {
			// Only DMPackage parents have group sub-actions; every other parent gets an empty
			// list.
			newList = ProcedureActions.getGroupSubActions(category, parent, dataModel);
		}

		// Null is a valid response
		if (newList == null) {
			return Collections.emptyList();
		}

		// Set default values
		for (Action action : newList) {
			action.putValue(ActionFinder.WORK_AREA, workArea);
			action.putValue(ActionFinder.DATA_MODEL, dataModel);
			action.putValue(ActionFinder.DMOBJECT, parent);
		}
		return newList;
	}

	/**
	 * Determines and initializes the standard group actions for a DMObject of the given type.
	 */
	public static List<Action> findOrCreateGroupActions(final DMObject parent, final Class<?> childType, final WorkArea workArea, final DataModel dataModel) {
		// Update the action cache, if necessary
		if (workArea != lastWorkArea || dataModel != lastDataModel) {
			// Cached actions carry the work area and data model set below, so the cache is dropped
			// whenever either reference changes. The listener then moves to the new model, so only
			// one model is listened to at a time.
			actionCache.clear();
			if (lastDataModel != null) {
				lastDataModel.removeDataModelListener(ActionFinder.listener);
			}
			lastWorkArea = workArea;
			lastDataModel = dataModel;
			// dataModel must be non-null here, because the listener is attached to it. Both last*
			// fields are already updated before this call.
			lastDataModel.addDataModelListener(ActionFinder.listener);
		}

		// Check the cache for existing actions
		Key key = new Key(parent, childType);
		List<Action> newList = actionCache.get(key);
		// A cached list is returned as the same instance, so every caller shares its actions and
		// their values.
		if (newList != null) {
			return newList;
		}

		// Create the list to be returnd
		newList = new ArrayList<Action>();
		// The validate action is always present and always first, even when the child type cannot
		// be instantiated.
		newList.add(new ChildValidateAction(childType));

		// Create a template object so we can get its name, type etc.
		DMObject childObject = new DMObject() {
		};

		// Abstract classes can't be instantiated.
		if (!Modifier.isAbstract(childType.getModifiers())) {
			try {
				// This needs an accessible no-argument constructor. On any failure the anonymous
				// template above decides the remaining actions.
				childObject = (DMObject) childType.newInstance();
			} catch (Exception ex) {
				// Ignore - this means the child can't be instantiated, hence the earlier
				// check for abstract classes, but it could be for other reasons
			}
		}

		// Add actions
		if (parent.hasActions() && childObject.isChildCapable()) {
			// The create action is added only when the parent has actions and the child template
			// is child-capable.
			newList.add(new ChildCreateAction(childType, parent));
		}

		// Get extra actions from the child class' UI class
		for (final Action action : childObject.getUIActions()) {
			newList.add(action);
		}

		// Set default values
		for (Action action : newList) {
			action.putValue(ActionFinder.WORK_AREA, workArea);
			action.putValue(ActionFinder.DATA_MODEL, dataModel);
			action.putValue(ActionFinder.DMOBJECT, parent);
		}

		actionCache.put(key, newList);
		return newList;
	}

	/**
	 * Determines and initializes the standard actions for a DMObject of the given type.
	 */
	@SuppressWarnings("unchecked")
	public static List<Action> findOrCreateActions(final DMObject object, final WorkArea workArea, final DataModel dataModel) {
		// Update the action cache, if necessary
		if (workArea != lastWorkArea || dataModel != lastDataModel) {
			actionCache.clear();
			if (lastDataModel != null) {
				lastDataModel.removeDataModelListener(ActionFinder.listener);
			}
			lastWorkArea = workArea;
			lastDataModel = dataModel;
			lastDataModel.addDataModelListener(ActionFinder.listener);
		}

		// Check the cache for existing actions
		List<Action> newList = actionCache.get(object);
		// Callers share the cached list. Its actions keep the values and enabled state set when it
		// was built, until the entry is evicted or the cache is dropped.
		if (newList != null) {
			return newList;
		}

		// Get the standard action class
		try {
			Class<?> cls;
			// Rule overrides always take their actions from RuleActions, whatever their class
			// name.
			if (object instanceof DMRuleOverride) {
				cls = RuleActions.class;
			}
			else {
				cls = findActionLookupClass(object.getClass().getName());
			}

			// Call the lookup class method
			if (cls != null) {
				// createActions must be public, static and take no arguments. Any failure here,
				// including a missing class or method, is swallowed and leaves newList null. More
				// actions are added to the returned list below, so it must be modifiable; adding
				// to an unmodifiable list throws outside this try.
				Method method = cls.getMethod("createActions");
				newList = (List<Action>) method.invoke(null);
			}
		} catch (Exception ex) {
			// Ignore
		}

		// Null is a valid response
		if (newList == null) {
			newList = new ArrayList<Action>(1);
		}

		// Add default actions
		newList.add(new ValidateAction());

		// View source
		if (object.isPersistable()) {
			newList.add(new ViewSourceAction());
		}

		// Duplicate action
		if (DuplicateAction.canDuplicate(object)) {
			newList.add(new DuplicateAction());
		}

		// WIKI action
		if (ShowWIKIAction.canShow(object)) {
			newList.add(new ShowWIKIAction());
		}

		// Export action
		if (ExportAction.canExport(object)) {
			newList.add(new ExportAction());
		}

		if (ImportColumnsAction.canImportColumnDefinitions(object)) {
			newList.add(new ImportColumnsAction());
		}

		if (AddMissingColumnsAction.canAddMissingColumnDefinitions(object)) {
			newList.add(new AddMissingColumnsAction());
		}

		// Set default values
		for (Action action : newList) {
			action.putValue(ActionFinder.WORK_AREA, workArea);
			action.putValue(ActionFinder.DATA_MODEL, dataModel);
			action.putValue(ActionFinder.DMOBJECT, object);
			// Read-only objects get every action disabled, including those from createActions. The
			// flag is read only once, when the list is built.
			if (object.isReadOnly()) {
				action.setEnabled(false);
			}
		}

		actionCache.put(object, newList);
		return newList;
	}

	/**
	 * Data model change listener.
	 */
	private final static DataModelListener listener = new DataModelListener() {
		@Override
		public void dataModelStructureChanged(final DataModel dmodel, final DMObject root) {
		}

		@Override
		public void dataModelPropertiesChanged(final DataModel dmodel, final DMObject object) {
		}

		@Override
		public void dataModelObjectAdded(final DataModel dmodel, final DMObject root, final DMObject child) {
		}

		// Only entries keyed by the removed object itself are evicted, which are the lists from
		// findOrCreateActions. Group lists stored under Key stay cached, and so do entries for the
		// removed object's children.
		@Override
		public void dataModelObjectRemoved(final DataModel dmodel, final DMObject parent, final DMObject object) {
			// Remove the associated actions from the cache
			actionCache.remove(object);
		}
	};

	/**
	 * The action to show a data model object's XML source.
	 */
	public static class ViewSourceAction extends AbstractAction {
		public ViewSourceAction() {
			// Set the default values for this action
			putValue(Action.SHORT_DESCRIPTION, "View Source");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_S);
			putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-xml.gif"));
		}

		public void actionPerformed(final ActionEvent e) {
			final WorkArea workArea = (WorkArea) getValue(ActionFinder.WORK_AREA);
			final DMObject object = (DMObject) getValue(ActionFinder.DMOBJECT);
			final DataModel dataModel = (DataModel) getValue(ActionFinder.DATA_MODEL);

			// Show a dialog
			final SourceViewPanel srcView = new SourceViewPanel(workArea, dataModel);
			workArea.displayDialog(srcView, ImageFinder.getImage("adk-icn-xml.gif"), "XML Source");
			srcView.setView(object);
		}
	}

	/**
	 * The action which performs validation of the current object.
	 */
	public static class ValidateAction extends AbstractAction {
		public ValidateAction() {
			// Set the default values for this action
			putValue(Action.SHORT_DESCRIPTION, "Validate configuration");
			putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-validate.gif"));
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_V);
		}

		public void actionPerformed(final ActionEvent e) {
			WorkArea workArea = (WorkArea) getValue(ActionFinder.WORK_AREA);
			DMObject object = (DMObject) getValue(ActionFinder.DMOBJECT);
			try {
				// If the object is being edited, save the current properties
				if (PropertySheetFactory.isWorkAreaEditingPropertySheet(workArea, object)) {
					((PropertySheet) workArea.getCurrent()).saveProperties();
				}
				// This runs after the save above, so the values shown in an open property sheet
				// are what gets validated.
				object.validate();

				if (object.hasWarnings(true)) {
					StringBuffer text = new StringBuffer();
					for (String warn : object.getWarnings(true)) {
						text.append(warn + "\n\n");
					}
					Dialogs.showErrorDialog(workArea.getDialogParent(), "The following warning messages have been found:", text.toString(),
							"Validation warnings");
				}
				else {
					workArea.displayStatus("Object configuration is valid");
				}
			} catch (DataModelException ex) {
				workArea.displayStatus("");

				// Generate error message
				DMObject error = ex.getErrorObject();
				// error != object compares references, so the child wording is used whenever the
				// failing object is not this exact instance.
				String text = object.toString() + ": " + (error != object ? "One of the configuration item's children is not valid:\n" + error : "The configuration item is not valid") + ": " + ex.getMessage();
				Dialogs.showErrorDialog(workArea.getDialogParent(), text, "Validation error");
			}
		}
	}

	/**
	 * The action which performs a validation of all children of the current object of a certain type.
	 */
	public static class ChildValidateAction extends ValidateAction {
		/** The type of the children to be validated. */
		protected Class<?> childType;

		/**
		 * Constructor initializes the child type.
		 */
		public ChildValidateAction(final Class<?> childClass) {
			// Set the default short description
			try {
				// Abstract child types cannot be instantiated, so their category comes from the
				// class itself.
				if (!Modifier.isAbstract(childClass.getModifiers())) {
					DMObject template = (DMObject) childClass.newInstance();
					putValue(Action.SHORT_DESCRIPTION, "Validate all " + template.getCategory() + " configurations");
				}
				else {
					putValue(Action.SHORT_DESCRIPTION, "Validate all " + DMObjectRenderer.getCategory(childClass) + " configurations");
				}
			} catch (Exception ex) {
				Dialogs.showErrorDialog("Problem with setting actions properties", ex);
			}
			// This is set after the try, so the action still knows its child type when the
			// description could not be built.
			this.childType = childClass;
		}

		public void actionPerformed(final ActionEvent e) {
			WorkArea workArea = (WorkArea) getValue(ActionFinder.WORK_AREA);
			DMObject object = (DMObject) getValue(ActionFinder.DMOBJECT);

			try {
				// Validate the children
				for (DMObject child : object.getChildren()) {
					// Only validate children of the requested type
					if (childType.isInstance(child)) {
						child.validate();
					}
				}
				workArea.displayStatus("Object configuration is valid");
			} catch (DataModelException ex) {
				workArea.displayStatus("");

				// Generate error message
				DMObject error = ex.getErrorObject();
				String text;
				if (error != object) {
					text = "One of the configuration item's children is not valid:";
				}
				else {
					text = "The configuration item is not valid:";
				}

				// Remove the full package stuff and leave just the class name
				String cls = error.getClass().getName();
				// This drops the package and the two characters after the last dot, as
				// findActionLookupClass does, so "...datamodel.DMRule" shows as "Rule".
				cls = cls.substring(cls.lastIndexOf('.') + 3);
				text += "\n[" + cls + "]";
				// The work area must be a JFrame here, or the cast throws ClassCastException
				// before the dialog opens.
				Dialogs.showErrorDialog((JFrame) workArea, text, ex, "Validation error");
			}
		}
	}

	/**
	 * The action which creates a new child of a certain type.
	 */
	public static class ChildCreateAction extends AbstractAction {
		/** The type of the children to be created. */
		protected Class<?> childType;

		/** Parent to be used for new object. */
		protected DMObject parent;

		/**
		 * Constructor.
		 */
		public ChildCreateAction(final Class<?> childClass, final DMObject parent) {
			this.parent = parent;
			this.childType = childClass;

			// Set up the action
			try {
				DMObject dmObject = (DMObject) childClass.newInstance();
				putValue(Action.SHORT_DESCRIPTION, "Create new " + dmObject.getCategory());
				putValue(Action.SMALL_ICON, dmObject.getNewInstanceIcon());

				// Setup the key mnemonic
				char ch = dmObject.getCategoryMnemonic();
				putValue(Action.MNEMONIC_KEY, (int) ch);
				// 11 is the length of "Create new ", so the index points into the description.
				// Category "rule" with mnemonic 'u' gives 11 + 1 = 12, the 'u' of "Create new
				// rule". A mnemonic not found in the category gives 10, the trailing space of the
				// prefix, because indexOf is case-sensitive and returns -1.
				putValue(ActionFinder.MNEMONIC_INDEX, 11 + dmObject.getCategory().indexOf(ch));
			} catch (Exception ex) {
				Dialogs.showErrorDialog("Problem with setting actions properties", ex);
			}
		}

		public void actionPerformed(final ActionEvent e) {
			WorkArea workArea = (WorkArea) getValue(ActionFinder.WORK_AREA);
			DataModel dataModel = (DataModel) getValue(ActionFinder.DATA_MODEL);
			DMObject object = (DMObject) getValue(ActionFinder.DMOBJECT);

			try {
				// Write the new child
				DMObject newChild = (DMObject) childType.newInstance();
				// The new child is marked modified and parented before the add method runs. The
				// parent field goes on the child while the add method is invoked on the DMOBJECT
				// value; findOrCreateGroupActions sets both to the same object.
				newChild.setModified(true);
				if (this.parent != null) {
					newChild.setParent(this.parent);
				}

				// We capitalize each word in the category
				String type = newChild.getCategory();
				// Each space-separated word gets an upper-case first letter and the words are
				// joined, so "rule override" becomes "RuleOverride". The target object must then
				// have a public addRuleOverride method whose parameter type is exactly childType.
				// An empty category yields just "add".
				StringBuffer sb = new StringBuffer();
				StringTokenizer tok = new StringTokenizer(type, " ");
				while (tok.hasMoreTokens()) {
					String s = tok.nextToken();
					s = Character.toUpperCase(s.charAt(0)) + s.substring(1);
					sb.append(s);
				}

				// Search for the adder method
				Method addMethod = object.getClass().getMethod("add" + sb, childType);

				// Add new child using the method found
				addMethod.invoke(object, newChild);
				// This is fired only after the add succeeded, so listeners find the child already
				// attached.
				dataModel.fireDataModelObjectAdded(object, newChild);

				// Operation successful, show a modifiable property sheet
				PropertySheetFactory.showPropertySheet(workArea, dataModel, newChild);
			} catch (Exception ex) {
				// Something happened
				Dialogs.showErrorDialog("Failed to create child", ex);
			}
		}
	}

	/**
	 * The action which duplicates a DataModel object.
	 */
	public static class DuplicateAction extends AbstractAction {
		/**
		 * Initializes a new DuplicateAction object.
		 */
		public DuplicateAction() {
			// Set the default short description
			putValue(Action.SHORT_DESCRIPTION, "Duplicate object");
			putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-dublicate-obejct.gif"));
		}

		/**
		 * Inspects a class and finds the method which adds an object of a given class to the list of children of the given class.
		 */
		public static Method findAddMethod(Class<?> parentClass, Class<?> childClass) {
			// getDeclaredMethods sees only methods declared on parentClass itself, not inherited
			// ones. It also includes non-public ones, whose later invoke fails and reaches the
			// error dialog. The parameter type must equal the child's runtime class exactly, so a
			// method taking a supertype is not matched. When several match, the first in the array
			// wins, and that array has no guaranteed order.
			Method[] methods = parentClass.getDeclaredMethods();

			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().startsWith("add")) {
					if (methods[i].getParameterTypes().length == 1) {
						if (methods[i].getParameterTypes()[0].equals(childClass)) {
							return methods[i];
						}
					}
				}
			}

			return null;
		}

		/**
		 * Inspects a class and finds the set name method which sets the name of objects if the given class.
		 */
		public static Method findSetNameMethod(Class<?> objectClass) {
			// Only a setName(String) declared on the copy's own class is found; with an inherited
			// one the copy keeps its original name.
			Method[] methods = objectClass.getDeclaredMethods();

			for (int i = 0; i < methods.length; i++) {
				if (methods[i].getName().equals("setName")) {
					if (methods[i].getParameterTypes().length == 1) {
						if (methods[i].getParameterTypes()[0].equals(String.class)) {
							return methods[i];
						}
					}
				}
			}

			return null;
		}

		/**
		 * Returns a flag which indicates whether the given DMObject can be duplicated using this action.
		 */
		public static boolean canDuplicate(DMObject object) {
			// Disable for certain objects (these have logical linked sites that really don't make sense
			// on those 'sites' (e.g. - a rule override inside a package)
			if ((object instanceof DMRuleOverride && object.getParent() instanceof DMPackageRules) || object instanceof DMService) {
				// A rule override inside package rules, and any service, is never duplicated,
				// whatever add method exists.
				return false;
			}

			// We need to be able to find the "add" method in the parent class which will allow us to
			// add the copy of this object.
			return (object.getParent() != null) && (DuplicateAction.findAddMethod(object.getParent().getClass(), object.getClass()) != null);
		}

		public void actionPerformed(final ActionEvent e) {
			WorkArea workArea = (WorkArea) getValue(ActionFinder.WORK_AREA);
			DataModel dataModel = (DataModel) getValue(ActionFinder.DATA_MODEL);
			DMObject object = (DMObject) getValue(ActionFinder.DMOBJECT);

			// The action is only able to work if we have an object to add the duplicate to
			if (object.getParent() == null) {
				return;
			}

			// We need to be able to find the "add" method in the parent class which will allow us to
			// add the copy of this object.
			Method addMethod = DuplicateAction.findAddMethod(object.getParent().getClass(), object.getClass());
			if (addMethod == null) {
				return;
			}

			DMObject copy;
			// A copy failure, like a null copy below, ends the action without a message.
			try {
				// Make a copy of the object
				copy = object.copy();
			} catch (DataModelException ex) {
				// Nothing to do...
				return;
			}

			if (copy == null) {
				return;
			}

			// Now we will try to change the name of the copy by inspecting for the setName
			// method.
			Method setNameMethod = DuplicateAction.findSetNameMethod(copy.getClass());
			try {
				if (setNameMethod != null) {
					// The copy is renamed before it is added and announced, so listeners see the
					// new name; "Disk" becomes "Copy_of_Disk".
					setNameMethod.invoke(copy, "Copy_of_" + object.getName());
				}

				// Add new copy using the method found
				addMethod.invoke(object.getParent(), copy);
				dataModel.fireDataModelObjectAdded(object.getParent(), copy);

				// Operation successful, show a modifiable property sheet for new object
				PropertySheetFactory.showPropertySheet(workArea, dataModel, copy);
			} catch (Exception ex) {
				// Something happened
				Dialogs.showErrorDialog(workArea.getDialogParent(), "Failed to duplicate object", ex, "Duplication error");
			}
		}
	}

	/**
	 * Opens the WIKI entry of a data model object in a web browser
	 */
	public static class ShowWIKIAction extends AbstractAction {
		/**
		 * Initialize a new ShowWIKIAction object.
		 */
		public ShowWIKIAction() {
			// Set the default short description
			putValue(Action.SHORT_DESCRIPTION, "Show WIKI entry");
			putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-wiki.gif"));
		}

		/**
		 * Indicates if the given DMObject is one that can be shown in the WIKI
		 */
		public static boolean canShow(DMObject object) {
			return object.canShowWIKIEntry();
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			// Using java.awt.Desktop does the trick. Should work on any platform with a browser.
			try {
				// Without desktop or browse support the action does nothing and shows no message.
				if (Desktop.isDesktopSupported()) {
					Desktop desktop = Desktop.getDesktop();
					if (desktop.isSupported(Desktop.Action.BROWSE)) {
						DMObject object = (DMObject) getValue(ActionFinder.DMOBJECT);
						// The URI is the wiki base address, the object's WIKI prefix, a "+" and
						// the name; prefix "Rule" and name "CPU" end in "Rule+CPU". Characters not
						// allowed in a URI, such as a space in the name, make the constructor
						// throw URISyntaxException, which shows the error dialog.
						URI uri = new URI(SOSSE_WIKI_ADDRESS + object.getWIKIPrefix() + "+" + object.getName());
						desktop.browse(uri);
					}
				}
			} catch (Exception ex) {
				WorkArea workArea = (WorkArea) getValue(ActionFinder.WORK_AREA);
				Dialogs.showErrorDialog(workArea.getDialogParent(), "Failed to browse to WIKI entry", ex, "Browse error");
			}
		}
	}

	/**
	 * Export action
	 */
	public static class ExportAction extends AbstractAction {
		/**
		 * Initialize an ExportAction item
		 */
		public ExportAction() {
			// Set the default short description
			putValue(Action.SHORT_DESCRIPTION, "Export item");
			putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-export.gif"));
		}

		/**
		 * Indicates if the given DMObject can be exported.
		 */
		public static boolean canExport(DMObject object) {
			return object.canExport();
		}

		@Override
		public void actionPerformed(final ActionEvent e) {
			final WorkArea workArea = (WorkArea) getValue(ActionFinder.WORK_AREA);
			try {
				// Produce an XML representation of the object
				final DMObject object = (DMObject) getValue(ActionFinder.DMOBJECT);
				if (object == null) {
					return;
				}
				// The XML is built before the chooser opens, so a toXML failure is reported before
				// the user picks a file.
				Element xml = object.toXML();

				// Get output file from user
				JFileChooser chooser = new JFileChooser();
				chooser.setFileView(Dialogs.FILE_VIEW);
				chooser.setMultiSelectionEnabled(false);
				chooser.setDialogTitle("Export to XML file");
				chooser.setDialogType(JFileChooser.SAVE_DIALOG);
				// Directories can be selected too; writing to one fails in FileWriter and shows
				// the error dialog.
				chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				chooser.setApproveButtonText("Export");
				chooser.setSelectedFile(new File(object.getName() + ".xml"));
				if (chooser.showSaveDialog(workArea.getDialogParent()) == JFileChooser.APPROVE_OPTION) {
					// Write the file
					XMLOutputter niceXMLWriter = XMLHelper.getNiceXMLWriter();
					// try-with-resources closes the writer even when output throws. FileWriter
					// writes with the platform default charset.
					try (FileWriter writer = new FileWriter(chooser.getSelectedFile())) {
						niceXMLWriter.output(xml, writer);
					}
				}
			} catch (Exception ex) {
				Dialogs.showErrorDialog(workArea.getDialogParent(), "Failed to export", ex, "Error");
			}
		}
	}

	/**
	 * Import column definitions action
	 */
	public static class ImportColumnsAction extends AbstractAction {
		/**
		 * Initialise ImportColumnsAction selection
		 */
		public ImportColumnsAction() {
			// Set the default short description
			putValue(Action.SHORT_DESCRIPTION, "Import column definitions");
			putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-import.gif"));
		}

		/**
		 * Indicates if the given DMObject can have column definitions imported.
		 */
		public static boolean canImportColumnDefinitions(DMObject object) {
			return object.canImportColumnDefinitions();
		}

		/** Remember the previous location where a file was selected. */
		private String previousLocation = "";

		public void actionPerformed(final ActionEvent e) {
			try {
				WorkArea workArea = (WorkArea) getValue(ActionFinder.WORK_AREA);
				// Let user select a file to import.
				JFileChooser fileChooser = new JFileChooser(previousLocation);
				int result = fileChooser.showOpenDialog(workArea.getDialogParent());
				if (result == JFileChooser.APPROVE_OPTION) {
					File file = fileChooser.getSelectedFile();
					// Remember current location for when the dialog is opened again.
					previousLocation = file.getParent().toString();

					// Read the full file contents.
					String contents = FileUtils.readFileContents(file.getPath());

					DMObject object = (DMObject) getValue(ActionFinder.DMOBJECT);
					object.importColumnDefinitions(contents);
				}
			} catch (Exception ex) // show any problems on a nice dialog box
			{
				WorkArea workArea = (WorkArea) getValue(ActionFinder.WORK_AREA);
				Dialogs.showErrorDialog(workArea.getDialogParent(), "Failed to import column definitions", ex, "Error");
			}
		}
	}

	/**
	 * Add missing columns action
	 */
	public static class AddMissingColumnsAction extends AbstractAction {
		/**
		 * Initialise AddMissingColumnsAction action
		 */
		public AddMissingColumnsAction() {
			// Set the default short description
			putValue(Action.SHORT_DESCRIPTION, "Add missing columns to query");
			putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-add-columns.gif"));
		}

		/**
		 * Indicates if the given DMObject can have missing column definitions added to them.
		 */
		public static boolean canAddMissingColumnDefinitions(DMObject object) {
			return object.canAddMissingColumnDefinitions();
		}

		public void actionPerformed(final ActionEvent e) {
			try {
				DMObject object = (DMObject) getValue(ActionFinder.DMOBJECT);
				object.addMissingColumnDefinitions();
			} catch (Exception ex) // show any problems on a nice dialog box
			{
				WorkArea workArea = (WorkArea) getValue(ActionFinder.WORK_AREA);
				Dialogs.showErrorDialog(workArea.getDialogParent(), "Failed to add missing column definitions", ex, "Error");
			}
		}
	}

	/**
	 * The action which deletes a given DMObject from the data model.
	 */
	public static class DeleteAction extends AbstractAction {
		/**
		 * Initialize a new DeleteAction object.
		 */
		public DeleteAction() {
			// Set the default short description

			putValue(Action.SHORT_DESCRIPTION, "Delete selected item");
			putValue(Action.MNEMONIC_KEY, KeyEvent.VK_D);
			putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-delete.gif"));

			setEnabled(false);
		}

		/**
		 * Deletes a DMPackage and its associated package rules from the DataModel.
		 */
		protected void deletePackage(final DataModel dataModel, final DMAgent agent, final DMPackage pack) {
			// Delete any package rules that reference this package

			for (DMMonitoredEntity me : dataModel.getAgent().getMonitoredEntities()) {
				// Matching package rules are collected first and removed afterwards, so
				// getPackageRules() is not changed while it is iterated. Rules match when their
				// name equals the package name, across all monitored entities of the data model's
				// agent rather than only the agent argument.
				Collection<DMPackageRules> rulesToRemove = new ArrayList<DMPackageRules>();
				for (DMPackageRules pkgRules : me.getPackageRules()) {
					if (pkgRules.getName().equals(pack.getName())) {
						rulesToRemove.add(pkgRules);

					}
				}
				for (DMPackageRules pkgRules : rulesToRemove) {
					me.removePackageRules(pkgRules);
					// Each removed rules object gets its own event; the package's own removal
					// event is fired by actionPerformed.
					dataModel.fireDataModelObjectRemoved(me, pkgRules);
				}
			}

			agent.removePackage(pack);
		}

		/**
		 * Deletes a DMProcedure and its associated references from the DataModel.
		 */
		protected void deleteProcedure(final DMPackage pkg, final DMProcedure proc) {
			// The procedure is removed before its path is read. If getDefinitionPath fails, it
			// stays removed and connection references are left unchanged.
			pkg.removeProcedure(proc);
			// Delete any connection references to the procedure.

			DefinitionPath procDefn;
			try {
				procDefn = proc.getDefinitionPath();
			} catch (DataModelException e) {
				Dialogs.showErrorDialog("Could not get definition path of procedure " + proc);
				return;
			}
			for (DMConnection pc : pkg.getConnections()) {
				// Each connection is locked while its version detection path and on-connect
				// procedures are updated.
				synchronized (pc) {
					// Update version detection procedure path if necessary.
					DefinitionPath tmpProc = pc.getVersionDetectionProcedurePath();
					if (tmpProc != null && tmpProc.equals(procDefn)) {
						pc.setVersionDetectionProcedurePath(null);
					}

					// Remove the on-connect procedures that point to the procedure.
					pc.removeOnConnectProcedure(procDefn);
				}
			}
		}

		public void actionPerformed(final ActionEvent e) {
			WorkArea workArea = (WorkArea) getValue(ActionFinder.WORK_AREA);
			DataModel dataModel = (DataModel) getValue(ActionFinder.DATA_MODEL);
			DMObject selection = (DMObject) getValue(ActionFinder.DMOBJECT);
			DMObject parent = selection.getParent();

			// Objects without a parent are not removed and fire no event.
			if (parent == null) {
				return;
			}

			if ((selection instanceof DMAlarmAction) && (parent instanceof DMAgent)) {
				((DMAgent) parent).removeAlarmAction((DMAlarmAction) selection);
			}

			else if ((selection instanceof DMCollector) && (parent instanceof DMAgent)) {
				((DMAgent) parent).removeCollector((DMCollector) selection);
			}

			else if ((selection instanceof DMService) && (parent instanceof DMAgent)) {
				Dialogs.showErrorDialog(workArea.getDialogParent(), "Deletion of services is not supported", "Delete plugin");
			}

			else if ((selection instanceof DMTechnology) && (parent instanceof DMAgent)) {
				((DMAgent) parent).removeTechnology((DMTechnology) selection);
			}

			else if ((selection instanceof DMTechnology) && (parent instanceof DMTechnology)) {
				((DMTechnology) parent).removeTechnologyChild((DMTechnology) selection);
			}

			else if ((selection instanceof DMPackage) && (parent instanceof DMAgent)) {
				deletePackage(dataModel, (DMAgent) parent, (DMPackage) selection);
			}

			else if ((selection instanceof DMMonitoredEntity) && (parent instanceof DMAgent)) {
				((DMAgent) parent).removeMonitoredEntity((DMMonitoredEntity) selection);
			}

			else if ((selection instanceof DMTemplate)) {
				((DMAgent) parent).removeTemplate((DMTemplate) selection);
			}

			else if ((selection instanceof DMProduct)) {
				((DMAgent) parent).removeProduct((DMProduct) selection);
			}

			else if ((selection instanceof DMProcedure) && (parent instanceof DMPackage)) {
				deleteProcedure((DMPackage) parent, (DMProcedure) selection);
			}

			else if ((selection instanceof DMQuery) && (parent instanceof DMProcedure)) {
				((DMProcedure) parent).removeQuery((DMQuery) selection);
			}

			else if ((selection instanceof DMOutage) && (parent instanceof DMMonitoredEntity)) {
				((DMMonitoredEntity) parent).removeOutage((DMOutage) selection);
			}

			else if ((selection instanceof DMAction) && (parent instanceof DMRuleOverride)) {
				((DMRuleOverride) parent).removeAction((DMAction) selection);
			}

			else if ((selection instanceof DMPackageRules) && (parent instanceof DMMonitoredEntity)) {
				((DMMonitoredEntity) parent).removePackageRules((DMPackageRules) selection);
			}

			else if ((selection instanceof DMRule) && (parent instanceof DMPackage)) {
				((DMPackage) parent).removeRule((DMRule) selection, dataModel);
			}

			else if ((selection instanceof DMConnection) && (parent instanceof DMPackage)) {
				((DMPackage) parent).removeConnection((DMConnection) selection);
			}

			// Fire an event just to tell the display that things have changed
			dataModel.fireDataModelObjectRemoved(parent, selection);
		}
	}

	/** Key to be used in a map of actions. */
	private static class Key {
		/** Pre-calculated hash code. */
		protected int hash;

		/** The parts of the key. */
		protected Object first;
		protected Object second;

		public Key(Object first, Object second) {
			// The hash codes are combined with XOR, so Key(a, b) and Key(b, a) hash alike and two
			// equal hash codes give 0; for example 6 ^ 3 is 5. Both arguments must be non-null.
			hash = first.hashCode() ^ second.hashCode();
			this.first = first;
			this.second = second;
		}

		public int hashCode() {
			return hash;
		}

		public boolean equals(Object o) {
			if (!(o instanceof Key)) {
				return false;
			}
			Key k = (Key) o;
			return first.equals(k.first) && second.equals(k.second);
		}
	}

	/**
	 * Given a full class name for a data model object it will find the action lookup class, if it exists. The lookup class is expected to be in
	 * this package and to be named after the data model class, without its two-character prefix, followed by "Actions".
	 */
	private static Class<?> findActionLookupClass(final String fullClassName) {
		// Build full name of action lookup class based on the data model object name
		String className = "com.raldaro.adk.aardvark.ui.actions." + fullClassName.substring(fullClassName.lastIndexOf('.') + 3) + "Actions";
		// The class name keeps what follows the last dot minus its first two characters, so
		// "com.raldaro.adk.aardvark.datamodel.DMPackage" looks for
		// "com.raldaro.adk.aardvark.ui.actions.PackageActions". A name with no dot loses its first
		// two characters. A simple name shorter than two characters throws
		// StringIndexOutOfBoundsException above this try, so that exception reaches the caller.
		// Any other lookup failure, including a missing class, returns null.
		try {
			return Class.forName(className);
		} catch (Exception ex) {
			return null;
		}
	}
}

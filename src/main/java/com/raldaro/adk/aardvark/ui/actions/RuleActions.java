/*
 * Adds a procedure-call action to a rule override. The new DMAction is parented to the override,
 * takes the override's default execute mode, is marked modified and attached. An object-added
 * event then fires, and the action opens in a property sheet.
 */
package com.raldaro.adk.aardvark.ui.actions;

import com.raldaro.adk.aardvark.datamodel.DMAction;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMRuleOverride;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.aardvark.ui.editors.PropertySheetFactory;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class RuleActions
{
	public static List<Action> createActions()
	{
		List<Action> ret = new ArrayList<>();

		ret.add(new NewActionAction());
		return ret;
	}

	public static class NewActionAction extends AbstractAction
	{
		public NewActionAction()
		{
			putValue(SHORT_DESCRIPTION, "Create new procedure call action");
			putValue(SMALL_ICON, ImageFinder.getImage("adk-icn-new-rule-action.gif"));
			putValue(MNEMONIC_KEY, (int)'a');
		}

		public void actionPerformed(ActionEvent e)
		{
			WorkArea workArea = (WorkArea)getValue("WorkArea");
			DataModel dataModel = (DataModel)getValue("DataModel");
			DMObject object = (DMObject)getValue("DMObject");
			// Objects of any other type are ignored, so the work area and data model are then not
			// used.
			if(object instanceof DMRuleOverride)
			{
				DMAction action = new DMAction();
				action.setParent(object);
				// The new action starts with the override's default execute mode rather than a
				// mode of its own.
				action.setExecuteMode(((DMRuleOverride)object).getDefaultExecuteMode());
				action.setModified(true);
				((DMRuleOverride)object).addAction(action);
				// Listeners are told only after the action is attached to the override, so they
				// see it already in place.
				dataModel.fireDataModelObjectAdded(object, action);

				PropertySheetFactory.showPropertySheet(workArea, dataModel, action);
			}
		}
	}
}

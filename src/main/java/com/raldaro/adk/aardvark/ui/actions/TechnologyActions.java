/*
 * Creates a new technology under the object the action was fired on: directly under an agent, or
 * as a child of an existing technology, so technologies can nest. Both branches set the parent,
 * mark the object modified, attach it, fire an object-added event with the parent and then open a
 * property sheet. They differ only in the add method called on the parent.
 */
package com.raldaro.adk.aardvark.ui.actions;

import com.raldaro.adk.aardvark.datamodel.DMAgent;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMTechnology;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.aardvark.ui.editors.PropertySheetFactory;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class TechnologyActions
{
	public static List<Action> createActions()
	{
		List<Action> ret = new ArrayList<>();

                ret.add(new NewTechnologyAction());
		return ret;
	}

	public static class NewTechnologyAction extends AbstractAction
	{
		public NewTechnologyAction()
		{
			putValue(SHORT_DESCRIPTION, "Create new technology");
                        putValue(SMALL_ICON, ImageFinder.getImage("adk-icn-technology.gif"));
                        putValue(MNEMONIC_KEY, (int)'t');
		}

		public void actionPerformed(ActionEvent e)
		{
			WorkArea workArea = (WorkArea)getValue("WorkArea");
			DataModel dataModel = (DataModel)getValue("DataModel");
			DMObject object = (DMObject)getValue("DMObject");
			// Example: firing on an agent adds a top-level technology; firing again on that
			// technology adds a child under it; firing on any other object does nothing.
			if(object instanceof DMAgent)
			{
                                DMTechnology technology = new DMTechnology();
                                technology.setParent(object);
				technology.setModified(true);
                                ((DMAgent)object).addTechnology(technology);
				dataModel.fireDataModelObjectAdded(object, technology);

                                PropertySheetFactory.showPropertySheet(workArea, dataModel, technology);
			} else if(object instanceof DMTechnology)
                        {
                                DMTechnology technology = new DMTechnology();
                                technology.setParent(object);
				technology.setModified(true);
                                ((DMTechnology)object).addTechnologyChild(technology);
				dataModel.fireDataModelObjectAdded(object, technology);

                                PropertySheetFactory.showPropertySheet(workArea, dataModel, technology);
                        }
		}
	}
}

/*
 * Holds actions for rules under a package-rules node, where a package rule can be overridden and
 * an override removed again. createActions returns an empty immutable list, so neither action is
 * part of that list. Edit either opens an existing override's property sheet or copies a package
 * rule into a new override under the node stored as "DMObjectParent"; restore removes an override
 * from its package-rules parent and fires the removal event.
 */
package com.raldaro.adk.aardvark.ui.actions;

import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DMPackageRules;
import com.raldaro.adk.aardvark.datamodel.DMRule;
import com.raldaro.adk.aardvark.datamodel.DMRuleOverride;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.datamodel.DataModelException;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.aardvark.ui.editors.PropertySheetFactory;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;

import java.awt.event.ActionEvent;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class PackageRulesActions
{
    public static List<Action> createActions()
    {
        // The list is immutable, so a caller that tries to add to it gets an
        // UnsupportedOperationException.
        return Collections.emptyList();
    }

    public static class EditRuleAction extends AbstractAction
    {
        public EditRuleAction()
        {
            putValue(Action.SHORT_DESCRIPTION, "Edit rule");
            putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-rule-generic.gif"));
            putValue(Action.MNEMONIC_KEY, new Integer('u'));
        }

        public void actionPerformed(ActionEvent e)
        {
            WorkArea workArea = (WorkArea)getValue("WorkArea");
            DataModel dataModel = (DataModel)getValue("DataModel");
            DMObject object = (DMObject)getValue("DMObject");
            // The parent comes from a separate property; in the copy case it must be a
            // DMPackageRules, because it is cast to one without a check.
            DMObject parent = (DMObject)getValue("DMObjectParent");

            // An override already under a package-rules node is only opened for editing; nothing
            // is copied.
            if ((object instanceof DMRuleOverride && object.getParent() instanceof DMPackageRules))
            {
                PropertySheetFactory.showPropertySheet(workArea, dataModel, object);
            }
            else
            if ((object instanceof DMRule && object.getParent() instanceof DMPackage))
            {
                try
                {
                    // If copyOverride throws DataModelException, nothing is attached and the error
                    // dialog is titled with the rule's text.
                    DMRuleOverride rule = ((DMRule)object).copyOverride();
                    rule.setParent(parent);
                    rule.setModified(true);
                    ((DMPackageRules)parent).addRule(rule);
   
                    // The event names the package-rules node as parent, not the package the rule
                    // came from.
                    dataModel.fireDataModelObjectAdded(parent, rule);
                    PropertySheetFactory.showPropertySheet(workArea, dataModel, rule);
                }
                catch (DataModelException ex)
                {
                    Dialogs.showErrorDialog(object.toString(), ex);
                }
            }
        }
    }

    public static class RestoreRuleAction extends AbstractAction
    {
        public RestoreRuleAction()
        {
            putValue(Action.SHORT_DESCRIPTION, "Restore rule");
            putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-rule-generic.gif"));
            putValue(Action.MNEMONIC_KEY, new Integer('u'));
        }

        public void actionPerformed(ActionEvent e)
        {
            DataModel dataModel = (DataModel)getValue("DataModel");
            DMObject object = (DMObject)getValue("DMObject");           

            // Only overrides under a package-rules node can be restored; this removes the override
            // and does not touch the package's own rule.
            if ((object instanceof DMRuleOverride && object.getParent() instanceof DMPackageRules))
            {
                DMPackageRules parent = (DMPackageRules)object.getParent();
                parent.removeRule((DMRuleOverride)object);
                // The removal event is fired after the override has left its parent.
                dataModel.fireDataModelObjectRemoved(parent, object);
            }
        }
    }
}

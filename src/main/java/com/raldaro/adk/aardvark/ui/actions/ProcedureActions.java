/*
 * Builds the Swing actions offered for a procedure object: creating a query under it, and opening
 * a subscription or execution dialog against a monitored entity. Each action finds its context
 * through the "WorkArea", "DataModel" and "DMObject" values stored on it, and does nothing unless
 * that object is a procedure. getSubActions lists one action per monitored entity whose package
 * matches the procedure, sorted by name and headed by an entry for the entity used most recently.
 * That entity is kept in a static field that the subscribe and execute actions set after loading
 * their panel, and that resetLatestME clears.
 */
package com.raldaro.adk.aardvark.ui.actions;

import com.raldaro.adk.aardvark.datamodel.DMColumn;
import com.raldaro.adk.aardvark.datamodel.DMMonitoredEntity;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMOutputColumn;
import com.raldaro.adk.aardvark.datamodel.DMProcedure;
import com.raldaro.adk.aardvark.datamodel.DMQuery;
import com.raldaro.adk.aardvark.datamodel.DMResultExpression;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.ProcedureExecutionPanel;
import com.raldaro.adk.aardvark.ui.SubscriptionPanel;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.aardvark.ui.editors.PropertySheetFactory;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class ProcedureActions
{
	/**
	 * The three labels are matched with equals in getSubActions, so each index picks one branch; a
	 * category string that differs in any character gets an empty list.
	 */
	public final static String[] SUB_ACTION_CATEGORIES = {"Create subscription against ...", "Execute procedure against ...", "Execute procedure against most recent"};

	/**
	 * Shared by every subscribe and execute action of any procedure; it stays null until one of
	 * them loads a procedure, and goes back to null through resetLatestME.
	 */
	private static DMMonitoredEntity latestMe;

	public static void resetLatestME()
	{
		latestMe = null;
	}

	public static String[] getSubActionCategories()
	{
		return SUB_ACTION_CATEGORIES;
	}

	/**
	 * Only SimpleQueryAction is listed here; NewQueryAction has the same description, icon and
	 * mnemonic but is not added.
	 */
	public static List<Action> createActions()
	{
		List<Action> ret = new ArrayList<>();
		ret.add(new SimpleQueryAction());
		return ret;
	}

	public static List<Action> getSubActions(String category, DMObject parent, DataModel dataModel)
	{
		List<Action> ret = new ArrayList<>();
		// The agent's collection is copied into a new list, so the sort below reorders only this
		// copy.
		List<DMMonitoredEntity> monitoredEntities = new ArrayList<>(dataModel.getAgent().getMonitoredEntities());
		// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because upper-case
		// letters come first.
		Collections.sort(monitoredEntities, new Comparator<DMMonitoredEntity>()
		{
			@Override
			public int compare(DMMonitoredEntity dmME1, DMMonitoredEntity dmMe2)
			{
				return dmME1.getName().compareTo(dmMe2.getName());
			}
		});

		// For the first two categories parent must be a DMProcedure, since its package is read
		// through a cast; the third category never touches parent.
		if(SUB_ACTION_CATEGORIES[0].equals(category))
		{
			// The most recent entity goes first and is tagged with the key "main"; the same entity
			// may appear again in the sorted list below.
			if(latestMe != null)
			{
				SubscribeProcedureAction subscribeProcedureAction = new SubscribeProcedureAction(latestMe, true);
				subscribeProcedureAction.putValue("main", "true");
				ret.add(subscribeProcedureAction);
			}

			for(DMMonitoredEntity me : monitoredEntities)
			{
				//There can be multiple mes referencing the same server so only list those that
				//reference the package that the current procedure lives within
				if(dataModel.willRunInPackage(me, ((DMProcedure)parent).getPackage()))
				{
					ret.add(new SubscribeProcedureAction(me, true));
				}

			}
		} else if(SUB_ACTION_CATEGORIES[1].equals(category))
		{
			if(latestMe != null)
			{
				// The "Most recent : " prefix sets this entry's description apart from the
				// per-entity entries, which pass an empty prefix.
				ExecuteProcedureAction executeProcedureAction = new ExecuteProcedureAction(latestMe, true, "Most recent : ");
				executeProcedureAction.putValue("main", "true");
				ret.add(executeProcedureAction);
			}

			for(DMMonitoredEntity me : monitoredEntities)
			{
				//There can be multiple mes referencing the same server so only list those that
				//reference the package that the current procedure lives within
				if(dataModel.willRunInPackage(me, ((DMProcedure)parent).getPackage()))
				{
					ret.add(new ExecuteProcedureAction(me, true, ""));
				}

			}
		} else if(SUB_ACTION_CATEGORIES[2].equals(category))
		{
			// This category yields at most one action, and an empty list when nothing has been
			// loaded yet.
			if(latestMe != null)
			{
				ExecuteProcedureAction executeProcedureAction = new ExecuteProcedureAction(latestMe, true, "Most recent : ");
				executeProcedureAction.putValue("main", "true");
				ret.add(executeProcedureAction);
			}
		}
		return ret;
	}

	public static List<Action> getGroupSubActions(String category, DMObject parent, DataModel dataModel)
	{
		return new ArrayList<>();
	}

	/**
	 * Seeds the new query from the procedure's result columns, so it starts with one output column
	 * and one result expression per column.
	 */
	public static class SimpleQueryAction extends AbstractAction
	{
		public SimpleQueryAction()
		{
			putValue(SHORT_DESCRIPTION, "Create new query");
			putValue(SMALL_ICON, ImageFinder.getImage("adk-icn-new-query.gif"));
			putValue(MNEMONIC_KEY, (int)'q');
		}

		public void actionPerformed(ActionEvent e)
		{
			WorkArea workArea = (WorkArea)getValue("WorkArea");
			DataModel dataModel = (DataModel)getValue("DataModel");
			DMObject object = (DMObject)getValue("DMObject");
			if(object instanceof DMProcedure)
			{
				DMProcedure proc = (DMProcedure)object;
				DMQuery query = new DMQuery();
				query.setParent(proc);
				// Example: result columns "cpu" and "mem" give output columns "cpu" and "mem" with
				// the same data types, plus result expressions named "cpu" and "mem" whose
				// expression text is the column name itself. With no result columns the query
				// starts empty.
				for(DMColumn col : proc.getResultColumns())
				{
					//Provide a default output column and corresponding result expression for each result column defined in the proc
					DMOutputColumn out = new DMOutputColumn();
					out.setNameWithoutException(col.getText());
					out.setDataType(col.getDataType());
					query.addCommandOutputColumn(out);
					DMResultExpression exp = new DMResultExpression();
					exp.setNameWithoutException(col.getText());
					exp.setExpression(col.getText());
                    query.addResultExpression(exp);
				}

				// The query is marked modified and attached before the added event fires, so
				// listeners see it already under the procedure.
				query.setModified(true);
				proc.addQuery(query);
				dataModel.fireDataModelObjectAdded(object, query);

				PropertySheetFactory.showPropertySheet(workArea, dataModel, query);
			}
		}
	}

	/**
	 * Unlike SimpleQueryAction, the query starts with no output columns or result expressions.
	 */
	public static class NewQueryAction extends AbstractAction
	{
		public NewQueryAction()
		{
			putValue(SHORT_DESCRIPTION, "Create new query");
			putValue(SMALL_ICON, ImageFinder.getImage("adk-icn-new-query.gif"));
			putValue(MNEMONIC_KEY, (int)'q');
		}

		public void actionPerformed(ActionEvent e)
		{
			WorkArea workArea = (WorkArea)getValue("WorkArea");
			DataModel dataModel = (DataModel)getValue("DataModel");
			DMObject object = (DMObject)getValue("DMObject");
			if(object instanceof DMProcedure)
			{
				DMQuery query = new DMQuery();
				query.setParent(object);
				query.setModified(true);
				((DMProcedure)object).addQuery(query);
				dataModel.fireDataModelObjectAdded(object, query);

				PropertySheetFactory.showPropertySheet(workArea, dataModel, query);
			}
		}
	}

	public static class SubscribeProcedureAction extends AbstractAction
	{
		protected DMMonitoredEntity me;

		/**
		 * Every caller in this class passes true for enable, so none of them adds the " ( package
		 * not referenced )" suffix. The "ME" value exposes the target entity to anything reading
		 * the action's values.
		 */
		public SubscribeProcedureAction(DMMonitoredEntity pMe, boolean enable)
		{
			me = pMe;
			putValue(SHORT_DESCRIPTION, pMe.getName() + (enable ? "" : " ( package not referenced )"));
			putValue(SMALL_ICON, ImageFinder.getImage("adk-icn-c-obejcts-generic.gif"));
			putValue("ME", me);
		}

		public void actionPerformed(ActionEvent e)
		{
			WorkArea workArea = (WorkArea)getValue("WorkArea");
			DataModel dataModel = (DataModel)getValue("DataModel");
			DMObject object = (DMObject)getValue("DMObject");

			if(object instanceof DMProcedure)
			{
				// A procedure with changes not yet uploaded is refused with an error dialog, and
				// latestMe is left unchanged.
				if(dataModel.anyModificationsMade(object))
				{
					Dialogs.showErrorDialog(workArea.getDialogParent(), "Configuration must be uploaded before executing a modified procedure.", "Config not uploaded");
					return;
				}
				// The panel is shown, then initialised, then given the procedure and entity;
				// latestMe changes only after loadProcedure returns.
				SubscriptionPanel mp = new SubscriptionPanel(workArea, dataModel);
				workArea.displayDialog(mp, null, "Data Subscription");
				mp.init();
				mp.loadProcedure((DMProcedure)object, me);
				latestMe = me;
			}
		}
	}

	public static class ExecuteProcedureAction extends AbstractAction
	{
		protected DMMonitoredEntity me;

		public ExecuteProcedureAction(DMMonitoredEntity pMe, boolean enable, String prefix)
		{
			me = pMe;
			putValue(SHORT_DESCRIPTION, prefix + pMe.getName() + (enable ? "" : " ( package not referenced )"));
			putValue(SMALL_ICON, ImageFinder.getImage("adk-icn-c-obejcts-generic.gif"));
			putValue("ME", me);
		}

		public void actionPerformed(ActionEvent e)
		{
			WorkArea workArea = (WorkArea)getValue("WorkArea");
			DataModel dataModel = (DataModel)getValue("DataModel");
			DMObject object = (DMObject)getValue("DMObject");



			if(object instanceof DMProcedure)
			{
				// Same guard as the subscribe action: modified procedures are refused and latestMe
				// keeps its old value.
				if(dataModel.anyModificationsMade(object))
				{
					Dialogs.showErrorDialog(workArea.getDialogParent(), "Configuration must be uploaded before executing a modified procedure.", "Config not uploaded");
					return;
				}
        // The argument order differs from SubscriptionPanel, which takes the work area first.
        ProcedureExecutionPanel p = new ProcedureExecutionPanel(dataModel, workArea);
				workArea.displayDialog(p, null, "Execute Procedure");
				p.init();
        p.loadProcedure((DMProcedure)object, me);
        latestMe = me;
			}

		}
	}
}

/*
 * Supplies Swing actions that run on a selected package node: creating a connection, procedure or
 * rule, opening the procedure creator, and importing a procedure or rule from an XML file. Each
 * action reads the work area, data model and selected object from its own property map under
 * "WorkArea", "DataModel" and "DMObject", and acts only when that object is a DMPackage. The
 * create actions build a child marked as modified, attach it to the package, fire the object-added
 * event and then open its property sheet. The import action parses a persisted definition,
 * rebuilds it under the package's definition path, asks before replacing a child of the same name,
 * and reports any failure in an error dialog. The sub-action hooks return no categories and no
 * actions.
 */
package com.raldaro.adk.aardvark.ui.actions;

import com.raldaro.adk.aardvark.datamodel.DMConnection;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DMProcedure;
import com.raldaro.adk.aardvark.datamodel.DMRule;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.aardvark.ui.editors.ProcedureCreator;
import com.raldaro.adk.aardvark.ui.editors.PropertySheetFactory;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.component.QueryConfiguration;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.xml.SimpleXMLUtils;
import com.raldaro.adk.util.xml.XMLHelper;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;

import org.jdom.Element;

public class PackageActions
{
    /**
     * Empty, so getSubActionCategories reports no categories; the same array instance goes to
     * every caller.
     */
    protected final static String[] SUB_ACTION_CATEGORIES =
    {
    };

    public static String [] getSubActionCategories()
    {
        return SUB_ACTION_CATEGORIES;
    }

    /**
     * Ignores all three arguments and returns a new empty list on each call.
     */
    public static List<Action> getSubActions(String categoryName, DMObject parent, DataModel dataModel)
    {
        return new ArrayList<Action>();
    }

    /**
     * Creates new action instances on each call, in this order: connection, procedure, procedure
     * creator, import, rule.
     */
    public static List<Action> createActions()
    {
        List<Action> ret = new ArrayList<Action>();

        ret.add(new NewConnectionAction());
        ret.add(new NewProcedureAction());
        ret.add(new ProcedureCreatorAction());
        ret.add(new ImportItemAction());
        ret.add(new NewRuleAction());

        return ret;
    }


    public static class NewConnectionAction extends AbstractAction
    {
        public NewConnectionAction()
        {
            putValue(Action.SHORT_DESCRIPTION, "Create new connection");
            putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-new-connection.gif"));
            putValue(Action.MNEMONIC_KEY, new Integer('c'));
        }

        public void actionPerformed(ActionEvent e)
        {
            // Context values are cast without checks; any selection other than a DMPackage makes
            // the action do nothing.
            WorkArea workArea = (WorkArea)getValue("WorkArea");
            DataModel dataModel = (DataModel)getValue("DataModel");
            DMObject object = (DMObject)getValue("DMObject");

            if (object instanceof DMPackage)
            {
                DMConnection conn = new DMConnection();
                conn.setParent(object);
                conn.setModified(true);
                ((DMPackage)object).addConnection(conn);

                // Announced before the property sheet opens so listeners see the connection before
                // its editor.
                dataModel.fireDataModelObjectAdded(object, conn);
                PropertySheetFactory.showPropertySheet(workArea, dataModel, conn);
            }
        }
    }


    public static class NewProcedureAction extends AbstractAction
    {
        public NewProcedureAction()
        {
            putValue(Action.SHORT_DESCRIPTION, "Create new procedure");
            putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-new-proc.gif"));
            putValue(Action.MNEMONIC_KEY, new Integer('p'));
        }

        public void actionPerformed(ActionEvent e)
        {
            WorkArea workArea = (WorkArea)getValue("WorkArea");
            DataModel dataModel = (DataModel)getValue("DataModel");
            DMObject object = (DMObject)getValue("DMObject");

            // Same steps as connection creation: parent, modified flag, add to the package, event,
            // then property sheet.
            if (object instanceof DMPackage)
            {
                DMProcedure proc = new DMProcedure();
                proc.setParent(object);
                proc.setModified(true);
                ((DMPackage)object).addProcedure(proc);

                dataModel.fireDataModelObjectAdded(object, proc);
                PropertySheetFactory.showPropertySheet(workArea, dataModel, proc);
            }
        }
    }


    public static class ProcedureCreatorAction extends AbstractAction
    {
        public ProcedureCreatorAction()
        {
            putValue(Action.SHORT_DESCRIPTION, "Create procedure by execution");
            putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-new-proc-from-exec.gif"));
            putValue(Action.MNEMONIC_KEY, new Integer('x'));
        }

        public void actionPerformed(ActionEvent e)
        {
            WorkArea workArea = (WorkArea)getValue("WorkArea");
            DataModel dataModel = (DataModel)getValue("DataModel");
            DMObject object = (DMObject)getValue("DMObject");

            // The procedure creator receives the package itself and does the rest; this action
            // only shows it.
            if (object instanceof DMPackage) 
            {
            	ProcedureCreator procedureCreator = new ProcedureCreator(workArea, dataModel, object);
            	procedureCreator.setVisible(true);
            }
        }
    }


    public static class ImportItemAction extends AbstractAction
    {
        public ImportItemAction()
        {
            putValue(Action.SHORT_DESCRIPTION, "Import an item from XML");
            putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-new-proc-from-exec.gif"));
            putValue(Action.MNEMONIC_KEY, new Integer('f'));
        }

        public void actionPerformed(ActionEvent e)
        {
            WorkArea workArea = (WorkArea)getValue("WorkArea");
            DataModel dataModel = (DataModel)getValue("DataModel");
            DMObject object = (DMObject)getValue("DMObject");

            if (object instanceof DMPackage) 
            {
				JFileChooser chooser = new JFileChooser();
				// Files and directories are both selectable, and only one item can be chosen.
				chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
				chooser.setFileView(Dialogs.FILE_VIEW);
				chooser.setMultiSelectionEnabled(false);
				chooser.setDialogTitle("Import item from XML file");
				
				// Any result other than approval, such as cancel, ends the action with no change.
				int rc = chooser.showOpenDialog(workArea.getDialogParent());
				if( rc == JFileChooser.APPROVE_OPTION )
				{
					// Every exception from reading, parsing, mapping or adding is caught below and
					// shown as one import-failure dialog.
					try
					{
						DMPackage dmPackage =  (DMPackage) object; 
		
						// The whole file is read into a string, parsed to a root element and then
						// mapped onto a PersistentDefinition by the simple XML binding.
						Element xml = XMLHelper.parse(FileUtils.readFileContents(chooser.getSelectedFile().toString()));
		
						PersistentDefinition persistentDefinition = SimpleXMLUtils.fromXML(xml, PersistentDefinition.class);
						
						// The name from the file's definition path is the key for finding an
						// existing procedure or rule of the same name.
						String name = persistentDefinition.getDefinitionPath().getDefinitionName();
						// Builds a definition that keeps the file's definition type, name, display
						// name and components but sits under this package's definition path.
						PersistentDefinition definition = new PersistentDefinition(dmPackage.getDefinitionPath(),
								persistentDefinition.getDefinitionPath().getDefinitionType(), persistentDefinition.getName());
						definition.setDisplayName(persistentDefinition.getDisplayName());
						// Each component of the file's definition is carried over into the rebuilt
						// definition.
						for (Component component : persistentDefinition.getComponents())
						{
							definition.setComponent(component);
						}
						
						// add becomes true only when no child has this name or the user agrees to
						// replace it; declining leaves the package unchanged.
						boolean add = false;
						// Only procedure and rule types are handled; every other definition type
						// shows an error and adds nothing.
						switch( persistentDefinition.getDefinitionPath().getDefinitionType() )
						{
							case PROCEDURE:
							{
								if( dmPackage.findProcedure( name ) == null )
								{
									add = true;
								}
								else
								if( Dialogs.showQuestionDialog(workArea.getDialogParent(), "Replace procedure", "Replace procedure " + name + "?", true) )
								{
									// The existing procedure is removed before the new one is
									// added, so the import does not leave two procedures with that
									// name.
									dmPackage.removeProcedure( dmPackage.findProcedure( name ) );
									add = true;
								}
								
								if( add )
								{
									DefinitionPath packageTechnologyPath = dmPackage.getTechnology();
									
									// Queries whose technology differs from the package's are re-created
									// with the package's technology.
									ProcedureContentComponent pcc = (ProcedureContentComponent)persistentDefinition.getComponent(ComponentType.PROCEDURE_CONTENT);
									 
									// Collects only re-created queries; queries already on the
									// package technology are not put in this list.
									List<QueryConfiguration> queries = new ArrayList<QueryConfiguration>();
									TechnologyComponent techComp = new TechnologyComponent(packageTechnologyPath);
									for( QueryConfiguration queryConfiguration : pcc.getQueries() )
									{
										// Example: with the package on technology T and queries on
										// T and U, only the U query is re-created, using a
										// TechnologyComponent for T.
										if( !queryConfiguration.getTechnology().equals( packageTechnologyPath ) )
										{
											queries.add( new QueryConfiguration( queryConfiguration, techComp ) );
										}
									}
									
									// When every query already matches, the list stays empty and
									// the definition keeps the procedure content copied from the
									// file.
									if(!queries.isEmpty())
									{
										definition.setComponent(new ProcedureContentComponent(pcc, queries));
									}
									
									// Built from the rebuilt definition, so the procedure carries
									// this package's definition path rather than the one in the
									// file.
									DMProcedure dmProcedure = new DMProcedure(definition);
									dmPackage.addProcedure( dmProcedure );
				                    dataModel.fireDataModelObjectAdded(object, dmProcedure);
				                    PropertySheetFactory.showPropertySheet(workArea, dataModel, dmProcedure);
								}
								break;
							}
							
							case RULE:
							{
								if( dmPackage.findRule( name ) == null )
								{
									add = true;
								}
								else
								if( Dialogs.showQuestionDialog(workArea.getDialogParent(), "Replace Rule", "Replace rule " + name + "?", true) )
								{
									// Unlike procedure removal, rule removal is also given the
									// data model.
									dmPackage.removeRule( dmPackage.findRule( name ), dataModel );
									add = true;
								}
								
								if( add )
								{
									// Rules are added from the rebuilt definition as is, with no
									// technology adjustment.
									DMRule dmRule = new DMRule(definition);
									dmPackage.addRule(dmRule);
				                    dataModel.fireDataModelObjectAdded(object, dmRule);
				                    PropertySheetFactory.showPropertySheet(workArea, dataModel, dmRule);
								}							
								break;
							}
							
							default:
							{
		                        Dialogs.showErrorDialog(workArea.getDialogParent(), "Cannot import a type of " + persistentDefinition.getDefinitionPath().getDefinitionType(), "Error");
								break;
							}
						}
					}
					catch (Exception ex)
					{
						// The caught exception is handed to the dialog together with the message.
						Dialogs.showErrorDialog(workArea.getDialogParent(), "Failed to import", ex, "Error");
					}						
				}
			}
		}
	}

    public static class NewRuleAction extends AbstractAction
    {
        public NewRuleAction()
        {
            putValue(Action.SHORT_DESCRIPTION, "Create new rule");
            putValue(Action.SMALL_ICON, ImageFinder.getImage("adk-icn-new-rule.gif"));
            putValue(Action.MNEMONIC_KEY, new Integer('u'));
        }

        public void actionPerformed(ActionEvent e)
        {
            WorkArea workArea = (WorkArea)getValue("WorkArea");
            DataModel dataModel = (DataModel)getValue("DataModel");
            DMObject object = (DMObject)getValue("DMObject");

            // Same steps as the other create actions, adding a blank rule to the package.
            if (object instanceof DMPackage)
            {
                DMRule rule = new DMRule();
                rule.setParent(object);
                rule.setModified(true);
                ((DMPackage)object).addRule(rule);

                dataModel.fireDataModelObjectAdded(object, rule);
                PropertySheetFactory.showPropertySheet(workArea, dataModel, rule);
            }
        }
    }
}

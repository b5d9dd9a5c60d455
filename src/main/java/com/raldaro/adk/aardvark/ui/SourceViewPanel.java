package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.aardvark.ui.swing.XMLView;
import com.raldaro.adk.configuration.definition.Definition;
import com.raldaro.adk.configuration.definition.DefinitionProvider;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.SimpleXMLUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jdom.input.SAXBuilder;

/**
 * Class which shows the XML source for an object and lets manual changes be applied
 */
public class SourceViewPanel extends WorkAreaPanel implements WorkArea.ClosureVetoable,
	DocumentListener
{
	/**
	 * The logger for this class
	 */
	protected static final Log log = new Log(SourceViewPanel.class.getName());

	/**
	 * Maintains a pointer to the workArea
	 */
	protected WorkArea workArea;

	/**
	 * Maintains a pointer to the dataModel
	 */
	protected DataModel dataModel;

	/**
	 * The object being edited
	 */
	protected DMObject source;

	/**
	 * The list of actions
	 */
	protected List<Action> actionList = new ArrayList<Action>();

	/**
	 * An XML parser
	 */
	protected SAXBuilder parser;

	/**
	 * A label to show the object short text
	 */
	protected JLabel lblFileName = new JLabel();

	/**
	 * XML view
	 */
	protected XMLView view = new XMLView();

	/**
	 * Constructor
	 * 
	 * @param workArea
	 *            The work area to which this panel belongs
	 * @param dataModel
	 *            the data model.
	 */
	public SourceViewPanel(WorkArea workArea, DataModel dataModel)
	{
		this.workArea = workArea;
		this.dataModel = dataModel;

		// Field initialisers run before this body, so both actions already exist here;
		// getPanelActions returns them in this order, refresh first.
		actionList.add(refreshAction);
		actionList.add(applyAction);

		initUI();
	}

	/**
	 * Sets the object which this panel is to view or edit.
	 * 
	 * @param source
	 *            The source object.
	 */
	public void setView(DMObject source)
	{
		this.source = source;
		lblFileName.setText("XML fragment for " + source.getShortText());

		String sourceXML = null;
		try
		{
			Definition defn = source.toPersistentDefinition();
			sourceXML = SimpleXMLUtils.toString(defn);
		}
		catch (Exception e)
		{
			String errMsg = "Failed to get XML for: " + source;
			log.error(errMsg, e);
			Dialogs.showErrorDialog(workArea.getDialogParent(), errMsg, e, "XML Source");
		}

		// If building the XML failed, sourceXML is still null here and the error has already been
		// logged and shown.
		view.setText(sourceXML);
		// Called after setText so the freshly loaded text counts as unedited and canClose does not
		// prompt.
		view.clearDocumentChanged();
	}

	/**
	 * Asks the user before closing when manual changes have not been applied
	 */
	public boolean canClose()
	{
		// Closing is vetoed only when the text was edited and the user declines to discard the
		// edits.
		if (!view.hasDocumentChanged())
			return true;

		if (!Dialogs.showQuestionDialog(
			this,
			"The current configuration has been edited manually, and the\nchanges will be lost unless they are applied.\n" +
				"Move away and lose those changes?",
			"Manual configuration changes"))
			return false;

		return true;
	}

	/**
	 * Initialises the UI
	 */
	protected void initUI()
	{
		this.setLayout(new BorderLayout());
		this.add(view);
		this.add(lblFileName, BorderLayout.NORTH);
		
		// Every edit, insert, remove or attribute change clears the status bar text.
		view.getEditor().getDocument().addDocumentListener(this);
		lblFileName.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
	}

	public void insertUpdate(DocumentEvent e)
	{
		docChange();
	}

	public void removeUpdate(DocumentEvent e)
	{
		docChange();
	}

	public void changedUpdate(DocumentEvent e)
	{
		docChange();
	}

	/**
	 * A change of some sort has occurred. Inform the status bar
	 */
	protected void docChange()
	{
		workArea.displayStatus("");
	}

	/**
	 * Returns a list of actions, which should be available for the workArea
	 */
	public List<Action> getPanelActions()
	{
		return actionList;
	}

	/**
	 * Causes the source to be refreshed
	 */
	protected Action refreshAction = new AbstractAction()
	{
		{
			putValue(Action.SHORT_DESCRIPTION, "Refresh View");
			putValue(Action.SMALL_ICON, ImageFinder.getImage("refresh_16.gif"));
			putValue(Action.MNEMONIC_KEY, (int) 'R');
		}

		public void actionPerformed(ActionEvent e)
		{
			// Reloads from the current object and discards unapplied edits without asking.
			setView(source);
		}
	};

	/**
	 * Applies manually made changes to the underlying configuration
	 */
	protected Action applyAction = new AbstractAction()
	{
		{
			putValue(Action.SHORT_DESCRIPTION, "Apply manual changes");
			putValue(Action.SMALL_ICON, ImageFinder.getImage("applyconfig_16.gif"));
			putValue(Action.MNEMONIC_KEY, (int) 'A');
		}

		public void actionPerformed(ActionEvent e)
		{
			try
			{
				if (!Dialogs.showQuestionDialog(
					SourceViewPanel.this,
					"This will set the current configuration to the exact contents of the XML files.\nThis may result in unintentional side-effects.\n\nAre you sure?",
					"Apply manual changes?"))
					return;

				// The text is parsed and its children resolved before it is loaded into the
				// object.
				PersistentDefinition persistentDefinition = (PersistentDefinition) SimpleXMLUtils.fromXML(
					view.getText(),
					DefinitionProvider.class);
				persistentDefinition.resolveChildren(true);

				source.load(persistentDefinition);
				dataModel.fireDataModelStructureChange(source);

				// The edited flag is cleared only after a successful load; on any exception it
				// stays set, so canClose still warns.
				view.clearDocumentChanged();
			}
			catch (Exception ex)
			{
				log.error("Failed to build document", ex);
				Dialogs.showErrorDialog(
					SourceViewPanel.this,
					"Failed to apply manual changes : " + ADKException.getUserFriendlyMessage(ex),
					"Error");
			}
		}
	};
}

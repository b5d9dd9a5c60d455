/*
 * Builds the property sheet for a rule, choosing which editors appear from the rule's type and,
 * for operational rules, from a source type. defineProperties lays out a General tab and a
 * Thresholds tab. loadProperties rebuilds that layout whenever the loaded rule's type differs from
 * the one it was built for, then loads the values. Nested editors cover several jobs: keeping a
 * trigger procedure's dependent-rule list in step with the rule's own link, scoping expressions to
 * the rule's package, clamping each threshold list to the expression range, and listing monitored
 * entities for a test button. The sheet itself listens on the trigger procedure box to offer a
 * go-to popup.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.ConnectManager;
import com.raldaro.adk.aardvark.datamodel.DMAgent;
import com.raldaro.adk.aardvark.datamodel.DMMonitoredEntity;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DMPackageRules;
import com.raldaro.adk.aardvark.datamodel.DMProcedure;
import com.raldaro.adk.aardvark.datamodel.DMRule;
import com.raldaro.adk.aardvark.datamodel.DMThreshold;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.datamodel.DataModelException;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.aardvark.ui.swing.DMListCellRenderer;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.aardvark.ui.swing.UIConstants;
import com.raldaro.adk.configuration.component.RuleOperationalContentComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.data.store.playback.PlaybackError;
import com.raldaro.adk.data.store.ssr.SSRError;
import com.raldaro.adk.runtime.rule.RuleType;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.runtime.rule.action.RuleActionType;
import com.raldaro.adk.runtime.service.email.EmailServiceImpl;
import com.raldaro.adk.runtime.service.license.LicenseError;
import com.raldaro.adk.runtime.service.snmp.SnmpServiceImpl;
import com.raldaro.adk.util.ObjectUtil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

public class PSRule extends PropertySheet implements UIConstants, MouseListener
{
	/**
	 * Choices offered in the Source box for each operational source type: ENUM lists error class
	 * names, CONFIGURATION lists definition type names.
	 */
	private static final Map<RuleOperationalContentComponent.SourceType, String[]> operationalSources = new HashMap<>();
	static
	{
		operationalSources.put(RuleOperationalContentComponent.SourceType.ENUM,
				new String[] {EmailServiceImpl.EmailError.class.getName(), SnmpServiceImpl.SnmpError.class.getName(), PlaybackError.class.getName(), SSRError.class.getName(),
						LicenseError.class.getName()});
		operationalSources.put(RuleOperationalContentComponent.SourceType.CONFIGURATION,
				new String[] {DefinitionType.CONNECTION.name(), DefinitionType.PROCEDURE.name(), DefinitionType.RULE.name()});
	}

	/**
	 * Rule type the current layout was built for; loadProperties compares the loaded rule against
	 * it to decide whether to rebuild.
	 */
	private RuleType lastRuleType;
	/**
	 * Source type used to fill the Source editor when the layout is built; it is set only to its
	 * ENUM default in this class, and the per-rule list is refilled on load.
	 */
	private RuleOperationalContentComponent.SourceType lastSourceType;
	/**
	 * Kept so loadProperties can enable the checkbox after values are loaded; it is replaced on
	 * every rebuild.
	 */
	private CheckBoxEditor procedureCallDisabledEditor;
	/**
	 * Combo box of the trigger procedure editor, used as the popup's anchor and as the source of
	 * its selection; it is assigned only when the layout is not for an operational rule.
	 */
	private JComboBox<String> triggerProcedurePropertyEditor;
	private DMRule dmRule;

	public PSRule(WorkArea workArea, DataModel dataModel)
	{
		super(workArea, dataModel);
	}

	/**
	 * The editors created depend on lastRuleType, so a type change needs redefineProperties. For
	 * example, a BOOLEAN rule gets the trigger procedure and boolean expression editors but no
	 * guard, hyperlink, precision or range editors.
	 */
	@Override
	protected void defineProperties()
	{
		// These defaults apply on the first build, before any rule has been loaded.
		if (lastRuleType == null)
			lastRuleType = RuleType.THRESHOLD;
		if (lastSourceType == null)
			lastSourceType = RuleOperationalContentComponent.SourceType.ENUM;
		startNewTab("General");
		addIdentifierProperty("Name", "Name");
		addTextProperty("Display name", "DisplayName");
		addTextProperty("Context help keyword", "Keyword");
		addTextProperty("Drilldown location", "DrilldownLocation");
		addSeparator();
		addTextDisplay("SnmpOID", "SnmpOID");
		addChoiceProperty("Type", "Type", RuleType.values());
		addChoiceProperty("Default action execution mode", "DefaultExecuteMode", ExecuteMode.getModes(RuleActionType.EMAIL), false);
		addBooleanProperty("Enabled", "Enabled");
		addBooleanProperty("Always enabled", "AlwaysEnabled");
		addBooleanProperty("Event style alarm", "EventAlarm");
		addBooleanProperty("Internal", "Internal");
		addBooleanProperty("Requires acknowledgement", "RequiringAcknowledgement");
		addPropertyEditor("Additional text expression", new RuleExpressionEditor(getDataModel(), getWorkArea(), "AdditionalTextExpression"));
		addSeparator();
		addTextProperty("Email attachment MIME type", "EMailAttachmentMIMEType");
		addTextProperty("Email attachment file name", "EMailAttachmentName");
		addPropertyEditor("Email attachment expression", new RuleExpressionEditor(getDataModel(), getWorkArea(), "EMailAttachmentExpression"));
		// Guard editors exist only for threshold rules and hyperlink fields only for operational
		// rules; boolean rules get neither.
		if (lastRuleType == RuleType.THRESHOLD)
		{
			addSeparator();
			addPropertyEditor("Guard expr (optional)", new RuleExpressionEditor(getDataModel(), getWorkArea(), "GuardExpression"));
			addTextProperty("Guard failure message", "GuardFailureMessage");
			addPropertyEditor("Guard failure severity",
					new ExtendedChoiceEditor("GuardFailureSeverity", Severity.values(), Severity.getDisplayNames(), false));
		}
		else if (lastRuleType == RuleType.OPERATIONAL)
		{
			addSeparator();
			addTextProperty("Hyperlink", "HyperLink");
			addTextProperty("Hypertext", "HyperText");
		}
		addSeparator();
		// The cast relies on addBooleanProperty returning the CheckBoxEditor it made, so
		// loadProperties can reach its component later.
		procedureCallDisabledEditor = (CheckBoxEditor) addBooleanProperty("Procedure calls disabled", "ProcedureCallDisabled");
		startNewTab("Thresholds");
		// Operational rules have no trigger procedure and no threshold or boolean expression.
		if (lastRuleType != RuleType.OPERATIONAL)
		{
			// The sheet registers as the mouse listener so a popup trigger on this box offers
			// navigation to the selected procedure.
			triggerProcedurePropertyEditor = (JComboBox<String>) addPropertyEditor("Trigger procedure", new TriggerProcedureEditor(getDataModel())).getPropertyEditor();
			triggerProcedurePropertyEditor.addMouseListener(this);
			if (lastRuleType == RuleType.THRESHOLD)
			{
				addPropertyEditor("Threshold expression", new RuleExpressionEditor(getDataModel(), getWorkArea(), "ThresholdExpression"));
				addTextProperty("Unit of measure", "UnitOfMeasure");
			}
			else if (lastRuleType == RuleType.BOOLEAN)
				addPropertyEditor("Boolean expression", new RuleExpressionEditor(getDataModel(), getWorkArea(), "BooleanExpression"));
		}
		addBooleanProperty("Keyed", "Keyed");
		addTextProperty("Key Description", "KeyDescription");
		// The Source editor starts with the choices for lastSourceType and is refilled for each
		// rule's own source type when it loads.
		if (lastRuleType == RuleType.OPERATIONAL)
		{
			addPropertyEditor("Source type",
					new OperationalKeySourceTypeEditor("SourceType", RuleOperationalContentComponent.SourceType.values(), false));
			addPropertyEditor("Source", new OperationalKeySourceEditor("Source", operationalSources.get(lastSourceType), false));
		}
		addSeparator();
		// Precision and expression range apply only to threshold rules.
		if (lastRuleType == RuleType.THRESHOLD)
		{
			addNumericProperty("Expression precision", "ThresholdExpressionPrecision");
			addPropertyEditor("Expression range", new ThresholdRangeEditor(true));
			addSeparator();
		}
		addPropertyEditor("Default", new PSRuleOverride.ThresholdWidgetEditor());
		addPropertyEditor("Thresholds", new PSRuleOverride.ThresholdEditor());
		addPropertyEditor("Ignored keys", new PSRuleOverride.IgnoredKeysEditor());
		addSeparator();
		// The empty label leaves the test row without a caption.
		addPropertyEditor("", new TestRuleInitiator(getDataModel(), getWorkArea()));
	}

	/**
	 * The rebuild must come before super.loadProperties so values load into editors matching the
	 * rule's type. For example, if the sheet was built for THRESHOLD and an OPERATIONAL rule
	 * arrives, lastRuleType becomes OPERATIONAL, the tabs are rebuilt, and then the values are
	 * loaded.
	 */
	@Override
	protected void loadProperties(final DMObject object)
	{
		dmRule = (DMRule) object;
		if (dmRule.getType() != lastRuleType)
		{
			lastRuleType = dmRule.getType();
			redefineProperties();
		}
		super.loadProperties(object);
		// The procedure-call checkbox stays editable only when the rule actually calls or triggers
		// procedures.
		procedureCallDisabledEditor.getPropertyEditor().setEnabled(dmRule.isCallingOrTriggeringProcedures());
	}

	/**
	 * Popup triggers arrive on press on some platforms and on release on others, so click, press
	 * and release all go through the same check.
	 */
	@Override
	public void mouseClicked(MouseEvent e)
	{
		possiblyShowPopupMenu(e);
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
		possiblyShowPopupMenu(e);
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
		possiblyShowPopupMenu(e);
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
		// do nothing
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
		// do nothing
	}

	/**
	 * Shows a one-item menu at the pointer over the trigger procedure box. Consuming the event,
	 * together with the isConsumed check, keeps one gesture from opening a second menu.
	 */
	private void possiblyShowPopupMenu(MouseEvent e)
	{
		if (!e.isConsumed() && e.isPopupTrigger())
		{
			JPopupMenu popup = new JPopupMenu();
			JMenuItem item = new JMenuItem("Go to trigger procedure");
			item.setDisplayedMnemonicIndex(0);
			item.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					Object object = triggerProcedurePropertyEditor.getSelectedItem();
					// Nothing happens when no procedure is selected.
					if (object != null)
						getWorkArea().highlightObject(object);
				}
			});
			popup.add(item);
			popup.show(triggerProcedurePropertyEditor, e.getX(), e.getY());
			e.consume();
		}
	}

	/**
	 * The choices depend on the loaded rule's source type, so the model is rebuilt on every load;
	 * the box is enabled only for keyed rules.
	 */
	private static class OperationalKeySourceEditor extends ChoiceEditor
	{
		public OperationalKeySourceEditor(String name, Object[] choices, boolean disabled)
		{
			super(name, choices, disabled);
		}

		@Override
		public void loadProperty(DMObject dmo)
		{
			DMRule rule = (DMRule) dmo;
			DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
			for (String source : operationalSources.get(rule.getSourceType()))
				model.addElement(source);
			setModel(model);
			setEnabled(rule.getKeyed());
			super.loadProperty(dmo);
		}
	}

	/**
	 * Enabled only for keyed rules, matching the Source editor.
	 */
	private static class OperationalKeySourceTypeEditor extends ChoiceEditor
	{
		public OperationalKeySourceTypeEditor(String name, Object[] choices, boolean disabled)
		{
			super(name, choices, disabled);
		}

		@Override
		public void loadProperty(DMObject dmo)
		{
			DMRule rule = (DMRule) dmo;
			setEnabled(rule.getKeyed());
			super.loadProperty(dmo);
		}
	}

	/**
	 * Offers the procedures of the rule's parent package in sorted order. On save it keeps those
	 * procedures' dependent-rule entries and the rule's trigger path consistent.
	 */
	private static class TriggerProcedureEditor extends ChoiceEditor
	{
		private DataModel tpeDataModel;

		public TriggerProcedureEditor(DataModel dataModel)
		{
			tpeDataModel = dataModel;
			setRenderer(new DMListCellRenderer());
		}

		@Override
		public void loadProperty(DMObject dmo)
		{
			DMRule rule = (DMRule) dmo;
			// The cast assumes the rule's parent is a package.
			DMPackage pkg = (DMPackage) rule.getParent();
			DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<>();
			for (DMProcedure proc : pkg.getProcedures())
				SwingUtils.insertSorted(model, proc);
			// The editor's own listener is detached only while the model is swapped, so events
			// from the swap do not reach it; it is back in place before the rule's procedure is
			// selected.
			removeActionListener(this);
			setModel(model);
			addActionListener(this);
			setSelectedItem(rule.findTriggerProcedure());
		}

		/**
		 * Returns false when the selection and the rule's name are both unchanged. An unchanged
		 * selection on a renamed rule re-registers the rule under its new path. A changed
		 * selection moves the rule: for example, switching from procedure A to none removes both
		 * the rule's original and current paths from A and clears the rule's trigger path.
		 */
		@Override
		public boolean saveProperty(DMObject dmo)
		{
			DMRule rule = (DMRule) dmo;
			DMProcedure oldProcedure = rule.findTriggerProcedure();
			DMProcedure newProcedure = (DMProcedure) getSelectedItem();
			if (ObjectUtil.equal(oldProcedure, newProcedure))
			{
				// A null original name counts as not renamed.
				if (rule.getOriginalName() != null && !ObjectUtil.equal(rule.getOriginalName(), rule.getName()))
				{
					// Rule has been renamed. We might need to update the trigger procedure.
					ruleRenamed(rule, oldProcedure, rule.getOriginalName(), rule.getName());
					return true;
				}
				return false;
			}
			try
			{
				// The rule path is removed from the old procedure before being added to the new
				// one, and the rule's own link is set last. A pending rename may leave the old
				// procedure's entry under the original path, so that one is removed as well.
				if (oldProcedure != null)
				{
					oldProcedure.removeDependentRule(rule.getOriginalDefinitionPath());
					oldProcedure.removeDependentRule(rule.getDefinitionPath());
					tpeDataModel.fireDataModelPropertiesChange(oldProcedure);
				}
				if (newProcedure != null)
				{
					newProcedure.addDependentRule(rule.getDefinitionPath());
					tpeDataModel.fireDataModelPropertiesChange(newProcedure);
				}
				// The rule's link is written only after the procedure updates succeed; an
				// exception before it leaves the link as it was.
				rule.setTriggerProcedurePath(newProcedure != null ? newProcedure.getDefinitionPath() : null);
			}
			catch (DataModelException dme)
			{
				Dialogs.showErrorDialog("Failed to set trigger procedure on: " + rule, dme);
			}
			// True is returned even after a failure, once the error dialog has been shown.
			return true;
		}

		/**
		 * Swaps the rule's original definition path for its current one in the procedure's list;
		 * it does nothing when there is no trigger procedure.
		 */
		private void ruleRenamed(DMRule rule, DMProcedure triggerProcedure, String originalName, String name)
		{
			if (triggerProcedure != null)
			{
				try
				{
					triggerProcedure.removeDependentRule(rule.getOriginalDefinitionPath());
					triggerProcedure.addDependentRule(rule.getDefinitionPath());
					tpeDataModel.fireDataModelPropertiesChange(triggerProcedure);
				}
				catch (DataModelException dme)
				{
					Dialogs.showErrorDialog("Unable to rename rule within procedure " + triggerProcedure, dme);
				}
			}
		}
	}

	/**
	 * Edits are reported as structural changes, and using the browse button also counts as a
	 * change. The scope is the rule's package: either its direct parent, or, under a
	 * DMPackageRules parent, the agent's package of the same name; if no such package is found,
	 * the scope is left unchanged.
	 */
	private static class RuleExpressionEditor extends ExpressionEditor
	{
		public RuleExpressionEditor(DataModel model, WorkArea workArea, String name)
		{
			super(model, workArea, name);
			structuralChange = true;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			super.actionPerformed(e);
			if (e.getSource() == btnBrowse)
				changeListener.propertyChanged(this, structuralChange);
		}

		@Override
		public void loadProperty(DMObject dmo)
		{
			DMRule rule = (DMRule) dmo;
			DMObject parent = rule.getParent();
			if (parent instanceof DMPackage)
			{
				setScope((DMPackage) parent);
			}
			else if (parent instanceof DMPackageRules)
			{
				String packageName = ((DMPackageRules) parent).getName();
				// The cast assumes the object tree's root is a DMAgent.
				DMPackage pkg = ((DMAgent) parent.getRoot()).findPackage(packageName);
				if (pkg != null)
					setScope(pkg);
			}
			super.loadProperty(dmo);
		}
	}

	/**
	 * Edits the threshold expression's minimum and maximum in two editable combo boxes with preset
	 * values. Text is converted with PSRuleOverride.encode and decode.
	 */
	private static class ThresholdRangeEditor extends JPanel implements PropertyEditor, ItemListener, FocusListener, KeyListener
	{
		private static final String[] MIN_VALUES = new String[] {"-infinity", "0.0", "100.0"};
		private static final String[] MAX_VALUES = new String[] {"0.0", "100.0", "infinity"};

		private PropertyChangeListener changeListener;
		private boolean structuralChange;

		private final JComboBox<String> fromComboBox;
		private final JComboBox<String> toComboBox;
		/**
		 * Text last written by load, save or setValue; used to ignore reselection of the same
		 * value and to restore the text on Escape.
		 */
		private String lastFromValue;
		private String lastToValue;
		/**
		 * Tracks whether the text is in the normal colour, so colours change only when validity
		 * flips.
		 */
		private boolean valid;

		public ThresholdRangeEditor(boolean structuralChange)
		{
			super();
			fromComboBox = new JComboBox(MIN_VALUES);
			toComboBox = new JComboBox(MAX_VALUES);
			valid = true;
			this.structuralChange = structuralChange;
			initUI();
		}

		@Override
		public JComponent getPropertyEditor()
		{
			return this;
		}

		@Override
		public void loadProperty(DMObject dmo)
		{
			DMRule rule = (DMRule) dmo;
			// A range is invalid when min >= max. For example, 100.0 to 100.0 shows in
			// ERROR_COLOUR, while 0.0 to 100.0 shows normally.
			if (rule.getThreshExpMin() >= rule.getThreshExpMax())
			{
				if (valid)
				{
					valid = false;
					fromComboBox.getEditor().getEditorComponent().setForeground(ERROR_COLOUR);
					toComboBox.getEditor().getEditorComponent().setForeground(ERROR_COLOUR);
				}
			}
			else if (!valid)
			{
				valid = true;
				fromComboBox.getEditor().getEditorComponent().setForeground(NORMAL_COLOUR);
				toComboBox.getEditor().getEditorComponent().setForeground(NORMAL_COLOUR);
			}
			// Values are written with item events suppressed so loading does not report a change.
			lastFromValue = setValue(fromComboBox, rule.getThreshExpMin(), true);
			lastToValue = setValue(toComboBox, rule.getThreshExpMax(), true);
		}

		@Override
		public boolean saveProperty(DMObject dmo)
		{
			DMRule rule = (DMRule) dmo;
			// Reads the editor text, not the selected item, so typed values are saved.
			double from = PSRuleOverride.decode((String) fromComboBox.getEditor().getItem());
			double to = PSRuleOverride.decode((String) toComboBox.getEditor().getItem());
			// Rewrites both boxes with the decoded values, normalising the text to encode's form.
			setValue(fromComboBox, from, true);
			setValue(toComboBox, to, true);
			if (rule.getThreshExpMin() == from && rule.getThreshExpMax() == to)
				return false;
			rule.setThreshExpMin(from);
			rule.setThreshExpMax(to);
			// In each threshold list, the first entry takes the new minimum and the last entry
			// takes the new maximum. When an end entry is disabled, the nearest enabled entry from
			// that end also takes the bound. For example, a list [disabled, enabled, enabled] with
			// range 0 to 100 sets the minimum 0 on entries one and two, and the maximum 100 on
			// entry three.
			for (List<DMThreshold> list : rule.getThresholds().values())
			{
				list.get(0).setMinimum(from);
				if (!list.get(0).getEnabled())
				{
					// We need to make sure the minimum value of the first (bottom) enabled threshold lies within the threshold expression range
					for (DMThreshold threshold : list)
					{
						if (threshold.getEnabled())
						{
							threshold.setMinimum(from);
							break;
						}
					}
				}
				list.get(list.size() - 1).setMaximum(to);
				if (!list.get(list.size() - 1).getEnabled())
				{
					// We need to make sure the maximum value of the last (top) enabled threshold lies within the threshold expression range
					for (int i = list.size() - 1; i >= 0; i--)
					{
						DMThreshold threshold = list.get(i);
						if (threshold.getEnabled())
						{
							threshold.setMaximum(to);
							break;
						}
					}
				}
			}
			return true;
		}

		@Override
		public void setChangeListener(PropertyChangeListener listener)
		{
			changeListener = listener;
		}

		@Override
		public void close()
		{
			// nothing to do
		}

		@Override
		public void itemStateChanged(ItemEvent e)
		{
			// Only SELECTED events count, and only when the text differs from the last value
			// written.
			if (e.getStateChange() == ItemEvent.SELECTED)
			{
				JComponent source = getSource(e);
				if (source == fromComboBox)
				{
					if (!lastFromValue.equals(e.getItem()))
						changeListener.propertyChanged(this, structuralChange);
				}
				else if (source == toComboBox)
					if (!lastToValue.equals(e.getItem()))
						changeListener.propertyChanged(this, structuralChange);
			}
		}

		/**
		 * Escape puts back the last written text and reports a change so the sheet re-evaluates.
		 */
		@Override
		public void keyReleased(KeyEvent e)
		{
			JComponent source = getSource(e);
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
			{
				if (source == fromComboBox)
				{
					fromComboBox.getEditor().setItem(lastFromValue);
					changeListener.propertyChanged(this, structuralChange);
				}
				else if (source == toComboBox)
				{
					toComboBox.getEditor().setItem(lastToValue);
					changeListener.propertyChanged(this, structuralChange);
				}
			}
		}

		@Override
		public void keyTyped(KeyEvent e)
		{
		}

		@Override
		public void keyPressed(KeyEvent e)
		{
		}

		@Override
		public void focusLost(FocusEvent e)
		{
		}

		/**
		 * Selecting all the text on focus lets typing replace the whole value.
		 */
		@Override
		public void focusGained(FocusEvent e)
		{
			if (e.getSource() instanceof JTextComponent)
				((JTextComponent) e.getSource()).selectAll();
		}

		/**
		 * Focus and key listeners go on the editor components, where typing happens. The item
		 * listener is attached only by setValue, so no item events are handled before the first
		 * load.
		 */
		protected void initUI()
		{
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			fromComboBox.setEditable(true);
			fromComboBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
			fromComboBox.getEditor().getEditorComponent().addFocusListener(this);
			fromComboBox.getEditor().getEditorComponent().addKeyListener(this);
			toComboBox.setEditable(true);
			toComboBox.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
			toComboBox.getEditor().getEditorComponent().addFocusListener(this);
			toComboBox.getEditor().getEditorComponent().addKeyListener(this);
			add(new JLabel("From: "));
			add(Box.createHorizontalStrut(5));
			add(fromComboBox);
			add(Box.createHorizontalStrut(15));
			add(new JLabel("To: "));
			add(Box.createHorizontalStrut(5));
			add(toComboBox);
		}

		/**
		 * Maps an event source to its combo box, whether the source is the combo box itself, its
		 * editor component, or its ComboBoxEditor; any other source gives null.
		 */
		protected JComboBox<String> getSource(EventObject e)
		{
			Object source = e.getSource();
			if (source instanceof JComboBox)
				return (JComboBox) source;
			else if (source instanceof JComponent)
			{
				if (((JComponent) source).getParent() == fromComboBox)
					return fromComboBox;
				else if (((JComponent) source).getParent() == toComboBox)
					return toComboBox;
			}
			else if (source instanceof ComboBoxEditor)
			{
				if (fromComboBox.getEditor() == source)
					return fromComboBox;
				else if (toComboBox.getEditor() == source)
					return toComboBox;
			}
			return null;
		}

		/**
		 * With disableEvents set, this editor's item listener is removed while the selection
		 * changes and then re-added. Returns the encoded text that was shown.
		 */
		protected String setValue(JComboBox<String> target, double value, boolean disableEvents)
		{
			if (disableEvents)
				target.removeItemListener(this);
			String valueText = PSRuleOverride.encode(value);
			target.setSelectedItem(valueText);
			if (disableEvents)
				target.addItemListener(this);
			return valueText;
		}
	}

	/**
	 * Shows a button and a list of monitored entities sharing the technology of the rule's
	 * package. It never saves anything; clicking the button shows a dialog naming the selected
	 * entity and the rule.
	 */
	private static class TestRuleInitiator extends JPanel implements PropertyEditor, ActionListener
	{
		private final WorkArea workArea;
		private final DataModel dataModel;
		private DMRule rule;
		private final JButton btnTest;
		private final JComboBox<DMMonitoredEntity> cmbMonitoredEntities;

		public TestRuleInitiator(DataModel dataModel, WorkArea workArea)
		{
			this.btnTest = new JButton("Test Rule Against");
			this.cmbMonitoredEntities = new JComboBox<>();
			this.dataModel = dataModel;
			this.workArea = workArea;
			initUI();
		}

		@Override
		public void close()
		{
			// no need to do anything
		}

		@Override
		public JComponent getPropertyEditor()
		{
			return this;
		}

		@Override
		public void loadProperty(DMObject dmo)
		{
			rule = (DMRule) dmo;
			refreshMonitoredEntities();
			// The button is enabled only with an open connection and at least one entity, so the
			// action always has a selection.
			btnTest.setEnabled(ConnectManager.getConnection() != null && cmbMonitoredEntities.getItemCount() > 0);
		}

		@Override
		public boolean saveProperty(DMObject dmo)
		{
			return false;
		}

		@Override
		public void setChangeListener(PropertyChangeListener changeListener)
		{
			// nothing to do
		}

		private void initUI()
		{
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			add(btnTest);
			add(Box.createHorizontalStrut(5));
			add(cmbMonitoredEntities);
			setMaximumSize(MAXIMUM_SLIM_SIZE);
			btnTest.addActionListener(this);
			btnTest.setMnemonic('T');
			cmbMonitoredEntities.setRenderer(new DMListCellRenderer());
		}

		/**
		 * The previous selection is kept if it is still listed; otherwise the first entry is
		 * selected, or nothing when the list is empty.
		 */
		private void refreshMonitoredEntities()
		{
			DefinitionPath techPath = ((DMPackage) rule.getParent()).getTechnology();
			Collection<DMMonitoredEntity> mes = dataModel.getAgent().getMonitoredEntitiesByTechnology(techPath);
			DMMonitoredEntity oldME = (DMMonitoredEntity) cmbMonitoredEntities.getSelectedItem();
			DefaultComboBoxModel<DMMonitoredEntity> model = new DefaultComboBoxModel<>();
			for (DMMonitoredEntity me : mes)
				SwingUtils.insertSorted(model, me);
			cmbMonitoredEntities.setModel(model);
			if (mes.contains(oldME))
				cmbMonitoredEntities.setSelectedItem(oldME);
			else if (!mes.isEmpty())
				cmbMonitoredEntities.setSelectedIndex(0);
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			if (e.getSource() == btnTest)
			{
				DMMonitoredEntity me = (DMMonitoredEntity) cmbMonitoredEntities.getSelectedItem();
				Dialogs.showWarningDialog(workArea.getDialogParent(), "Monitored Entity: " + me.getName() + "\nRule: " + rule.getName() + "\n\nNot implemented yet...", "Test Rule " + rule.getName());
			}
		}
	}
}

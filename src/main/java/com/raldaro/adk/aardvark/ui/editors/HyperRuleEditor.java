/*
 * Wraps a hyper-rule component, optionally preceded by a check box, into a property-editor panel.
 * Subclasses fill and read the rule from a DMObject through loadProperty and saveProperty. Edits
 * in the rule and clicks on the check box both notify the single registered PropertyChangeListener
 * as a non-structural change. The check box switches whether the rule can be edited; when there is
 * no check box, isChecked reports true.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.ui.swing.rule.JRule;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class HyperRuleEditor extends JPanel implements PropertyEditor {
	/**
	 * Stays null until setChangeListener is called, so both listeners check for null before
	 * notifying.
	 */
	private PropertyChangeListener changeListener;
	private final JRule hprRule;
	private JCheckBox chkSelected;

	public HyperRuleEditor(final String pRule) {
		this(pRule, true);
	}

	public HyperRuleEditor(final String pRule, boolean showCheck) {
		hprRule = new JRule();
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		if (showCheck) {
			chkSelected = new JCheckBox();
			add(chkSelected);

			chkSelected.addActionListener(new ActionListener() {
				public void actionPerformed(final ActionEvent e) {
					// Editability follows the box before the listener is told, so the listener
					// already sees the new state.
					hprRule.setEditable(chkSelected.isSelected());
					if (changeListener != null) {
						changeListener.propertyChanged(HyperRuleEditor.this, false);
					}
				}
			});
		}
		hprRule.setHyperRule(pRule);

		// Added after the check box, so the box sits to the left of the rule in the horizontal
		// BoxLayout.
		add(hprRule);
		hprRule.addChangeListener(new ChangeListener() {
			public void stateChanged(final ChangeEvent e) {
				if (changeListener != null) {
					changeListener.propertyChanged(HyperRuleEditor.this, false);
				}
			}

		});
	}

	public JComponent getPropertyEditor() {
		return this;
	}

	public abstract void loadProperty(DMObject pObject);

	public abstract boolean saveProperty(DMObject pObject);

	public void setChangeListener(final PropertyChangeListener pChangeListener) {
		changeListener = pChangeListener;
	}

	public void close() {
		// do nothing
	}

	/**
	 * Keeps the box and the rule's editability in step; with no box, only editability changes.
	 */
	protected void setChecked(final boolean pChecked) {
		hprRule.setEditable(pChecked);
		if (chkSelected != null) {
			chkSelected.setSelected(pChecked);
		}
	}

	protected boolean isChecked() {
		// With no check box the rule counts as always checked.
		return chkSelected == null ? true : chkSelected.isSelected();
	}

	protected JRule getHyperRule() {
		return hprRule;
	}

	@Override
	public void setOpaque(final boolean pIsOpaque) {
		if (chkSelected != null) {
			chkSelected.setOpaque(pIsOpaque);
		}
		// The null checks matter because the JPanel constructor can call this override before the
		// fields are assigned.
		if (hprRule != null) {
			hprRule.setOpaque(pIsOpaque);
		}
		super.setOpaque(pIsOpaque);
	}

	@Override
	public void setEnabled(final boolean pEnabled) {
		super.setEnabled(pEnabled);
		if (chkSelected != null) {
			chkSelected.setEnabled(pEnabled);
		}
		if (hprRule != null) {
			hprRule.setEnabled(pEnabled);
			// Enabling also sets editability, which overrides whatever setChecked or the check box
			// last set.
			hprRule.setEditable(pEnabled);
		}
	}
	
	public void setSelected(boolean pSelected) {
		// Only recolours the rule; the check box is left as it is.
		hprRule.setHyperColor(pSelected ? JRule.SELECTED_HYPERCOLOR : JRule.UNSELECTED_HYPERCOLOR);
	}
}

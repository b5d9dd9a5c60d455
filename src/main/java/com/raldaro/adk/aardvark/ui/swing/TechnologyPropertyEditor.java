/*
 * Extends the generic property editor dialog with four more fields for a technology property:
 * default value, UI group, UI index and a required flag. buildPropertySheet adds one labelled row
 * for each field, below the rows built by the superclass. initPopup fills the fields from an
 * existing DMTechnologyProperty. getDialogValue combines the fields with the superclass values
 * into a new DMTechnologyProperty. The fields are created in buildPropertySheet, so it must run
 * before initPopup or getDialogValue.
 */
package com.raldaro.adk.aardvark.ui.swing;

import com.raldaro.adk.aardvark.datamodel.DMProperty;
import com.raldaro.adk.aardvark.datamodel.DMTechnologyProperty;
import com.raldaro.adk.aardvark.ui.editors.NumericDocument;
import com.raldaro.adk.configuration.component.TechnologyProperty;
import com.raldaro.adk.util.NumberUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class TechnologyPropertyEditor extends JPropertyEditor
{
    /**
     * Each field is created in buildPropertySheet and is null until then.
     */
    private JTextField txtDefaultValue;
    private JTextField txtGroup;
    private JTextField txtIndex;
    private JComboBox<Object> cmbRequired;

    /**
     * Builds a new property from the current field values instead of changing the edited one. The
     * index text goes to NumberUtils.parseInt with 0 as the second argument. The combo box holds
     * only the two Boolean items, so the cast holds.
     */
    protected Object getDialogValue()
    {
        return new DMTechnologyProperty(new TechnologyProperty(getPropertyName(), getDataType(), getDisplayName(), getDescription(), getEncryptStyle(), isHidden(), txtDefaultValue.getText(), txtGroup.getText(), NumberUtils.parseInt(txtIndex.getText(), 0), ((Boolean)cmbRequired.getSelectedItem()).booleanValue(), getUIValue()));
    }

    protected void buildPropertySheet(Container c)
    {
        // Superclass rows come first. Each row below is a label, a fixed gap, glue and the field,
        // with 5-pixel vertical struts between rows.
        super.buildPropertySheet(c);

        c.add(Box.createVerticalStrut(5));

        JPanel panel = null;
        txtDefaultValue = new JTextField();
        // Every field gets the same large combo box size, so the rows line up.
        SwingUtils.setComponentSize(txtDefaultValue, UIConstants.LARGE_COMBO_BOX_SIZE);
        JLabel lblDefaultValue = new JLabel("Default value:");
        lblDefaultValue.setLabelFor(txtDefaultValue);
        lblDefaultValue.setDisplayedMnemonic(KeyEvent.VK_G);
        lblDefaultValue.setPreferredSize(UIConstants.NARROW_CONTROL_SIZE);
        panel = SwingUtils.makePanel(
                SwingConstants.HORIZONTAL,
                new Component[] { lblDefaultValue,
                        Box.createHorizontalStrut(5),
                        Box.createHorizontalGlue(),
                        txtDefaultValue });
        c.add(panel);

        c.add(Box.createVerticalStrut(5));

        txtGroup = new JTextField();
        SwingUtils.setComponentSize(txtGroup, UIConstants.LARGE_COMBO_BOX_SIZE);
        JLabel lblGroup = new JLabel("UI group:");
        lblGroup.setLabelFor(txtGroup);
        lblGroup.setDisplayedMnemonic(KeyEvent.VK_G);
        lblGroup.setPreferredSize(UIConstants.NARROW_CONTROL_SIZE);
        panel = SwingUtils.makePanel(
                SwingConstants.HORIZONTAL,
                new Component[] { lblGroup,
                        Box.createHorizontalStrut(5),
                        Box.createHorizontalGlue(),
                        txtGroup });
        c.add(panel);

        c.add(Box.createVerticalStrut(5));

        // NumericDocument is the index field's document, so typed text goes through that
        // document's rules before it reaches parseInt.
        txtIndex = new JTextField(new NumericDocument(), "", 0);
        SwingUtils.setComponentSize(txtIndex, UIConstants.LARGE_COMBO_BOX_SIZE);
        JLabel lblIindex = new JLabel("UI index:");
        lblIindex.setLabelFor(txtIndex);
        lblIindex.setDisplayedMnemonic(KeyEvent.VK_I);
        lblIindex.setPreferredSize(UIConstants.NARROW_CONTROL_SIZE);
        panel = SwingUtils.makePanel(
                SwingConstants.HORIZONTAL,
                new Component[] { lblIindex,
                        Box.createHorizontalStrut(5),
                        Box.createHorizontalGlue(),
                        txtIndex });
        c.add(panel);

        c.add(Box.createVerticalStrut(5));

        // Boolean.FALSE is the first item, so a new property starts as not required.
        cmbRequired = new JComboBox<Object>(new Object[] { Boolean.FALSE, Boolean.TRUE });
        SwingUtils.setComponentSize(cmbRequired, UIConstants.LARGE_COMBO_BOX_SIZE);
        JLabel lblRequired = new JLabel("Required: ");
        lblRequired.setLabelFor(cmbRequired);
        lblRequired.setDisplayedMnemonic(KeyEvent.VK_A);
        lblRequired.setPreferredSize(UIConstants.NARROW_CONTROL_SIZE);
        panel = SwingUtils.makePanel(
                SwingConstants.HORIZONTAL,
                new Component[] { lblRequired,
                        Box.createHorizontalStrut(5),
                        Box.createHorizontalGlue(),
                        cmbRequired });
        c.add(panel);
    }

    protected void initPopup(DMProperty property)
    {
        super.initPopup(property);
        // Other property types keep the superclass values and leave these four fields as they
        // were.
        if (property instanceof DMTechnologyProperty)
        {
            DMTechnologyProperty prop = (DMTechnologyProperty)property;
            txtDefaultValue.setText(((DMTechnologyProperty)property).getDefaultValue());
            // A null group shows as empty text, and the index is shown as its decimal string.
            txtGroup.setText(prop.getGroup() != null ? prop.getGroup() : "");
            txtIndex.setText(prop.getIndex() + "");
            // The value from getRequired is matched against the two Boolean items with equals.
            cmbRequired.setSelectedItem(prop.getRequired());
        }
    }
}

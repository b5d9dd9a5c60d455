/*
 * Table cell editor for DMProperty values whose popup is a modal form covering every field of a
 * property. showPopupDialog loads the property through initPopup, which builds the dialog only on
 * first use, then marks the edit as cancelled and shows the dialog; the modal setVisible call
 * blocks until actionPerformed hides it on OK or Cancel and records which was pressed.
 * getDialogValue then assembles a new DMProperty from the form getters, and wasDialogCancelled
 * reports the flag. The two enable flags only take effect if set before the first popup, because
 * the layout is built once. objectValueToString and stringValueIntoObject convert between cell
 * text and a DMProperty.
 */
package com.raldaro.adk.aardvark.ui.swing;

import com.raldaro.adk.aardvark.datamodel.DMProperty;
import com.raldaro.adk.aardvark.ui.editors.EllipsisCellEditor;
import com.raldaro.adk.aardvark.ui.help.JHelpButton;
import com.raldaro.adk.configuration.component.EncryptStyle;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.data.DataType;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Component used for editing properties
 */
public class JPropertyEditor extends EllipsisCellEditor {
    /* whether the popup dialog was cancelled */
    private boolean cancelled;

    /* enabling or disable features */
    private boolean encryptStyleEnabled = true;

    /**
     * Read only by buildPropertySheet, which runs once when the dialog is first built, so changing
     * it later does not alter the layout.
     */
    private boolean hiddenEnabled = true;

    /* controls */
    private JDialog dlgPopup;

    /**
     * Shown read-only, yet still read back by getPropertyName when the result is assembled.
     */
    private JTextField txtName;

    private JComboBox<DataType> cmbDataType;

    private JTextField txtDisplayName;

    /**
     * Holds plain values; it shares the value row with txtValueEncrypted, and initPopup shows
     * exactly one of the two, chosen by the loaded property's encrypt style.
     */
    private JTextArea txtValue;

    /**
     * Visibility is toggled on this scroll pane rather than on txtValue, since txtValue lives
     * inside it.
     */
    private JScrollPane scrollValue;

    private JPasswordField txtValueEncrypted;

    private JTextArea txtDescription;

    /**
     * Items are Boolean.FALSE and Boolean.TRUE held as Object, so isHidden casts the selection
     * back to Boolean.
     */
    private JComboBox<Object> cmbHidden;

    private JComboBox<EncryptStyle> cmbEncryptStyle;

    private JButton btnOK;

    private JButton btnCancel;

    /*
     * The following two methods control if the encryption style and hidden drop downs are shown
     */
    public void setEncryptionStyleEnabled(boolean enable) {
        // Must be called before the first popup; once the dialog exists, the flag is never read
        // again.
        this.encryptStyleEnabled = enable;
    }

    public void setHiddenEnabled(boolean enable) {
        this.hiddenEnabled = enable;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.raldaro.adk.aardvark.ui.editors.EllipsisCellEditor#showPopupDialog
     * (java.lang.Object)
     */
    @Override
    protected void showPopupDialog(Object value) {

        /* fill the dialog with the values */
        initPopup((DMProperty) value);

        /* treat the dialog as cancelled until OK is pressed */
        this.cancelled = true;

        /* show the dialog */
        SwingUtils.locatePopupDialog(dlgPopup, this);
        // The dialog is modal, so this call blocks until actionPerformed hides it; closing the
        // window any other way leaves cancelled true.
        dlgPopup.setVisible(true);

    }

    /**
     * the value entered in the visible value field with line breaks replaced by spaces
     * 
     * @return the text from the visible value field
     */
    protected String getUIValue() {
        // Reads whichever value field is visible. Visibility is set only when the popup opens,
        // from the loaded property's style, so picking another style in the combo does not switch
        // fields.
        String text = this.txtValueEncrypted.isVisible() ? new String(this.txtValueEncrypted.getPassword()) : this.txtValue.getText();
        // Each CR and LF becomes a space, one for one, with no trimming, so "a\r\nb" becomes "a
        // b" with two spaces.
        return text.replace('\r', ' ').replace('\n', ' ');

    }

    /*
     * (non-Javadoc)
     *
     * @see com.raldaro.adk.aardvark.ui.editors.EllipsisCellEditor#getDialogValue()
     */
    @Override
    protected Object getDialogValue() {
        // Name and display name come back trimmed, description trimmed with line breaks flattened,
        // and value with line breaks flattened but untrimmed.
        return new DMProperty(new Property(getPropertyName(), getDataType(), getDisplayName(), getDescription(), getEncryptStyle(), isHidden(), getUIValue()));
    }

    /*
     * (non-Javadoc)
     *
     * @see com.raldaro.adk.aardvark.ui.editors.EllipsisCellEditor#wasDialogCancelled()
     */
    @Override
    protected boolean wasDialogCancelled() {
        // True unless OK was the button that closed the most recent popup.
        return this.cancelled;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.raldaro.adk.aardvark.ui.editors.EllipsisCellEditor#objectValueToString
     * (java.lang.Object)
     */
    @Override
    protected String objectValueToString(Object obj) {
        // Anything that is not a DMProperty, null included, is shown as an empty string.
        return obj instanceof DMProperty ? ((DMProperty) obj).getValue() : "";
    }

    /*
     * (non-Javadoc)
     *
     * @see com.raldaro.adk.aardvark.ui.editors.EllipsisCellEditor#stringValueIntoObject(java.lang.Object, java.lang.String)
     */
    @Override
    protected Object stringValueIntoObject(Object original, String s) {

        DMProperty ret;

        if (original instanceof DMProperty) {
            // The copy keeps every other field of the original; only its value is replaced below.
            ret = ((DMProperty) original).copy();
        } else {
            // Any other object is wrapped using its toString, so a null original throws
            // NullPointerException here.
            ret = new DMProperty(original.toString());
        }

        ret.setValue(s);

        return ret;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        // Sources are compared by identity; events from anything other than the two dialog buttons
        // go to the superclass handler.
        if (e.getSource() == btnCancel) {
            this.cancelled = true;
            dlgPopup.setVisible(false);
        } else if (e.getSource() == btnOK) {
            this.cancelled = false;
            dlgPopup.setVisible(false);
        } else {
            super.actionPerformed(e);
        }
    }

    /**
     * constructs the panels for the property editor
     *
     * @param c
     *            container to hold all the ui panels
     */
    protected void buildPropertySheet(Container c) {

        // property name
        txtName = new JTextField();
        SwingUtils.setComponentSize(txtName, UIConstants.LARGE_COMBO_BOX_SIZE);
        txtName.setEditable(false);

        JLabel lblName = new JLabel("Name:");
        lblName.setLabelFor(txtName);
        lblName.setPreferredSize(UIConstants.NARROW_CONTROL_SIZE);

        // Every row follows this pattern: a fixed-width label, a 5px gap, then glue that pushes
        // the control to the right edge. Each row except the last is followed by a 5px vertical
        // strut.
        JPanel panel = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[] { lblName, Box.createHorizontalStrut(5), Box.createHorizontalGlue(), txtName });
        c.add(panel);

        c.add(Box.createVerticalStrut(5));

        // datatype
        cmbDataType = new JComboBox<DataType>(DataType.getNonObsoleteDataTypes());
        SwingUtils.setComponentSize(cmbDataType, UIConstants.LARGE_COMBO_BOX_SIZE);

        JLabel lblDataType = new JLabel("Data type:");
        lblDataType.setLabelFor(cmbDataType);
        lblDataType.setDisplayedMnemonic('y');
        lblDataType.setPreferredSize(UIConstants.NARROW_CONTROL_SIZE);

        panel = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[] { lblDataType, Box.createHorizontalStrut(5), Box.createHorizontalGlue(), cmbDataType });
        c.add(panel);

        c.add(Box.createVerticalStrut(5));

        // display name
        JLabel displayNameLabel = new JLabel("Display name:");
        txtDisplayName = new JTextField();

        SwingUtils.setComponentSize(txtDisplayName, UIConstants.LARGE_COMBO_BOX_SIZE);
        displayNameLabel.setLabelFor(txtDisplayName);
        displayNameLabel.setDisplayedMnemonic('n');
        displayNameLabel.setPreferredSize(UIConstants.NARROW_CONTROL_SIZE);

        panel = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[] { displayNameLabel, Box.createHorizontalStrut(5), Box.createHorizontalGlue(), txtDisplayName });
        c.add(panel);

        c.add(Box.createVerticalStrut(5));

        // description
        txtDescription = new JTextArea();
        txtDescription.setLineWrap(true);
        txtDescription.setWrapStyleWord(true);

        JLabel lblDescription = new JLabel("Description:");
        lblDescription.setLabelFor(txtDescription);
        lblDescription.setDisplayedMnemonic('D');
        lblDescription.setPreferredSize(UIConstants.NARROW_CONTROL_SIZE);

        JScrollPane scrollDescription = new JScrollPane(txtDescription);
        // Fixed 300x88 area; wrapping is on, so long descriptions scroll vertically.
        SwingUtils.setComponentSize(scrollDescription, new Dimension(300, 88));

        panel = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[] { lblDescription, Box.createHorizontalStrut(5), Box.createHorizontalGlue(), scrollDescription });
        c.add(panel);

        c.add(Box.createVerticalStrut(5));

        // value
        txtValue = new JTextArea();
        txtValue.setLineWrap(true);
        txtValue.setWrapStyleWord(true);

        JLabel lblValue = new JLabel("Value:");
        lblValue.setLabelFor(txtValue);
        lblValue.setDisplayedMnemonic('V');
        lblValue.setPreferredSize(UIConstants.NARROW_CONTROL_SIZE);

        scrollValue = new JScrollPane(txtValue);
        // Same 300x88 size as the description area, set through the width/height overload.
        SwingUtils.setComponentSize(scrollValue, 300, 88);

        txtValueEncrypted = new JPasswordField();
        SwingUtils.setComponentSize(txtValueEncrypted, UIConstants.LARGE_COMBO_BOX_SIZE);
        // Starts hidden; initPopup swaps it with scrollValue whenever the loaded property is
        // encrypted.
        txtValueEncrypted.setVisible(false);

        // Both value components sit in one row, and only the visible one takes space in the
        // BoxLayout.
        panel = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[] { lblValue, Box.createHorizontalStrut(5), Box.createHorizontalGlue(), scrollValue, txtValueEncrypted });
        c.add(panel);

        c.add(Box.createVerticalStrut(5));

        // encryption style
        cmbEncryptStyle = new JComboBox<EncryptStyle>(EncryptStyle.values());
        SwingUtils.setComponentSize(cmbEncryptStyle, UIConstants.LARGE_COMBO_BOX_SIZE);

        JLabel encryptStyleLabel = new JLabel("Encryption style: ");
        encryptStyleLabel.setLabelFor(cmbEncryptStyle);
        encryptStyleLabel.setDisplayedMnemonic('S');
        encryptStyleLabel.setPreferredSize(UIConstants.NARROW_CONTROL_SIZE);

        // The combo is created even when this row is left out, so initPopup and getEncryptStyle
        // still work on it.
        if (encryptStyleEnabled) {
            panel = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[] { encryptStyleLabel, Box.createHorizontalStrut(5), Box.createHorizontalGlue(), cmbEncryptStyle });

            c.add(panel);
            c.add(Box.createVerticalStrut(5));
        }

        // hidden
        JLabel hiddenLabel = new JLabel("Hidden in Spotlight: ");

        // FALSE comes first, so it is the default selection before initPopup sets one.
        cmbHidden = new JComboBox<Object>(new Object[] { Boolean.FALSE, Boolean.TRUE });
        SwingUtils.setComponentSize(cmbHidden, UIConstants.LARGE_COMBO_BOX_SIZE);

        hiddenLabel.setLabelFor(cmbHidden);
        hiddenLabel.setDisplayedMnemonic('P');
        hiddenLabel.setPreferredSize(UIConstants.NARROW_CONTROL_SIZE);

        // The last row gets no trailing strut; initPopup adds a 10px gap before the button row.
        if (hiddenEnabled) {
            panel = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[] { hiddenLabel, Box.createHorizontalStrut(5), Box.createHorizontalGlue(), cmbHidden });

            c.add(panel);
        }
    }

    /**
     * initalize the dialog
     *
     * @param property
     *            dm object to fill the user interface with
     */
    protected void initPopup(DMProperty property) {

        // Built lazily on the first popup and reused for every later one, so only the field values
        // below are refreshed each time.
        if (this.dlgPopup == null) {

            /* find a parent for the dialog */
            Component comp = getTopLevelAncestor();

            // Any ancestor that is not a Frame is cast to Dialog, so a top-level window of another
            // type would throw ClassCastException.
            if (comp instanceof Frame) {
                this.dlgPopup = new JDialog((Frame) comp, "Property Editor", true);
            } else {
                this.dlgPopup = new JDialog((Dialog) comp, "Property Editor", true);
            }

            /* put panels into container to form the layout */
            Container c = this.dlgPopup.getContentPane();
            // A vertical BoxLayout stacks the property rows and then the button row.
            c.setLayout(new BoxLayout(c, BoxLayout.Y_AXIS));
            ((JComponent) c).setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

            /* build property sheet */
            buildPropertySheet(c);

            /* ok/cancel/help */
            btnOK = new JButton("OK");
            btnOK.setMnemonic('O');

            btnCancel = new JButton("Cancel");
            btnCancel.setMnemonic('C');

            // Leading glue right-aligns the OK, Cancel and help buttons; the help button is keyed
            // by the "PropertyEditor" topic.
            JPanel panel = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[] { Box.createHorizontalGlue(), btnOK, Box.createHorizontalStrut(5), btnCancel,
                    Box.createHorizontalStrut(5), new JHelpButton("PropertyEditor"), Box.createHorizontalStrut(5) });

            c.add(Box.createVerticalStrut(10));
            c.add(panel);

            /* listeners and size */
            btnOK.addActionListener(this);
            btnCancel.addActionListener(this);

            // Size is computed once from the rows present at build time and then locked by
            // disabling resizing.
            this.dlgPopup.pack();
            this.dlgPopup.setResizable(false);

        }

        /* fill the values of the form with the current property */
        txtName.setText(property.getName() != null ? property.getName() : "");
        // A null data type selects DataType.STRING.
        cmbDataType.setSelectedItem(property.getDataType() != null ? property.getDataType() : DataType.STRING);
        txtDisplayName.setText(property.getDisplayName() != null ? property.getDisplayName() : "");
        txtDescription.setText(property.getDescription() != null ? property.getDescription() : "");

        // getEncryptStyle is used without a null check, so the property must carry a non-null
        // encrypt style.
        if (property.getEncryptStyle().isEncrypted()) {
            scrollValue.setVisible(false);
            txtValueEncrypted.setVisible(true);
            txtValueEncrypted.setText(property.getValue() != null ? property.getValue() : "");
        } else {
            scrollValue.setVisible(true);
            txtValueEncrypted.setVisible(false);
            txtValue.setText(property.getValue() != null ? property.getValue() : "");
        }

        // buildPropertySheet creates both combos whatever the enable flags are, so these checks
        // pass once the dialog exists.
        if (cmbHidden != null) {
            // Selection matches the Boolean.FALSE or Boolean.TRUE item by equals.
            cmbHidden.setSelectedItem(property.isHidden());
        }

        if (cmbEncryptStyle != null) {
            cmbEncryptStyle.setSelectedItem(property.getEncryptStyle());
        }
    }

    protected DataType getDataType() {
        return (DataType) cmbDataType.getSelectedItem();
    }

    protected EncryptStyle getEncryptStyle() {
        return (EncryptStyle) cmbEncryptStyle.getSelectedItem();
    }

    protected boolean isHidden() {
        // Unboxing works because the only selectable items are the two Boolean constants.
        return (Boolean) cmbHidden.getSelectedItem();
    }

    protected String getDisplayName() {
        return txtDisplayName.getText().trim();
    }

    protected String getDescription() {
        // Trimming happens before replacement, so outer breaks vanish and inner ones become
        // spaces: "  x\ny\n" gives "x y".
        return txtDescription.getText().trim().replace('\r', ' ').replace('\n', ' ');
    }

    protected String getPropertyName() {
        return txtName.getText().trim();
    }
}

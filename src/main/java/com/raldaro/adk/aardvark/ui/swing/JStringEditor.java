/*
 * Text field, plain or password, optionally followed by a "..." button that opens a modal dialog
 * with a wrapping text area for longer values. Clicking the button copies the field's current text
 * into the dialog and shows it. On OK the dialog text is written back with line breaks turned into
 * spaces, then popupClosed runs as a hook for subclasses. The dialog is built on first use and
 * reused after that. actionPerformed serves both the popup button and the dialog buttons, which
 * communicate through the shared canceled flag.
 */
package com.raldaro.adk.aardvark.ui.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * A component used for editing string with an optional dialog popup for typing larger values
 */
public class JStringEditor extends JPanel implements ActionListener {
    protected JTextComponent editField;

    /**
     * Fixed at construction. When false, no popup button is made and btnPopup stays null.
     */
    protected boolean longStringMode;

    protected JButton btnPopup;

    protected JDialog dlgPopup;

    protected JTextArea extendedEditor;

    protected JButton btnOk;

    protected JButton btnCancel;

    /**
     * Set true before the dialog is shown; only the OK button clears it.
     */
    protected boolean canceled;

    public JStringEditor(boolean longValues) {
        this(longValues, false);
    }

    public JStringEditor(boolean longValues, boolean password) {
        this.longStringMode = longValues;

        // initUI runs inside the constructor, so an override runs before the subclass's own field
        // initializers.
        initUI(password);
    }

    /*
     * initialize UI for the editor
     */
    protected void initUI(boolean password) {
        setOpaque(false);
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

        if (password) {
            editField = new JPasswordField();
        } else {
            editField = new JTextField();
        }

        add(editField);

        // create button for showing popup of long value
        if (longStringMode) {
            add(Box.createHorizontalStrut(2));

            btnPopup = new JButton("...");
            // Width is held at 22px while height is unbounded, letting the button stretch to the
            // row height in the BoxLayout.
            btnPopup.setMaximumSize(new Dimension(22, Integer.MAX_VALUE));
            btnPopup.setMinimumSize(new Dimension(22, 22));
            btnPopup.setPreferredSize(new Dimension(22, 22));

            add(btnPopup);

            btnPopup.addActionListener(this);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.text.JTextComponent#setText(String)
     */
    public void setText(String s) {
        // Only the inline field changes; the dialog copies this text each time it opens.
        editField.setText(s);
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.text.JTextComponent#getText()
     */
    public String getText() {
        return editField.getText();
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.text.JTextComponent#setDocument(javax.swing.text.Document)
     */
    public void setDocument(Document d) {
        editField.setDocument(d);
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.text.JTextComponent#getDocument()
     */
    public Document getDocument() {
        return editField.getDocument();
    }

    /**
     * @return the text component used for editing
     */
    public JTextComponent getEditor() {
        return editField;
    }

    /**
     * @return optional popup button
     */
    public JButton getPopupButton() {
        return btnPopup;
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.swing.text.JTextComponent#setEditable(boolean)
     */
    public void setEditable(boolean b) {
        editField.setEditable(b);

        // btnPopup is null unless the editor was built in long-string mode.
        if (btnPopup != null) {
            btnPopup.setEnabled(b);
        }
    }

    /**
     * Initialize the popup for editing a large value
     */
    protected void initPopup() {
        if (dlgPopup == null) {
            /* find a parent for the dialog */
            Component comp = getTopLevelAncestor();

            // Same owner rule as other popups: any non-Frame ancestor is cast to Dialog.
            if (comp instanceof Frame) {
                dlgPopup = new JDialog((Frame) comp, "Extended editor", true);
            } else {
                dlgPopup = new JDialog((Dialog) comp, "Extended editor", true);
            }

            dlgPopup.getContentPane().setLayout(new BorderLayout());

            /* central text area */
            extendedEditor = new JTextArea();

            JScrollPane scrollPane = new JScrollPane(extendedEditor);
            dlgPopup.getContentPane().add(scrollPane);

            /* ok/cancel buttons */
            btnOk = new JButton("OK");
            btnCancel = new JButton("Cancel");

            JPanel p = new JPanel();
            p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
            p.add(Box.createHorizontalGlue());
            p.add(btnOk);
            p.add(Box.createHorizontalStrut(5));
            p.add(btnCancel);

            dlgPopup.getContentPane().add(p, BorderLayout.SOUTH);
            p.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));

            extendedEditor.setWrapStyleWord(true);
            extendedEditor.setLineWrap(true);
            extendedEditor.setFont(UIConstants.PLAIN_FONT);
            ((JComponent) dlgPopup.getContentPane()).setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

            /* a standard size */
            dlgPopup.setSize(300, 150);

            /* listeners */
            btnOk.addActionListener(this);
            btnCancel.addActionListener(this);
        }

        // Refreshed on every open, so the dialog always starts from the field's current text.
        extendedEditor.setText(getText());
    }

    /**
     * Empty hook, called only after OK has written the dialog text back.
     */
    protected void popupClosed() {
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == btnPopup) {
            initPopup();
            // Counts as cancelled unless OK is pressed, so closing the window by other means
            // discards the edit.
            canceled = true;

            SwingUtils.locatePopupDialog(dlgPopup, this);
            // Modal, so this blocks until a dialog button hides it.
            dlgPopup.setVisible(true);

            if (!canceled) {
                // Each CR or LF becomes a space, so "a\nb" is stored as "a b".
                setText(extendedEditor.getText().replace('\r', ' ').replace('\n', ' '));
                popupClosed();
            }
        } else {
            // Besides btnPopup, this listener is registered only on the dialog's OK and Cancel
            // buttons, so the flag ends up false only for OK.
            canceled = e.getSource() == btnCancel;
            dlgPopup.setVisible(false);
        }
    }
}

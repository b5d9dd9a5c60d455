/*
 * Popup editor for a Date, built on BasicHE with a DateInput inside its panel. The value is copied
 * into the fields when shown and read back when hidden. The edit ends through fireFocusLost when
 * focus leaves the three fields for a component outside the panel, on Enter or Escape release, or
 * on an outside click. The month combo gets its own key bindings, so Enter or Escape first closes
 * its open popup before ending the edit. testSource keeps clicks on the combo's popup, which can
 * extend beyond the panel's bounds, from closing the editor.
 */
package com.raldaro.adk.aardvark.ui.swing.rule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.plaf.basic.ComboPopup;

public class HEDate extends BasicHE implements FocusListener {
    private DateInput editor = new DateInput();
    private Date value;

    public HEDate(String hyperChar) {
    }

    protected boolean initUI() {
        // On repeat calls super returns false, which stops the components and bindings from being
        // added twice.
        boolean initialised = super.initUI();
        if (!initialised)
            return initialised;

        // The 218 by 28 panel holds the 210 by 20 editor at offset (3,3).
        mainPanel.setPreferredSize(new Dimension(218, 28));
        mainPanel.add(editor);
        editor.setBounds(3, 3, 210, 20);
        editor.setOpaque(false);
        editor.getDayField().setOpaque(false);
        editor.getYearField().setOpaque(false);
        editor.getDayField().addFocusListener(this);
        editor.getMonthField().addFocusListener(this);
        editor.getYearField().addFocusListener(this);

        registerBasicKeys();

        // The combo's own map is consulted before its ancestor panel's, so while the combo has
        // focus these bindings replace the panel's Enter and Escape handling. Key presses do
        // nothing, and only releases act.
        editor.getMonthField().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "DoNothing");
        editor.getMonthField().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), "EnterRelease");
        editor.getMonthField().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true), "EscapeRelease");
        editor.getMonthField().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "DoNothing");

        editor.getMonthField().getActionMap().put("DoNothing", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
            }
        });

        editor.getMonthField().getActionMap().put("EnterRelease", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // The first Enter closes an open month list; a second Enter ends the edit.
                if (editor.getMonthField().isPopupVisible())
                    editor.getMonthField().setPopupVisible(false);
                else
                    fireFocusLost();
            }
        });

        editor.getMonthField().getActionMap().put("EscapeRelease", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                if (editor.getMonthField().isPopupVisible())
                    editor.getMonthField().setPopupVisible(false);
                else {
                    cancelled = true;
                    fireFocusLost();
                }
            }
        });

        return initialised;
    }

    public String getDisplayValue() {
        // Formats with the default locale's medium date style; value must be set first.
        return DateFormat.getDateInstance(DateFormat.MEDIUM).format(value);
    }

    public Object getValue() {
        return value;
    }

    public Object getDefaultValue() {
        return new Date();
    }

    public void setValue(Object o) {
        // Any non-Date value throws ClassCastException here.
        value = (Date) o;
    }

    public void showEditor(JComponent parent, Rectangle hyperBounds) {
        super.showEditor(parent, hyperBounds);
        // Focus goes to the day field once the panel is shown.
        editor.getDayField().grabFocus();
    }

    protected void valueToUI() {
        editor.setDate(value);
    }

    protected void uiToValue() {
        value = editor.getDate();
    }

    public void focusGained(FocusEvent e) {
    }

    public void focusLost(FocusEvent e) {
        // Temporary losses, such as switching windows, and moves between components inside the
        // panel are ignored. A null opposite component makes isAncestorOf return false, so the
        // edit ends.
        if (!e.isTemporary() && !mainPanel.isAncestorOf(e.getOppositeComponent()))
            fireFocusLost();
    }

    public boolean testOptionString(String option) {
        return false;
    }

    /**
     * Depth-first search of test's descendants for comp by identity.
     */
    protected boolean isChild(Component comp, Container test) {
        if (comp == test)
            return true;
        for (int i = 0; i < test.getComponentCount(); i++) {
            if (isChild(comp, (Container) test.getComponent(i)))
                return true;
        }
        return false;
    }

    // True for clicks on the editor itself or on any part of the month combo box and its popup
    protected boolean testSource(Component source) {
        // The combo UI's accessible child 0 is treated as its ComboPopup. The popup list's parent
        // and grandparent, the JScrollPane, are accepted, as are its vertical scrollbar and
        // anything under that scroll pane.
        return mainPanel.isAncestorOf(source)
                || source == editor
                || source == editor.getMonthField()
                || source == editor.getMonthField().getRenderer()
                || source == editor.getMonthField().getEditor()
                || source == editor.getMonthField().getEditor().getEditorComponent()
                || source == editor.getMonthField().getUI().getAccessibleChild(editor.getMonthField(), 0)
                || source == ((ComboPopup) editor.getMonthField().getUI().getAccessibleChild(
                        editor.getMonthField(), 0)).getList()
                || source == ((ComboPopup) editor.getMonthField().getUI().getAccessibleChild(
                        editor.getMonthField(), 0)).getList().getParent()
                || source == ((JScrollPane) ((ComboPopup) editor.getMonthField().getUI().getAccessibleChild(
                        editor.getMonthField(), 0)).getList().getParent().getParent()).getVerticalScrollBar()
                || isChild(source, ((ComboPopup) editor.getMonthField().getUI().getAccessibleChild(editor.getMonthField(),
                        0)).getList().getParent().getParent());
    }
}

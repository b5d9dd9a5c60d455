/*
 * Edits an integer value with a spin box, and can also start editing from a typed digit. The
 * constructor removes an optional "{pattern}" from the hyper string and keeps it as a
 * DecimalFormat for display. initUI reads either the default range or a "[min-max]" range and
 * sizes the spin box to fit. acceptKeyPress and displayKeyPressValue set a pending flag, and the
 * next showEditor uses that flag to place the caret after the typed digit.
 */
package com.raldaro.adk.aardvark.ui.swing.rule;

import com.raldaro.adk.aardvark.ui.swing.JSpinBox;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class HEInteger extends BasicHE implements KeyAcceptingHyperEditor
{
    protected JSpinBox    editor;

    /**
     * Stays null until setValue, uiToValue or displayKeyPressValue runs; getDisplayValue needs it
     * to be set.
     */
    protected Integer     value;

    protected String      hyperChar;
    protected DecimalFormat decFormat;
    protected boolean     keyActivation;

    public HEInteger(String hpChar)
    {
        super();

        hyperChar = hpChar;
        // The brace must not be the first character. For example, "n[1-100]{000}" keeps the
        // pattern "000" and leaves "n[1-100]".
        if (hyperChar.indexOf('{') > 0)
        {
            if (hyperChar.indexOf('}') > 0)
            {
                decFormat = new DecimalFormat(hyperChar.substring(hyperChar.indexOf('{') + 1, hyperChar.indexOf('}')));
                hyperChar = hyperChar.substring(0, hyperChar.indexOf('{')) + hyperChar.substring(hyperChar.indexOf('}') + 1);
            }
        }
    }

    protected boolean initUI()
    {
        boolean b = super.initUI();
        if (!b)
        {
            return b;
        }
        editor = new JSpinBox();

        int w;
        // A one-character hyper string gets only a maximum of 999 and a fixed 50-pixel width.
        if (hyperChar.length() == 1)
        {
            editor.getModel().setMaximum(999);
            w = 50;
        }
        else
        {
            if (hyperChar.indexOf('[') < 0 || hyperChar.indexOf(']') < 0)
                throw new IllegalArgumentException("Improperly formed hyper string");

            // For "n[1-100]" this leaves "1-100", which gives minimum 1 and then maximum 100. The
            // split uses the first '-', so a negative minimum such as "-5-10" throws
            // NumberFormatException.
            hyperChar = hyperChar.substring(hyperChar.indexOf('[') + 1);
            hyperChar = hyperChar.substring(0, hyperChar.indexOf(']'));
            editor.getModel().setMinimum(Integer.parseInt(hyperChar.substring(0, hyperChar.indexOf('-'))));
            hyperChar = hyperChar.substring(hyperChar.indexOf('-') + 1);
            editor.getModel().setMaximum(Integer.parseInt(hyperChar));
            // The width comes from the text of the maximum, plus 22 pixels.
            w = 22 + editor.getFontMetrics(editor.getFont()).stringWidth(hyperChar);
        }

        mainPanel.setPreferredSize(new Dimension(w + 10, 26));
        mainPanel.add(editor);
        editor.setBounds(3, 2, w, 20);
        editor.setOpaque(false);

        registerBasicKeys();

        return b;
    }

    public String getDisplayValue()
    {
        // With a pattern of "000" a value of 7 shows as "007".
        return decFormat != null ? decFormat.format(value.intValue()) : value.toString();
    }

    public Object getValue()
    {
        return value;
    }

    public Object getDefaultValue()
    {
        return 0;
    }

    public void setValue(Object o)
    {
        // A non-Integer argument throws ClassCastException.
        value = (Integer) o;
    }

    public void showEditor(JComponent parent, Rectangle hyperBounds)
    {
        super.showEditor(parent, hyperBounds);
        editor.grabFocus();

        if (keyActivation)
        {
            // The caret move is queued with invokeLater, so it runs after the events already
            // waiting. The flag is then cleared, so this happens only on the first showing after a
            // key press.
            SwingUtilities.invokeLater(new Runnable()
                                       {
                                           public void run()
                                           {
                                               int l = editor.getSpinField().getText().length();
                                               editor.getSpinField().setCaretPosition(l);
                                           }
                                       });
            keyActivation = false;
        }
    }

    protected void valueToUI()
    {
        editor.setValue(value);
    }

    protected void uiToValue()
    {
        value = (Integer) editor.getValue();
    }

    public void addHEFocusListener(FocusListener list)
    {
        super.addHEFocusListener(list);
        editor.addFocusListener(list);
    }

    public void removeHEFocusListener(FocusListener list)
    {
        super.removeHEFocusListener(list);
        editor.removeFocusListener(list);
    }

    public boolean testOptionString(String option)
    {
        return false;
    }

    public boolean acceptKeyPress(KeyEvent e)
    {
        // Only digit characters on key-release events qualify.
        return e.getKeyChar() >= '0' && e.getKeyChar() <= '9' && e.getID() == KeyEvent.KEY_RELEASED;
    }

    public void displayKeyPressValue(KeyEvent e)
    {
        keyActivation = true;
        // For example, the key '7' sets the value to 7 and sets the flag that showEditor checks.
        value = Integer.valueOf("" + e.getKeyChar());
    }
}

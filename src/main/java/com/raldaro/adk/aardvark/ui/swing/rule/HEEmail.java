/*
 * Edits one text value for an email rule, either as a single-line address field or as a
 * length-capped multi-line text area, chosen by the hyper string given to the constructor. The
 * constructor reads the recipient flag, length cap and default text. initUI then builds the
 * matching editor inside the base panel. valueToUI and uiToValue move the value between the field
 * and the component. The editor exists only after initUI, so those two methods and the
 * focus-listener methods need it to have run first.
 */
package com.raldaro.adk.aardvark.ui.swing.rule;

import com.raldaro.adk.aardvark.ui.editors.TextEditor;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

public class HEEmail extends BasicHE
{
    /**
     * Holds a JTextField when isRecipient is set and a JTextArea otherwise; it stays null until
     * initUI succeeds.
     */
    protected JTextComponent editor;

    protected String         value;
    protected String         defaultValue = "";

    /**
     * Caps the text-area content length; the recipient field uses its own document and does not
     * read this value.
     */
    protected int            maxLength    = 256;
    protected boolean        isRecipient  = false;

    public HEEmail(String hyperChar)
    {
        super();
        // A second character of 'r' selects the single-line recipient field; a one-character
        // string keeps the text area.
        if (hyperChar.length() > 1 && hyperChar.charAt(1) == 'r')
        {
            isRecipient = true;
        }
        // For example, "er[64]" sets maxLength to 64, and with no ':' the default stays empty.
        if (hyperChar.indexOf('[') > 0)
            maxLength = Integer.parseInt(hyperChar.substring((hyperChar.indexOf('[') + 1), hyperChar.indexOf(']')));

        // Everything after the first ':' becomes the default, including any later ':' characters.
        if (hyperChar.indexOf(':') > 0)
            defaultValue = hyperChar.substring((hyperChar.indexOf(':') + 1), hyperChar.length());
    }

    protected boolean initUI()
    {
        boolean b = super.initUI();
        if (!b)
        {
            return b;
        }
        if (isRecipient)
        {
            editor = new JTextField();
            editor.setDocument(new TextEditor.EmailAddressDocument());

            mainPanel.setPreferredSize(new Dimension(160, 26));
            mainPanel.add(editor);
            editor.setBounds(3, 2, 152, 20);
            // The recipient field gets the base class key bindings, while the text-area branch
            // below uses the override in this class.
            super.registerBasicKeys();
        }
        else
        {
            editor = new JTextArea();
            JScrollPane scroll = new JScrollPane(editor);
            mainPanel.add(scroll);
            scroll.setBounds(3, 3, 800, 600);
            mainPanel.setPreferredSize(new Dimension(8 + scroll.getSize().width, 8 + scroll.getSize().height));
            editor.setDocument(new PlainDocument()
                               {
                                   public void insertString(int offset, String s, AttributeSet attributeSet) throws BadLocationException
                                   {
                                       if (s == null || s.length() == 0)
                                       {
                                           return;
                                       }
                                       // An insertion that would pass maxLength is dropped whole
                                       // rather than cut: with 250 characters present and a cap of
                                       // 256, pasting 10 characters inserts nothing.
                                       if (this.getLength() + s.length() <= maxLength)
                                       {
                                           super.insertString(offset, s, attributeSet);
                                       }
                                   }
                               });
            registerBasicKeys();
        }
        return b;
    }

    @Override
    protected void registerBasicKeys()
    {
        // Escape is bound on key release for any focused child of the panel; the action marks the
        // edit cancelled before reporting focus loss.
        mainPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true), "Cancel");
        mainPanel.getActionMap().put("Cancel", new AbstractAction()
                                     {
                                         public void actionPerformed(ActionEvent e)
                                         {
                                             cancelled = true;
                                             fireFocusLost();
                                         }
                                     });
    }

    public String getDisplayValue()
    {
        // A null or blank value shows as a fixed run of spaces; otherwise the trimmed text is
        // shown, while the stored value keeps its whitespace.
        return value == null || value.trim().length() == 0 ? "           " : value.trim();
    }

    public Object getValue()
    {
        return value;
    }

    public Object getDefaultValue()
    {
        return defaultValue;
    }

    public void setValue(Object o)
    {
        // A null argument throws NullPointerException.
        value = o.toString();
    }

    public void showEditor(JComponent parent, Rectangle hyperBounds)
    {
        super.showEditor(parent, hyperBounds);
        editor.requestFocus();
    }

    protected void valueToUI()
    {
        editor.setText(value);
    }

    protected void uiToValue()
    {
        value = editor.getText();
    }

    public void addHEFocusListener(FocusListener list)
    {
        super.addHEFocusListener(list);
        // The listener is also added to the inner editor, so focus changes on the component that
        // actually holds the keyboard focus reach it.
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
}

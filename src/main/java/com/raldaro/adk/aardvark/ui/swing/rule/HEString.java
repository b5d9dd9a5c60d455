/*
 * Edits a text value whose allowed characters and length come from the definition string parsed in
 * the constructor. The parse sets numeric, float and positive flags, a maximum length and a
 * default value. initUI then builds a text field whose document checks every insertion against
 * those flags before accepting it. The text moves between the field and the value through
 * valueToUI and uiToValue, and the field exists only after initUI, so the methods that touch it
 * need that call first.
 */
package com.raldaro.adk.aardvark.ui.swing.rule;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.FocusListener;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Hyper editor for String fields. Recognized Types-- <br>
 * S - String, limited to 256 characters.
 * <p/>
 * S[N] - String, limited to N characters.
 * <p/>
 * Si - Integer positive, negative and zero values.
 * <p/>
 * Si[N] - Integer positive, negative and zero values limited to N digits.
 * <p/>
 * Si+ - Positive integer value.
 * <p/>
 * Si+[N] - Positive integer value limited to N digits.
 * <p/>
 * Sf - float positive, negative and zero values.
 * <p/>
 * Sf[N] - float positive, negative and zero values limited to N digits.
 * <p/>
 * 
 */
public class HEString extends BasicHE {
    protected JTextField editor;
    protected String value;
    protected String defaultValue = "";
    protected int maxLength = 256;
    protected boolean typePositive = false;
    protected boolean typeNumeric = false;
    protected boolean typeFloat = false;

    public HEString(String hyperChar) {
        if (hyperChar.length() > 1 && hyperChar.charAt(1) == 'i') {
            typeNumeric = true;
        }
        if (hyperChar.length() > 1 && hyperChar.charAt(1) == 'f') {
            typeNumeric = true;
            typeFloat = true;
        }
        // A '+' in the third position forces numeric even without 'i' or 'f', so "S?+" also
        // becomes a positive number field.
        if (hyperChar.length() > 2 && hyperChar.charAt(2) == '+') {
            typeNumeric = true;
            typePositive = true;
        }
        // Reads the digits between the brackets, so "Si+[5]" gives numeric, positive and a maximum
        // length of 5. A missing ']' or a non-number between the brackets throws from substring or
        // parseInt.
        if (hyperChar.indexOf('[') > 0) {
            maxLength = Integer.parseInt(hyperChar.substring(hyperChar.indexOf('[') + 1, hyperChar.indexOf(']')));
        }
        // Everything after the first ':' becomes the default, so "S[10]:abc" gives a default of
        // "abc".
        if (hyperChar.indexOf(':') > 0) {
            defaultValue = hyperChar.substring(hyperChar.indexOf(':') + 1, hyperChar.length());
        }
    }

    @Override
    protected boolean initUI() {
        boolean b = super.initUI();
        if (!b) {
            return b;
        }

        editor = new JTextField();
        editor.setDocument(new PlainDocument() {
            @Override
            public void insertString(int offset, String s, AttributeSet attributeSet) throws BadLocationException {
                // A null or empty insertion changes nothing.
                if (s == null || s.length() == 0) {
                    return;
                }

                // Any single rejected character returns early and drops the whole inserted string,
                // not just that character.
                if (typeNumeric) {
                    for (int i = 0; i < s.length(); i++) {
                        switch (s.charAt(i)) {
                        case '0':
                        case '1':
                        case '2':
                        case '3':
                        case '4':
                        case '5':
                        case '6':
                        case '7':
                        case '8':
                        case '9':
                            break;
                        case '+':
                            // only allowed as the first character
                            if (i + getLength() > 0) {
                                return;
                            }
                            if (getText(0, 1).indexOf('-') >= 0) {
                                return;
                            }
                            if (getText(0, 1).indexOf('+') >= 0) {
                                return;
                            }
                            break;
                        case '-':
                            // For a positive type, any '-' rejects the insertion.
                            if (typePositive) {
                                return; // for positive only
                            }
                            break;
                        case '.':
                            if (!typeFloat) {
                                return;
                            }
                            // make sure '.' is neither the leading character
                            // nor directly after a leading sign
                            if (i + getLength() == 0) {
                                return;
                            }
                            if (i + getLength() == 1) {
                                if (getText(0, 1).equals("-") || getText(0, 1).equals("+")) {
                                    return;
                                }
                            }
                            // only one dot allowed
                            if (getText(0, getLength()).indexOf('.') >= 0) {
                                return;
                            }
                            break;
                        default:
                            return;
                        }
                    }
                }

                // Text that would push the length past maxLength is dropped whole, not cut off.
                // With a limit of 5 and "123" present, pasting "456" gives 6 and nothing is
                // inserted.
                if ((getLength() + s.length()) <= maxLength) {
                    super.insertString(offset, s, attributeSet);
                }
            }
        });

        mainPanel.setPreferredSize(new Dimension(250, 26));
        mainPanel.add(editor);
        // Places a 242 by 20 field at (3, 2) inside the 250 by 26 panel.
        editor.setBounds(3, 2, 242, 20);
        registerBasicKeys();

        return b;
    }

    @Override
    public String getDisplayValue() {
        // Blank or null values show as ten spaces instead of an empty string, and other values are
        // shown trimmed.
        return (value!=null&&value.trim().length()!=0)?value.trim():"          ";
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    public void setValue(Object o) {
        // Stores the object's string form, so an Integer becomes its digits, and a null argument
        // throws NullPointerException.
        value = o.toString();
    }

    @Override
    public void showEditor(JComponent parent, Rectangle hyperBounds) {
        super.showEditor(parent, hyperBounds);
        editor.requestFocus();
    }

    @Override
    protected void valueToUI() {
        editor.setText(value);
    }

    @Override
    protected void uiToValue() {
        value = editor.getText();
    }

    @Override
    public void addHEFocusListener(FocusListener list) {
        super.addHEFocusListener(list);
        // Also registers the listener on the text field so focus changes inside it are reported;
        // the field comes from initUI, so this must run after it.
        editor.addFocusListener(list);
    }

    @Override
    public void removeHEFocusListener(FocusListener list) {
        super.removeHEFocusListener(list);
        editor.removeFocusListener(list);
    }

    @Override
    public boolean testOptionString(String option) {
        return false;
    }
}

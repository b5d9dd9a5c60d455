/*
 * Shows a SpinModel's value as editable text and keeps the two in step. Keystrokes push parsable
 * in-range numbers into the model, the up and down arrow keys step it, and the model's change
 * events rewrite the text. Leaving the field commits whatever was typed, falling back to the
 * minimum when it isn't a number.
 */
package com.raldaro.adk.aardvark.ui.swing;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SpinField extends JTextField implements KeyListener, ChangeListener, FocusListener {

    protected SpinModel model;

    public SpinField(SpinModel model) {
        super();
        setDocument(new IntegerDocument());
        this.model = model;
        model.addChangeListener(this);
        stateChanged(null);
        addKeyListener(this);
        addFocusListener(this);
        // no border around the text field
        setBorder(null);
    }

    public void keyTyped(KeyEvent event) {
    }

    public void keyReleased(KeyEvent event) {
        try {
            int i = Integer.parseInt(getText());
            // Out-of-range numbers are ignored while typing, so with a minimum of 10 a partial
            // entry of 1 on the way to 15 doesn't replace the model value.
            if (i >= model.getMinimum() && i <= model.getMaximum()) {
                model.setValue(i);
            }
        } catch (NumberFormatException e) {
            // Leave the current value
        }
    }

    public void keyPressed(KeyEvent event) {
        int code = event.getKeyCode();
        if (code == KeyEvent.VK_UP) {
            increment();
        } else if (code == KeyEvent.VK_DOWN) {
            decrement();
        }
    }

    public void stateChanged(ChangeEvent e) {
        String newText = Integer.toString(model.getValue());
        // Skipping equal text avoids rewriting the field the user is typing in when the model
        // reports the value just entered.
        if (!getText().equals(newText)) {
            setText(newText);
        }
    }

    public void focusLost(FocusEvent e) {
        try {
            int i = Integer.parseInt(getText());
            model.setValue(i);
        } catch (NumberFormatException ex) {
            // Set to the minimum value
            model.setValue(model.getMinimum(), true);
        }
    }

    public void focusGained(FocusEvent e) {
        selectAll();
    }

    protected void increment() {
        model.increment();
    }

    protected void decrement() {
        model.decrement();
    }
}

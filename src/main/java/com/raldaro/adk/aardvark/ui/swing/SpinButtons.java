/*
 * Stacks an up and a down arrow button in a small panel that edits a shared SpinModel. Each click
 * is passed to the model's increment or decrement, and the panel listens for the model's change
 * events to disable whichever arrow has reached its bound. Each arrow's enabled state combines the
 * panel's own enabled flag with the model's bounds, and both stateChanged and setEnabled recompute
 * it.
 */
package com.raldaro.adk.aardvark.ui.swing;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SpinButtons extends JPanel implements ActionListener, ChangeListener {

    protected SpinModel model;

    protected JButton upArrow;
    protected JButton downArrow;

    /**
     * The buttons are created before initGui, which wires and adds them, and stateChanged(null)
     * sets their starting enabled state because no change event has fired yet.
     */
    public SpinButtons(SpinModel model) {
        upArrow = new ArrowButton();
        downArrow = new ArrowButton();
        this.model = model;
        model.addChangeListener(this);
        initGui();
        stateChanged(null);
    }

    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == upArrow) {
            increment();
        } else if (source == downArrow) {
            decrement();
        }
    }

    public void stateChanged(ChangeEvent e) {
        upArrow.setEnabled(isEnabled() && !model.reachMax());
        downArrow.setEnabled(isEnabled() && !model.reachMin());
    }

    protected void initGui() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setPreferredSize(new Dimension(16, 16));

        // wire up and add the buttons; direction 0 is up, 1 is down
        upArrow.addActionListener(this);
        add(upArrow);
        upArrow.setIcon(new ArrowIcon(upArrow, 0, true));
        upArrow.setDisabledIcon(new ArrowIcon(upArrow, 0, false));

        downArrow.addActionListener(this);
        add(downArrow);
        downArrow.setIcon(new ArrowIcon(upArrow, 1, true));
        downArrow.setDisabledIcon(new ArrowIcon(upArrow, 1, false));
    }

    protected void increment() {
        model.increment();
    }

    protected void decrement() {
        model.decrement();
    }

    @Override
    public void setEnabled(boolean b) {
        // The arrows are separate components, so disabling the panel alone would leave them
        // clickable; a re-enabled panel restores the bound check, so at the maximum only the down
        // arrow comes back.
        super.setEnabled(b);
        // must do this because of the way super.setEnabled() is written.
        if (b) {
            upArrow.setEnabled(!model.reachMax());
            downArrow.setEnabled(!model.reachMin());
        } else {
            upArrow.setEnabled(false);
            downArrow.setEnabled(false);
        }
    }

    // inner class
    protected class ArrowButton extends JButton {

        public ArrowButton() {
            setRequestFocusEnabled(false);
            setBackground(UIManager.getColor("control"));
        }

        @Override
        public Dimension getPreferredSize() {
            return new Dimension(16, 16);
        }

        @Override
        public Dimension getMinimumSize() {
            return new Dimension(5, 5);
        }

        @Override
        public Dimension getMaximumSize() {
            // An unbounded maximum lets the vertical BoxLayout stretch both buttons to share the
            // panel's height.
            return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        @Override
        public boolean isFocusable() {
            // Never takes focus, so clicking an arrow leaves keyboard focus where it was.
            return false;
        }
    }
}

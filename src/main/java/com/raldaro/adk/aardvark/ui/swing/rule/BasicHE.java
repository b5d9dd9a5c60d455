/*
 * Base for popup editors shown in the root pane's layered pane, just below an area of a parent
 * component. showEditor builds a white bordered panel on first use, positions it, records its
 * screen bounds and installs an application-wide mouse listener. It then copies the value into the
 * fields through valueToUI. hideEditor removes the listener and copies the fields back through
 * uiToValue. Escape or Enter release, and mouse presses outside the recorded bounds, notify the
 * registered listeners through fireFocusLost; cancelled records an Escape. Subclasses supply
 * valueToUI and uiToValue and extend initUI.
 */
package com.raldaro.adk.aardvark.ui.swing.rule;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public abstract class BasicHE implements HyperEditor, AWTEventListener {
    /**
     * A copy-on-write list lets listeners add or remove themselves while fireFocusLost iterates.
     */
    protected List<FocusListener> listeners = new CopyOnWriteArrayList<FocusListener>();
    /**
     * Screen-coordinate bounds of the panel from the last showEditor, used by the mouse hit test.
     */
    protected Rectangle bounds;
    protected boolean cancelled;
    protected JPanel mainPanel;
    protected boolean uiInit = false;

    /**
     * Returns true only on the first call, so an override can call super and add its components
     * exactly once. The public methods call it so the panel always exists before use.
     */
    protected boolean initUI() {
        if (uiInit)
            return false;
        mainPanel = new HEPanel(); // To allow this to draw them white
        mainPanel.setBorder(BorderFactory.createCompoundBorder(new ShadowBorder(), BorderFactory.createLineBorder(
                Color.black)));
        // Non-opaque so Swing does not fill the shadow border area; HEPanel paints only the area
        // inside the border white.
        mainPanel.setOpaque(false);
        mainPanel.setBackground(Color.white);
        mainPanel.setLayout(null);
        uiInit = true;
        return true;
    }

    protected void registerBasicKeys() {
        // Bound to key release and to WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so they fire when any
        // child of the panel has focus.
        mainPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true), "Cancel");
        mainPanel.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), "Approve");
        mainPanel.getActionMap().put("Cancel", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // Set before firing so listeners that call lastCancelled see true.
                cancelled = true;
                fireFocusLost();
            }
        });

        mainPanel.getActionMap().put("Approve", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                fireFocusLost();
            }
        });
    }

    protected class HEPanel extends JPanel {
        public void paintComponent(Graphics g) {
            g.setColor(Color.white);
            // Fills only the rectangle inside the border insets, leaving the shadow border
            // transparent.
            g.fillRect(getBorder().getBorderInsets(this).left, getBorder().getBorderInsets(this).top,
                    getSize().width - getBorder().getBorderInsets(this).left
                            - getBorder().getBorderInsets(this).right, getSize().height
                            - getBorder().getBorderInsets(this).top - getBorder().getBorderInsets(this).bottom);
            super.paintComponent(g);
        }
    }

    public void showEditor(JComponent parent, Rectangle hyperBounds) {
        initUI();
        cancelled = false;
        // The panel is added to the popup layer only once; later shows reuse it.
        if (mainPanel.getParent() == null)
            parent.getRootPane().getLayeredPane().add(mainPanel, JLayeredPane.POPUP_LAYER);

        parent.getRootPane().getLayeredPane().moveToFront(mainPanel);
        // Parent and layered-pane screen positions give the offset, and hyperBounds.height places
        // the panel just below the area. With the parent at screen (300,200), the layered pane at
        // (100,50) and hyperBounds (10,5,40,16), x = 300-100+10 = 210 and y = 200-50+5+16 = 171.
        // The rectangle is then passed to Utils.restrictWithin with the layered pane's bounds.
        mainPanel.setBounds(Utils.restrictWithin(
                new Rectangle(parent.getLocationOnScreen().x - parent.getRootPane().getLayeredPane()
                        .getLocationOnScreen().x + hyperBounds.x, parent.getLocationOnScreen().y
                        - parent.getRootPane().getLayeredPane().getLocationOnScreen().y + hyperBounds.y
                        + hyperBounds.height, mainPanel.getPreferredSize().width, mainPanel.getPreferredSize().height),
                parent.getRootPane().getLayeredPane().getBounds()));

        // The panel bounds are converted back to screen coordinates because eventDispatched tests
        // screen points.
        bounds = new Rectangle(mainPanel.getParent().getLocationOnScreen().x + mainPanel.getBounds().x, mainPanel
                .getParent().getLocationOnScreen().y
                + mainPanel.getBounds().y, mainPanel.getBounds().width, mainPanel.getBounds().height);

        // Receives mouse events from every component in the application until hideEditor removes
        // it.
        Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_EVENT_MASK);

        valueToUI();
        mainPanel.setVisible(true);
    }

    public void hideEditor() {
        initUI();
        Toolkit.getDefaultToolkit().removeAWTEventListener(this);
        // Runs whether or not the edit was cancelled; callers use lastCancelled to decide what to
        // keep.
        uiToValue();
        mainPanel.setVisible(false);
    }

    public boolean lastCancelled() {
        return cancelled;
    }

    protected abstract void valueToUI();

    protected abstract void uiToValue();

    public void addHEFocusListener(FocusListener list) {
        initUI();
        listeners.add(list);
    }

    public void removeHEFocusListener(FocusListener list) {
        initUI();
        listeners.remove(list);
    }

    protected void fireFocusLost() {
        Iterator<FocusListener> itr = listeners.iterator();
        while (itr.hasNext()) {
            // Listeners receive a null event.
            itr.next().focusLost(null);
        }
    }

    /**
     * Hook for subclasses to return true for components whose presses must not close the editor.
     * The default returns false.
     */
    protected boolean testSource(Component source) {
        return false;
    }

    public void eventDispatched(AWTEvent event) {
        if (event.getID() == MouseEvent.MOUSE_PRESSED) {
            MouseEvent me = (MouseEvent) event;
            // Dirty hack alert (skip combo boxes)

            if (testSource(me.getComponent()))
                return;

            // Converts the press point to screen coordinates and fires only when it lies outside
            // the recorded panel bounds.
            if (!bounds.contains(me.getComponent().getLocationOnScreen().x + me.getX(),
                    me.getComponent().getLocationOnScreen().y + me.getY())) {
                fireFocusLost();
            }
        }
    }
}

/*
 * Stacks a vertical list of full-width buttons, one per tab, and shows only the selected tab's
 * content, placed directly below its button. addTab builds the button and a TabDetails record, and
 * the first tab added becomes current. activateTab is the single path that swaps the shown
 * content, recolours the buttons, notifies ChangeListeners and moves focus; button clicks and Tab
 * key bindings both reach it. The tabs list and currentTab are shared state: a tab's index equals
 * its position in tabs and is also stored as its button's action command.
 */
package com.raldaro.adk.aardvark.ui.swing;

import java.awt.AWTKeyStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JToggleTab extends JPanel implements ActionListener, KeyListener {

    /**
     * Per-tab record. index is the tab's position in tabs, and focusComponent receives focus and
     * the Tab key bindings.
     */
    protected static class TabDetails {
        protected JComponent tabComponent;
        protected JComponent focusComponent;
        protected JButton toggle;
        protected int index;
        protected String title;
    }

    /**
     * Ordered by index. Entries are only ever appended, so each index stays equal to its list
     * position.
     */
    protected List<TabDetails> tabs = new ArrayList<TabDetails>();
    /**
     * Null until the first addTab; the getters below return null or -1 in that state.
     */
    protected TabDetails currentTab;
    protected ButtonGroup toggleGroup = new ButtonGroup();
    /**
     * Copy-on-write, so a listener may add or remove listeners while fireTabSelectionEvent
     * iterates over a snapshot.
     */
    protected List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

    /**
     * The selected button takes the active caption colours; the others use the look-and-feel
     * button colours, read once when the component is created.
     */
    protected Color selFore = SystemColor.activeCaptionText;
    protected Color selBack = SystemColor.activeCaption;
    protected Color normFore = UIManager.getColor("Button.foreground");
    protected Color normBack = UIManager.getColor("Button.background");

    public JToggleTab() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    }

    public String getCurrentTabTitle() {
        if (currentTab == null) {
            return null;
        } else {
            return currentTab.title;
        }
    }

    public int getCurrentTabIndex() {
        if (currentTab == null) {
            return -1;
        } else {
            return currentTab.index;
        }
    }

    public JComponent getCurrentTabComponent() {
        if (currentTab == null) {
            return null;
        } else {
            return currentTab.tabComponent;
        }
    }

    public void addTabSelectionListener(ChangeListener list) {
        listeners.add(list);
    }

    public void removeTabSelectionListener(ChangeListener list) {
        listeners.remove(list);
    }

    protected void fireTabSelectionEvent() {
        ChangeEvent evt = new ChangeEvent(this);
        for (ChangeListener l : listeners) {
            l.stateChanged(evt);
        }
    }

    public void addTab(String title, JComponent comp) {
        addTab(null, title, comp);
    }

    /**
     * Each button sits in its own BorderLayout panel capped at 20 pixels high, so BoxLayout
     * stretches it across the full width without giving it extra height.
     */
    public void addTab(Icon icon, String title, JComponent comp) {
        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());

        JButton toggle = new JButton(title, icon);
        p.add(toggle);

        toggleGroup.add(toggle);
        toggle.setBorder(border);
        toggle.setForeground(normFore);
        toggle.setBackground(normBack);
        toggle.setFont(UIConstants.PLAIN_FONT);
        add(p);
        toggle.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        toggle.setPreferredSize(toggle.getMaximumSize());
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        p.setPreferredSize(toggle.getPreferredSize());
        toggle.setRequestFocusEnabled(false);
        toggle.addActionListener(this);
        toggle.setFocusable(false);
        // Stores the index the new tab will get, since tabs.size() is read before the add;
        // actionPerformed parses it back.
        toggle.setActionCommand("" + tabs.size());

        TabDetails details = new TabDetails();
        details.index = tabs.size();
        details.tabComponent = comp;
        details.title = title;
        details.toggle = toggle;

        // For a scroll pane, focus and key bindings go to the viewed component, falling back to
        // the pane itself when its viewport is empty.
        if (comp instanceof JScrollPane) {
            details.focusComponent = (JComponent) ((JScrollPane) comp).getViewport().getView();
            if (details.focusComponent == null) {
                details.focusComponent = comp;
            }
        } else {
            details.focusComponent = comp;
        }

        tabs.add(details);

        // Only the first tab's content is shown at once; later tabs get just their button until
        // activated.
        if (currentTab == null) {
            currentTab = details;
            add(currentTab.tabComponent);
            currentTab.toggle.setBackground(selBack);
            currentTab.toggle.setForeground(selFore);
        }

        trapKeys(details.focusComponent);
    }

    /**
     * Clearing both traversal key sets stops the focus manager from consuming Tab, so the
     * WHEN_FOCUSED bindings below receive it. Tab moves forward and Shift+Tab moves back, wrapping
     * at both ends.
     */
    protected void trapKeys(JComponent comp) {
        Set<AWTKeyStroke> emptySet = Collections.emptySet();
        comp.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, emptySet);
        comp.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, emptySet);

        comp.registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int idx = (currentTab != null) ? currentTab.index : 0;
                idx = (idx + 1) % tabs.size();
                activateTab(idx);
            }
        },
            KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0, false),
            JComponent.WHEN_FOCUSED);
        comp.registerKeyboardAction(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int idx = (currentTab != null) ? currentTab.index : 0;
                // Adding tabs.size() keeps the operand non-negative: with three tabs at index 0
                // this gives (0 - 1 + 3) % 3 = 2.
                idx = (idx - 1 + tabs.size()) % tabs.size();
                activateTab(idx);
            }
        },
            KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_MASK, false),
            JComponent.WHEN_FOCUSED);
    }

    /**
     * Content is inserted at child position index + 1, directly under its button. With three tabs
     * the children start as [p0, c0, p1, p2]. Activating 2 removes c0 and inserts c2 at 3, giving
     * [p0, p1, p2, c2]; activating 1 then gives [p0, p1, c1, p2]. Listeners are told before focus
     * moves.
     */
    protected void activateTab(int index) {
        TabDetails details = tabs.get(index);
        if (currentTab != null) {
            remove(currentTab.tabComponent);
            currentTab.toggle.setBackground(normBack);
            currentTab.toggle.setForeground(normFore);
        }
        add(details.tabComponent, details.index + 1);
        currentTab = details;
        currentTab.toggle.setBackground(selBack);
        currentTab.toggle.setForeground(selFore);
        // Layout and repaint are redone because the child list changed while the panel may already
        // be showing.
        doLayout();
        revalidate();
        repaint();
        fireTabSelectionEvent();
        currentTab.focusComponent.grabFocus();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The action command is the tab index set in addTab.
        activateTab(Integer.parseInt(e.getActionCommand()));
    }

    @Override
    public void keyPressed(KeyEvent e) {
        // KeyEvent.VK_TAB equals '\t', so this tests for Ctrl+Tab. Shift reverses the direction,
        // with the same wrap-around as the bindings in trapKeys.
        if (e.isControlDown() && e.getKeyCode() == '\t') {
            int idx = (currentTab != null) ? currentTab.index : 0;
            if (e.isShiftDown()) {
                idx = (idx - 1 + tabs.size()) % tabs.size();
            } else {
                idx = (idx + 1) % tabs.size();
            }
            activateTab(idx);
        }
    }

    @Override
    public void keyReleased(KeyEvent e) {
    }

    @Override
    public void keyTyped(KeyEvent e) {
    }

    /**
     * Shared by every tab button through the border below, which reads it on each call.
     */
    protected Insets borderInsets = new Insets(1, 1, 1, 1);

    /**
     * Field initializers run before the constructor body, so this is set before any addTab call.
     * It draws a one-pixel raised edge: light on top and left, shadow on bottom and right.
     */
    protected Border border = new Border() {

        @Override
        public Insets getBorderInsets(Component c) {
            return borderInsets;
        }

        @Override
        public boolean isBorderOpaque() {
            return true;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            g.setColor(SystemColor.controlLtHighlight);
            g.drawLine(x, y, x + width - 1, y);
            g.drawLine(x, y, x, y + height - 1);
            g.setColor(SystemColor.controlShadow);
            g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
            g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        }

    };

    /**
     * Demo with three tabs, each a tree in a scroll pane, so each tree takes focus and the Tab
     * bindings.
     */
    public static void main(String[] args) {
        JFrame frm = new JFrame();
        JToggleTab tgl = new JToggleTab();
        tgl.addTab("Test", new JScrollPane(new JTree()));
        tgl.addTab("Test2", new JScrollPane(new JTree()));
        tgl.addTab("Test3", new JScrollPane(new JTree()));
        frm.getContentPane().setLayout(new BorderLayout());
        frm.getContentPane().add(tgl);
        frm.pack();
        frm.setVisible(true);
    }

}

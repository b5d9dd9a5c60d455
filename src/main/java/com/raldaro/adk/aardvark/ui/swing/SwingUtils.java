package com.raldaro.adk.aardvark.ui.swing;

import com.raldaro.adk.util.log.Log;
import com.sun.java.swing.plaf.windows.WindowsLookAndFeel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;

import org.jdesktop.swingx.treetable.DefaultMutableTreeTableNode;

public class SwingUtils {
    
    /**
     * Only compareTo writes to this log.
     */
    private static final Log log = new Log(SwingUtils.class.getName());

    /**
     * Some commonly used dimensions (for margins etc).
     */
    public static final Dimension DIM_1 = new Dimension(1, 1), DIM_5 = new Dimension(5, 5), DIM_10 = new Dimension(10, 10);

    /**
     * Some commonly used fonts.
     */
    public static final Font PANEL_HEADING_FONT = new Font("tahoma", Font.BOLD, 12), PLAIN_FONT = UIConstants.PLAIN_FONT;

    /**
     * A border for components we consider in error.
     */
    public static final Border RED_LINE_BORDER = BorderFactory.createLineBorder(Color.RED, 5);
    
    /**
     * A unique key for registering actions to the escape key.
     */
    public static final String ESC_ACTION_KEY = "ESC_ACTION_KEY";

    /**
     * Combines the passed components into a panel formed using <code>layout</code>.
     * 
     * @pre  comps != null
     * @pre  comps in layout order
     */
    public static JPanel makePanel(int layoutType, boolean separateComponents, Component... comps) {
        // Create the panel
        JPanel p = new JPanel();
        // layoutType is a BoxLayout axis constant such as BoxLayout.X_AXIS.
        p.setLayout(new BoxLayout(p, layoutType));

        // Add the components
        for (int i = 0; i < comps.length; i++) {
            // A 5x5 spacer goes only between components, never before the first or after the last.
            // An empty comps gives an empty panel.
            if (i > 0 && separateComponents) {
                p.add(Box.createRigidArea(DIM_5));
            }

            p.add(comps[i]);
        }

        return p;
    }

    /**
     * Combines the passed components into a panel formed using <code>layout</code>, without separators between the
     * components.
     * 
     * <p>Convenience method for <code>makePanel(layout,false,comps)</code>.
     * 
     * @pre  comps != null
     * @pre  comps in layout order
     */
    public static JPanel makePanel(int layoutType, Component... comps) {
        return makePanel(layoutType, false, comps);
    }

    /**
     * Allows one listener to be added to a range of buttons in one go.
     * 
     * @param actionListener the listener
     * @param buttons the buttons to add it to
     */
    public static void addActionListener(ActionListener actionListener, JButton... buttons) {
        for (JButton button : buttons) {
            button.addActionListener(actionListener);
        }
    }
    
    /**
     * Returns a panel configured to centre evenly space the buttons and a single action listener (if not <code>null</code>)
     * to all the buttons.
     * 
     * @pre buttons != null
     */
    public static JPanel makeButtonPanel(ActionListener listener, int gapSize, JButton... buttons) {
        // Create the panel
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
        Dimension gap = new Dimension(gapSize, gapSize);

        // Left alignment
        p.add(Box.createGlue());
        // Glue on both outer sides centres the row. The rigid areas keep a gapSize margin at each
        // end as well as between buttons.
        p.add(Box.createRigidArea(gap));

        // Add the buttons
        for (int n = 0; n < buttons.length; n++) {
            if (n > 0) {
                p.add(Box.createRigidArea(gap));
            }

            p.add(buttons[n]);

            // Setup their action listener
            if (listener != null) {
                // Listeners are added, not replaced, so passing the same button and listener twice
                // makes it fire twice per click.
                buttons[n].addActionListener(listener);
            }
        }

        // Right alignment
        p.add(Box.createRigidArea(gap));
        p.add(Box.createGlue());

        return p;
    }

    /**
     * Returns a panel containing the passed component with margins and a label positioned nicely to the left.
     * 
     * @pre  component != null
     */
    public static JPanel makeFieldPanel(String label, int labelWidth, JComponent component) {
        // Create the panel
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.LINE_AXIS));
        p.add(Box.createRigidArea(DIM_5));

        // Create the label
        JLabel l = new JLabel(label);
        // The label is fixed at labelWidth x 25, so field panels given the same labelWidth align
        // their fields.
        setComponentSize(l, labelWidth, 25);
        p.add(l);
        p.add(Box.createRigidArea(DIM_5));

        // Create the component
        setComponentSize(component, 100, 25, 200, 25, Integer.MAX_VALUE, 25);
        // The field is fixed at 25 high, may shrink to 100 wide and grows without limit in width.
        p.add(component);
        p.add(Box.createRigidArea(DIM_5));

        return p;
    }

    /**
     * @see #makeRaisedPanel(String,JComponent)
     */
    public static JPanel makeRaisedPanel(JComponent panel) {
        return makeRaisedPanel(null, null, panel);
    }

    /**
     * Returns a panel containing the passed <code>panel</code> with an optional heading above it.
     */
    public static JPanel makeRaisedPanel(String heading, JComponent panel) {
        return makeRaisedPanel(heading, null, panel);
    }
    
    /**
     * Returns a panel containing the passed <code>panel</code> with an optional heading above it plus an optional
     * adornment on the right hand side of the heading bar.
     */
    public static JPanel makeRaisedPanel(String heading, JComponent pHeadingExtra, JComponent panel) {
        // Do we have a adornment?
        JComponent headingExtra = pHeadingExtra;
        
        // Create the panel
        JPanel py = new JPanel();
        py.setLayout(new BoxLayout(py, BoxLayout.Y_AXIS));

        // Add the heading
        if (heading != null) {
            // A null heading omits the whole heading bar, and pHeadingExtra is then ignored.
            py.add(Box.createRigidArea(DIM_5));
            JLabel l = new JLabel(heading);
            l.setFont(PANEL_HEADING_FONT);
            
            // We have no adornment?
            if (headingExtra == null) {
                // Create empty label just to lay out adornment bar properly
                headingExtra = new JLabel();
            }
            
            // Glue pushes the adornment to the right edge, and the empty label stands in when none
            // was given.
            py.add(makePanel(BoxLayout.X_AXIS, l, Box.createHorizontalGlue(), headingExtra));
        }

        // Add the panel
        py.add(Box.createRigidArea(DIM_5));
        // The content sits inside a 5-pixel margin on every side within the raised bevel.
        py.add(panel);
        py.add(Box.createRigidArea(DIM_5));

        // Position the panel
        JPanel px = new JPanel();
        px.setLayout(new BoxLayout(px, BoxLayout.X_AXIS));
        px.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
        px.add(Box.createRigidArea(DIM_5));
        px.add(py);
        px.add(Box.createRigidArea(DIM_5));

        return px;
    }

    /**
     * Inserts <code>o</code> into <code>model</code> in correct position, unless <code>allowDuplicates</code> is
     * <code>false</code> and <code>o</code> is a duplicate. If <code>o</code> is not an instance of <code>Comparable</code>
     * then it is simply added to the end of the model.
     * 
     * @pre  model != null
     * @pre  o != null
     */
    public static <T> void insertSorted(DefaultComboBoxModel<T> model, T o, boolean allowDuplicates) {
        // First cast it
        if (o instanceof Comparable<?>) {
            Comparable<?> comp = (Comparable<?>) o;

            // Search for a space...
            boolean found = false;

            // This looks for the first element that ranks above o, so o lands after any equal
            // elements already present. The result is only sorted if the model already is. E.g.
            // [a, c] plus b ranks above a and below c, so it goes in at index 1.
            for (int i = 0; i < model.getSize() && !found; i++) {
                // Keep sorted
                int compResult = compareTo(comp, model.getElementAt(i));
                // With duplicates disallowed, the first element ranking equal ends the call with
                // no change. Only equal elements met before the insert point are seen, which in a
                // sorted model is all of them.
                if (allowDuplicates || compResult != 0) {
                    if (compResult < 0) {
                        model.insertElementAt(o, i);
                        found = true;
                    }
                } else {
                    return;
                }
            }

            // We didn't find anywhere so just append it
            if (!found) {
                // This covers an empty model, or o ranking at or above every element.
                model.addElement(o);
            }
        } else {
            model.addElement(o);
        }
    }

    /**
     * Inserts <code>o</code> into <code>model</code> in correct position. If <code>o</code> is not an instance of
     * <code>Comparable</code> then it is simply added to the end of the model.
     * 
     * <p>Convenience method for <code>insertSorted(model,o,true)</code>.
     * 
     * @pre  model != null
     * @pre  o != null
     */
    public static <T> void insertSorted(DefaultComboBoxModel<T> model, T o) {
        insertSorted(model, o, true);
    }

    /**
     * Inserts <code>o</code> into <code>model</code> in correct position.
     * 
     * @pre  model != null
     * @pre  o != null
     */
    public static <T> void insertSorted(DefaultListModel<T> model, T o) {
        // First cast it
        if (o instanceof Comparable<?>) {
            Comparable<?> comp = (Comparable<?>) o;

            // Search for a space...
            boolean found = false;

            // This is the same rule as the combo-box version, except that duplicates are always
            // kept.
            for (int i = 0; i < model.size() && !found; i++) {
                if (compareTo(comp, model.get(i)) < 0) {
                    model.add(i, o);
                    found = true;
                }
            }

            // We didn't find anywhere so just append it
            if (!found) {
                model.addElement(o);
            }
        } else {
            model.addElement(o);
        }
    }

    /**
     * Adds <code>child</code> to <code>parent</code> in correct position.
     * 
     * @pre  parent != null
     * @pre  child != null
     */
    public static void insertSorted(DefaultMutableTreeNode parent, DefaultMutableTreeNode child) {
        // Get node objects
        Object o = child.getUserObject();

        // Should we pay attention?
        if (o instanceof Comparable<?>) {
            // Yes
            for (int i = 0; i < parent.getChildCount(); i++) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) parent.getChildAt(i);

                // Ordering uses the children's user objects, and a child whose user object is null
                // ranks before o. The scan is linear, so each insert costs one comparison per
                // existing child.
                if (compareTo((Comparable<?>) o, node.getUserObject()) < 0) {
                    parent.insert(child, i);
                    return;
                }
            }

            // No entry position "sought", so just append it
            parent.add(child);
        } else {
            // No
            parent.add(child);
        }
    }
    
    /**
     * Adds <code>child</code> to <code>parent</code> in correct position.
     * 
     * @pre  parent != null
     * @pre  child != null
     */
    public static void insertSorted(DefaultMutableTreeTableNode parent, DefaultMutableTreeTableNode child) {
        // Get node objects
        Object o = child.getUserObject();

        // Should we pay attention?
        if (o instanceof Comparable<?>) {
            // Yes
            for (int i = 0; i < parent.getChildCount(); i++) {
                DefaultMutableTreeTableNode node = (DefaultMutableTreeTableNode) parent.getChildAt(i);

                // This is the same ordering rule as the DefaultMutableTreeNode version.
                if (compareTo((Comparable<?>) o, node.getUserObject()) < 0) {
                    parent.insert(child, i);
                    return;
                }
            }

            // No entry position "sought", so just append it
            parent.add(child);
        } else {
            // No
            parent.add(child);
        }
    }

    /**
     * Positions <code>child</code> dialog to be centred over <code>parent</code> dialog.
     */
    public static void centreDialog(Window parent, Window child) {
        // The parent must be showing, since getLocationOnScreen throws otherwise. The division is
        // integer. E.g. parent at x=100, width 800, and child width 400 give x=300. A child larger
        // than the parent gets a negative offset and overhangs it equally on both sides.
        child.setLocation(parent.getLocationOnScreen().x + (parent.getSize().width - child.getSize().width) / 2,
                parent.getLocationOnScreen().y + (parent.getSize().height - child.getSize().height) / 2);
    }

    /**
     * Positions <code>child</code> dialog to be centred over its parent frame. Note that if the parent frame is not
     * showing then the dialog is centred on the screen size supplied by the default <code>Toolkit</code>.
     */
    public static void centreDialog(Window child) {
        // Looks in active window hierachy for parent dialog
        Frame f = JOptionPane.getFrameForComponent(child);

        // Centre in parent if it is showing, otherwise centre in toolkit
        if (f.isShowing()) {
            // The isShowing check keeps the overload above from reading the location of a hidden
            // frame.
            centreDialog(f, child);
        } else {
            Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
            // This uses the default toolkit's screen size. E.g. a 400x300 dialog on 1920x1080 goes
            // to (760, 390).
            child.setLocation((size.width - child.getSize().width) / 2, (size.height - child.getSize().height) / 2);
        }
    }
    
    /**
     * Makes dialog a percentage of the screen size.
     */
    public static void sizeDialog(JDialog dialog, double percent) {
        // percent is out of 100, not a fraction. 50 on a 1920x1080 screen gives 960x540, and the
        // cast truncates toward zero.
        Dimension size = new Dimension(
                (int) (Toolkit.getDefaultToolkit().getScreenSize().getWidth() * (percent / 100)),
                (int) (Toolkit.getDefaultToolkit().getScreenSize().getHeight() * (percent / 100)));
        dialog.setSize(size);
    }

    /**
     * @see #sizeDialog(JDialog,double)
     * @see #centreDialog(Window)
     */
    public static void sizeAndCentreDialog(JDialog dialog, double percent) {
        // Sizing must come first, because centring reads the dialog's current size.
        sizeDialog(dialog, percent);
        centreDialog(dialog);
    }

    /**
     * Makes sure <code>dialog</code> becomes on screen.
     */
    public static void restrainDialogToScreen(Point locationOnScreen, Window dialog) {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        int x = locationOnScreen.x;
        int y = locationOnScreen.y;

        // Far edges are clamped before near ones, so a dialog larger than the screen ends up at 0
        // on that axis with its top-left visible. E.g. screen width 1920, dialog width 400 and
        // x=1700 give x=1520.
        if (x + dialog.getWidth() > screenSize.width) {
            x = screenSize.width - dialog.getWidth();
        }

        if (y + dialog.getHeight() > screenSize.height) {
            y = screenSize.height - dialog.getHeight();
        }

        if (x < 0) {
            x = 0;
        }

        if (y < 0) {
            y = 0;
        }

        // The dialog is moved only when a clamp changed the point. Otherwise it is left where it
        // already is, even if that differs from locationOnScreen.
        if (x != locationOnScreen.x || y != locationOnScreen.y) {
            dialog.setLocation(x, y);
        }
    }

    /**
     * Positions <code>dialog</code> relative to <code>source</code>.
     */
    public static void locatePopupDialog(Window dialog, Component source) {
        dialog.setLocationRelativeTo(source);
    }

    /**
     * Sizes the columns of <code>table</code> to be as large as their largest data item, whilst remaining within the
     * maximum size given.
     */
    public static void sizeTableColumns(JTable table, int maxWidth) {
        TableColumnModel tcm = table.getColumnModel();

        for (int i = 0; i < tcm.getColumnCount(); i++) {
            TableColumn tc = tcm.getColumn(i);

            // Start off with the column's preferred width
            int width = tc.getPreferredWidth();

            // Find the widest column entry
            for (int r = 0; r < table.getRowCount(); r++) {
                Object data = table.getValueAt(r, i);

                // Null cells are skipped, so an all-null column keeps its preferred width unless
                // that exceeds maxWidth.
                if (data != null) {
                    // Widths only grow from the current preferred width, and 4 pixels pad the
                    // renderer's preferred width. E.g. preferred 75 and widest cell 120 give 124,
                    // which a maxWidth of 100 then caps to 100.
                    width = Math.max(
                            width,
                            table.getCellRenderer(r, i).getTableCellRendererComponent(table, data, false,
                                    false, r, i).getPreferredSize().width + 4);
                }
            }

            // Don't let it exceed the max width
            width = Math.min(width, maxWidth);

            // Set the new width
            tc.setWidth(width);
            // Both the current width and the preferred width change, not just one of them.
            tc.setPreferredWidth(width);
        }
    }

    /**
     * Returns a Map <b>key</b> = header name value, <b>value</b> = the table columns...
     */
    public static Map<Object, TableColumn> getMapOfHeadersToColumns(TableColumnModel model) {
        Map<Object, TableColumn> map = new HashMap<Object, TableColumn>();

        if (model == null) {
            // A null model yields an empty map rather than null.
            return map;
        }

        for (int pos = 0; pos < model.getColumnCount(); pos++) {
            TableColumn oldCol = model.getColumn(pos);
            // Each entry is a new TableColumn holding only position and width. Later changes to
            // the model's columns do not alter the snapshot.
            TableColumn newCol = new TableColumn(pos, oldCol.getWidth());
            // Columns are keyed by header value, so when two headers are equal only the later
            // column's width is kept.
            map.put(oldCol.getHeaderValue(), newCol);
        }

        return map;
    }

    /**
     * Given Map <b>key</b> = header name value, <b>value</b> = the table columns, restores old column sizes in
     * <code>model</code> - if the models have different columns then behaviour is undefined!
     */
    public static void restoreColumnSizes(Map<Object, TableColumn> oldColumnMap, TableColumnModel model) {
        if (oldColumnMap == null || model == null) {
            return;
        }

        // ...now apply to current columns
        for (int pos = 0; pos < model.getColumnCount(); pos++) {
            TableColumn newCol = model.getColumn(pos);

            if (oldColumnMap.containsKey(newCol.getHeaderValue())) {
                // Only the preferred width is restored. Columns whose header is absent from the
                // map keep their size, and map entries with no matching header are ignored.
                int width = oldColumnMap.get(newCol.getHeaderValue()).getWidth();
                newCol.setPreferredWidth(width);
            }
        }
    }

    /**
     * Sets the min, max and preferred sizes of all <code>comp</code>'s.
     * 
     * @pre  comp != null
     */
    public static void setComponentSize(JComponent comp, int minWidth, int minHeight, int prefWidth, int prefHeight,
            int maxWidth, int maxHeight) {
        comp.setMinimumSize(new Dimension(minWidth, minHeight));
        comp.setMaximumSize(new Dimension(maxWidth, maxHeight));
        comp.setPreferredSize(new Dimension(prefWidth, prefHeight));
    }

    /**
     * Sets the min, max and preferred sizes of all <code>comp</code>'s.
     * 
     * @pre  comp != null
     */
    public static void setComponentSize(JComponent comp, Dimension minSize, Dimension prefSize, Dimension maxSize) {
        comp.setMinimumSize(minSize);
        comp.setMaximumSize(maxSize);
        comp.setPreferredSize(prefSize);
    }

    /**
     * Sets the min and max sizes of <code>comp</code>, leaving its preferred size unchanged.
     * 
     * @pre  comp != null
     */
    public static void setComponentSize(JComponent comp, int minWidth, int minHeight, int maxWidth, int maxHeight) {
        // The preferred size stays whatever the component already reports.
        comp.setMinimumSize(new Dimension(minWidth, minHeight));
        comp.setMaximumSize(new Dimension(maxWidth, maxHeight));
    }

    /**
     * Sets the min, max and preferred sizes of all <code>comp</code>'s.
     * 
     * <p>Convenience method for <code>setComponentSize(comp,width,height,width,height,width,height)</code>.
     * 
     * @pre  comp != null
     */
    public static void setComponentSize(JComponent comp, int width, int height) {
        // Equal minimum, preferred and maximum sizes fix the size, so BoxLayout neither stretches
        // nor shrinks it.
        setComponentSize(comp, width, height, width, height, width, height);
    }

    /**
     * Sets the min, max and preferred sizes of all <code>comp</code>'s.
     * 
     * <p>Convenience method for <code>setComponentSize(comp,size,size,size)</code>.
     * 
     * @pre  comp != null
     */
    public static void setComponentSize(JComponent comp, Dimension size) {
        setComponentSize(comp, size, size, size);
    }

    /**
     * Creates a horizontal separator.
     */
    public static JComponent makeHorizontalSeparator() {
        JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
        // The unbounded width lets BoxLayout stretch the separator across its container while the
        // height stays at 2.
        sep.setMaximumSize(new Dimension(Integer.MAX_VALUE, 2));
        sep.setMinimumSize(new Dimension(0, 2));

        return sep;
    }

    /**
     * Creates a vertical separator.
     */
    public static JComponent makeVerticalSeparator() {
        JSeparator sep = new JSeparator(SwingConstants.VERTICAL);
        sep.setMaximumSize(new Dimension(2, Integer.MAX_VALUE));
        sep.setMinimumSize(new Dimension(2, 0));

        return sep;
    }

    /**
     * Sets an escape action to be activated when the Esc key is pressed on <code>rootPane</code>.
     *
     * @param rootPane      the root pane to affect
     * @param escapeAction  the action to activate
     */
    public static void setEscapeAction(JRootPane rootPane, Action escapeAction) {
         // This binds under "ESCAPE", not ESC_ACTION_KEY, so both actions can sit in the action
         // map. Each input map holds one action key per keystroke, though. Whichever method runs
         // last on a root pane therefore decides what Escape does in the two conditions both bind.
         String actionKey = "ESCAPE";

         rootPane.getActionMap().put(actionKey, escapeAction);
         
         // Escape is registered in all three focus conditions, so it reaches the action wherever
         // focus is in the window.
         rootPane.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), actionKey);
         rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), actionKey);
         rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), actionKey);
    }
    
    /**
     * Runs all the code necessary to tweak the PLAF to our standards.
     */
    public static void tweakPLAF() {
        // This defaults to limited, which installs the system look and feel and nothing else.
        tweakPLAF(true);
    }
        
    /**
     * Runs all the code necessary to tweak the PLAF to our standards.
     */
    public static void tweakPLAF(boolean limited) {
        // Get the system PLAF
        String className = UIManager.getSystemLookAndFeelClassName();

        // Switch to system L&F
        try {
            // A failure is only printed and the current look and feel stays. With limited false,
            // the tweaks below still apply.
            UIManager.setLookAndFeel(className);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Are we running limited?
        if (limited) {
            // Yes :-(
            return;
        }
        
        // Otherwise, let's tweak to our liking...

        // Highlight colour and label font
        UIManager.put("controlHighlight", SystemColor.controlHighlight.brighter());
        UIManager.put("Label.font", PLAIN_FONT);

        // Alter button background colours:
        // Shadow to gray
        UIManager.put("Button.shadow", Color.gray);

        // Dark shadow to darkGray
        UIManager.put("Button.darkShadow", Color.darkGray);

        // Light to pink
        UIManager.put("Button.light", Color.pink);

        // Highlight to pink
        UIManager.put("Button.highlight", Color.pink);

        // These UI delegates are set whatever the system look and feel is, not only under Windows.
        UIManager.put("ButtonUI", "com.sun.java.swing.plaf.windows.WindowsButtonUI");
        UIManager.put("ToggleButtonUI", "javax.swing.plaf.basic.BasicToggleButtonUI");

        // Alter button foreground drawings
        // Focus to solid black edge
        UIManager.put("Button.focus", Color.black);

        // DashedRect offsets
        UIManager.put("Button.dashedRectGapX", 5);
        UIManager.put("Button.dashedRectGapY", 4);
        UIManager.put("Button.dashedRectGapWidth", 10);
        UIManager.put("Button.dashedRectGapHeight", 8);

        // Move text when clicked
        UIManager.put("Button.textShiftOffset", 1);

        // Set some generic font types (URGH!)
        UIManager.put("Button.font", PLAIN_FONT);
        UIManager.put("Menu.font", PLAIN_FONT);
        UIManager.put("MenuItem.font", PLAIN_FONT);
        UIManager.put("TabbedPane.font", PLAIN_FONT);

        // Show mnemonics where possible
        UIManager.put("Button.showMnemonics", Boolean.TRUE);

        // Check for supported L&Fs here...
        if (className != null) {
            // This tests the system class name fetched above, even if installing it failed.
            if (className.endsWith("MetalLookAndFeel")) {
                // ------- METAL LOOK AND FEEL --------

                // Set our tree UI as the dragging cursor doesn't work otherwise
                UIManager.put("TreeUI", "com.raldaro.adk.aardvark.ui.dnd.DndMetalTreeUI");
            } else if (className.endsWith("WindowsLookAndFeel")) {
                // ------- WINDOWS LOOK AND FEEL --------

                // Set background for menus as 3d effect makes it difficult to see stuff [except toolbar]
                UIManager.put("MenuBar.background", SystemColor.control);
                UIManager.put("MenuItem.background", SystemColor.control);
                UIManager.put("Menu.background", SystemColor.control);

                // Set our tree UI as the dragging cursor doesn't work otherwise
                UIManager.put("TreeUI", "com.raldaro.adk.aardvark.ui.dnd.DndWindowsTreeUI");
            }
        }

        // Use the Windows L&F icons for the JFileChooser
        UIManager.put("FileChooser.homeFolderIcon", LookAndFeel.makeIcon(WindowsLookAndFeel.class, "icons/HomeFolder.gif"));
        // All these icons load relative to WindowsLookAndFeel whatever look and feel is active.
        UIManager.put("FileChooser.listViewIcon", LookAndFeel.makeIcon(WindowsLookAndFeel.class, "icons/ListView.gif"));
        UIManager.put("FileChooser.detailsViewIcon",
                LookAndFeel.makeIcon(WindowsLookAndFeel.class, "icons/DetailsView.gif"));
        UIManager.put("FileChooser.upFolderIcon", LookAndFeel.makeIcon(WindowsLookAndFeel.class, "icons/UpFolder.gif"));
        UIManager.put("FileChooser.newFolderIcon",
                LookAndFeel.makeIcon(WindowsLookAndFeel.class, "icons/NewFolder.gif"));
        UIManager.put("FileView.directoryIcon", LookAndFeel.makeIcon(WindowsLookAndFeel.class, "icons/Directory.gif"));
        UIManager.put("FileView.fileIcon", LookAndFeel.makeIcon(WindowsLookAndFeel.class, "icons/File.gif"));
        UIManager.put("FileView.computerIcon", LookAndFeel.makeIcon(WindowsLookAndFeel.class, "icons/Computer.gif"));
        UIManager.put("FileView.hardDriveIcon", LookAndFeel.makeIcon(WindowsLookAndFeel.class, "icons/HardDrive.gif"));
        UIManager.put("FileView.floppyDriveIcon",
                LookAndFeel.makeIcon(WindowsLookAndFeel.class, "icons/FloppyDrive.gif"));
    }

    /**
     * Convenience method to make comparisons easier since <code>String</code> objects are treated differently.
     * 
     * <p>Note that null values are always considered before non-null values.
     * 
     * @return   0 if either <code>c</code> and <code>o</code> point at the same object, or if both are
     *           <code>null</code>.
     */
    private static int compareTo(Comparable c, Object o) {
        // Same refs, or both null...
        if (c == o) {
            // Identical references, including two nulls, rank equal.
            return 0;
        }

        // One is null?
        if (c == null) {
            // Null ranks before any non-null value. A null element already in a model therefore
            // stays ahead of every newly inserted entry.
            return -1;
        } else if (o == null) {
            return +1;
        }

        // Compare them
        try {
            // STRING special case
            if (c instanceof String) {
                // Strings always rank before non-String values, whatever their text. Only two
                // Strings are compared by content.
                if (o instanceof String) {
                    // Case is ignored, so "abc" and "ABC" compare as 0 and count as duplicates
                    // when insertSorted disallows them.
                    return ((String) c).compareToIgnoreCase((String) o);
                } else {
                    // You win
                    return -1;
                }
            } else if (o instanceof String) {
                // You win
                return +1;
            } else if (o instanceof Comparable) {
                // Present Comparable interface
                return c.compareTo(o);
            } else {
                // Convert both to strings (fall back)
                String s1 = c.toString();
                // This is reached only when o is not Comparable, so the order then rests on the
                // toString text, ignoring case.
                String s2 = o.toString();
                return s1.compareToIgnoreCase(s2);
            }
        } catch (Exception e) {
            // Log warning thingy and return +1 (... as good a result as 'unable to compare' can get!)
            log.error("Failed to compare:\n\n" + c + "\n--- VS ---\n" + o, e);
            // Any exception from compareTo or toString ranks c after o. The insertSorted callers
            // then keep scanning and may append the new item at the end.
            return 1;
        }
    }

    /**
     * Adds an escape key binding to <code>jDialog</code>'s rootPane to dispose of the dialog.
     */
    public static final void mapEscToDispose(final JDialog jDialog) {
        // The binding is stored under ESC_ACTION_KEY, so a later call on the same root pane
        // replaces this action.
        mapKeyToAction(jDialog.getRootPane(),
                       SwingUtils.ESC_ACTION_KEY,
                       KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                       new AbstractAction() {
                            public void actionPerformed(ActionEvent e) {
                                jDialog.dispose();
                            }
        });
    }

    /**
     * Adds an escape key binding to <code>jFrame</code>'s rootPane to dispose of the Frame.
     */
    public static final void mapEscToDispose(final JFrame jFrame) {
        mapKeyToAction(jFrame.getRootPane(),
                       SwingUtils.ESC_ACTION_KEY,
                       KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
                       new AbstractAction() {
                            public void actionPerformed(ActionEvent e) {
                                jFrame.dispose();
                            }
        });
    }

    /**
     * Adds the given <code>keyStroke</code> to <code>abstractAction</code>, referred to in <code>jComponent</code>'s
     * <code>InputMap</code> and <code>ActionMap</code> by <code>name</code>.
     */
    public static final void mapKeyToAction(JComponent jComponent, String name, KeyStroke keyStroke,
            AbstractAction abstractAction) {
        jComponent.getActionMap().put(name, abstractAction);
        // Only the ancestor and in-window conditions are bound, not WHEN_FOCUSED. An existing
        // entry for the same keystroke or name is replaced.
        jComponent.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(keyStroke, name);
        jComponent.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, name);
    }

    /**
     * Enables/Disables <code>parent</code> and all it's children.
     */
    public static final void enableAllChildren(Container parent, boolean enable) {
        parent.setEnabled(enable);

        for (Component component : parent.getComponents()) {
            if (component instanceof Container) {
                // Every JComponent is a Container, so Swing descendants at any depth are reached
                // through this recursion.
                enableAllChildren((Container) component, enable);
            }
        }
    }
}

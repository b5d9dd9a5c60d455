/*
 * Builds a JTree with a hidden root over items that are also registered in a map from item to
 * node, so later calls can find a node by the item itself. Items may be added at any time, but the
 * tree model is reloaded only in refresh, which setSelectedValue and showChooser call before they
 * use the tree. showChooser resets the chosen flag and blocks in setVisible until close or the
 * window's close button hides the dialog, and close records whether an item was selected. The
 * dialog is hidden rather than disposed, so one instance can be shown again with its items kept.
 */
package com.raldaro.adk.aardvark.ui.swing;

import com.raldaro.adk.aardvark.ui.DMObjectRenderer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Modal chooser listing items, optionally as a tree where addChild puts an item under one added
 * before. Items are found by equals, so a String can serve as a group label. DMObjects show their
 * short text and icon. Double click on a leaf, Enter or OK chooses the selected item, which may
 * also be a group; Escape, Cancel or closing the window chooses nothing.
 */
public class PopupItemChooser extends JDialog {

    protected final DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    /**
     * Keyed by the item's equals and hashCode. Adding an equal item again points the key at the
     * newer node, while the older node stays in the tree.
     */
    protected final Map<Object, DefaultMutableTreeNode> nodes = new HashMap<Object, DefaultMutableTreeNode>();
    protected final JTree tree = new JTree(root);
    /**
     * Set by addChild and cleared by refresh, because nodes are added directly without notifying
     * the tree model.
     */
    protected boolean changed = false;
    /**
     * Stays false when the window's close button hides the dialog, because that path never goes
     * through close.
     */
    protected boolean chosen = false;

    public PopupItemChooser(Window owner, String title) {
        this(owner, title, false);
    }

    public PopupItemChooser(Window owner, String title, boolean hierarchical) {
        super(owner, title, ModalityType.APPLICATION_MODAL);
        tree.setRootVisible(false);
        // Root handles appear only in a hierarchical chooser, so a flat one lists its top-level
        // items without expand controls.
        tree.setShowsRootHandles(hierarchical);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new DMObjectRenderer.DMTreeCellRenderer());

        AbstractAction choose = new AbstractAction("OK") {
            public void actionPerformed(ActionEvent e) {
                close(true);
            }
        };
        AbstractAction cancel = new AbstractAction("Cancel") {
            public void actionPerformed(ActionEvent e) {
                close(false);
            }
        };
        // Bound only while the tree has focus, so Enter chooses whatever is selected in it.
        tree.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "choose");
        tree.getActionMap().put("choose", choose);
        SwingUtils.setEscapeAction(getRootPane(), cancel);
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                TreePath path = tree.getPathForLocation(e.getX(), e.getY());
                // A double click on an item with children only expands or collapses it and does
                // not close, so such items are chosen with Enter or OK.
                if (e.getClickCount() == 2 && path != null && ((DefaultMutableTreeNode) path.getLastPathComponent()).isLeaf()) {
                    close(true);
                }
            }
        });

        getContentPane().add(new JScrollPane(tree), BorderLayout.CENTER);
        getContentPane().add(SwingUtils.makeButtonPanel(null, 5, new JButton(choose), new JButton(cancel)), BorderLayout.SOUTH);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        setSize(300, 400);
    }

    public void addItem(Object item) {
        addChild(null, item);
    }

    /**
     * A parent that was never added puts the child at the top level.
     */
    public void addChild(Object parent, Object child) {
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(child);
        DefaultMutableTreeNode parentNode = parent == null ? null : nodes.get(parent);
        (parentNode == null ? root : parentNode).add(node);
        nodes.put(child, node);
        changed = true;
    }

    /**
     * The item the given one was added under, or null for a top-level or unknown item.
     */
    public Object getParent(Object item) {
        DefaultMutableTreeNode node = nodes.get(item);
        // For an item nested two levels deep, returns its direct parent's item, not the top-level
        // one.
        return node == null || node.getParent() == root ? null : ((DefaultMutableTreeNode) node.getParent()).getUserObject();
    }

    public void setSelectedValue(Object item) {
        refresh();
        DefaultMutableTreeNode node = nodes.get(item);
        if (node != null) {
            TreePath path = new TreePath(node.getPath());
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
        }
    }

    public Object getSelectedValue() {
        TreePath path = tree.getSelectionPath();
        return path == null ? null : ((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject();
    }

    /**
     * Shows the chooser centred over its owner and waits for the user.
     * 
     * @return true if an item was chosen
     */
    public boolean chooseValue() {
        setLocationRelativeTo(getOwner());
        return showChooser();
    }

    /**
     * Shows the chooser with its top left corner at (x, y) relative to the component, or to the
     * screen when the component is not showing, and waits for the user.
     * 
     * @return true if an item was chosen
     */
    public boolean chooseValue(Component comp, int x, int y) {
        // Example: with comp at screen point (100, 50) and x = 10, y = 20, the dialog opens at
        // (110, 70).
        Point origin = comp != null && comp.isShowing() ? comp.getLocationOnScreen() : new Point(0, 0);
        setLocation(origin.x + x, origin.y + y);
        return showChooser();
    }

    protected boolean showChooser() {
        refresh();
        chosen = false;
        // The dialog is modal, so this returns only after it is hidden again.
        setVisible(true);
        return chosen;
    }

    protected void close(boolean choose) {
        // OK with nothing selected counts as no choice.
        chosen = choose && tree.getSelectionPath() != null;
        setVisible(false);
    }

    /**
     * Makes the tree show items added since it last did.
     */
    protected void refresh() {
        if (changed) {
            ((DefaultTreeModel) tree.getModel()).reload();
            changed = false;
        }
    }
}

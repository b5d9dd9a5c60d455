/*
 * Records which tree rows are expanded and which path is selected, then later rebuilds matching
 * paths in the current model and expands and selects them again. saveState must run before
 * restoreState, and both share the saved path list and selection fields. Each saved path is
 * matched level by level from the root. A node matches if it is the same object, is equal, or both
 * are DefaultMutableTreeNodes with equal user objects. This lets state carry over when the model's
 * node objects have been recreated.
 */
package com.raldaro.adk.aardvark.ui.swing;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

/**
 * Saves and restores the expansion and selection state of a tree, matching nodes by similarity.
 */
public class TreeStateHandler {
    private JTree tree;
    /**
     * Expanded paths captured by the last saveState; cleared at the start of each save.
     */
    private List<TreePath> treeState = new ArrayList<TreePath>();
    private TreePath treeSelection;

    public TreeStateHandler(JTree t) {
        tree = t;
    }

    public void saveState() {
        treeState.clear();
        // getRowCount covers only visible rows, so an expanded node under a collapsed ancestor is
        // not recorded.
        for (int i = 0; i < tree.getRowCount(); i++)
            if (tree.isExpanded(i))
                treeState.add(tree.getPathForRow(i));
        treeSelection = tree.getSelectionPath();
    }

    public void restoreState() {
        // Collapsing first means that, of the recorded rows, only those whose saved paths still
        // match end up expanded.
        for (int i = 0; i < tree.getRowCount(); i++)
            tree.collapseRow(i);
        for (TreePath path : treeState) {
            // Saved paths may hold node objects no longer in the model, so each one is remapped
            // before expanding.
            path = findMatchingPath(path);
            if (path != null) {
                tree.expandPath(path);
            }
        }

        if (treeSelection != null) {
            TreePath selection = findMatchingPath(treeSelection);
            if (selection != null) {
                tree.setSelectionPath(selection);
                tree.scrollPathToVisible(selection);
                tree.repaint();
                tree.revalidate();
            }
        }
    }

    /**
     * Index 0 is skipped because the saved root is taken to match the current root without
     * comparison. For a saved path [root, A, B], it finds the first child of the current root
     * similar to A, then the first child of that node similar to B. It returns the rebuilt path,
     * or null as soon as any level has no similar child.
     */
    protected TreePath findMatchingPath(TreePath path) {
        Object root = tree.getModel().getRoot();
        TreePath treePath = new TreePath(root);
        for (int i = 1; i < path.getPathCount(); i++) {
            // Look for a similar child node in this level
            Object component = path.getPathComponent(i);
            boolean found = false;

            for (int j = 0; j < tree.getModel().getChildCount(root) && !found; j++) {
                Object child = tree.getModel().getChild(root, j);
                if (similarNodes(child, component)) {
                    // This is similar
                    root = child;
                    treePath = treePath.pathByAddingChild(child);
                    found = true;
                }
            }

            // If we couldn't find a similar node don't continue any further
            if (!found) {
                return null;
            }
        }

        return treePath;
    }

    protected boolean similarNodes(Object n1, Object n2) {
        // n1 is always a child taken from the model, and equals is called on it.
        if (n1 == n2 || (n1.equals(n2))) {
            return true;
        }

        if (!(n1 instanceof DefaultMutableTreeNode) || !(n2 instanceof DefaultMutableTreeNode)) {
            return false;
        }

        Object n1ui = ((DefaultMutableTreeNode) n1).getUserObject();
        Object n2ui = ((DefaultMutableTreeNode) n2).getUserObject();
        // Two nodes with null user objects count as similar.
        if (n1ui == null) {
            return n2ui == null;
        } else if ((n1ui == n2ui) || (n1ui.equals(n2ui))) {
            return true;
        }

        return false;
    }
}

/*
 * Renders each log tree row as the last segment of its logger name, with an icon for the logger's
 * effective level and white text when selected, black otherwise.
 */
package com.raldaro.adk.aardvark.ui.live;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * This cell renderer renders the log tree
 * <p/>
 *
 * @see LoggingNode
 */
class LoggingCellRenderer
        extends DefaultTreeCellRenderer {

    //---------------------------------------------------------------------------
    // OVERRIDES
    //---------------------------------------------------------------------------
    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                                                  boolean expanded, boolean leaf, int row,
                                                  boolean hasFocus) {

        // Every row value must be a LoggingNode; any other node type fails this cast.
        LoggingNode node = (LoggingNode) value;
        String labelText = node.getCellName();
        // Sets the inherited selection flag so the superclass paints the selected background for
        // this row.
        selected = sel;

        // Set Node colour to black for logging tree
        if (selected) {
            setForeground(Color.white);
        } else {
            setForeground(Color.black);
        }

        setIcon(node.getIcon());
        setText(labelText);

        // The same renderer instance is returned for every row, so all of its state is reset on
        // each call.
        return this;
    }


    //---------------------------------------------------------------------------

}

package com.raldaro.adk.aardvark.ui.live;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The user object must always be a log4j Logger, because every accessor casts to it.
 */
class LoggingNode
        extends DefaultMutableTreeNode {

    // Logger children sorted by logger name, kept in step with the superclass children.
    private List<LoggingNode> loggingNodeChildren =
            new ArrayList<LoggingNode>();

    /**
     * This constructor is used to create a LoggingNode internally
     */
    public LoggingNode(Logger logger) {
        super(logger);
    }


    //---------------------------------------------------------------------------
    // ACCESSORS
    //---------------------------------------------------------------------------
    public Logger getLogger() {
        return (Logger) getUserObject();
    }

    public String getLoggerName() {
        String name = ((Logger) getUserObject()).getName();
        // The root logger gets an empty name, so it sorts before every other logger. Any logger
        // actually named "root" is treated the same way.
        if (name.equals("root")) {
            return "";
        } else {
            return name;
        }
    }

    //---------------------------------------------------------------------------

    public Level getLogLevel() {
        return ((Logger) getUserObject()).getLevel();
    }

    public Icon getIcon() {
        // Uses the effective (inherited) level, so a logger with no level of its own still gets an
        // icon. getLogLevel can return null for such a logger.
        Level level = ((Logger) getUserObject()).getEffectiveLevel();

        return LogLevel.getLevelByRealLevel(level).getIcon();
    }

    /**
     * Get the cell label text, which is the final section of the logger name
     *
     * @return The label text
     */
    public String getCellName() {
        String loggerClassPath = ((Logger) getUserObject()).getName();
        // Keeps the text after the last dot: "com.a.Foo" gives "Foo". A name with no dot is
        // returned whole, because lastIndexOf gives -1.
        return loggerClassPath.substring(loggerClassPath.lastIndexOf('.') + 1);
    }


    //---------------------------------------------------------------------------
    // OVERRIDES
    //---------------------------------------------------------------------------
    public String toString() {
        return getCellName();
    }


    //---------------------------------------------------------------------------
    // MUTATOR
    //---------------------------------------------------------------------------

    /**
     * Insert the new child into the child list in the correct position (ordered alphabetically
     * by logger name, ignoring case).
     *
     * @see DefaultMutableTreeNode#add(javax.swing.tree.MutableTreeNode)
     */
    @Override
    public void add(MutableTreeNode newChild) {
        // Only LoggingNode children are accepted; any other type throws ClassCastException.
        LoggingNode newLoggingNode = (LoggingNode) newChild;
        int index = findLocation(newLoggingNode);
        // The superclass children and loggingNodeChildren must change together so that their
        // indices match. Children added through insert() or removed through the superclass are not
        // mirrored in the list.
        if (index >= loggingNodeChildren.size()) {
            super.add(newChild);
            loggingNodeChildren.add(newLoggingNode);
        } else {
            super.insert(newChild, index);
            loggingNodeChildren.add(index, newLoggingNode);
        }
    }


    //---------------------------------------------------------------------------
    // HELPERS
    //---------------------------------------------------------------------------

    /**
     * search an alphabetically sorted list and return the position of new node.
     *
     * @param nodeToFind The new node to find it's correct location
     * @return The integer index position in the alphabetically ordered loggingNodeChildren
     */
    private int findLocation(LoggingNode nodeToFind) {
        // Returns one past the last child whose lower-cased name sorts strictly before the new
        // one. For children a, c, e, a new "d" gives 2. An empty list gives 0. A duplicate name
        // goes before its equals. This relies on the list already being sorted.
        int index = -1;
        int count = 0;

        for (LoggingNode loggingNode : loggingNodeChildren) {
            if (nodeToFind.getLoggerName().toLowerCase().compareTo(loggingNode.getLoggerName()
                    .toLowerCase())
                    > 0) {
                index = count;
            }
            count++;
        }
        return index + 1;
    }

    //---------------------------------------------------------------------------

}

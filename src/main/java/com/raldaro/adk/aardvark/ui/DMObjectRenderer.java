/*
 * Adds DMObject display to the default Swing renderers: the default renderer prepares the label
 * first, then render overwrites its text and icon and turns it red when the object is invalid. The
 * nested table and tree renderers and the list renderer elsewhere all call render the same way.
 * getCategory and getIcon learn a class's category and icon by creating a throwaway instance
 * through createTemplate, falling back to the class name when none can be made.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.aardvark.datamodel.DMObject;

import java.awt.Color;
import java.awt.Component;
import java.lang.reflect.Modifier;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Shows DMObjects by their short text and icon, in red while invalid; tree nodes are unwrapped to
 * their user object, and any other value keeps the default rendering. Also gives the category and
 * icon of a DMObject class.
 */
public class DMObjectRenderer
{
    /**
     * Applies a DMObject's short text, icon and validity colour to a renderer label the default
     * renderer has already prepared.
     */
    public static void render(JLabel label, Object pValue)
    {
        // Trees hand over their nodes, so the DMObject is taken from the node before the check.
        Object value = pValue instanceof DefaultMutableTreeNode ? ((DefaultMutableTreeNode) pValue).getUserObject() : pValue;
        if (value instanceof DMObject)
        {
            DMObject obj = (DMObject) value;
            label.setText(obj.getShortText());
            label.setIcon(obj.getIcon());
            // Only invalid objects change the colour; valid ones keep the colour the default
            // renderer has just set.
            if (!obj.isValid())
            {
                label.setForeground(Color.RED);
            }
        }
    }

    /**
     * The category an instance of the class reports. An abstract class has no instance, so its
     * name without the DM prefix is split into lower-case words: DMPropertiesObject gives
     * "properties object".
     */
    public static String getCategory(Class<?> cls)
    {
        DMObject template = createTemplate(cls);
        if (template != null)
        {
            return template.getCategory();
        }
        // A space goes only between a lower-case letter and a capital, so runs of capitals stay
        // joined: DMXMLFile gives "xmlfile".
        return cls.getSimpleName().replaceFirst("^DM", "").replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase();
    }

    /**
     * The icon an instance of the class shows, or null for an abstract class.
     */
    public static Icon getIcon(Class<?> cls)
    {
        DMObject template = createTemplate(cls);
        return template == null ? null : template.getIcon();
    }

    /**
     * A blank instance made with the no-argument constructor, or null if none can be made.
     */
    protected static DMObject createTemplate(Class<?> cls)
    {
        // Classes that are not DMObjects give null too, which makes getIcon return null for them.
        if (!DMObject.class.isAssignableFrom(cls) || Modifier.isAbstract(cls.getModifiers()))
        {
            return null;
        }
        try
        {
            // A new instance is made on every call; a class without a no-argument constructor, or
            // with one that cannot be reached, fails here.
            return (DMObject) cls.getDeclaredConstructor().newInstance();
        }
        catch (Exception ex)
        {
            // Any failure, including an exception from the constructor, counts as having no
            // template.
            return null;
        }
    }

    public static class DMTableCellRenderer extends DefaultTableCellRenderer
    {
        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            // Lets the default renderer apply selection colours, font and text first.
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // The renderer is reused between cells, so every cell starts from no icon.
            setIcon(null);
            render(this, value);
            return this;
        }
    }

    public static class DMTreeCellRenderer extends DefaultTreeCellRenderer
    {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
            // No icon reset is needed here, as the default tree renderer sets the leaf or folder
            // icon on every call.
            render(this, value);
            return this;
        }
    }
}

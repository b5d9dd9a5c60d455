/*
 * Represents a tree node that gathers the children of one data model object that share a given
 * class. showEditor builds the editing panel through a factory and keeps it in a static cache
 * keyed by group. That cache is emptied whenever a different data model is passed in. equals and
 * hashCode define the cache key, from the parent, title and child class; compareTo orders groups
 * by title.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.util.Strings;

import java.util.HashMap;
import java.util.Map;

/**
 * Grouping produces nodes in the tree that do not reference objects in the data model.
 */
public class Group implements Comparable<Group>
{
    /**
     * The data model that uiCache belongs to.
     */
    private static DataModel cachedModel;

    /**
     * Shared by all groups; it maps each group to its panel so the panel is reused on later opens.
     */
    private static final Map<Group, WorkAreaPanel> uiCache = new HashMap<Group, WorkAreaPanel>();

    private String title;
    private String iconType;
    private DMObject parent;
    private Class<?> childType;

    private WorkPanelFactory groupPanelFactory;

    public Group(String title, String iconType, DMObject parent, Class<?> childType, WorkPanelFactory groupPanelFactory)
    {
        this.title = title;
        this.iconType = iconType;
        this.parent = parent;
        this.childType = childType;
        this.groupPanelFactory = groupPanelFactory;
    }

    public Group(String title, String iconType, DMObject parent, Class<?> childType)
    {
        this.title = title;
        this.iconType = iconType;
        this.parent = parent;
        this.childType = childType;
        // Without an explicit factory, the group shows a ChildListPanel for its parent and child
        // type.
        this.groupPanelFactory = new WorkPanelFactory()
        {
            public WorkAreaPanel createPanel(WorkArea workArea, DataModel dataModel, DMObject parent, Class<?> childType)
            {
                return new ChildListPanel(parent, childType, workArea, dataModel);
            }
        };
    }

    public void showEditor(WorkArea workArea, DataModel dataModel, Group group)
    {
        // The cache is compared by identity, so any other data model instance discards every
        // cached panel.
        if (cachedModel != dataModel)
        {
            uiCache.clear();
            cachedModel = dataModel;
        }

        // The lookup, parent, child type and title come from the group argument, while the factory
        // is this group's.
        WorkAreaPanel pane = uiCache.get(group);
        if (pane == null)
        {
            pane = groupPanelFactory.createPanel(workArea, dataModel, group.parent, group.childType);
            uiCache.put(group, pane);
        }

        // Children are reloaded on every open, including when the panel comes from the cache.
        pane.loadChildren();
        workArea.displayDialog(pane, null, group.title);
    }

    Class<?> getChildType()
    {
        return childType;
    }

    String getTitle()
    {
        return title;
    }

    DMObject getParent()
    {
        return parent;
    }

    String getIconType()
    {
        return iconType;
    }

    public boolean isValid()
    {
        for (DMObject child : parent.getChildren())
        {
            // Only children whose class is exactly childType are checked, since subclasses do not
            // match. With no such children the group is valid.
            if (childType.equals(child.getClass()) && !child.isValid())
            {
                return false;
            }
        }
        return true;
    }

    @Override public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (!(o instanceof Group))
        {
            return false;
        }
        Group other = (Group) o;
        return parent.isSimilar(other.parent) && Strings.isSame(title, other.title, true) && childType.equals(other.childType);
    }

    @Override public int hashCode()
    {
        int result = 17;
        // Hashes the same three fields that equals compares.
        result = result * 37 + parent.hashCode();
        result = result * 37 + (title == null ? 0 : title.hashCode());
        result = result * 37 + childType.hashCode();
        return result;
    }

    public int compareTo(Group comp)
    {
        if (this == comp)
        {
            return 0;
        }
        if (comp == null)
        {
            return -1; // nulls are sorted last.
        }
        // A null title sorts before any non-null title; for example, "A" compared with a null
        // title returns 1.
        return title == null ? (comp.title == null ? 0 : -1) : comp.title == null ? 1 : title.compareTo(comp.title);
    }

}

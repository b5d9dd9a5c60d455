/*
 * Groups startup actions parsed from XML by class name so callers can fetch those for one class.
 * The commit hook moves every parsed entry from the flat list into the map and empties the list;
 * lookups and isEmpty read only the map, so they find nothing before commit runs.
 */
package com.raldaro.adk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

@Root
public class StartupActions {
    @ElementList(inline = true)
    private List<StartupAction> startupActionList = new ArrayList<StartupAction>();

    private Map<String, List<StartupAction>> startupActionsMap = new HashMap<>();

    public List<StartupAction> getStartupActionsForClass(Class<?> pClass) {
        List<StartupAction> listForPlugin = startupActionsMap.get(pClass.getName());
        if (listForPlugin == null) {
            // Classes with no entries get an immutable empty list, never null.
            return Collections.emptyList();
        }
        return listForPlugin;
    }

    public boolean isEmpty() {
        return startupActionsMap.isEmpty();
    }

    @Commit
    public void commit() {
        for (StartupAction startupAction : startupActionList) {
            List<StartupAction> listForPlugin = startupActionsMap.get(startupAction.getClassName());
            if (listForPlugin == null) {
                listForPlugin = new ArrayList<>();
                startupActionsMap.put(startupAction.getClassName(), listForPlugin);
            }
            // Entries keep document order within each class, and duplicates are kept.
            listForPlugin.add(startupAction);
        }
        this.startupActionList.clear();
    }
}

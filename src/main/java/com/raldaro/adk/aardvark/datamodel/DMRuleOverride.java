/*
 * Models a rule override in the data model: enabled, diagnostic-collection and acknowledgement
 * flags, ignored keys, actions, and thresholds grouped by key. load fills these from the
 * components of a PersistentDefinition, and toPersistentDefinition writes them back as components.
 * The rule type, default execute mode and threshold expression bounds come from the rule of the
 * same name, found in the package named after this object's parent through the root agent. Each
 * key's threshold list is kept sorted by thresholdComparator, and added thresholds and actions are
 * reparented to this override.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ProcedureCallActionsComponent;
import com.raldaro.adk.configuration.component.RuleAcknowledgementComponent;
import com.raldaro.adk.configuration.component.RuleActionConfiguration;
import com.raldaro.adk.configuration.component.RuleEnabledComponent;
import com.raldaro.adk.configuration.component.RuleExclusionsComponent;
import com.raldaro.adk.configuration.component.RuleProcedureCallOverrideComponent;
import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.configuration.component.Threshold;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.runtime.rule.RuleType;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

public class DMRuleOverride extends DMObject {
    private String name;
    private boolean enabled = true;
    private boolean collectDiagnosticInformation = false;
    private boolean requiringAcknowledgement;

    private final List<DMAction> actions = new ArrayList<DMAction>();
    private final List<String> ignoredKeys = new ArrayList<String>();

    /**
     * Each threshold key maps to its sorted threshold list. The entry with a null key holds
     * unkeyed thresholds, which toPersistentDefinition writes separately from keyed ones.
     */
    private final Map<String, List<DMThreshold>> thresholdsMap = new CaseInsensitiveHashMap();

    /**
     * Sorts by ascending minimum and breaks ties by severity. For example, minimums 10 and 5 sort
     * as 5 then 10, and two thresholds at 5 are ordered by their severities' compareTo.
     */
    public static final Comparator<DMThreshold> thresholdComparator = new Comparator<DMThreshold>() {
        public int compare(DMThreshold t1, DMThreshold t2) {
            if (t1.getMinimum() < t2.getMinimum())
                return -1;
            if (t1.getMinimum() > t2.getMinimum())
                return 1;
            return t1.getSeverity().compareTo(t2.getSeverity());
        }
    };

    public DMRuleOverride() {
    }

    public DMRuleOverride(PersistentDefinition defn) {
        try {
            // A load failure is shown in an error dialog rather than thrown, so the object can be
            // left partly loaded.
            load(defn);
        } catch (DataModelException dme) {
            Dialogs.showErrorDialog("Exception should not be thrown from DMRuleOverride.load() method", dme);
        }
    }

    @Override
    public Icon getIcon() {
        // isOverridden returns true in this class, so the overwritten-rule icon is used unless a
        // subclass returns false.
        return isOverridden() ? ImageFinder.getImage("adk-icn-rule-overwritten.gif") : ImageFinder
                .getImage("adk-icn-rule-generic.gif");
    }

    @Override
    public char getCategoryMnemonic() {
        return 'u';
    }

    @Override
    public String getCategory() {
        return "rule";
    }

    public boolean isOverridden() {
        return true;
    }

    public RuleType getRuleType() {
        DMRule rule = findRule();
        // Returns null when no matching rule is found in the package.
        if (rule != null) {
            return rule.getType();
        }
        return null;
    }

    public ExecuteMode getDefaultExecuteMode() {
        DMRule rule = findRule();
        if (rule != null) {
            return rule.getDefaultExecuteMode();
        }
        return null;
    }

    public double getThreshExpMax() {
        DMRule rule = findRule();
        if (rule != null) {
            return rule.getThreshExpMax();
        }
        // Without a rule, the bounds are as wide as a double allows. The minimum uses
        // -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive value, not the most
        // negative.
        return Double.MAX_VALUE;
    }

    public double getThreshExpMin() {
        DMRule rule = findRule();
        if (rule != null) {
            return rule.getThreshExpMin();
        }
        return -Double.MAX_VALUE;
    }

    private DMRule findRule() {
        // The root must be a DMAgent and the parent must be set, or the cast or the getParent call
        // fails. The package is looked up by the parent's name and the rule by this override's
        // name.
        DMPackage pkg = ((DMAgent) getRoot()).findPackage(getParent().getName());
        if (pkg != null) {
            return pkg.findRule(getName());
        }
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public boolean getCollectDiagnosticInformation() {
        return collectDiagnosticInformation;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setCollectDiagnosticInformation(boolean value) {
        this.collectDiagnosticInformation = value;
    }

    public void setRequiringAcknowledgement(boolean requiringAcknowledgement) {
        this.requiringAcknowledgement = requiringAcknowledgement;
    }

    public boolean isRequiringAcknowledgement() {
        return this.requiringAcknowledgement;
    }

    public void addThreshold(DMThreshold t) {
        // The threshold's key picks its list, and the list is created on the first threshold for
        // that key.
        List<DMThreshold> thresholds = this.thresholdsMap.get(t.getKey());
        if (thresholds == null) {
            thresholds = new ArrayList<DMThreshold>();
            thresholdsMap.put(t.getKey(), thresholds);
        }
        thresholds.add(t);
        // The whole list is re-sorted after every add, so callers of getThresholds(key) always see
        // comparator order.
        Collections.sort(thresholds, thresholdComparator);

        t.setParent(this);
    }

    public void removeThreshold(DMThreshold t) {
        List<DMThreshold> thresholds = thresholdsMap.get(t.getKey());
        if (thresholds != null) {
            thresholds.remove(t);
            // An emptied list is dropped so the threshold map never holds empty entries. The
            // removed threshold's parent is not cleared.
            if (thresholds.isEmpty()) {
                thresholdsMap.remove(t.getKey());
            }
        }
    }

    public Map<String, List<DMThreshold>> getThresholds() {
        // The map itself is read-only, but the lists in it are the live, modifiable ones.
        return Collections.unmodifiableMap(thresholdsMap);
    }
    
    public List<DMThreshold> getThresholds(Object key) {
        List<DMThreshold> thresholds = thresholdsMap.get(key);
        if (thresholds == null) {
            // An unknown key gives a fresh empty list, and anything added to it is not stored in
            // the override.
            return new ArrayList<DMThreshold>();
        }
        return thresholds;
    }

    /**
     * Flattens every key's list into one; the order across keys follows the map's iteration order.
     */
    private Collection<DMThreshold> getAllThresholds() {
        if (thresholdsMap.isEmpty()) {
            return Collections.emptyList();
        }

        List<DMThreshold> allThresholds = new ArrayList<DMThreshold>();
        for (List<DMThreshold> thresholds : thresholdsMap.values()) {
            allThresholds.addAll(thresholds);
        }

        return allThresholds;
    }

    public void removeAllThresholds() {
        this.thresholdsMap.clear();
    }

    /**
     * Actions keep insertion order and duplicates are allowed; removeAction drops only the first
     * equal entry.
     */
    public void addAction(DMAction a) {
        this.actions.add(a);

        a.setParent(this);
    }

    public void removeAction(DMAction a) {
        this.actions.remove(a);
    }

    public Collection<DMAction> getActions() {
        return Collections.unmodifiableCollection(this.actions);
    }

    public void removeAllActions() {
        this.actions.clear();
    }

    public void addIgnoredKey(String key) {
        this.ignoredKeys.add(key);
    }

    public void removeIgnoredKey(String key) {
        this.ignoredKeys.remove(key);
    }

    public Collection<String> getIgnoredKeys() {
        return Collections.unmodifiableCollection(this.ignoredKeys);
    }

    public void removeAllIgnoredKeys() {
        this.ignoredKeys.clear();
    }

    public boolean isChildCapable() {
        return false;
    }

    protected void doValidate() throws ValidationException {
        // The name is checked before super.doValidate, then each ignored key must be non-empty,
        // and only then are the children validated.
        if (Strings.isNullOrEmpty(getName())) {
            throw new ValidationException(this, "Rule name must be defined");
        }

        super.doValidate();

        for (String key : ignoredKeys) {
            if (Strings.isNullOrEmpty(key)) {
                throw new ValidationException(this, "Rule [" + name + "]: invalid empty ignored key");
            }
        }

        validateChildren();
    }

    /**
     * Builds a new list each call with all thresholds first and the actions after them.
     */
    public List<DMObject> getChildren() {
        List<DMObject> ret = new ArrayList<DMObject>();
        ret.addAll(getAllThresholds());
        ret.addAll(actions);
        return ret;
    }

    public DMRuleOverride copy() throws DataModelException {
        DMRuleOverride ret = new DMRuleOverride();
        copy(ret);
        return ret;
    }

    /**
     * Thresholds and actions are copied and re-added through addThreshold and addAction, so the
     * copies get the new override as parent and are re-sorted. Ignored keys are plain strings
     * added one by one.
     */
    protected void copy(DMRuleOverride copy) throws DataModelException {
        copy.name = getName();
        copy.enabled = this.enabled;
        copy.collectDiagnosticInformation = this.collectDiagnosticInformation;
        copy.requiringAcknowledgement = this.requiringAcknowledgement;

        for (String key : ignoredKeys) {
            copy.addIgnoredKey(key);
        }
        for (DMThreshold dmo : getAllThresholds()) {
            copy.addThreshold(dmo.copy());
        }
        for (DMAction dmo : this.actions) {
            copy.addAction(dmo.copy());
        }
    }

    public DefinitionPath getDefinitionPath() throws DataModelException {
        return new DefinitionPath(getParent().getDefinitionPath(), DefinitionType.RULE, getName());
    }

    @Override
    public void load(PersistentDefinition defn) throws DataModelException {
        name = defn.getName();

        RuleEnabledComponent enabledComp = (RuleEnabledComponent) defn.getComponent(ComponentType.RULE_ENABLED);
        // A missing enabled component means the rule is enabled.
        this.enabled = (enabledComp == null) ? true : enabledComp.isEnabled();
        RuleProcedureCallOverrideComponent ruleProcedureCallOverrideComponent = (RuleProcedureCallOverrideComponent) defn
                .getComponent(ComponentType.RULE_PROCEDURE_CALL_OVERRIDE);
        // The component stores a disabled flag, so its negation gives the collect flag. The rule's
        // own component wins, then one higher in the hierarchy; if neither exists, collection
        // defaults to true.
        if (ruleProcedureCallOverrideComponent != null) {
            this.collectDiagnosticInformation = !ruleProcedureCallOverrideComponent.isDisabled();
        } else {
            ruleProcedureCallOverrideComponent = (RuleProcedureCallOverrideComponent) defn
                    .findComponentHigherInHierarchy(ComponentType.RULE_PROCEDURE_CALL_OVERRIDE);
            if (ruleProcedureCallOverrideComponent == null) {
                this.collectDiagnosticInformation = true;
            } else {
                this.collectDiagnosticInformation = !ruleProcedureCallOverrideComponent.isDisabled();
            }
        }

        // Each collection is cleared before it is refilled, so calling load again replaces the
        // contents instead of adding to them.
        removeAllThresholds();
        RuleThresholdsComponent threshComp = (RuleThresholdsComponent) defn.getComponent(ComponentType.RULE_THRESHOLDS);

        if (threshComp != null) {
            for (Threshold threshold : threshComp.getThresholds()) {
                addThreshold(new DMThreshold(threshold));
            }
            
            for (Map.Entry<String, List<Threshold>> entry : threshComp.getKeyedThresholds().entrySet()) {
                for (Threshold threshold : entry.getValue()) {
                    DMThreshold dmThreshold = new DMThreshold(threshold);
                    // The key must be set before addThreshold, because addThreshold picks the list
                    // by getKey.
                    dmThreshold.setKey(entry.getKey());
                    addThreshold(dmThreshold);
                }
            }
        }

        removeAllActions();
        ProcedureCallActionsComponent pcac = (ProcedureCallActionsComponent) defn
                .getComponent(ComponentType.RULE_PROCEDURE_CALL_ACTIONS);
        if (pcac != null) {
            for (RuleActionConfiguration action : pcac.getActions()) {
                addAction(new DMAction(action));
            }
        }

        removeAllIgnoredKeys();

        RuleExclusionsComponent exclComp = (RuleExclusionsComponent) defn.getComponent(ComponentType.RULE_EXCLUSIONS);
        if (exclComp != null) {
            for (String ignoredKey : exclComp.getExclusions()) {
                addIgnoredKey(ignoredKey);
            }
        }

        RuleAcknowledgementComponent ruleAcknowledgementComponent = (RuleAcknowledgementComponent) defn
                .getComponent(ComponentType.RULE_ACKNOWLEDGEMENT);
        // A missing acknowledgement component means no acknowledgement is required.
        if (ruleAcknowledgementComponent == null) {
            this.requiringAcknowledgement = false;
        } else {
            this.requiringAcknowledgement = ruleAcknowledgementComponent.isRequiringAcknowledgement();
        }
    }

    public PersistentDefinition toPersistentDefinition() throws DataModelException {
        PersistentDefinition defn = new PersistentDefinition(getParent().getDefinitionPath(), DefinitionType.RULE,
                getName());

        defn.setDisplayName(this.name);

        try {
            defn.setComponent(new RuleEnabledComponent(this.enabled));
            // Written inverted, to match how load reads this component.
            defn.setComponent(new RuleProcedureCallOverrideComponent(!this.collectDiagnosticInformation));

            Collection<RuleActionConfiguration> procedureCallActionsColl = new ArrayList<RuleActionConfiguration>();
            for (DMAction action : this.actions) {
                procedureCallActionsColl.add(action.save());
            }
            // The actions component is written only when there is at least one action, while the
            // exclusions and thresholds components are always written, even when empty.
            if (procedureCallActionsColl.size() > 0) {
                defn.setComponent(new ProcedureCallActionsComponent(procedureCallActionsColl));
            }

            defn.setComponent(new RuleExclusionsComponent(this.ignoredKeys));

            Collection<Threshold> thresholds = new ArrayList<Threshold>();
            Map<String, List<Threshold>> keyedThresholds = new HashMap<String, List<Threshold>>();
            for (Map.Entry<String, List<DMThreshold>> entry : this.thresholdsMap.entrySet()) {
                // Thresholds under the null key go into the unkeyed collection, and all others go
                // under their own key.
                if (entry.getKey() == null) {
                    for (DMThreshold dmThreshold : entry.getValue()) {
                        thresholds.add(dmThreshold.save());
                    }
                } else {
                    List<Threshold> keyedDMThresholds = new ArrayList<Threshold>();
                    for (DMThreshold dmThreshold : entry.getValue()) {
                        keyedDMThresholds.add(dmThreshold.save());
                    }
                    keyedThresholds.put(entry.getKey(), keyedDMThresholds);
                }
            }
            defn.setComponent(new RuleThresholdsComponent(thresholds, keyedThresholds));

            // The acknowledgement component is written only when the flag is true; load reads a
            // missing component as false, so the value survives a save and reload.
            if(requiringAcknowledgement) {
                defn.setComponent(new RuleAcknowledgementComponent(requiringAcknowledgement));
            }

        } catch (ADKException adke) {
            // Component errors are wrapped so the caller receives a DataModelException naming this
            // definition.
            throw new DataModelException("Failed to save definition for: " + defn, adke);
        }

        return defn;
    }

    /**
     * Looks the property up on dmo and, when searchParent is true, walks up through each parent
     * that is a DMPropertiesObject. The walk stops at the first parent that is not one, returning
     * null. For example, with a property only on the grandparent and both ancestors
     * DMPropertiesObjects, the third call finds it.
     */
    public static DMProperty findProperty(DMPropertiesObject dmo, String propName, boolean searchParent) {
        DMProperty prop = dmo.getProperty(propName);
        if (prop != null)
            return prop;

        if (!searchParent)
            return null;

        DMObject parent = dmo.getParent();
        if (parent instanceof DMPropertiesObject)
            return findProperty((DMPropertiesObject) parent, propName, true);

        return null;
    }
}

package com.raldaro.adk.configuration.component;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Contains all the component changes made in a modify definition transaction.
 *
 */
public class ComponentTransaction implements Iterable<ComponentType> {
    
    /** The changed component types. */
    private final Set<ComponentType> changedComponentTypes = new HashSet<>(23);
    
    /**
     * Instantiates a new component transaction.
     *
     * @param componentType the component type
     */
    public ComponentTransaction(final ComponentType componentType) {
        // Backed by a set, so a type changed several times is recorded once.
        this.changedComponentTypes.add(componentType);
    }
    
    /**
     * Instantiates a new component transaction.
     *
     * @param changes the changes
     */
    public ComponentTransaction(final Collection<ChangeComponentAction> changes) {
        // Several actions on the same component type collapse to one entry. A null collection
        // throws NullPointerException.
        for (final ChangeComponentAction changeComponentAction : changes) {
            this.changedComponentTypes.add(changeComponentAction.getComponentType());
        }
    }
    
    /**
     * Iterator.
     *
     * @return the iterator
     */
    @Override
    public Iterator<ComponentType> iterator() {
        // Read-only iterator: remove() throws UnsupportedOperationException, so the transaction
        // cannot be altered through iteration.
        return Collections.unmodifiableCollection(this.changedComponentTypes).iterator();
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder(200);
        stringBuilder.append("ComponentTransaction");
        stringBuilder.append("(");
        boolean first = true;
        // The order follows HashSet iteration, not insertion, e.g.
        // "ComponentTransaction(RULE_ENABLED, RULE_ACTIONS)".
        for (final ComponentType componentType : changedComponentTypes) {
            if (first) {
                first = false;
            } else {
                stringBuilder.append(", ");
            }
            stringBuilder.append(componentType.name());
        }
        stringBuilder.append(")");
        return stringBuilder.toString();
    }
}

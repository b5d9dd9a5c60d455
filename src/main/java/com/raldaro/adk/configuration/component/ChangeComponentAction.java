package com.raldaro.adk.configuration.component;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.Definition;

/**
 * One change to the components of a definition, such as setting or removing a component.
 */
public interface ChangeComponentAction
{
    /**
     * Applies this change to the given definition.
     *
     * @param definition the definition to change
     * @throws ADKException if the change cannot be applied
     */
    void updateDefinition(Definition definition) throws ADKException;

    /**
     * @return the type of the component this change is about
     */
    ComponentType getComponentType();
}

package com.raldaro.adk.configuration.component;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.Definition;

/**
 * A structural action that removes a component.
 */
public class RemoveComponentAction implements ChangeComponentAction
{
    /**
     * Non-null when built through the constructor.
     */
    private ComponentType type;

    /**
     * Constructor.
     * @param type Defines which component needs to be removed. Must not be <code>null</code>.
     */
    public RemoveComponentAction(ComponentType type)
    {
        assert type != null : "type must not be null";
        this.type = type;
    }

    @Override
    public void updateDefinition(Definition definition) throws ADKException
    {
        // Removes the component of this type from the given definition. Failures surface as
        // ADKException.
        definition.removeComponentWithoutPropagating(type);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "(" + type + ")";
    }

    @Override
    public ComponentType getComponentType()
    {
        return type;
    }
}

/*
 * Properties component that reports ME_CONNECTION_PROPERTIES as its type; each constructor only
 * hands its arguments to the matching PropertiesComponent constructor.
 */
package com.raldaro.adk.configuration.component;

import java.util.Collection;

public class MEConnectionPropertiesComponent extends PropertiesComponent
{
	public MEConnectionPropertiesComponent()
	{
	}

	public MEConnectionPropertiesComponent(Collection<Property> props)
	{
		super(props);
	}

	public MEConnectionPropertiesComponent(Property... props)
	{
		super(props);
	}
	
	public MEConnectionPropertiesComponent(final MEConnectionPropertiesComponent basis, Property... props)
	{
		super(basis, props);
	}
	
	@Override
	public ComponentType getComponentType()
	{
		return ComponentType.ME_CONNECTION_PROPERTIES;
	}

}

package com.raldaro.adk.configuration.component;

import org.simpleframework.xml.Attribute;

/**
 * PackageComponent is used to indicate what connection within a package associates 
 * with an agent. It is to complement the agent
 * component which does not store a connection name.
 */
public class PackageContentComponent extends Component {

	/**
	 * Optional in XML, so it is null when the attribute is absent.
	 */
	@Attribute(required=false)
	private String connectionDescription;
	
	public PackageContentComponent() { }
	
	public PackageContentComponent(final String connectionDescription) {
		this.connectionDescription = connectionDescription;
	}
	
	@Override
	public ComponentType getComponentType() {
		return ComponentType.PACKAGE_CONTENT;
	}
	
	/**
	 * get the name of the connection to associate with a package.
	 * 
	 * @return the connection description 
	 */
	public String getConnectionDescription() {
		return connectionDescription;
	}

	@Override
	protected boolean isContentSameImpl(final Component obj) {
		if ( this == obj )
			return true;
		if ( obj == null )
			return false;
		// instanceof admits subclasses, unlike the exact class check used by Outage.equals.
		if (!(obj instanceof PackageContentComponent)) 
			return false;
		final PackageContentComponent other = (PackageContentComponent) obj;
		if ( connectionDescription == null ) {
			if ( other.connectionDescription != null )
				return false;
		} else if ( !connectionDescription.equals(other.connectionDescription) )
			return false;
		return true;
	}
}

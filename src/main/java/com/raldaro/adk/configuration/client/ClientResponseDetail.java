/*
 * Builds the XML reply to one client request: the constructor copies the request's path, content
 * type and ancestor flag, and callers then append ancestor, package and property details one at a
 * time before the object is serialized. Ancestors and packages are written inline as repeated
 * child elements, while properties are wrapped in a single properties element.
 */
package com.raldaro.adk.configuration.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "response")
public class ClientResponseDetail {

    @Attribute(name = "path")
    private String path;

    /**
     * Optional, so a response whose request carried no type still maps to valid XML.
     */
    @Attribute(name = "type", required = false)
    private RequestContentType type;

    @Attribute(name = "includeAncestor")
    private boolean includeAncestor;

	@ElementList(inline=true)
	private final ArrayList<ClientAncestorDetail> ancestors = new ArrayList<ClientAncestorDetail>();

	@ElementList(inline=true)
	private final ArrayList<ClientPackageDetail> packages = new ArrayList<ClientPackageDetail>();

	@ElementList(name = "properties")
	private final ArrayList<ClientPropertyDetail> properties = new ArrayList<ClientPropertyDetail>();

	/**
	 * Only the request's scalar settings are copied; its property filter is not carried over, and
	 * all three lists start empty.
	 */
	public ClientResponseDetail(ClientRequestDetail request)
	{
		path = request.getPath();
		type = request.getType();
		includeAncestor = request.isIncludeAncestor();
	}

	public void addAncestor(ClientAncestorDetail ancestorDetail)
	{
		this.ancestors.add(ancestorDetail);
	}

	public void addPackage(ClientPackageDetail pkgDetail)
	{
		this.packages.add(pkgDetail);
	}

	public void addProperty(ClientPropertyDetail propDetail)
	{
		this.properties.add(propDetail);
	}

	/**
	 * Returns the collection of ancestor definitions
	 * represented by this response.
	 * @return the collection of ancestor definitions
	 * represented by this response.
	 */
	public Collection<ClientAncestorDetail> getAncestors() {
		// Read-only view over the live list, so ancestors added later show through but callers
		// cannot add to it directly.
		return Collections.unmodifiableCollection(ancestors);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + path + ", " + type + ", " + includeAncestor + "]";
	}

}

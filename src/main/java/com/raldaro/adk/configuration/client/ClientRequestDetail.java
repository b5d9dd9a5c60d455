package com.raldaro.adk.configuration.client;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

/**
 * ClientRequestDetail is an object that represents an identifier and a set of 
 * properties for a client.  The identifier is a path which limits the context 
 * of the query.  The set of properties is an optional set of property names 
 * which be included in the response.  
 *
 */
@Root(name = "request-details")
public class ClientRequestDetail {
	
	/**
     * The xpath of the requested object.
     */
    @Attribute(name = "path")
    private String path;
    
	/**
	 * xml valid value of content to be assigned to type field
	 * pattern matched during commit to assign type field
	 */
	@Attribute(name = "type", required = false)
	private String lowerCasedType;

	/**
	 * Request Content Type at and below this path
	 */
	public transient RequestContentType type;
    
    /**
     * Flag indicating whether or not to include ancestor
     * objects in the response data.  An ancestor object
     * allows specifics of an object's parent to be sent
     * in the response.
     */
    @Attribute(name = "includeAncestor")
    private boolean includeAncestor;
    
    /**
     * A list of package-level properties.  If provided,
     * the response will contain only those properties.  
     * If empty or null, the response will contain all properties.
     */
    @ElementList(name = "properties", required = false)
    private ArrayList<ClientPropertyDetail> properties = new ArrayList<ClientPropertyDetail>();
    
    /**
     * Cache of the DefinitionPath parsed from the path.
     * 
     * Note: This is private because it isn't supposed to be XML serialized.
     */
    private transient DefinitionPath definitionPath;
    
    /**
     * Empty constructor required by SimpleXML
     */
    public ClientRequestDetail()
    {
    }
    
    /**
     * ClientRequestDetail constructor.
     * @param path xpath value
     * @param type guide the selection of elements added to the response
     * @param includeAncestor whether to add parents of the matching element
     * @param properties the properties to include in the response
     */
    public ClientRequestDetail(String path, RequestContentType type, boolean includeAncestor, Collection<ClientPropertyDetail> properties) {
        // The properties argument must not be null, because ArrayList.addAll rejects null. Its
        // elements are copied into this object's own list, so later changes to the caller's
        // collection do not show here. lowerCasedType is left null.
        this.path = path;   
        this.type = type;
        this.includeAncestor = includeAncestor;
        this.properties.addAll(properties);
    }
    
	@Commit
	public void commit() {
		// SimpleXML calls this after it has filled the fields. The type field is transient and
		// never read from XML, so it is derived here from the type attribute. Objects built with
		// the four-argument constructor never pass through here and keep the type they were given.
		this.type = CollectionUtils.findEnum(RequestContentType.class, lowerCasedType);
	}

    /**
     * Retrieve the filtered collection of package level
     * properties represented by this package definition.
     * @return fitlered collection of package level
     * properties represented by this package definition.
     */
	public Collection<ClientPropertyDetail> getProperties() {
		// Callers always get a read-only view and never null, so they cannot change the request's
		// property list.
		return properties != null
				? Collections.unmodifiableCollection(properties)
				: Collections.<ClientPropertyDetail>emptyList();
	}

	/**
	 * Get the path used to retrieve the management node
	 * @return path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Get the Request Content Type at and below this path
	 * @return type
	 */
	public RequestContentType getType() {
		return type;
	}

	/**
	 * Get whether to add parents of the matching element
	 * @return includeAncestor
	 */
	public boolean isIncludeAncestor() {
		return includeAncestor;
	}

	public DefinitionPath getDefinitionPath()
			throws ADKException {
		// The path has no setter, so once parsed the cached value stays in step with it. If
		// parsing throws, nothing is cached and the next call parses again. There is no locking,
		// so concurrent first calls may each parse.
		if (definitionPath == null) {
			definitionPath = DefinitionPath.fromXPath(path);
		}
		return definitionPath;
	}
	
	@Override
    public String toString() {
        return getClass().getSimpleName() + "[" + path + ", " + type + ", " + includeAncestor + ", " + properties + "]";
    }

}

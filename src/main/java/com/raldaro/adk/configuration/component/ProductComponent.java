/*
 * Lists the package definition paths that make up a product, read and written by Simple XML as an
 * element list, and compares two products by those lists.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class ProductComponent extends Component {
	
	@ElementList
	private List<DefinitionPath> packagePaths = new ArrayList<DefinitionPath>();
	
	public ProductComponent() {}	
	
	public ProductComponent(List<DefinitionPath> packagePaths) {
		// Keeps the caller's list itself, so later changes to that list show here.
		this.packagePaths = packagePaths;
	}
	
	public ProductComponent(ProductComponent productComponent) {
		// Copies the entries into this object's own list. The DefinitionPath objects themselves
		// are shared.
		packagePaths.addAll(productComponent.packagePaths);
	}
	
    @Override
    public ComponentType getComponentType() {
        return ComponentType.PRODUCT;
    }

	@Override
	protected boolean isContentSameImpl(final Component other) {
		if (this == other) {
			return true;
		}
		
		if (other == null) {
			return false;
		}
		
		// Requires exactly the same class, so a subclass instance never matches.
		if (getClass() != other.getClass()) {
			return false;
		}
		
		final ProductComponent otherProduct = (ProductComponent) other;
		
		return ObjectUtil.equal(packagePaths, otherProduct.packagePaths);
	}

	public List<DefinitionPath> getPackagePaths() {
		return packagePaths;
	}
	
}

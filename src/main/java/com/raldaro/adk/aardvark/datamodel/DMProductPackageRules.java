package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * A Data Model representation of a product package. Used when building PersistentDefinition from
 * product in the designer.
 */
public class DMProductPackageRules extends DMObject {

	private String name;

	private final List<DMProductPackageRule> productPackageRules;

	/**
	 * No-arg constructor.
	 */
	public DMProductPackageRules() {
		this.productPackageRules = new ArrayList<DMProductPackageRule>();
	}

	/**
	 * @param name
	 *            The name of the set.
	 */
	public DMProductPackageRules(final String name) {
		this.productPackageRules = new ArrayList<DMProductPackageRule>();
		this.name = name;
	}

	/**
	 * @param defn
	 *            The definition to build from; its rule children are added.
	 */
	public DMProductPackageRules(final PersistentDefinition defn) {
		this.productPackageRules = new ArrayList<DMProductPackageRule>();
		this.name = defn.getName();
		// Only RULE children become package rules; children of any other type are dropped.
		for (final PersistentDefinition childDefn : defn.getChildren()) {
			if (childDefn.getDefinitionType() == DefinitionType.RULE) {
				this.addProductPackageRule(new DMProductPackageRule(childDefn));
			}
		}
	}

	@Override
	public String getCategory() {
		// A null or whitespace-only name falls back to the category "rule".
		if (getName() != null && getName().trim().length() > 0) {
			return getName();
		}

		return "rule";
	}

	@Override
	protected boolean isValidateNameUniqueness() {
		return false;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public void setName(final String name) throws ValidationException {
		super.setName(name);
		this.name = name;
	}

	/**
	 * Adds a product package rule.
	 * 
	 * @param productPackageRule
	 *            The product package rule to add. Must not be null.
	 */
	public void addProductPackageRule(final DMProductPackageRule productPackageRule) {
		// There is no duplicate check: the same object or the same name can be added twice. The
		// rule is re-parented to this package.
		this.productPackageRules.add(productPackageRule);
		productPackageRule.setParent(this);
		if (getParent() != null) {
			getParent().firePropertiesChanged(false);
		}
	}

	/**
	 * Removes a product package rule.
	 * 
	 * @param productPackageRule
	 *            The product package rule to remove.
	 */
	public void removeProductPackageRule(final DMProductPackageRule productPackageRule) {
		// Notifies the parent whether or not the rule was in the list.
		this.productPackageRules.remove(productPackageRule);
		if (getParent() != null) {
			getParent().firePropertiesChanged(false);
		}

	}

	/**
	 * Returns the product package rule with the provided name.
	 * 
	 * @param ruleName
	 *            The name of the product package rule we want.
	 * @return The product package rule, or <code>null</code> if it cannot be found.
	 */
	public DMProductPackageRule findProductPackageRule(final String ruleName) {
		for (final DMProductPackageRule productPackageRule : this.productPackageRules) {
			// Matching is case-insensitive and the first match wins. Rules with a null name are
			// skipped. A null ruleName finds nothing.
			if (productPackageRule.getName() != null && productPackageRule.getName().equalsIgnoreCase(ruleName)) {
				return productPackageRule;
			}
		}
		return null;
	}

	@Override
	public List<DMProductPackageRule> getChildren() {
		// Returns the live list. Adding to it directly skips setParent and the change
		// notification.
		return this.productPackageRules;
	}

	@Override
	public boolean hasActions() {
		return false;
	}

	@Override
	public int compareTo(final DMObject o) {
		if (this == o) {
			return 0;
		}

		// Null and non-package objects always get -1. Packages order null names first, then by
		// name ignoring case, e.g. "alpha" before "Beta".
		if (o == null || !(o instanceof DMProductPackageRules)) {
			return -1;
		}
		final DMProductPackageRules comp = (DMProductPackageRules)o;
		if (name == null && comp.name == null) {
			return 0;
		}
		if (name == null) {
			return -1;
		}
		if (comp.name == null) {
			return 1;
		}
		return name.compareToIgnoreCase(comp.name);
	}

	@Override
	protected void doValidate() throws ValidationException {
		// The name is checked before base and child validation, so an unnamed package fails
		// without its rules being validated.
		if (Strings.isNullOrEmpty(name)) {
			throw new ValidationException(this, "Package name must be defined");
		}
		super.doValidate();
		validateChildren();
	}

	@Override
	public DMProductPackageRules copy() throws DataModelException {
		final DMProductPackageRules copy = new DMProductPackageRules();
		// Assigned directly, which skips the setName validation; an unnamed package can still be
		// copied.
		copy.name = this.name;
		for (final DMProductPackageRule rule : this.productPackageRules) {
			// Each rule is copied, and the copy's parent becomes the new package, not this one.
			copy.addProductPackageRule(rule.copy());
		}
		return copy;
	}

	/**
	 * Save all the rules to the defn.
	 * 
	 * @param pkgDefn
	 *            The package defn.
	 */
	public void saveToDefinition(final PersistentDefinition pkgDefn) throws ADKException {
		for (final DMProductPackageRule rule : this.productPackageRules) {
			// Rules are added in list order. A failure stops the loop, and rules already added
			// stay in pkgDefn.
			pkgDefn.addDefinition(rule.toPersistentDefinition());
		}
	}

	@Override
	public PersistentDefinition toPersistentDefinition() throws DataModelException {
		// The parent must be set; getParent() is not null-checked here.
		final PersistentDefinition defn = new PersistentDefinition(this.getParent().getDefinitionPath(),
				DefinitionType.PACKAGE, this.getName());
		defn.setDisplayName(this.name);
		try {
			saveToDefinition(defn);
		} catch (final ADKException adke) {
			throw new DataModelException("Failed to save: " + defn, adke);
		}
		return defn;
	}

	@Override
	public DefinitionPath getDefinitionPath() throws DataModelException {
		return new DefinitionPath(getParent().getDefinitionPath(), DefinitionType.PACKAGE, getName());
	}

}

package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.RuleAcknowledgementComponent;
import com.raldaro.adk.configuration.component.RuleIgnoredComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;

/**
 * A Data Model representation of a product package rule. Used when building PersistentDefinition
 * from product in the designer.
 */
public class DMProductPackageRule extends DMObject {

	/**
	 * The ignored and acknowledgement flags default to false when the definition has no matching
	 * component.
	 */
	private String name;
	private boolean ignored = false;
	private boolean requiringAcknowledgement = false;
	/**
	 * Starts true, but every call to setRequiringAcknowledgement clears it. It stays true only for
	 * an object from the no-arg constructor, or one read from a definition that has no
	 * acknowledgement component.
	 */
	private boolean requiringLoadAckFromRule = true;

	/**
	 * No-arg constructor.
	 */
	public DMProductPackageRule() {

	}

	/**
	 * Constructor for package rules with definitions already built.
	 * 
	 * @param defn
	 *            The defn to build from.
	 */
	public DMProductPackageRule(final PersistentDefinition defn) {
		this.name = defn.getName();
		final RuleIgnoredComponent ruleIgnoredComponent = (RuleIgnoredComponent)defn.getComponent(ComponentType.RULE_IGNORED);
		if (null != ruleIgnoredComponent) {
			this.ignored = ruleIgnoredComponent.isIgnored();
		}
		final RuleAcknowledgementComponent ruleAcknowledgementComponent = (RuleAcknowledgementComponent)defn
				.getComponent(ComponentType.RULE_ACKNOWLEDGEMENT);
		if (null != ruleAcknowledgementComponent) {
			// Goes through the setter rather than the field, so an acknowledgement value read from
			// the definition also clears requiringLoadAckFromRule.
			this.setRequiringAcknowledgement(ruleAcknowledgementComponent.isRequiringAcknowledgement());
		}
	}

	/**
	 * Constructor for promoting.
	 * 
	 * @param rule
	 *            The rule to promote.
	 */
	public DMProductPackageRule(final DMRule rule) {
		this.name = rule.getName();
		// A promoted rule always starts not ignored. Only the acknowledgement setting is carried
		// over, and that clears requiringLoadAckFromRule.
		this.ignored = false;
		this.setRequiringAcknowledgement(rule.isRequiringAcknowledgement());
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
	 * Returns whether a rule is being ignored.
	 * 
	 * @return <code>true</code> if the rule should be ignored, <code>false</code> if it should
	 *         execute as normal.
	 */
	public boolean isIgnored() {
		return ignored;
	}

	/**
	 * Sets whether a rule is to be ignored or not.
	 * 
	 * @param ignored
	 *            <code>true</code> if rule should be ignored, <code>false</code> if it should
	 *            execute as normal.
	 */
	public void setIgnored(final boolean ignored) {
		this.ignored = ignored;
	}

	/**
	 * Returns whether a rule is requiring acknowledgement, overriding rule yellow or red
	 * acknowledgement requirements.
	 * 
	 * @return <code>true</code> if rule requires acknowledgement for any yellow or red condition,
	 *         <code>false</code> if not requiring any acknowledgement by default.
	 */
	public boolean isRequiringAcknowledgement() {
		return requiringAcknowledgement;
	}

	/**
	 * Sets whether a rule is requiring acknowledgement, overriding rule yellow or red acknowledgement
	 * requirements.
	 * 
	 * @param requiringAcknowledgement
	 *            <code>true</code> if requiring acknowlegement for all yellow and red conditions,
	 *            <code>false</code> if not requiring acknowledgement always.
	 */
	public void setRequiringAcknowledgement(final boolean requiringAcknowledgement) {
		this.requiringAcknowledgement = requiringAcknowledgement;
		// Any explicit value, true or false, marks acknowledgement as no longer loaded from the
		// rule.
		this.setRequiringLoadAckFromRule(false);
	}

	@Override
	public DMProductPackageRule copy() throws DataModelException {
		final DMProductPackageRule copy = new DMProductPackageRule();
		copy.setName(this.getName());
		copy.ignored = this.ignored;
		// Because the setter is used, the copy always has requiringLoadAckFromRule false, even
		// when this object's flag is true.
		copy.setRequiringAcknowledgement(this.requiringAcknowledgement);
		return copy;
	}

	@Override
	public PersistentDefinition toPersistentDefinition() throws DataModelException {
		// The parent must be set; getParent() is not null-checked here.
		final PersistentDefinition defn = new PersistentDefinition(this.getParent().getDefinitionPath(),
				DefinitionType.RULE, this.getName());
		defn.setDisplayName(this.name);

		try {
			// An absent ignored component reads back as not ignored, so it is written only when
			// true.
			if (this.ignored) {
				defn.setComponent(new RuleIgnoredComponent(this.ignored));
			} else {
				defn.removeComponent(ComponentType.RULE_IGNORED);
			}
			// Always written, even when false, so reloading this definition always clears
			// requiringLoadAckFromRule.
			defn.setComponent(new RuleAcknowledgementComponent(this.requiringAcknowledgement));
		} catch (final ADKException adke) {
			throw new DataModelException("Failed to save definition for: " + defn, adke);
		}
		return defn;
	}

	/**
	 * Returns whether this rule DM object has the same contents (values) as the other.
	 * 
	 * @param other
	 *            The other rule DM object to compare with.
	 * @return <code>true</code> if all values are the same, <code>false</code> otherwise.
	 */
	public boolean isContentSame(final DMProductPackageRule other) {
		if (this == other) {
			return true;
		}
		if (other == null) {
			return false;
		}
		// Requires the exact same class; a subclass instance never matches.
		if (!this.getClass().equals(other.getClass())) {
			return false;
		}

		// This rule's name must be non-null and is compared case-sensitively.
		// requiringLoadAckFromRule is not compared.
		return this.getName().equals(other.getName()) && this.ignored == other.ignored
				&& this.requiringAcknowledgement == other.requiringAcknowledgement;
	}

	@Override
	public DefinitionPath getDefinitionPath() throws DataModelException {
		return new DefinitionPath(getParent().getDefinitionPath(), DefinitionType.RULE, getName());
	}

	public boolean isRequiringLoadAckFromRule() {
		return requiringLoadAckFromRule;
	}

	public void setRequiringLoadAckFromRule(boolean requiringLoadAckFromRule) {
		this.requiringLoadAckFromRule = requiringLoadAckFromRule;
	}

}

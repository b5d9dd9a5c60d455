package com.raldaro.adk.runtime.rule;

/**
 * The status of a rule.
 */
public enum RuleStatus
{
	/**
	 * The rule has been deleted.
	 */
	DELETED,
	/**
	 * The rule has been changed.
	 */
	CHANGED,
	/**
	 * The rule is in its default state.
	 */
	DEFAULT
}

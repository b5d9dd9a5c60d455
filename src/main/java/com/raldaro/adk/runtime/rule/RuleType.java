package com.raldaro.adk.runtime.rule;

/**
 * The type of rule.
 */
public enum RuleType
{
	/** A threshold rule. */
	THRESHOLD,

	/** A boolean rule. */
	BOOLEAN,

	/** An operational rule. */
	OPERATIONAL;
}

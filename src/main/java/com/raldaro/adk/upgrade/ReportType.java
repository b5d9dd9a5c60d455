/*
 * Kinds of upgrade item; PackageUpgradeReport accepts only CONNECTION, PROCEDURE and RULE.
 */
package com.raldaro.adk.upgrade;

public enum ReportType {
	COLLECTOR, CONNECTION, DOCUMENT, PROCEDURE, RULE, SERVICE;
}

/*
 * Item report whose type is fixed to DOCUMENT.
 */
package com.raldaro.adk.upgrade;

public class DocumentUpgradeReport extends ItemUpgradeReport {
	public DocumentUpgradeReport(String name) {
		super(name, ReportType.DOCUMENT);
	}
}

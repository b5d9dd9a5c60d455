/*
 * Item report whose type is fixed to COLLECTOR.
 */
package com.raldaro.adk.upgrade;

public class CollectorUpgradeReport extends ItemUpgradeReport {
	public CollectorUpgradeReport(String name) {
		super(name, ReportType.COLLECTOR);
	}
}

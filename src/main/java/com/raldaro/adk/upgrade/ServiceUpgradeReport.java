/*
 * Item report whose type is fixed to SERVICE.
 */
package com.raldaro.adk.upgrade;

public class ServiceUpgradeReport extends ItemUpgradeReport {

	public ServiceUpgradeReport(String name) {
		super(name, ReportType.SERVICE);
	}
}

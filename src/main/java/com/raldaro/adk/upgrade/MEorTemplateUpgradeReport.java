/*
 * Report for one monitored server or template that keeps package reports keyed case-insensitively
 * by name. Its page adds an Upgrade Details heading, then each package's table in the order given
 * by CollectionUtils.sort.
 */
package com.raldaro.adk.upgrade;

import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.io.File;
import java.util.Map;

public class MEorTemplateUpgradeReport extends AbstractUpgradeReport {
	private Map<String, PackageUpgradeReport> pkgReports = new CaseInsensitiveHashMap<PackageUpgradeReport>();

	public MEorTemplateUpgradeReport(String name) {
		super(name);
	}

	/**
	 * Unlike the AgentReport lookups, creating a package here does not set somethingToReport.
	 */
	public PackageUpgradeReport findOrCreatePackageReport(String pkgName) {
		PackageUpgradeReport pkgReport = pkgReports.get(pkgName);
		if (pkgReport == null) {
			pkgReport = new PackageUpgradeReport(pkgName);
			pkgReports.put(pkgName, pkgReport);
		}
		return pkgReport;
	}

	@Override
	protected void appendHTML(StringBuilder sb, File dir) {
		sb.append("<br><hr align=\"center\" width=\"100%\">\n");

		sb.append("\n<h4>Upgrade Details</h4>\n");
		sb.append("<br><hr align=\"left\" width=\"50%\">\n");

		for (PackageUpgradeReport pkgReport : CollectionUtils.sort(pkgReports, false).values()) {
			pkgReport.appendHTML(sb, dir);
		}
	}
}

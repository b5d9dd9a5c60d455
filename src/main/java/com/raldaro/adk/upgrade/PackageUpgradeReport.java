/*
 * Report for one package that groups item reports into connection, procedure and rule maps.
 * findOrCreateReport picks the map by type and creates the item with that type on first request.
 * appendHTML renders a single table with a sub-header for each group, each followed by its items'
 * rows.
 */
package com.raldaro.adk.upgrade;

import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.collection.CollectionUtils;

import java.io.File;
import java.util.Map;

public class PackageUpgradeReport extends AbstractUpgradeReport {
	private Map<String, ItemUpgradeReport> connReports = new CaseInsensitiveHashMap<ItemUpgradeReport>();
	private Map<String, ItemUpgradeReport> procReports = new CaseInsensitiveHashMap<ItemUpgradeReport>();
	private Map<String, ItemUpgradeReport> ruleReports = new CaseInsensitiveHashMap<ItemUpgradeReport>();

	public PackageUpgradeReport(String pkgName) {
		super(pkgName);
	}

	/**
	 * Only CONNECTION, PROCEDURE and RULE are accepted; COLLECTOR, DOCUMENT or SERVICE reach the
	 * default branch and throw IllegalArgumentException, while a null type fails at the switch
	 * itself.
	 */
	public ItemUpgradeReport findOrCreateReport(String name, ReportType type) {
		switch (type) {
		case CONNECTION:
			return findOrCreateReport(name, connReports, type);
		case PROCEDURE:
			return findOrCreateReport(name, procReports, type);
		case RULE:
			return findOrCreateReport(name, ruleReports, type);
		default:
			throw new IllegalArgumentException("Unknown report type: " + type);
		}
	}

	/**
	 * Lookup is case-insensitive, so a repeated name returns the first report even if its case
	 * differs.
	 */
	private static ItemUpgradeReport findOrCreateReport(String name, Map<String, ItemUpgradeReport> itemUpgradeReports, ReportType type) {
		ItemUpgradeReport itemUpgradeReport = itemUpgradeReports.get(name);
		if (itemUpgradeReport == null) {
			itemUpgradeReport = new ItemUpgradeReport(name, type);
			itemUpgradeReports.put(name, itemUpgradeReport);
		}
		return itemUpgradeReport;
	}

	@Override
	protected void appendHTML(StringBuilder sb, File dir) {
		sb.append("\n<h4>" + getName() + " Package</h4>\n");
		sb.append("<table border=\"2\" cellspacing=\"2\" cellpadding=\"5\" width=\"100%\">\n");

		appendTableHeader(sb, "Connections");
		for (ItemUpgradeReport itemUpgradeReport : CollectionUtils.sort(connReports, false).values()) {
			itemUpgradeReport.appendHTML(sb, dir);
		}

		// Procedure reports are listed under the "Collections" heading.
		appendTableHeader(sb, "Collections");
		for (ItemUpgradeReport itemUpgradeReport : CollectionUtils.sort(procReports, false).values()) {
			itemUpgradeReport.appendHTML(sb, dir);
		}

		appendTableHeader(sb, "Rules");
		for (ItemUpgradeReport itemUpgradeReport : CollectionUtils.sort(ruleReports, false).values()) {
			itemUpgradeReport.appendHTML(sb, dir);
		}

		sb.append("</table>\n");
	}

	private static void appendTableHeader(StringBuilder sb, String title) {
		// A five-column span matches the five cells each item row writes, so the title stretches
		// across the whole table.
		final int colSpan = 5;
		sb.append("<tr align=\"left\" valign=\"top\">");
		sb.append("<td colspan=").append(colSpan).append(" align=\"left\"><b><i>").append(title).append("</i></b></td></tr>\n");

		sb.append("<tr align=\"left\" valign=\"top\">");
		sb.append("<th>Name</th>");
		sb.append("<th>Start</th>");
		sb.append("<th>Finish</th>");
		sb.append("<th>Success</th>");
		sb.append("<th nowrap=\"nowrap\">Comments</th></tr>\n");
	}
}

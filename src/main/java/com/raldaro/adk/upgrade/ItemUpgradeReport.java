/*
 * Leaf report for one named item tagged with a ReportType. Rather than a page of its own, it adds
 * one five-cell row (name, start, finish, success, comments) to its parent's table.
 */
package com.raldaro.adk.upgrade;

import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;

import java.io.File;

public class ItemUpgradeReport extends AbstractUpgradeReport {
	private ReportType reportType;

	public ItemUpgradeReport(String name, ReportType reportType) {
		super(name);
		this.reportType = reportType;
	}

	public ReportType getReportType() {
		return reportType;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "[" + getName() + ", " + reportType + "]";
	}

	@Override
	protected void appendHTML(StringBuilder sb, File dir) {
		sb.append("<tr align=\"left\" valign=\"top\"><td>").append(getName());
		sb.append("</td><td>").append(TimeUtils.toDateTimeString(getStartTime()));
		sb.append("</td><td>").append(TimeUtils.toDateTimeString(getFinishTime()));
		sb.append("</td><td>").append(isSuccess());
		// Shows "-" in the cell when there are no comments.
		sb.append("</td><td>").append(Strings.isNullOrEmpty(getComments()) ? "-" : getComments());
		sb.append("</td></tr>\n");
	}
}

/*
 * Base for upgrade reports that record timing, a success flag and comments, then render themselves
 * as an HTML page. The constructor stamps the start time, and finish() stamps the finish time and
 * the outcome. printHTMLReport builds the page heading and a summary row, lets the subclass append
 * its own detail through appendHTML, and writes the result into the given directory as name +
 * ".html". Until finish is called, success reads true and the finish time is 0.
 */
package com.raldaro.adk.upgrade;

import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.Log;

import java.io.File;

public abstract class AbstractUpgradeReport {
	public static final String HTML_FILE_EXTENSION = ".html";
	private long startTime;
	private long finishTime;
	/**
	 * Starts as true, so a report that was never finished still shows success in its summary.
	 */
	private boolean success = true;
	private boolean finished = false;
	private String comments;
	private String name;
	/**
	 * Subclasses and addComments set this when a report has content; the base class only stores
	 * it.
	 */
	private boolean somethingToReport = false;

	private static final Log log = new Log(AbstractUpgradeReport.class.getName());

	public AbstractUpgradeReport(String name) {
		this.name = name;
		// Calling start() again later moves the start time to that call.
		start();
	}

	public void start() {
		startTime = System.currentTimeMillis();
	}

	public void setSomethingToReport(boolean pSomethingToReport) {
		somethingToReport = pSomethingToReport;
	}

	public boolean isSomethingToReport() {
		return somethingToReport;
	}

	public void finish(boolean success) {
		finishTime = System.currentTimeMillis();
		finished = true;
		this.success = success;
	}

	public String getName() {
		return name;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getFinishTime() {
		return finishTime;
	}

	public boolean isFinished() {
		return finished;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}

	/**
	 * Joins comments with an HTML line break, so adding "a" and then "b" gives "a<br>b".
	 */
	public void addComments(String furtherComments) {
		// indicate that there is something reportable, by setting this status to true
		somethingToReport = true;

		if (comments == null) {
			comments = furtherComments;
		} else {
			comments = comments + "<br>" + furtherComments;
		}
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "[" + getName() + "]";
	}

	protected void printHTMLReport(File dir) {
		// The buffer starts at 10 KB (10 * 1024 chars) and grows if the page is longer.
		StringBuilder sb = new StringBuilder(10 * 1024);

		sb.append("<html>\n<head>\n<title>").append(name).append(" Upgrade Report</title>\n</head>\n");
		sb.append("<body>\n<h3>").append(name).append(" Upgrade Report</h3>\n");
		sb.append("<hr align=\"center\" width=\"100%\">\n");

		sb.append("\n<h4>Summary</h4>\n");
		appendDetailTableHeader(sb);

		sb.append("<tr align=\"left\" valign=\"top\"><td>").append(TimeUtils.toDateTimeString(startTime));
		sb.append("</td><td>").append(TimeUtils.toDateTimeString(finishTime));
		sb.append("</td><td>").append(success);
		// Shows "-" when the comments are null or empty, so the cell is never blank.
		sb.append("</td><td>").append(Strings.isNullOrEmpty(comments) ? "-" : comments);
		sb.append("</td></tr>\n");

		sb.append("</table>\n");

		// Subclasses receive the same directory, so they can write their own pages beside this
		// one.
		appendHTML(sb, dir);

		sb.append("\n</body>\n</html>");

		// A write failure is logged rather than thrown, so the caller continues even if no file
		// appears.
		try {
			FileUtils.writeFile(dir, name + HTML_FILE_EXTENSION, sb.toString());
		} catch (Exception ioe) {
			log.error("printHtmlReport: Unable to write to file: " + name + HTML_FILE_EXTENSION, ioe);
		}
	}

	protected abstract void appendHTML(StringBuilder sb, File dir);

	/**
	 * This is public and static so other reports can open a table with the same four summary
	 * columns.
	 */
	public static void appendDetailTableHeader(StringBuilder sb) {
		sb.append("<table border=\"2\" cellspacing=\"2\" cellpadding=\"5\" width=\"100%\">\n");
		sb.append("<tr align=\"left\" valign=\"top\">").append("<th>Start</th>").append("<th>Finish</th>")
				.append("<th>Success</th>").append("<th nowrap=\"nowrap\">Comments</th></tr>\n");
	}
}

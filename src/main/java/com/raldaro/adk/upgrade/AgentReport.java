/*
 * Top-level upgrade report that holds child reports for monitored servers, templates, documents,
 * collectors and plugins. Each kind is kept in its own case-insensitive map keyed by name. The
 * find-or-create methods return an existing child or add a new one, and adding a child marks this
 * report as having something to report. printHTMLReport writes this report's page, then copies it
 * as index.html. While the page is built, each server and template child writes its own page and
 * gets a link row here. Documents, collectors and plugins instead add their rows directly to this
 * page.
 */
package com.raldaro.adk.upgrade;

import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class AgentReport extends AbstractUpgradeReport {
	/**
	 * The default name also gives the page file name, Agent.html, which printHTMLReport copies to
	 * index.html.
	 */
	public static final String AGENT_REPORT_NAME = "Agent";

	private static final Log log = new Log(AgentReport.class.getName());

	/**
	 * Case-insensitive keys mean "Foo" and "foo" resolve to the same report.
	 */
	private final Map<String, MEorTemplateUpgradeReport> meReports = new CaseInsensitiveHashMap<MEorTemplateUpgradeReport>();
	private final Map<String, DocumentUpgradeReport> documentReports = new CaseInsensitiveHashMap<DocumentUpgradeReport>();
	private final Map<String, CollectorUpgradeReport> collectorReports = new CaseInsensitiveHashMap<CollectorUpgradeReport>();
	private final Map<String, ServiceUpgradeReport> serviceReports = new CaseInsensitiveHashMap<ServiceUpgradeReport>();
	private final Map<String, MEorTemplateUpgradeReport> templateReports = new CaseInsensitiveHashMap<MEorTemplateUpgradeReport>();

	/**
	 * Lets the shared generic helper build the correct report subtype for each map.
	 */
	private interface ReportFactory<T> {
		public T createReport(String name);
	}

	public AgentReport() {
		this(AGENT_REPORT_NAME);
	}

	public AgentReport(String name) {
		super(name);
	}

	/**
	 * Uses the same lookup-then-create steps as findOrCreateReport, written out for the server
	 * map.
	 */
	public MEorTemplateUpgradeReport findOrCreateMEReport(String coName) {
		MEorTemplateUpgradeReport coReport = meReports.get(coName);
		if (coReport == null) {
			coReport = new MEorTemplateUpgradeReport(coName);
			meReports.put(coName, coReport);
			setSomethingToReport(true);
		}
		return coReport;
	}

	private <T> T findOrCreateReport(final Map<String, T> map, final String name, final ReportFactory<T> reportFactory) {
		T report = map.get(name);
		if (report == null) {
			report = reportFactory.createReport(name);
			map.put(name, report);
			// Only the first creation sets the flag; later lookups of an existing name leave it
			// unchanged.
			setSomethingToReport(true);
		}
		return report;
	}

	public DocumentUpgradeReport findOrCreateDocumentReport(final String documentName) {
		return findOrCreateReport(documentReports, documentName, new ReportFactory<DocumentUpgradeReport>() {
			@Override
			public DocumentUpgradeReport createReport(String name) {
				return new DocumentUpgradeReport(name);
			}
		});
	}

	public CollectorUpgradeReport findOrCreateCollectorReport(final String collectorName) {
		return findOrCreateReport(collectorReports, collectorName, new ReportFactory<CollectorUpgradeReport>() {
			@Override
			public CollectorUpgradeReport createReport(String name) {
				return new CollectorUpgradeReport(name);
			}
		});
	}

	public ServiceUpgradeReport findOrCreateServiceReport(final String serviceName) {
		return findOrCreateReport(serviceReports, serviceName, new ReportFactory<ServiceUpgradeReport>() {
			@Override
			public ServiceUpgradeReport createReport(String name) {
				return new ServiceUpgradeReport(name);
			}
		});
	}

	public MEorTemplateUpgradeReport findOrCreateTemplateReport(final String templateName) {
		return findOrCreateReport(templateReports, templateName, new ReportFactory<MEorTemplateUpgradeReport>() {
			@Override
			public MEorTemplateUpgradeReport createReport(String name) {
				return new MEorTemplateUpgradeReport(name);
			}
		});
	}

	@Override
	public void printHTMLReport(File dir) {
		// The base call must run first, because the copy below reads the file it writes.
		super.printHTMLReport(dir);

		// Copy the Agent HTML report file as 'index.html'
		String srcFileName = getName() + HTML_FILE_EXTENSION;
		String targetFileName = "index.html";
		try {
			FileUtils.copyFile(new File(dir, srcFileName), new File(dir, targetFileName));
		} catch (IOException ioe) {
			log.error("Failed to copy agent report file as '" + targetFileName + "'", ioe);
		}
	}

	@Override
	protected void appendHTML(StringBuilder sb, File dir) {
		sb.append("<br><hr align=\"center\" width=\"100%\">\n");

		// Sections appear in this order: servers, templates, documents, collectors, plugins.
		appendMEorTemplateReport(sb, dir, "Monitored Servers", meReports);

		appendMEorTemplateReport(sb, dir, "Templates", templateReports);

		appendReport("Documents", sb, dir, documentReports);

		appendReport("Collectors", sb, dir, collectorReports);

		appendReport("Plugins", sb, dir, serviceReports);
	}

	private void appendMEorTemplateReport(StringBuilder sb, File dir, String type,
			Map<String, MEorTemplateUpgradeReport> meReports) {
		sb.append("\n<h4>").append(type).append(" Upgraded</h4>\n");
		sb.append("<table border=\"2\" cellspacing=\"2\" cellpadding=\"5\" width=\"100%\">\n");
		sb.append("<tr align=\"left\" valign=\"top\">").append("<th>Name</th>").append("<th nowrap=\"nowrap\">Success</th></tr>\n");
		for (MEorTemplateUpgradeReport report : CollectionUtils.sort(meReports, false).values()) {
			// Each child writes its own page into the same directory, so the link below, name +
			// ".html", resolves next to this page.
			report.printHTMLReport(dir);

			String link = "<a href=\"" + report.getName() + HTML_FILE_EXTENSION + "\">" + report.getName() + "</a>\n";

			sb.append("<tr align=\"left\" valign=\"top\">");
			sb.append("<td>").append(link).append("</td>");
			sb.append("<td>").append(report.isSuccess()).append("</td>");
			sb.append("</tr>\n");
		}
		sb.append("</table>\n");
	}

	private void appendReport(String type, StringBuilder sb, File dir, Map<String, ? extends AbstractUpgradeReport> reportMap) {
		sb.append("<br><hr align=\"center\" width=\"100%\">\n");

		sb.append("\n<h4>").append(type).append(" Upgraded</h4>\n");
		appendDetailTableHeader(sb);

		for (AbstractUpgradeReport report : CollectionUtils.sort(reportMap, false).values()) {
			// Each child adds its own table rows directly into this page's table, under the shared
			// detail header.
			report.appendHTML(sb, dir);
		}

		sb.append("</table>\n");
	}
}

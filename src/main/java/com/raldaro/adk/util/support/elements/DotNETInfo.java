/*
 * Writes a "DotNET info" text entry to the bundle's agent directory. Under a heading, it lists
 * first the 32-bit and then the 64-bit .NET versions reported by InstalledDotNETVersions, one
 * indented CRLF line each. Every exception, including one from setCurrentDir, is recorded in the
 * bundle under the same name, and a failure to record it is logged.
 */
package com.raldaro.adk.util.support.elements;

import com.raldaro.adk.util.InstalledDotNETVersions;
import com.raldaro.adk.util.support.SnapshotLogger;
import com.raldaro.adk.util.support.SupportBundle;

public class DotNETInfo implements SnapshotElement {
	public static final String DESCRIPTION = "DotNET info";
	public static final String HEADING = "***************** .NET Information *****************\r\n";

	@Override
	public String getSnapshotElementDescription() {
		return DESCRIPTION;
	}

	@Override
	public void produceSnapshotElement(SupportBundle bundle, SnapshotLogger snapshotLogger) {
		snapshotLogger.logTrace(getSnapshotElementDescription(), "started");
		try {
			bundle.setCurrentDir("agent");
			InstalledDotNETVersions versions = new InstalledDotNETVersions();
			StringBuilder sb = new StringBuilder();

			sb.append(HEADING);
			sb.append("32bit .NET versions installed:\r\n");
			// An empty version list leaves the section header with no lines beneath it.
			for (String ver: versions.get32bitVersions()) {
				sb.append("  ");
				sb.append(ver);
				sb.append("\r\n");
			}
			sb.append("64bit .NET versions installed:\r\n");
			for (String ver : versions.get64bitVersions()) {
				sb.append("  ");
				sb.append(ver);
				sb.append("\r\n");
			}

			// The text is added only after both lists have been read, so a failure while reading
			// either list records only the exception.
			bundle.addText(DESCRIPTION, sb.toString());
		} catch (Exception e) {
			try {
				bundle.addException(DESCRIPTION, e);
			} catch (Exception dontIgnore) {
				snapshotLogger.logErrorException(getSnapshotElementDescription(), "Error adding exception info", dontIgnore);
			}
		} finally {
			snapshotLogger.logTrace(getSnapshotElementDescription(), "finished");
		}

	}
}

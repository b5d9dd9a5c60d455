/*
 * Wraps one severity name as the severity attribute of a severity element in client XML.
 */
package com.raldaro.adk.configuration.client;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name = "severity")
public class ClientSeverityDetail {
	@Attribute(name = "severity")
	private String severity;
	
	public ClientSeverityDetail(String pSeverity) {
		severity = pSeverity;
	}

}

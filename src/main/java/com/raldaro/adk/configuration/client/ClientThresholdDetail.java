/*
 * Client XML form of one threshold. Its bounds are held as strings formatted by the rule
 * thresholds component, and its severity is stored in string form.
 */
package com.raldaro.adk.configuration.client;

import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.runtime.rule.Severity;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(name="threshold")
public class ClientThresholdDetail {

	@Attribute(name="maximumValue")
	private String maximumValue;

	@Attribute(name="minimumValue")
	private String minimumValue;

	@Attribute(name="enabled")
	private boolean enabled;

	@Attribute(name="message")
	private String message;

	@Attribute(name="severity")
	private String severity;

	/**
	 * The no-argument constructor lets the XML library create instances when reading.
	 */
	public ClientThresholdDetail() {	}

	public ClientThresholdDetail(double maximumValue, double minimumValue, boolean enabled, String message,
			Severity severity) {
		super();
		this.maximumValue = RuleThresholdsComponent.getMaxMinString(maximumValue);
		this.minimumValue = RuleThresholdsComponent.getMaxMinString(minimumValue);
		this.enabled = enabled;
		this.message = message;
		// severity must be non-null, because its toString is called here.
		this.severity = severity.toString();
	}
}

/*
 * Client XML form of a rule's threshold expression: the bounds as formatted strings, the decimal
 * places as the precision attribute, and the expression text as optional element content.
 */
package com.raldaro.adk.configuration.client;

import com.raldaro.adk.configuration.component.RuleThresholdsComponent;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.Text;

@Root(name = "thresholdExpression")
public class ClientThresholdExpressionDetail {

	@Attribute(name="maximumValue")
	private String maximumValue;

	@Attribute(name="minimumValue")
	private String minimumValue;

	@Attribute(name="precision")
	private int precision;

	/**
	 * The text content is optional, so a null expression leaves the element body empty.
	 */
	@Text(required=false)
	private String expression;

	public ClientThresholdExpressionDetail() {	}

	public ClientThresholdExpressionDetail(double maximumValue, double minimumValue, int decimalPlaces,
			String thresholdExpression) {
		super();
		this.maximumValue = RuleThresholdsComponent.getMaxMinString(maximumValue);
		this.minimumValue = RuleThresholdsComponent.getMaxMinString(minimumValue);
		this.precision = decimalPlaces;
		this.expression = thresholdExpression;
	}
}

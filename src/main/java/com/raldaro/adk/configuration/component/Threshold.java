/*
 * Describes one band of a threshold rule. A band is built from its fields, by copying another
 * band, or from an element of the old JDOM rule XML; Simple framework annotations cover the newer
 * XML form. matches is the runtime test and needs the Rule to learn the top of the expression
 * range. equals builds on equalsIgnoringMaximum and adds the maximum, and hashCode uses all five
 * fields.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.configuration.MessageHandlerImpl;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.ObjectUtil;
import com.raldaro.adk.util.collection.CollectionUtils;

import org.jdom.Element;
import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * One band of a threshold rule: values from minimum (inclusive) up to maximum (exclusive) raise
 * an alarm of the given severity and message. The top band of the rule's expression range also
 * takes its maximum.
 */
@Root
public class Threshold
{
    @Attribute(required = false)
    private Severity severity;

    @Attribute
    private double minimum;

    @Attribute
    private double maximum;

    @Attribute(required = false)
    private String message;

    /**
     * Defaults to true, so a band built by the no-argument constructor is active; Simple XML still
     * requires the attribute when reading.
     */
    @Attribute
    private boolean enabled = true;

    public Threshold()
    {
    }

    public Threshold(Severity pSeverity, double pMinimum, double pMaximum, String pMessage, boolean pEnabled)
    {
        severity = pSeverity;
        minimum = pMinimum;
        maximum = pMaximum;
        message = pMessage;
        enabled = pEnabled;
    }

    public Threshold(Threshold basis)
    {
        this(basis, basis.message);
    }

    /**
     * A copy of basis with another message.
     */
    public Threshold(Threshold basis, String pMessage)
    {
        this(basis.severity, basis.minimum, basis.maximum, pMessage, basis.enabled);
    }

    /**
     * Reads a threshold element of the old rule XML: severity, minimum and maximum are required
     * ("infinity" and "-infinity" allowed), message is optional and enabled defaults to true.
     * Guard expressions belong to the rule's threshold content, so the default content component
     * is not needed by the band itself.
     */
    public Threshold(Element elmThreshold, RuleThresholdContentComponent defaultRuleThresholdContentComponent)
        throws ProcessMessageException
    {
        severity = CollectionUtils.findEnum(Severity.class, MessageHandlerImpl.getMandatoryAttribute(elmThreshold, "severity"));
        // Minimum and maximum both go through getMaxMinValue, which accepts the infinity spellings
        // as well as numbers.
        minimum = RuleThresholdsComponent.getMaxMinValue(MessageHandlerImpl.getMandatoryAttribute(elmThreshold, "minimum"));
        maximum = RuleThresholdsComponent.getMaxMinValue(MessageHandlerImpl.getMandatoryAttribute(elmThreshold, "maximum"));
        message = elmThreshold.getAttributeValue("message");
        // Only the text false, in any case, disables the band; a missing attribute or any other
        // value, such as "no", leaves it enabled.
        enabled = !"false".equalsIgnoreCase(elmThreshold.getAttributeValue("enabled"));
    }

    public Severity getSeverity()
    {
        return severity;
    }

    public double getMinimum()
    {
        return minimum;
    }

    public double getMaximum()
    {
        return maximum;
    }

    public String getMessage()
    {
        return message;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * An enabled threshold matches values from its minimum up to, but not including, its
     * maximum. A maximum at or above the rule's expression maximum is included, so the top value
     * of the range still matches.
     */
    public boolean matches(Rule rule, double value)
    {
        // A disabled band never matches. NaN passes this test but then fails both comparisons
        // below, so it never matches either.
        if (!enabled || value < minimum)
        {
            return false;
        }
        // With an expression maximum of 100, a band from 80 to 100 matches 100. A band from 50 to
        // 80 does not match 80, which belongs to the band above.
        return value < maximum || (value == maximum && maximum >= rule.getThresholdExpressionMaximum());
    }

    /**
     * Compares everything but the maximum, which means something else outside threshold rules.
     */
    public boolean equalsIgnoringMaximum(Threshold other)
    {
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        return other != null && severity == other.severity && Double.compare(minimum, other.minimum) == 0
                && ObjectUtil.equal(message, other.message) && enabled == other.enabled;
    }

    @Override
    public int hashCode()
    {
        return ObjectUtil.hashCode(severity, minimum, maximum, message, enabled);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }
        final Threshold other = (Threshold) obj;
        // The maximum also uses Double.compare, so equals agrees with hashCode for NaN and signed
        // zeros.
        return equalsIgnoringMaximum(other) && Double.compare(maximum, other.maximum) == 0;
    }

    @Override
    public String toString()
    {
        // getMaxMinString renders bounds that may be infinite; a disabled band ends with ",
        // disabled".
        return "Threshold(" + severity + ", " + RuleThresholdsComponent.getMaxMinString(minimum) + " to "
                + RuleThresholdsComponent.getMaxMinString(maximum) + ", " + message + (enabled ? ")" : ", disabled)");
    }
}

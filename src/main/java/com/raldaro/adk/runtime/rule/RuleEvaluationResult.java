/*
 * Carries one rule finding and turns it into alarms. createAlarm builds the alarm that is raised.
 * injectParametersIntoText builds a throwaway alarm only to substitute variables into a text. Both
 * go through buildAlarm, which fills in the message, the value and a detail text derived from the
 * value and the threshold bounds. Only the test time and, through TestAccessor, the rule can
 * change after construction.
 */
package com.raldaro.adk.runtime.rule;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.RuleThresholdsComponent;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.data.column.DataConverter;
import com.raldaro.adk.util.log.Log;

import java.util.Objects;

/**
 * The outcome of evaluating a rule for one key (or for the whole rule): the severity, the message
 * of the matching threshold, the value that was checked and the bounds of that threshold. Alarms
 * are made from it, and the texts of actions are filled in from it.
 */
public class RuleEvaluationResult
{
    private static final Log log = new Log(RuleEvaluationResult.class);

    /**
     * Not final, so that TestAccessor can replace it.
     */
    private Rule rule;
    private final Severity severity;
    private final KeyPair keyPair;
    private final String errorCode;
    private final String errorMessage;
    /**
     * Null when no value was checked, which also leaves the detail text empty.
     */
    private final Double value;
    private final DataType dataType;
    private final long timestamp;
    /**
     * minimum and maximum both 0 are read as no range, so the detail text then leaves the range
     * out.
     */
    private final double minimum;
    private final double maximum;
    /**
     * When positive, the time used instead of the timestamp when texts are filled in (test emails).
     */
    private long testTime;

    /**
     * A result that carries only a severity, for the rule as a whole.
     */
    public RuleEvaluationResult(Rule rule, Severity severity, long timestamp)
    {
        // Unkeyed, with no code, message or value and zero bounds, so its detail text is "".
        this(rule, severity, KeyPair.EMPTY_KEY_PAIR, null, null, null, DataType.DOUBLE, timestamp, 0, 0);
    }

    /**
     * A result with a message but no value, such as a failed guard.
     */
    public RuleEvaluationResult(Rule rule, Severity severity, KeyPair keyPair, String errorMessage, long timestamp,
            double minimum, double maximum)
    {
        this(rule, severity, keyPair, null, errorMessage, null, DataType.DOUBLE, timestamp, minimum, maximum);
    }

    /**
     * @param rule the rule evaluated
     * @param severity the severity found
     * @param keyPair the key, or null for an unkeyed rule
     * @param errorCode the error code of the alarm, may be null
     * @param errorMessage the message of the matching threshold, may be null
     * @param value the value checked, may be null
     * @param dataType the type of the value
     * @param timestamp the time of the data evaluated
     * @param minimum the lower bound of the matching threshold
     * @param maximum the upper bound of the matching threshold
     */
    public RuleEvaluationResult(Rule rule, Severity severity, KeyPair keyPair, String errorCode, String errorMessage,
            Double value, DataType dataType, long timestamp, double minimum, double maximum)
    {
        this.rule = rule;
        this.severity = severity;
        // A null key is stored as the empty key pair, so getKey, getPrettyKey and equals can use
        // keyPair without a null check.
        this.keyPair = keyPair == null ? KeyPair.EMPTY_KEY_PAIR : keyPair;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.value = value;
        this.dataType = dataType;
        this.timestamp = timestamp;
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public Rule getRule()
    {
        return rule;
    }

    public Severity getSeverity()
    {
        return severity;
    }

    public KeyPair getKeyPair()
    {
        return keyPair;
    }

    public String getKey()
    {
        return keyPair.getKey();
    }

    public String getPrettyKey()
    {
        return keyPair.getPrettyKey();
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public Double getValue()
    {
        return value;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    /**
     * A value of 0 or less switches the test time off again.
     */
    public void setTestTime(long testTime)
    {
        this.testTime = testTime;
    }

    /**
     * Makes the alarm for this result, with the rule's additional text and, for an error severity,
     * its e-mail attachment.
     */
    public Alarm createAlarm()
    {
        // The alarm always carries the data timestamp; testTime is used only for filled-in texts.
        Alarm alarm = buildAlarm(timestamp, severity.isError() ? rule.getAdditionalText(keyPair) : null);
        if (severity.isError() && rule.isAttachmentExpressionPresent())
        {
            alarm.setAttachmentFile(rule.getAttachmentFile(keyPair));
        }
        return alarm;
    }

    public String injectParametersIntoText(String text)
    {
        // Shorthand with no quote replacement and no recursion.
        return injectParametersIntoText(text, false, false);
    }

    /**
     * Replaces the {{...}} variables of the text with the values of this result, as the alarm made
     * from it would. If that fails, the failure is logged and the text is returned unchanged.
     */
    public String injectParametersIntoText(String text, boolean replaceDoubleQuotes, boolean isRecursing)
    {
        try
        {
            // Built without additional text, only for the substitution. A testTime of 0 or less
            // falls back to the timestamp.
            return buildAlarm(testTime > 0 ? testTime : timestamp, null).substituteVariablesInText(rule, text, replaceDoubleQuotes, isRecursing);
        }
        catch (ADKException e)
        {
            // Only ADKException is caught; other exceptions reach the caller.
            log.warn(this + " failed to fill in '" + text + "': " + ADKException.getUserFriendlyMessage(e), e);
            return text;
        }
    }

    private Alarm buildAlarm(long time, String additionalText)
    {
        // Always a RULE alarm, and a null message becomes "".
        return new Alarm(rule.getRuntimeDefinition(), AlarmType.RULE, severity, keyPair, errorCode,
                errorMessage == null ? "" : errorMessage, value, dataType, getDetailText(), time, additionalText);
    }

    /**
     * "Value v" followed, when the result came from a threshold with bounds, by "in threshold range
     * min to max"; "" without a value.
     */
    private String getDetailText()
    {
        // Without a value there is no detail text, whatever the bounds.
        if (value == null)
        {
            return "";
        }
        String text = "Value " + DataConverter.getStringRepresentation("", dataType, value);
        // For example, bounds 80 and 90 add " in threshold range " with both bounds as
        // getMaxMinString writes them. Bounds 0 and 0 add nothing.
        if (minimum != 0 || maximum != 0)
        {
            text += " in threshold range " + RuleThresholdsComponent.getMaxMinString(minimum) + " to "
                    + RuleThresholdsComponent.getMaxMinString(maximum);
        }
        return text;
    }

    /**
     * Results are equal when they report the same finding; the time of the data does not count.
     */
    @Override
    public int hashCode()
    {
        // Hashes a subset of the fields equals compares, so equal results always hash alike.
        // timestamp and testTime take part in neither.
        return Objects.hash(rule, severity, keyPair, errorMessage, value);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof RuleEvaluationResult))
        {
            return false;
        }
        RuleEvaluationResult other = (RuleEvaluationResult) obj;
        // Bounds are compared exactly as doubles, and severity and data type by identity.
        return Objects.equals(rule, other.rule) && severity == other.severity && keyPair.equals(other.keyPair)
                && Objects.equals(errorCode, other.errorCode) && Objects.equals(errorMessage, other.errorMessage)
                && Objects.equals(value, other.value) && dataType == other.dataType
                && minimum == other.minimum && maximum == other.maximum;
    }

    @Override
    public String toString()
    {
        // A result without a rule prints null as its name.
        return "RuleEvaluationResult(" + (rule == null ? null : rule.getName()) + ", " + severity + ", " + keyPair + ", "
                + errorMessage + ", " + value + ", " + timestamp + ")";
    }

    public TestAccessor getTestAccessor()
    {
        // Returns a new accessor on each call, writing to this result's rule field.
        return new TestAccessor();
    }

    /**
     * Lets tests set the rule of a result they build themselves.
     */
    public class TestAccessor
    {
        public void setRule(Rule pRule)
        {
            rule = pRule;
        }
    }
}

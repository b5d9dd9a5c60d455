/*
 * Holds a rule's threshold expression with its decimal places, an inclusive numeric minimum and
 * maximum, an optional guard expression with its failure message and severity, and a unit of
 * measure, all as XML attributes. Values come from the eight-argument constructor or from XML and
 * are only read through getters. isValueInThresholdRange checks a value against the two bounds,
 * and isContentSameImpl compares all eight fields. The inner TestAccessor writes straight into the
 * enclosing instance, bypassing the constructor.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.ObjectUtil;
import com.raldaro.adk.util.Strings;

import org.simpleframework.xml.Attribute;

public class RuleThresholdContentComponent extends Component
{
    /**
     * This attribute has no required = false, so the XML framework rejects input that lacks it,
     * unlike the optional guard fields below.
     */
    @Attribute
    private String thresholdExpressionText;

    @Attribute
    private int thresholdExpressionDecimalPlaces;

    /**
     * The minimum and maximum both start at 0, so a component built with the no-argument
     * constructor has the range [0, 0], and only 0 counts as inside it.
     */
    @Attribute
    private double thresholdExpressionMinimum = 0;

    @Attribute
    private double thresholdExpressionMaximum = 0;

    // guardExpressionText can be null if a rule has threshold expressions, but no guard expressions.
    @Attribute(required=false)
    protected String guardExpressionText;

    @Attribute(required=false)
    private String guardFailureMessage;

    @Attribute(required=false)
    private Severity guardFailureSeverity;

    @Attribute(required=false)
    private String unitOfMeasure;

    public RuleThresholdContentComponent()
    {
    }

    /**
     * Nothing is checked here. With a minimum of 10 and a maximum of 5, isValueInThresholdRange(7)
     * evaluates 10 <= 7 as false, so no value is ever in range.
     */
    public RuleThresholdContentComponent(String pThresholdExpression, int pThresholdExpressionDecimalPlaces,
                                                double pThresholdExpressionMinimum,
                                                double pThresholdExpressionMaximum, String pGuardExpression,
                                                String pGuardFailureMessage, Severity pGuardFailureSeverity, String pUnitOfMeasure)
    {
        this.thresholdExpressionText = pThresholdExpression;
        this.thresholdExpressionDecimalPlaces = pThresholdExpressionDecimalPlaces;
        this.thresholdExpressionMinimum = pThresholdExpressionMinimum;
        this.thresholdExpressionMaximum = pThresholdExpressionMaximum;
        this.guardExpressionText = pGuardExpression;
        this.guardFailureMessage = pGuardFailureMessage;
        this.guardFailureSeverity = pGuardFailureSeverity;
        this.unitOfMeasure = pUnitOfMeasure;

    }

    /**
     * Gets the text of the Threshold Expression.
     * @return the text within the ThresholdExpression
     */
    public String getThresholdExpressionText()
    {
        return this.thresholdExpressionText;
    }

    public int getThresholdExpressionDecimalPlaces()
    {
        return thresholdExpressionDecimalPlaces;
    }

    public double getThresholdExpressionMinimum()
    {
        return thresholdExpressionMinimum;
    }

    public double getThresholdExpressionMaximum()
    {
        return thresholdExpressionMaximum;
    }

    public String getUnitOfMeasure()
    {
        return unitOfMeasure;
    }

    /**
     * Both ends are inclusive. With minimum 0 and maximum 100, a value of 100 is in range and
     * 100.5 is not. A NaN value fails both comparisons, so it always returns false.
     */
    public boolean isValueInThresholdRange(double value)
    {
        return thresholdExpressionMinimum <= value && value <= thresholdExpressionMaximum;
    }

    public String getGuardExpressionText()
    {
        return guardExpressionText;
    }

    public String getGuardFailureMessage()
    {
        return guardFailureMessage;
    }

    public Severity getGuardFailureSeverity()
    {
        return guardFailureSeverity;
    }

    /**
     * Returns the component type
     * @return the component type.
     */
    public ComponentType getComponentType()
    {
        return ComponentType.RULE_THRESHOLD_CONTENT;
    }

    @Override
    protected boolean isContentSameImpl(Component other)
    {
        // The cast assumes the other component is of this class.
        RuleThresholdContentComponent otherRTCC = (RuleThresholdContentComponent) other;
        // The doubles are compared exactly with ==, with no tolerance, so bounds that differ only
        // by rounding count as different content.
        return Strings.isSame(this.thresholdExpressionText  , otherRTCC.thresholdExpressionText) &&
               this.thresholdExpressionDecimalPlaces == otherRTCC.thresholdExpressionDecimalPlaces &&
               this.thresholdExpressionMinimum == otherRTCC.thresholdExpressionMinimum &&
               this.thresholdExpressionMaximum == otherRTCC.thresholdExpressionMaximum &&
               Strings.isSame(this.guardExpressionText     ,   otherRTCC.guardExpressionText) &&
               Strings.isSame(this.guardFailureMessage     ,   otherRTCC.guardFailureMessage) &&
               Strings.isSame(this.unitOfMeasure           ,   otherRTCC.unitOfMeasure) &&
               ObjectUtil.equal(this.guardFailureSeverity  ,   otherRTCC.guardFailureSeverity);
    }

    /**
     * Each call returns a new accessor, but every accessor writes to this same component.
     */
    public TestAccessor getTestAccessor()
    {
        return new TestAccessor();
    }

    public class TestAccessor
    {
        /**
         * Sets the thresholdExpressionText field. The accessor has no setter for unitOfMeasure, so
         * only clearAll can change it.
         */
        public void setThresholdExpression(String thresholdExpressionText)
        {
            RuleThresholdContentComponent.this.thresholdExpressionText = thresholdExpressionText;
        }

        public void setThresholdExpressionDecimalPlaces(int thresholdExpressionDecimalPlaces)
        {
            RuleThresholdContentComponent.this.thresholdExpressionDecimalPlaces = thresholdExpressionDecimalPlaces;
        }

        public void setThresholdExpressionMinimum(double thresholdExpressionMinimum)
        {
            RuleThresholdContentComponent.this.thresholdExpressionMinimum = thresholdExpressionMinimum;
        }

        public void setThresholdExpressionMaximum(double thresholdExpressionMaximum)
        {
            RuleThresholdContentComponent.this.thresholdExpressionMaximum = thresholdExpressionMaximum;
        }

        public void setGuardExpression(String guardExpressionText)
        {
            RuleThresholdContentComponent.this.guardExpressionText = guardExpressionText;
        }

        public void setGuardFailureMessage(String guardFailureMessage)
        {
            RuleThresholdContentComponent.this.guardFailureMessage = guardFailureMessage;
        }

        public void setGuardFailureSeverity(Severity guardFailureSeverity)
        {
            RuleThresholdContentComponent.this.guardFailureSeverity = guardFailureSeverity;
        }

        /**
         * Resets every field to null or 0, which is the same state the no-argument constructor
         * produces.
         */
        public void clearAll()
        {
            RuleThresholdContentComponent.this.guardExpressionText = null;
            RuleThresholdContentComponent.this.guardFailureMessage = null;
            RuleThresholdContentComponent.this.guardFailureSeverity = null;
            RuleThresholdContentComponent.this.thresholdExpressionDecimalPlaces = 0;
            RuleThresholdContentComponent.this.thresholdExpressionMaximum = 0;
            RuleThresholdContentComponent.this.thresholdExpressionMinimum = 0;
            RuleThresholdContentComponent.this.thresholdExpressionText = null;
            RuleThresholdContentComponent.this.unitOfMeasure = null;
        }

    }



}

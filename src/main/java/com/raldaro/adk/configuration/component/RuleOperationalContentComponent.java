/*
 * Holds a rule's source reference (a SourceType plus a source name) and its hyper text and hyper
 * link, all as optional XML attributes. Values are set once through the four-argument constructor
 * or from XML, and are read through getters. isContentSameImpl treats two components as the same
 * only when all four fields match.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.util.ObjectUtil;
import com.raldaro.adk.util.Strings;

import org.simpleframework.xml.Attribute;

public class RuleOperationalContentComponent extends Component
{
    public enum SourceType
    {
        ENUM, CONFIGURATION
    }


    /**
     * Because the attribute is optional, a missing one leaves sourceType null, and getSourceType
     * then returns null.
     */
    @Attribute(required = false)
    private SourceType sourceType;

    @Attribute(required = false)
    private String source;   // either the enum.name or the name of the configuration parameter, depending on sourceType.


    /**
     * hyper text and hyper link are "operational content" of the rule.
     */
    @Attribute(required = false)
    private String hyperText;

    @Attribute(required = false)
    private String hyperLink;


    /**
     * Leaves every field null until the XML attributes are filled in.
     */
    public RuleOperationalContentComponent()
    {
    }

    public RuleOperationalContentComponent(SourceType pSourceType, String pSource, String pHyperText, String pHyperLink)
    {
        sourceType = pSourceType;
        source = pSource;
        hyperText = pHyperText;
        hyperLink = pHyperLink;
    }


    public SourceType getSourceType()
    {
        return sourceType;
    }

    public String getSource()
    {
        return source;
    }

    public String getHyperLink()
    {
        return hyperLink;
    }

    public String getHyperText()
    {
        return hyperText;
    }

    /**
     * Returns the component type
     *
     * @return the component type.
     */
    public ComponentType getComponentType()
    {
        return ComponentType.RULE_OPERATIONAL_CONTENT;
    }

    @Override
    protected boolean isContentSameImpl(Component other)
    {
        // The cast assumes the caller passes a component of this class; any other Component type
        // throws ClassCastException.
        RuleOperationalContentComponent rOCC = (RuleOperationalContentComponent) other;
        return ObjectUtil.equal(this.sourceType, rOCC.sourceType) &&
               Strings.isSame(this.source,       rOCC.source) &&
               Strings.isSame(this.hyperText,    rOCC.hyperText) &&
               Strings.isSame(this.hyperLink,    rOCC.hyperLink);
    }

}

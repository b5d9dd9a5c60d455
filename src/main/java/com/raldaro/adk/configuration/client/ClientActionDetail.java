/*
 * Maps an action onto an "action" XML element through Simple XML annotations. Each of the three
 * package-private constructors handles one RuleActionType. It stores that type's enum name in
 * type, fills only the fields that type uses, and leaves the rest at their defaults. All three end
 * by converting the given severities to their display names through setSeverities, so the severity
 * list is always set after construction.
 */
package com.raldaro.adk.configuration.client;

import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.runtime.rule.action.RuleActionType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * <code>ClientActionDetail</code> contains the data for an action.
 */
@Root(name = "action")
public class ClientActionDetail
{
    /**
     * Holds ExecuteMode.toString() rather than the enum, so the XML carries the mode's string
     * form.
     */
    @Attribute(name = "executeMode")
    private String executeMode;
    @Attribute(name = "name")
    private String name;
    /**
     * Each constructor sets this to the RuleActionType name that tells the reader which other
     * fields apply.
     */
    @Attribute(name="type", required=false)
    private String type;
    @Attribute(name="disabled")
    private boolean disabled = false;
    @Attribute(name = "package", required = false)
    private String packageDetail = null;
    @Attribute(name = "persistent", required = false)
    private boolean persistent = false;
    @Attribute(name = "procedure", required = false)
    private String procedure = null;
    /**
     * Only the procedure-call constructor fills this, and only from a non-empty map; otherwise it
     * stays null.
     */
    @ElementList(name = "arguments", required = false)
    private ArrayList<ClientArgumentValueDetail> arguments;
    @Attribute(name = "recipient", required = false)
    private String recipient = null;
    @Attribute(name = "subject", required = false)
    private String subject = null;
    /**
     * Command-line actions keep their command text here, and email actions keep their message body
     * in the same element.
     */
    @Element(name = "text", required = false)
    private String text = null;
    @ElementList( required = false )
    private ArrayList<ClientSeverityDetail> severities;
    
    /**
     *  Construct a client action detail instance representing an instance of <code>RuleActionType</code>COMMAND_LINE.
     */
    ClientActionDetail( final String    name, 
                        final ExecuteMode executeMode, 
                        final boolean   persistent, 
                        final String    text, 
                        final Collection<Severity> pSeverities,
                              boolean   disabled )
    {
        this.type = RuleActionType.COMMAND_LINE.name(); 
        this.name = name;
        // executeMode must be non-null, because toString is called on it directly.
        this.executeMode = executeMode.toString();
        this.text = text;
        this.persistent = persistent;
        setSeverities( pSeverities );
        this.disabled = disabled;
    }
    
    /**
     *  Construct a client action detail instance representing an instance of <code>RuleActionType</code>EMAIL.
     */
    ClientActionDetail( final String name, 
                        final ExecuteMode executeMode, 
                        final String recipient, 
                        final String subject,
                        final String message, 
                        final Collection<Severity> pSeverities,
                              boolean disabled )
    {
        this.type = RuleActionType.EMAIL.name();
        this.name = name;
        this.executeMode = executeMode.toString();
        this.recipient = recipient;
        this.subject = subject;
        // The email message shares the text field with command-line text, so the XML tells the two
        // apart only by type.
        this.text = message;
        setSeverities( pSeverities );
        this.disabled = disabled;
    }
    
    /**
     *  Construct a client action detail instance representing an instance of <code>RuleActionType</code>PROCEDURE_CALL.
     */
    ClientActionDetail( final String   name, 
                        final ExecuteMode executeMode, 
                        final String   pkg, 
                        final boolean  persistent, 
                        final String   procedure, 
                        final Map<String,String>  arguments, 
                        final Collection<Severity> pSeverities,
                              boolean  disabled )
    {
        this.type = RuleActionType.PROCEDURE_CALL.name();       
        this.name = name;
        this.executeMode = executeMode.toString();
        this.packageDetail = pkg;
        this.persistent = persistent;
        this.procedure = procedure;
        // A null or empty map leaves arguments null instead of an empty list. Otherwise each entry
        // becomes one name/value child, in the map's own iteration order.
        if(arguments != null && arguments.size() > 0)
        {
            this.arguments = new ArrayList<ClientArgumentValueDetail>();
            for( Map.Entry<String,String> argument : arguments.entrySet() )
            {
                this.arguments.add( new ClientArgumentValueDetail( argument.getKey(), argument.getValue() ) );
            }
        }
        setSeverities( pSeverities );
        this.disabled = disabled;
    }
    
    /**
     * Replaces any existing list with a fresh one holding each severity's display name. An empty
     * collection gives an empty list, and a null collection makes the loop throw
     * NullPointerException.
     */
    private void setSeverities( Collection<Severity> pSeverities )
    {
        severities = new ArrayList<ClientSeverityDetail>();
        for(Severity severity : pSeverities)
        {
            severities.add(new ClientSeverityDetail(severity.getDisplayName()));
        }
    }
}

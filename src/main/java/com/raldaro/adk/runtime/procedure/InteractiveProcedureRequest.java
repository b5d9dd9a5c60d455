/*
 * Turns an incoming interactive procedure request message into a ready-to-run request and sends
 * the procedure's result back to whoever asked. The constructor gathers properties and argument
 * values from the XML element into one parameter map. It adds underscore-prefixed entries taken
 * from the message and its request-details child, then freezes the map into Arguments. The
 * accessors expose the package, procedure path, monitored entity and principal used to run the
 * procedure. When the procedure completes, handleProcedureResult wraps the result in a DATASET
 * message and sends it to the original sender.
 */
package com.raldaro.adk.runtime.procedure;

import com.raldaro.adk.comm.ClientNotConnectedException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageSender;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.constants.GeneralConstants;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.DataSetMessageContent;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.security.Principal;
import com.raldaro.adk.util.xml.XMLHelper;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class InteractiveProcedureRequest implements ProcedureResultHandler
{

    private static final Log log = new Log( ProcedureResultHandler.class );

    private final String monitoredEntityName;

    private final String packageName;

    private final String procedureName;

    private final Arguments arguments;

    private final MessageSender messageSender;

    private final String sender;

    private final Message message;

    private final String messageSequence;

    /**
     * Filled only during construction; it is the single source for the Arguments returned by
     * getParameters.
     */
    private final Map< String, String > parameters = new HashMap< String, String >();

    public InteractiveProcedureRequest( final Agent agent, final MessageSender pMessageSender, final Message pMessage, final Element element )
    {
        assert pMessageSender != null : "pMessageSender is a required parameter";
        assert pMessage != null : "pMessage is a required parameter";
        assert element != null : "element is a required parameter";

        this.messageSender = pMessageSender;
        this.message = pMessage;

        XMLHelper.extractProperties( parameters, element );

        XMLHelper.extractArgumentValues( parameters, element );

        // The underscore entries are put after both XMLHelper extracts, so they replace any
        // same-named keys that came from the element.
        this.sender = pMessage.getProperty( "Sender" );
        parameters.put( "_Sender", this.sender );
        parameters.put( "_Command", pMessage.getProperty( "Command" ) );
        parameters.put( "_Role", pMessage.getProperty( "role" ) );

        this.messageSequence = pMessage.getProperty( "SequenceNumber" );

        // The element must have a request-details child; without it the attribute reads below
        // throw a NullPointerException.
        final Element requestElement = element.getChild( "request-details" );

        final String timeout = requestElement.getAttributeValue( "idleTimeout" );
        // A missing or empty idleTimeout leaves _IdleTimeout out of the parameters entirely.
        if ( timeout != null && timeout.length() > 0 )
        {
            parameters.put( "_IdleTimeout", timeout );
        }

        final String debug = requestElement.getAttributeValue( "debug" );
        // A null or absent debug attribute fails equalsIgnoreCase, so _Debug is present only when
        // the attribute matches the true constant, in any case.
        if ( GeneralConstants.BOOLEAN_TRUE.equalsIgnoreCase( debug ) )
        {
            parameters.put( "_Debug", GeneralConstants.BOOLEAN_TRUE );
        }

        this.packageName = requestElement.getAttributeValue( "package" );
        this.procedureName = requestElement.getAttributeValue( "procedure" );
        this.monitoredEntityName = requestElement.getAttributeValue( "monitoredEntity" );

        this.arguments = Arguments.createArguments( parameters );
    }

    public String getMonitoredEntityName()
    {
        return this.monitoredEntityName;
    }

    public String getPackageName()
    {
        return this.packageName;
    }

    public Arguments getParameters()
    {
        return this.arguments;
    }

    public Principal getPrincipal()
    {
        return this.message.getPrincipal();
    }

    public DefinitionPath getDefinitionPath()
    {
        // For package P and procedure Q this yields /AGENT/PACKAGE=P/PROCEDURE=Q.
        return new DefinitionPath( "/AGENT/PACKAGE=" + this.packageName + "/PROCEDURE=" + this.procedureName );
    }

    /**
     * @see com.raldaro.adk.runtime.procedure.ProcedureResultHandler#handleProcedureResult(com.raldaro.adk.configuration.definition.DefinitionPath,
     *      com.raldaro.adk.runtime.procedure.ProcedureResult, com.raldaro.adk.data.Arguments,
     *      com.raldaro.adk.runtime.procedure.Procedure)
     */
    public boolean handleProcedureResult( final DefinitionPath definitionPath, final ProcedureResult result, final Arguments parameters, final Procedure source )
    {
        final Message reply = new Message( MessageType.DATASET );
        reply.setProperty( "monitoredEntity", this.monitoredEntityName );
        // Echoes the request's SequenceNumber and names the monitored entity, tying the reply to
        // the request that produced it.
        reply.setProperty( "SequenceNumber", this.messageSequence );
        reply.setProperty( "TimeStamp", Long.toString( result.getFinishTime() ) );
        // A result already cleared from memory is only logged; the reply is still built and sent.
        if ( result.isClearedFromMemory() )
        {
            log.error( "Procedure result sent to " + this.sender + " is cleared : " + result );
        }

        // The content is rendered using the Locale property of the request message, not of the
        // reply.
        final DataSetMessageContent content = new DataSetMessageContent( this.message.getProperty( "Locale" ), result, false );
        reply.setXMLData( content.getXML() );

        try
        {
            // If the sender has disconnected, the exception is swallowed and the reply is dropped.
            this.messageSender.sendTo( this.sender, reply );
        }
        catch ( final ClientNotConnectedException ignore )
        {
            // Silently ignore
        }
        // Returns true whether or not the reply was delivered.
        return true;
    }

}

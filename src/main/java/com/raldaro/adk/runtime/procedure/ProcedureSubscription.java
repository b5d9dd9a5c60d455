/*
 * Links one client's request for periodic dataset updates to a procedure on a monitored entity,
 * and turns each procedure result into a DATASET message for that client. A subscription is built
 * from a subscribe message, from explicit fields that toRequest first turns into such a message,
 * or as a placeholder whose sender drops every message. The two constructors that set fields check
 * that the procedure definition and its content component exist, then build the execution key.
 * subscribe and unsubscribe register the subscription with its monitored entity; messageDispatched
 * also calls subscribe. Equality and the cached hash both combine the message sender with the
 * execution key.
 */
package com.raldaro.adk.runtime.procedure;

import com.raldaro.adk.EnvironmentalException;
import com.raldaro.adk.comm.ClientNotConnectedException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageDispatchListener;
import com.raldaro.adk.comm.MessageSender;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.ProcedureContentComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.DataMgmtException;
import com.raldaro.adk.data.DataSetMessageContent;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.me.MonitoredEntity;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.XMLHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jdom.Element;

/**
 * This class represents a single client subscription. Uniqueness criteria is
 * the messageSender and the procedureExecutionKey which has unique values
 * for procedureDefinitionPath and an arguments map.
 * This class can listen to message dispatch events in order to start
 * subscription predicated on the existence of a record for a client in the
 * client registry.
 */
public class ProcedureSubscription implements ProcedureResultHandler, MessageDispatchListener
{
    /**
     * Fallback execution interval: the request constructor passes it as the parse default for
     * publishRate, and both constructors that set fields use it in place of a negative interval.
     */
    private static final int DEFAULT_EXECUTION_INTERVAL = 15000;
    private static final Log log = new Log(ProcedureSubscription.class);
    /**
     * Counter shared by all instances that gives each placeholder subscription its own subject,
     * e.g. Subject0, then Subject1.
     */
    private static final AtomicInteger subjectNumber = new AtomicInteger();

    private final Arguments arguments;
    /**
     * Column names from the expressions, stored with the name as both key and value; the key set
     * appears in the statistics, and the map is passed to DataSetMessageContent with each result.
     */
    private final Map<String, String> columnNames = new CaseInsensitiveHashMap<String>(32);
    private final DefinitionPath definitionPath;
    private final int executionInterval;
    /**
     * Computed once in the constructor from messageSender and procedureExecutionKey, which are
     * both final, so it stays consistent with equals.
     */
    private final int hashCode;
    private final String locale;
    private final MessageSender messageSender;
    /**
     * May be null when the request has no SequenceNumber; handleProcedureResult copies it into a
     * reply only when it is non-null.
     */
    private final String messageSequenceNumber;
    private final MonitoredEntity monitoredEntity;
    private final String monitoredEntityName;
    private final String packageName;
    private final ProcedureExecutionKey procedureExecutionKey;
    /**
     * Subject qualified by the sender, built by createUniqueSubject, e.g. sender console1 and
     * subject cpu give console1/cpu; used as the key in the runtime statistics.
     */
    private final String subject;
    private final String subscriber;
    private final String tableName;
    private final AtomicLong statSendCount = new AtomicLong(0);
    private final AtomicLong statLastSendTime = new AtomicLong(0);

    /**
     * Subject exactly as the client sent it; each reply returns it as both dataSetName and
     * subject.
     */
    private String clientSubject;
    /**
     * Set when sending throws ClientNotConnectedException; nothing in this class clears it.
     */
    private boolean disconnected;
    /**
     * False only for placeholder subscriptions, which makes handleProcedureResult skip building
     * and sending replies.
     */
    private boolean sendResult = true;

    /** Time this subscription was last accessed */
    private long timeLastAccessed;

    /**
     * Parses the request XML: properties and request-details attributes supply the package,
     * monitoredEntity and publishRate, the expressions supply one table and its columns, and the
     * argument values become Arguments. Throws DataMgmtException for malformed input or a missing
     * procedure, and EnvironmentalException when the monitored entity is disabled or absent.
     */
    public ProcedureSubscription(Agent agent, MessageSender pMessageSender, Message request) throws DataMgmtException, EnvironmentalException
    {
        assert agent != null : "agent is a required parameter";
        assert pMessageSender != null : "pMessageSender is a required parameter";
        assert request != null : "request is a required parameter";

        final Element rootElement = request.getXMLData();

        // Without XML there is no table, column or package to subscribe to, so the constructor
        // fails before it sets any field.
        if (rootElement == null)
        {
            log.error("Failed to create DataSetRequest: no xml supplied");
            throw new DataMgmtException("No xml supplied");
        }

        this.subscriber = request.getProperty("Sender");
        this.messageSender = pMessageSender;

        final String pLocale = request.getProperty("Locale");
        // A missing or empty Locale falls back to "en".
        this.locale = Strings.isNullOrEmpty(pLocale) ? "en" : pLocale;

        final Map<String, String> properties = new HashMap<String, String>(32);
        XMLHelper.extractProperties(properties, rootElement);

        Element element = rootElement.getChild("request-details");
        // The attributes of request-details are merged after the root properties, so an attribute
        // replaces a root property with the same name.
        properties.putAll(XMLHelper.extractAttributes(element));
        final int pExecutionInterval = NumberUtils.parseInt(element.getAttributeValue("publishRate"), DEFAULT_EXECUTION_INTERVAL);
        // A negative rate falls back to the default, so -1 becomes 15000; zero is kept as it is.
        this.executionInterval = pExecutionInterval < 0 ? DEFAULT_EXECUTION_INTERVAL : pExecutionInterval;

        element = rootElement.getChild("expressions");
        final List<Element> expressionList = XMLHelper.cast(element.getChildren("expression"));

        String pTableName = null;

        for (Element expressionElement : expressionList)
        {
            final String expressionText = expressionElement.getText();

            if (Strings.isNullOrEmpty(expressionText))
            {
                throw new DataMgmtException("Empty expressions are not allowed");
            }

            // Splits on a literal dot: "proc.col" gives two parts, "a.b.c" gives three and is
            // rejected, and "a." gives one because split drops trailing empty strings.
            final String[] names = expressionText.split("\\.");

            if (names.length != 2 || Strings.isNullOrEmpty(names[0]) || Strings.isNullOrEmpty(names[1]))
            {
                throw new DataMgmtException("Only expressions of the format table-name.column-name are allowed; invalid expression is " + expressionText);
            }

            for (int ni = 0; ni < names.length; ni++)
            {
                String name = names[ni];

                // Both parts may contain only letters, digits, spaces and underscores, so
                // "disk-io.col" is rejected.
                for (int ci = 0; ci < name.length(); ci++)
                {
                    final char c = name.charAt(ci);

                    if (c != ' ' && c != '_' && !Character.isLetter(c) && !Character.isDigit(c))
                    {
                        throw new DataMgmtException("Only expressions of the format table-name.column-name are allowed; invalid expression is " + expressionText);
                    }
                }
            }

            // The first expression fixes the table, and each later one must name it exactly, so
            // "p.a" followed by "q.b" throws.
            if (pTableName == null)
            {
                pTableName = names[0];
            }
            else if (!pTableName.equals(names[0]))
            {
                throw new DataMgmtException("Only expressions that refer to a single table are allowed; invalid expression is " + expressionText);
            }

            // A column named twice collapses into a single entry.
            this.columnNames.put(names[1], names[1]);
        }

        final Map<String, String> argumentStrings = new HashMap<String, String>(32);
        XMLHelper.extractArgumentValues(argumentStrings, rootElement);
        this.arguments = Arguments.createArguments(argumentStrings);

        String pPackageName = properties.get("defaultPackage");
        // defaultPackage wins; package is read only when defaultPackage is null or empty.
        this.packageName = Strings.isNullOrEmpty(pPackageName) ? properties.get("package") : pPackageName;
        
        if (Strings.isNullOrEmpty(this.packageName))
        {
            throw new DataMgmtException("No package name found");
        }

        this.tableName = pTableName;

        // An empty expressions list leaves the table null, and the table also serves as the
        // procedure name in the definition path, so nothing could be resolved.
        if (pTableName == null)
        {
            throw new DataMgmtException("No expressions found");
        }

        this.monitoredEntityName = properties.get("monitoredEntity");

        if (Strings.isNullOrEmpty(this.monitoredEntityName))
        {
            throw new DataMgmtException("Host or instance name cannot be blank");
        }

        this.messageSequenceNumber = request.getProperty("SequenceNumber");
        this.clientSubject = request.getProperty("subject");
        // createUniqueSubject throws when subject or Sender is missing, so both are required even
        // though the lines above read them without any checks.
        this.subject = createUniqueSubject(request);

        // The path is agent, then monitored entity, then package, then procedure, with the
        // procedure named after the table in the expressions.
        this.definitionPath = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, this.monitoredEntityName, DefinitionType.PACKAGE, this.packageName, DefinitionType.PROCEDURE, this.tableName);

        this.monitoredEntity = agent.getMonitoredEntity(this.monitoredEntityName);

        // A null lookup is reported as disabled when monitoredEntityExists still knows the name,
        // and as nonexistent otherwise.
        if (this.monitoredEntity == null)
        {
            if (agent.monitoredEntityExists(this.monitoredEntityName))
            {
                throw new EnvironmentalException("The host or instance named '" + this.monitoredEntityName + "' is disabled");
            }

            throw new EnvironmentalException("The host or instance named '" + this.monitoredEntityName + "' does not exist");
        }

        // The stored definition is looked up by the path with its monitored-entity element
        // removed.
        final PersistentDefinition procDefinition = agent.getEnvironment().getConfigurationStore().findDefinitionByPath(definitionPath.toPathWithoutType(DefinitionType.MONITORED_ENTITY));

        if (procDefinition == null)
        {
            throw new DataMgmtException("The procedure '" + definitionPath + "' does not exist");
        }

        final ProcedureContentComponent procContent = (ProcedureContentComponent) procDefinition.getComponent(ComponentType.PROCEDURE_CONTENT);

        if (procContent == null)
        {
            throw new DataMgmtException("The procedure '" + definitionPath + "' is missing a mandatory content component");
        }

        // Missing required arguments are tolerated unless the monitored entity reports that this
        // procedure path has already been executed; in that case the exception from the check is
        // rethrown.
        try
        {
            this.arguments.checkRequiredArgumentsSupplied(procContent.getArguments());
        }
        catch(DataMgmtException dataMgmtException)
        {
            if (this.monitoredEntity.isProcedureExecuted(definitionPath))
            {
                throw dataMgmtException;
            }
        }

        // The key combines the path, the procedure's declared arguments and the supplied values;
        // with the same sender, two subscriptions with equal keys are equal.
        this.procedureExecutionKey = new ProcedureExecutionKey(this.definitionPath, procContent.getArguments(), this.arguments);
        this.hashCode = messageSender.hashCode() * 31 + procedureExecutionKey.hashCode();
    }

    /**
     * Builds a placeholder subscription with no client: empty arguments, locale "en", sequence
     * "1", a generated subject and a sender that ignores every message. Its checks match the
     * request constructor, except that a null monitored entity is always reported as nonexistent.
     */
    public ProcedureSubscription(Agent pAgent, String pMeName, String pPackageName, String pTableName, int pExecutionInterval) throws EnvironmentalException, DataMgmtException
    {
        assert pAgent != null : "pAgent is a required parameter";
        assert pMeName != null : "pMeName is a required parameter";
        assert pPackageName != null : "pPackageName is a required parameter";
        assert pTableName != null : "pTableName is a required parameter";

        this.monitoredEntityName = pMeName;
        this.packageName = pPackageName;
        this.tableName = pTableName;
        this.executionInterval = pExecutionInterval < 0 ? DEFAULT_EXECUTION_INTERVAL : pExecutionInterval;
        // Each placeholder gets its own anonymous sender, which keeps the default identity equals,
        // so two placeholders for the same procedure never compare equal.
        this.messageSender = new MessageSender()
        {
            @Override
            public void sendTo(String pRecipient, Message pMessage) throws ClientNotConnectedException
            {
                // Do nothing in sendTo as this class represents a dummy (MessageSender) subscription.
            }
        };
        this.sendResult = false;
        this.subscriber = "";
        this.locale = "en";
        this.arguments = Arguments.EMPTY_ARGUMENTS;
        this.messageSequenceNumber = "1";
        this.clientSubject = "Subject" + subjectNumber.getAndIncrement();
        // Here the unique subject is the generated client subject itself, with no sender prefix.
        this.subject = this.clientSubject;
        this.definitionPath = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.MONITORED_ENTITY, this.monitoredEntityName, DefinitionType.PACKAGE, pPackageName, DefinitionType.PROCEDURE, pTableName);
        this.monitoredEntity = pAgent.getMonitoredEntity(this.monitoredEntityName);

        if (this.monitoredEntity == null)
        {
            throw new EnvironmentalException("The host or instance named '" + this.monitoredEntityName + "' does not exist");
        }

        final PersistentDefinition procDefinition = pAgent.getEnvironment().getConfigurationStore().findDefinitionByPath(definitionPath.toPathWithoutType(DefinitionType.MONITORED_ENTITY));

        if (procDefinition == null)
        {
            throw new DataMgmtException("The procedure '" + definitionPath + "' does not exist");
        }

        final ProcedureContentComponent procContent = (ProcedureContentComponent) procDefinition.getComponent(ComponentType.PROCEDURE_CONTENT);

        if (procContent == null)
        {
            throw new DataMgmtException("The procedure '" + definitionPath + "' is missing a mandatory content component");
        }

        try
        {
            this.arguments.checkRequiredArgumentsSupplied(procContent.getArguments());
        }
        catch(DataMgmtException dataMgmtException)
        {
            if (this.monitoredEntity.isProcedureExecuted(definitionPath))
            {
                throw dataMgmtException;
            }
        }

        this.procedureExecutionKey = new ProcedureExecutionKey(this.definitionPath, procContent.getArguments(), this.arguments);
        this.hashCode = messageSender.hashCode() * 31 + procedureExecutionKey.hashCode();
    }

    /**
     * Turns the explicit parameters into a synthetic subscribe message with toRequest and then
     * runs the full request-parsing constructor on it.
     */
    public ProcedureSubscription(Agent pAgent, String pSubscriber, MessageSender pMessageSender, String meName, DefinitionPath pDefinitionPath, int pExecutionInterval, Map<String, String> pArguments) throws DataMgmtException, EnvironmentalException
    {
        this(pAgent, pMessageSender, toRequest(meName, pSubscriber, pDefinitionPath, pExecutionInterval, pArguments));
    }

    public void addRuntimeStatistics(final Map<String, Object> pStatistics)
    {
        final String prefix = "Procedure Subscriptions\u2022" + Strings.replaceLast(subject, ".", "_") + "\u2022";

        pStatistics.put(prefix + "Column names", columnNames.keySet());
        pStatistics.put(prefix + "Execution interval", this.executionInterval);
        pStatistics.put(prefix + "Locale", this.locale);
        pStatistics.put(prefix + "Procedure execution key", this.procedureExecutionKey);
        pStatistics.put(prefix + "SequenceID", this.messageSequenceNumber);
        pStatistics.put(prefix + "Subject", this.subject);
        pStatistics.put(prefix + "Subscriber", this.subscriber);
        pStatistics.put(prefix + "Send count", this.statSendCount);
        pStatistics.put(prefix + "Last send time", this.statLastSendTime.get() == 0 ? "Never" : TimeUtils.toDeveloperDateTimeString(this.statLastSendTime.get()));
    }

    @Override
    public int hashCode()
    {
        return hashCode;
    }

    /**
     * Equal when both have the same class, their senders are equal and their execution keys are
     * equal.
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (this == obj)
        {
            return true;
        }

        if (obj == null)
        {
            return false;
        }

        if (this.getClass() != obj.getClass())
        {
            return false;
        }

        final ProcedureSubscription otherProcedureSubscription = (ProcedureSubscription) obj;

        return this.messageSender.equals(otherProcedureSubscription.messageSender) && this.procedureExecutionKey.equals(otherProcedureSubscription.getProcedureExecutionKey());
    }

    /**
     * Returns the smaller of this subscription's interval and the argument, e.g. 15000 against
     * 60000 gives 15000.
     */
    public long shorterExecutionInterval(long pExecutionInterval)
    {
        if (this.executionInterval < pExecutionInterval)
        {
            return this.executionInterval;
        }

        return pExecutionInterval;
    }

    public Arguments getArguments()
    {
        return this.arguments;
    }

    public String getSubject()
    {
        return this.subject;
    }

    public String getSubscriber()
    {
        return this.subscriber;
    }

    public DefinitionPath getDefinitionPath()
    {
        return this.definitionPath;
    }

    public MessageSender getMessageSender()
    {
        return this.messageSender;
    }

    public ProcedureExecutionKey getProcedureExecutionKey()
    {
        return this.procedureExecutionKey;
    }

    /**
     * For a subscription that sends results, this wraps the result in a DATASET message with the
     * entity, sequence, subject and finish time, sends it to the subscriber and updates the send
     * statistics. It returns false whether or not anything was sent.
     */
    @Override
    public boolean handleProcedureResult(final DefinitionPath pProcedurePath, final ProcedureResult pProcedureResult, final Arguments pArguments, final Procedure pProcedure)
    {
        if (sendResult)
        {
            final Message reply = new Message(MessageType.DATASET);

            reply.setProperty("monitoredEntity", this.monitoredEntityName);

            if (this.messageSequenceNumber != null)
            {
                reply.setProperty("SequenceNumber", this.messageSequenceNumber);
            }

            reply.setProperty("dataSetName", this.clientSubject);
            reply.setProperty("TimeStamp", Long.toString(pProcedureResult.getFinishTime()));
            reply.setProperty("subject", this.clientSubject);

            // A result already cleared from memory is logged as an error but is still formatted
            // and sent.
            if (pProcedureResult.isClearedFromMemory())
            {
                log.error("Procedure result sent to " + this.subscriber + " is cleared : " + pProcedureResult);
            }

            DataSetMessageContent content = new DataSetMessageContent(this.locale, pProcedureResult, this.columnNames, false);
            reply.setXMLData(content.getXML());

            // If the client is not connected, only the disconnected flag is set; the send count
            // and the last send time are still updated afterwards.
            try
            {
                messageSender.sendTo(this.subscriber, reply);
            }
            catch (ClientNotConnectedException exception)
            {
                this.disconnected = true;
            }

            this.statSendCount.incrementAndGet();
            this.statLastSendTime.set(System.currentTimeMillis());
            
            if (log.isDebug())
            {
                log.debug(toDebugString() + ".handleProcedureResult for " + pProcedurePath + "; sent to " + subscriber);
            }
        }

        return false;
    }

    public boolean isDisconnected()
    {
        return this.disconnected;
    }

    public void subscribe()
    {
        this.monitoredEntity.subscribe(this);
    }

    public void unsubscribe()
    {
        this.monitoredEntity.unsubscribe(this);
    }

    @Override
    public String toString()
    {
        final StringBuilder result = new StringBuilder();
        result.append("ProcedureSubscription");
        result.append('(');
        result.append(this.subscriber);
        result.append(", ");
        result.append(this.definitionPath);
        result.append(", ");
        result.append(executionInterval);
        result.append(", ");
        result.append(this.arguments == null ? "" : this.arguments.toString());
        result.append(')');

        return result.toString();
    }

    /**
     * Same text as toString but without the class name, used as the prefix of the debug log line.
     */
    private String toDebugString()
    {
        final StringBuilder result = new StringBuilder();
        result.append('(');
        result.append(this.subscriber);
        result.append(", ");
        result.append(this.definitionPath);
        result.append(", ");
        result.append(executionInterval);
        result.append(", ");
        result.append(this.arguments == null ? "" : this.arguments.toString());
        result.append(')');

        return result.toString();
    }

    /**
     * Builds a DATASET_SUBSCRIBE message in the shape the request constructor parses: the subject
     * is the path string, request-details carries the package, publishRate and monitoredEntity, an
     * optional arguments element, and one expression "<procedure>.column", so the parsed table
     * becomes the procedure name. The procedure name must therefore pass the character check on
     * expressions.
     */
    private static Message toRequest(String meName, String subscriber, DefinitionPath definitionPath, int executionInterval, Map<String, String> arguments)
    {
        final Message request = new Message(MessageType.DATASET_SUBSCRIBE);
        request.setProperty("Sender", subscriber);
        request.setProperty("subject", definitionPath.toString());

        final Element adkDataElement = new Element("ADK.Data");
        final Element requestDetails = new Element("request-details");
        adkDataElement.addContent(requestDetails);
        requestDetails.setAttribute("defaultPackage", definitionPath.getDefinitionNameForType(DefinitionType.PACKAGE));
        requestDetails.setAttribute("publishRate", Integer.toString(executionInterval));
        requestDetails.setAttribute("monitoredEntity", meName);

        if (arguments != null)
        {
            final Element argumentsElm = new Element("arguments");
            adkDataElement.addContent(argumentsElm);

            for (Map.Entry<String, String> argument : arguments.entrySet())
            {
                final Element argumentElm = new Element("argument");
                argumentsElm.addContent(argumentElm);
                argumentElm.setAttribute("name", argument.getKey());
                argumentElm.setText(argument.getValue());
            }
        }

        final Element expressions = new Element("expressions");
        adkDataElement.addContent(expressions);
        final Element expression = new Element("expression");
        expressions.addContent(expression);
        expression.setAttribute("name", "Name1");
        expression.setText(definitionPath.getDefinitionNameForType(DefinitionType.PROCEDURE) + ".column");

        request.setXMLData(adkDataElement);

        return request;
    }

    /**
     * Dispatch errors are ignored; the subscription stays unregistered.
     */
    @Override
    public void messageDispatchError(Message msg, String target, boolean isSubject)
    {
    }

    /**
     * Registers the subscription once a message to the client has been dispatched.
     */
    @Override
    public void messageDispatched(Message msg, String target, boolean isSubject)
    {
        this.subscribe();
    }

    /**
     * Joins the sender and the client subject with a slash, e.g. console1 and cpu give
     * console1/cpu; throws when either property is null or empty.
     */
    public static String createUniqueSubject(final Message pMessage) throws DataMgmtException
    {
        final String clientSubject = pMessage.getProperty("subject");

        if (Strings.isNullOrEmpty(clientSubject))
        {
            throw new DataMgmtException("Missing subject");
        }

        final String sender = pMessage.getProperty("Sender");

        if (Strings.isNullOrEmpty(sender))
        {
            throw new DataMgmtException("Missing sender");
        }

        return sender + '/' + clientSubject;
    }

    /**
     * Only stored and returned by this class; callers set it.
     */
    public long getTimeLastAccessed()
    {
        return timeLastAccessed;
    }

    public void setTimeLastAccessed(final long pTimeLastAccessed)
    {
        this.timeLastAccessed = pTimeLastAccessed;
    }
}

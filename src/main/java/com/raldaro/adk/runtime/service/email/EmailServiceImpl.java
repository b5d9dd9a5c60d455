/*
 * Sends plain-text email, with an optional single attachment, over SMTP through JavaMail, using
 * settings read from the service's runtime definition. The constructor runs initialize to copy the
 * host, port, credentials and sender details into fields. doStart (via connect) builds a JavaMail
 * Session from those fields, and sendMail opens a new SMTPTransport for each message and closes it
 * afterwards. applyConfiguration clears the alarms, re-reads the settings and rebuilds the
 * session. The nested EmailError enum keeps two operational alarms through one static Agent, while
 * plain counters feed getRuntimeStatistics; testEmail builds its own session and puts sample rule
 * values into the text before it sends.
 */
package com.raldaro.adk.runtime.service.email;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.EnvironmentalException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.Component;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.constants.GeneralConstants;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.rule.OperationalRuleType;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleDefinition;
import com.raldaro.adk.runtime.rule.RuleEvaluationResult;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.service.Service;
import com.raldaro.adk.util.Displayable;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.security.Encryptor;
import com.sun.mail.smtp.SMTPAddressFailedException;
import com.sun.mail.smtp.SMTPTransport;

import java.io.File;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.FileTypeMap;
import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.jdom.Element;

/**
 * Default implementation of EmailService
 */
public class EmailServiceImpl extends Service implements EmailService
{

  // configuration variables
  private static final String DEFAULT_SENDER_ADDRESS = "administrator@localhost";
  // property name constants for the JavaMail API
  private static final String MAIL_HOST_PROPERTY = "mail.smtp.host";
  /**
   * JavaMail reads these as string properties, so connect passes the port through
   * Integer.toString.
   */
  private static final String MAIL_PORT_PROPERTY = "mail.smtp.port";
  private static final String MAIL_AUTH_PROPERTY = "mail.smtp.auth";
  // statistic names
  private static final String STAT_CFG_UPDATES = "Configuration Updates";
  private static final String STAT_CONNECT_FAILURES = "Connect Failures";
  private static final String STAT_CONNECTS = "Connects";
  private static final String STAT_MSG_SEND_FAILURES = "Email Message Send Failures";
  private static final String STAT_MSGS_SENT = "Email Messages Sent";
  private static final String STAT_SMTP_HOST = "SMTP Host";
  private static final String STAT_SMTP_PORT = "SMTP Port";
  private static final String TRANSPORT_PROTOCOL = "smtp";
  /**
   * Recipient lists are split on this, and each piece is then trimmed. For example "a@x; b@y;;"
   * gives "a@x", " b@y" and an empty piece; the empty piece is skipped and " b@y" is sent to as
   * "b@y".
   */
  private static final String EMAIL_ADDRESS_SEPARATOR = ";";

  /**
   * Enumeration of all possible error conditions in the EmailService
   *
   */
  public enum EmailError implements Displayable
  {
    /**
     * EmailService has not been configured with SMTP details
     */
    NOT_CONFIGURED("Not Configured"),
    /**
     * EmailService cannot connect to SMTP (see error for details)
     */
    CONNECTION_ERROR("Connection Error");

    /**
     * Static, so both constants share the agent set by the most recent constructor. While it is
     * null the active flags still change but no alarm is sent.
     */
    private static Agent agent;


    private String displayName;
    /**
     * Stops duplicate alarms: a raise while this is already true sends nothing new to the agent.
     */
    private boolean active = false;

    private EmailError(String displayName)
    {
      this.displayName = displayName;
    }

    @Override
    public String getDisplayName()
    {
      return displayName;
    }

    /**
     * Raise an operational alarm
     *
     * @param errorText
     *          the text to display against this error
     */
    private void raiseError(String errorText)
    {
      // Clearing the other constant first means at most one of the two alarms is active at a time.
      // Example: raising NOT_CONFIGURED while CONNECTION_ERROR is active clears CONNECTION_ERROR
      // and then raises NOT_CONFIGURED. A second raise of the same error with new text changes
      // nothing.
      clearErrors(this);

      if (!active)
      {
        active = true;
        if (agent != null)
        {
          // The display name is the alarm key, and clearError builds the same KeyPair, so the
          // clear matches the alarm raised here.
          agent.raiseOperationalAlarm(OperationalRuleType.EMAIL, new KeyPair(getDisplayName()), null, errorText, true);
        }
      }
    }

    /**
     * Clear an operational alarm
     */
    private void clearError()
    {
      // A clear on an inactive error sends nothing, so repeated clears are cheap.
      if (active)
      {
        active = false;
        if (agent != null)
        {
          agent.clearOperationalAlarm(OperationalRuleType.EMAIL, new KeyPair(getDisplayName()));
        }
      }
    }

    /**
     * Set the agent used to create / clear the operational alarms
     *
     * @param pAgent
     *          the agent
     */
    private static void setAgent(Agent pAgent)
    {
      agent = pAgent;
    }

    /**
     * Clear all (possible) errors except the excluded error
     *
     * @param excludedError
     *          the error to exclude from the clear cycle
     */
    public static void clearErrors(EmailError excludedError)
    {
      // Passing null clears every constant, because no constant equals null; applyConfiguration
      // relies on this.
      for (EmailError error : EmailError.values())
      {
        if (error != excludedError)
        {
          error.clearError();
        }
      }

    }

  }

  private static final Log log = new Log(EmailServiceImpl.class.getName());
  /**
   * True only when a non-empty host was read; connect and sendMail check it before any other work.
   */
  private boolean configured = false;
  private String senderAddress;
  private String senderName;
  private String senderReplyTo;
  private boolean smtpAuth;
  private String smtpUsername;
  /**
   * Kept in its stored form and passed through Encryptor.decrypt only when a transport connects.
   */
  private String smtpPassword;
  private String smtpHost;
  private int smtpPort;
  /**
   * Null until connect succeeds and again after disconnect; sendMail refuses to send while it is
   * null.
   */
  private Session smtpSession;

  // statistics variables
  private int statCfgUpdates = 0;
  private int statConnectFailures = 0;
  private int statConnects = 0;
  private int statMsgSendFailures = 0;
  private int statMsgsSent = 0;

  /**
   * Creates the service and reads its configuration
   *
   * @param agent
   *          the agent used to raise / clear operational alarms
   * @param configurationStore
   *          asset model
   */
  public EmailServiceImpl(Agent agent, ConfigurationStore configurationStore) throws ADKException
  {
    // The definition given to super is what getRuntimeDefinition returns later, which is why the
    // cast in initialize holds.
    super(configurationStore, new EmailServiceDefinition(configurationStore.getRootDefinition()));

    // Sets the shared static agent before initialize runs, so an alarm raised while reading the
    // configuration reaches this agent.
    EmailError.setAgent(agent);

    // Only reads settings; no session exists until doStart calls connect.
    initialize();
  }

  /**
   * Release the SMTP session
   *
   * @see Service#doStop()
   */
  @Override
  protected void doStop()
  {
    if (log.isDebug())
    {
      log.debug(this + ".doStop()");
    }

    // Transports are opened and closed inside each send, so stopping only needs to drop the
    // session.
    disconnect();
  }

  /**
   * Update variables from latest configuration
   */
  private final void initialize()
  {
    EmailServiceDefinition defn = (EmailServiceDefinition) getRuntimeDefinition();

    try
    {
      smtpHost = defn.getHost();
      // An empty host ends reading early, and the port, credentials and sender fields keep any
      // earlier values. NOT_CONFIGURED is not raised here; sendMail raises it on the first send
      // attempt.
      configured = !Strings.isNullOrEmpty(smtpHost);

      if (!configured)
      {
        return;
      }

      smtpPort = defn.getPort();
      smtpAuth = defn.isAuthenticated();
      // Credentials are read only when authentication is on. Every later use of them is guarded by
      // smtpAuth.
      if (smtpAuth)
      {
        smtpUsername = defn.getUsername();
        smtpPassword = defn.getPassword();
      }

      senderAddress = defn.getSenderAddress();
      senderName = defn.getSenderName();
      senderReplyTo = defn.getReplyToAddress();
      // The default is applied only when both the sender and the reply-to are empty. With only a
      // reply-to set, the From header may carry just the sender name.
      if (Strings.isNullOrEmpty(senderAddress) && Strings.isNullOrEmpty(senderReplyTo))
      {
        log.warn(this + ".initialize(): Sender address not specified, defaulting to " + DEFAULT_SENDER_ADDRESS);
        senderAddress = DEFAULT_SENDER_ADDRESS;
      }

      // Reached only when every getter succeeded. If a getter throws, configured keeps the value
      // already assigned and NOT_CONFIGURED is raised with the readable text of the exception.
      EmailError.NOT_CONFIGURED.clearError();
    } catch (Exception e)
    {
      EmailError.NOT_CONFIGURED.raiseError(ADKException.getUserFriendlyMessage(e));
    }

    if (log.isDebug())
    {
      log.debug(this + ".initialize() done: SMTP server address: " + smtpHost + ":" + smtpPort);
    }
  }

  /**
   * Create the SMTP session
   *
   * @see Service#doStart()
   */
  @Override
  protected void doStart()
  {
    if (log.isDebug())
    {
      log.debug(this + ".doStart()");
    }

    connect();
  }

  /**
   * Create the SMTP session from the current configuration
   */
  private void connect()
  {

    // When unconfigured, smtpSession stays null; sendMail still reports NOT_CONFIGURED because it
    // checks configured first.
    if (!configured)
    {
      return;
    }

    try
    {
      // No authenticator is given to the session; when auth is on, the username and password go
      // straight to transport.connect in sendMail.
      Properties props = new Properties();
      if (smtpHost != null)
      {
        props.put(MAIL_HOST_PROPERTY, smtpHost);
        props.put(MAIL_PORT_PROPERTY, Integer.toString(smtpPort));
        if (smtpAuth)
        {
          // With mail.smtp.auth set, JavaMail attempts SMTP AUTH using the credentials passed to
          // connect.
          props.put(MAIL_AUTH_PROPERTY, GeneralConstants.BOOLEAN_TRUE);
        }

        // getInstance makes a new, unshared session and does not contact the server. So
        // statConnects counts sessions created, not SMTP logins.
        smtpSession = Session.getInstance(props, null);

        statConnects++;

        // A session created from the new settings clears any earlier connection alarm.
        EmailError.CONNECTION_ERROR.clearError();
      }
    } catch (Exception e)
    {
      statConnectFailures++;
      if (log.isError())
      {
        log.error("Error creating SMTP Session", e);
      }
      EmailError.CONNECTION_ERROR.raiseError(ADKException.getUserFriendlyMessage(e));
    }
  }

  /**
   * Drop the SMTP session
   */
  private void disconnect()
  {

    smtpSession = null;

  }

  @Override
  public void sendMail(String to, String subj, String text, final File attachmentFile, final String mimeType, String fileName) throws ADKException
  {
    // An unconfigured service raises NOT_CONFIGURED and throws EnvironmentalException. A
    // configured one with no session (doStart never ran or connect failed) throws a plain
    // ADKException and raises no alarm.
    if (!configured)
    {
      String message = "Sending email failed : E-mail server details are not configured.";
      EmailError.NOT_CONFIGURED.raiseError(message);
      throw new EnvironmentalException(message);
    }

    if (smtpSession == null)
    {
      throw new ADKException("Not connected to SMTP service");
    }

    if (log.isDebug())
    {
      log.debug("Sending email (" + subj + ") to " + to + ": " + text);
    }

    try
    {
      MimeMessage msg = new MimeMessage(smtpSession);

      // from
      InternetAddress fromAddress = new InternetAddress();

      // From starts empty and gets only the parts that are set; senderAddress can still be empty
      // when only a reply-to was configured.
      if (!Strings.isNullOrEmpty(senderAddress))
      {
        fromAddress.setAddress(senderAddress);
      }
      if (!Strings.isNullOrEmpty(senderName))
      {
        fromAddress.setPersonal(senderName);
      }
      msg.setFrom(fromAddress);

      // reply-to
      if (!Strings.isNullOrEmpty(senderReplyTo))
      {
        InternetAddress replyToAddress = new InternetAddress(senderReplyTo);
        msg.setReplyTo(new Address[] { replyToAddress });
      }

      // recipients as semicolon-delimited list
      String[] recipients = to.split(EMAIL_ADDRESS_SEPARATOR);
      for (String recipient : recipients)
      {
        if (!Strings.isNullOrEmpty(recipient))
        {
          // A null `to` makes split throw NullPointerException, which the final catch wraps in
          // ADKException. A malformed address throws a MessagingException, which becomes
          // EnvironmentalException.
          msg.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient.trim()));
        }
      }

      msg.setHeader("Content-Transfer-Encoding", "quoted-printable");
      msg.setSubject(subj, "UTF-8");
      msg.setSentDate(new Date());

      // With no attachment the body is one UTF-8 text part. Otherwise it is a multipart with the
      // text first and the file second.
      if (attachmentFile == null)
      {
        msg.setHeader("Content-Type", "text/plain; charset=\"UTF-8\"");
        msg.setText(text, "UTF-8");
      } else
      {

        // Create a multi-part to combine the parts
        Multipart multipart = new MimeMultipart();

        // Create your body text message part and add to multi-part
        MimeBodyPart textPart = new MimeBodyPart();
        textPart.setHeader("Content-Type", "text/plain; charset=\"UTF-8\"");
        textPart.setText(text, "UTF-8");
        textPart.setHeader("Content-Transfer-Encoding", "quoted-printable");
        multipart.addBodyPart(textPart);

        // Create your Attachment part and add the file and add to multi-part
        MimeBodyPart attachmentPart = new MimeBodyPart();
        FileDataSource fileDataSource = new FileDataSource(attachmentFile);

        // The map returns the caller's mimeType for every name, so the attachment's Content-Type
        // is the given type and is not guessed from the file extension. mimeType is final because
        // the anonymous class captures it.
        fileDataSource.setFileTypeMap(new FileTypeMap()
        {

          @Override
          public String getContentType(String filename)
          {
            return mimeType;
          }

          @Override
          public String getContentType(File file)
          {
            return mimeType;
          }
        });

        attachmentPart.setDataHandler(new DataHandler(fileDataSource));
        // When no file name is given, the part gets no file name set here.
        if (!Strings.isNullOrEmpty(fileName))
        {
          attachmentPart.setFileName(fileName);
        }
        multipart.addBodyPart(attachmentPart);

        // Add the parts to the message
        msg.setContent(multipart);

      }

      // attempt to connect to the SMTP host
      SMTPTransport transport;
      try
      {
        // Each send opens a new transport. With auth on it connects with the stored host and port
        // and the decrypted password; otherwise connect() takes host and port from the session
        // properties.
        transport = (SMTPTransport) smtpSession.getTransport(TRANSPORT_PROTOCOL);
        if (smtpAuth)
        {
          transport.connect(smtpHost, smtpPort, smtpUsername, Encryptor.getInstance().decrypt(smtpPassword));
        } else
        {
          transport.connect();
        }
      } catch (MessagingException me)
      {
        statMsgSendFailures++;
        Exception exception = me;
        String message = ADKException.getUserFriendlyMessage(me);
        // When the failure has a chained cause, CONNECTION_ERROR is raised and an
        // EnvironmentalException carrying only the message is thrown. An UnknownHostException
        // cause gets a clearer message naming the host.
        if (me.getNextException() != null)
        {
          if (me.getNextException() instanceof UnknownHostException)
          {
            message = "Sending email failed : unknown SMTP host '" + ADKException.getUserFriendlyMessage(me.getNextException()) + "'";
          }
          exception = new ADKException(message);
          EmailError.CONNECTION_ERROR.raiseError(message);
          throw new EnvironmentalException(message);
        }
        // With no chained cause, a login rejection is reported as invalid credentials, and the
        // original MessagingException is attached as the cause.
        if (me instanceof AuthenticationFailedException)
        {
          message = "Sending email failed : invalid credentials";
        }
        EmailError.CONNECTION_ERROR.raiseError(message);
        throw new EnvironmentalException("Sending email failed", exception);
      }

      // attempt to send the message
      try
      {
        // The recipients are the TO addresses added above; the finally block closes the transport
        // whether or not sending succeeds.
        transport.sendMessage(msg, msg.getAllRecipients());
      } catch (MessagingException me)
      {
        statMsgSendFailures++;
        Exception exception = me;
        String message = ADKException.getUserFriendlyMessage(me);
        if (me.getNextException() != null)
        {
          // A rejected recipient address throws without raising CONNECTION_ERROR, so one bad
          // address does not put the connection alarm on.
          if (me.getNextException() instanceof SMTPAddressFailedException)
          {
            message = "Sending email failed : unknown Email address amongst these addresses '" + to + "' ; error is " + ADKException.getUserFriendlyMessage(me.getNextException());
            exception = new ADKException(message);
            throw new EnvironmentalException(message);
          }
          exception = new ADKException(message);
          EmailError.CONNECTION_ERROR.raiseError(message);
          throw new EnvironmentalException(message);
        }
        if (me instanceof AuthenticationFailedException)
        {
          message = "Sending email failed : invalid credentials";
        }
        EmailError.CONNECTION_ERROR.raiseError(message);
        throw new EnvironmentalException("Sending email failed", exception);
      } finally
      {
        transport.close();
      }

      // Reached only after a successful send: the connection alarm is cleared and the sent counter
      // counts this message.
      EmailError.CONNECTION_ERROR.clearError();
      statMsgsSent++;
    } catch (MessagingException me)
    {
      statMsgSendFailures++;
      throw new EnvironmentalException("Sending email failed", me);
    } catch (EnvironmentalException e)
    {
      // EnvironmentalExceptions thrown above are passed on unchanged; any other exception is
      // wrapped in ADKException below.
      statMsgSendFailures++;
      throw e;
    } catch (Exception e)
    {
      statMsgSendFailures++;
      throw new ADKException("Sending email failed", e);
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  public String testEmail(com.raldaro.adk.comm.Message request)
  {
    if (log.isDebug())
    {
      log.debug(this + ".doTestEmail(" + request + ")");
    }

    // Checks the host, not the configured flag or the session. testEmail reports every outcome as
    // a returned string and never throws, raises alarms or changes statistics.
    if (Strings.isNullOrEmpty(smtpHost))
    {
      return "Sending email failed : SMTP Server Information is not configured";
    }

    Element xmlData = request.getXMLData();
    // The request must carry a request-details child with recipient, subject, text, package and
    // rule attributes. recipient, package and rule must be non-empty; subject and text may be
    // missing.
    Element requestDetailsElement = xmlData.getChild("request-details");

    // check it is there
    if (requestDetailsElement == null)
    {
      return "Sending email failed : The request-details element was not supplied";
    }

    // get the test message details
    String testTo = requestDetailsElement.getAttributeValue("recipient");
    if (Strings.isNullOrEmpty(testTo))
    {
      return "Sending email failed : The email recipient (To) must be entered";
    }
    String testSubject = requestDetailsElement.getAttributeValue("subject");
    String testMessage = requestDetailsElement.getAttributeValue("text");

    // now get the rule that will be used for replacing values
    String ruleName = requestDetailsElement.getAttributeValue("rule");
    String packageName = requestDetailsElement.getAttributeValue("package");

    // check the rule can be looked up
    if (Strings.isNullOrEmpty(packageName))
    {
      return "Sending email failed : The package attribute was not supplied";
    }
    if (Strings.isNullOrEmpty(ruleName))
    {
      return "Sending email failed : The rule attribute was not supplied";
    }
    SMTPTransport transport = null;
    try
    {
      // simulate the values from the rule
      PersistentDefinition packageDefinition = getConfigurationStore().getRootDefinition().getChild(DefinitionType.PACKAGE, packageName);
      // If the package, its technology template or the rule cannot be found, the subject, text and
      // recipients are sent without substitution.
      if (packageDefinition != null)
      {
        TechnologyComponent technologyComponent = (TechnologyComponent) packageDefinition.getComponent(ComponentType.TECHNOLOGY);
        DefinitionPath techPath = new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.TECHNOLOGY, technologyComponent.getTechnology(), DefinitionType.TECHNOLOGY, technologyComponent.getBrand());
        PersistentDefinition technologyDefinition = getConfigurationStore().findTemplateByTechnology(techPath);

        if (technologyDefinition != null)
        {
          DefinitionPath rulePath = new DefinitionPath(packageDefinition.getDefinitionPath(), DefinitionType.RULE, ruleName);
          PersistentDefinition ruleDefinition = technologyDefinition.findDefinitionInHierarchy(rulePath);
          if (ruleDefinition != null)
          {
            TestEmailRuleOwner testEmailRuleOwner = new TestEmailRuleOwner();
            Rule rule = new Rule(new RuleDefinition(technologyDefinition.toDefinitionProvider(), rulePath), testEmailRuleOwner);

            // create a dummy rule evaluation
            RuleEvaluationResult ruleEvaluationResult = new RuleEvaluationResult(rule, Severity.HIGH, new KeyPair("key"), "code 9", "This is a test only", new Double(99.99), DataType.DOUBLE, (long) 0,
                0, 100);

            ruleEvaluationResult.setTestTime(System.currentTimeMillis());

            // now apply it to the message and subject
            testMessage = ruleEvaluationResult.injectParametersIntoText(testMessage);
            testSubject = ruleEvaluationResult.injectParametersIntoText(testSubject);

            // now apply it to the recipients
            testTo = ruleEvaluationResult.injectParametersIntoText(testTo);
          }
        }
      }

      // now send the email
      Properties sessionProperties = new Properties();

      sessionProperties.put(MAIL_HOST_PROPERTY, smtpHost);
      // A port of 0 is replaced by EmailServiceDefinition.DEFAULT_SMTP_PORT in the session
      // property. The authenticated connect below still passes smtpPort as stored.
      if (smtpPort == 0)
      {
        sessionProperties.put(MAIL_PORT_PROPERTY, Integer.toString(EmailServiceDefinition.DEFAULT_SMTP_PORT));
      } else
      {
        sessionProperties.put(MAIL_PORT_PROPERTY, Integer.toString(smtpPort));
      }
      if (smtpAuth)
      {
        sessionProperties.put(MAIL_AUTH_PROPERTY, GeneralConstants.BOOLEAN_TRUE);
      }

      // This local session hides the field, so a test uses the current settings whether or not
      // doStart has run.
      Session smtpSession = Session.getInstance(sessionProperties, null);

      MimeMessage msg = new MimeMessage(smtpSession);

      // from
      InternetAddress fromAddress = new InternetAddress();

      if (!Strings.isNullOrEmpty(senderAddress))
      {
        fromAddress.setAddress(senderAddress);
      }
      if (!Strings.isNullOrEmpty(senderName))
      {
        fromAddress.setPersonal(senderName);
      }
      msg.setFrom(fromAddress);

      // reply-to
      if (!Strings.isNullOrEmpty(senderReplyTo))
      {
        msg.setReplyTo(new Address[] { new InternetAddress(senderReplyTo) });
      }

      // recipients as semicolon-delimited list
      String[] recipients = testTo.split(EMAIL_ADDRESS_SEPARATOR);
      for (String recipient : recipients)
      {
        if (!Strings.isNullOrEmpty(recipient))
        {
          msg.addRecipient(Message.RecipientType.TO, new InternetAddress(recipient.trim()));
        }
      }

      msg.setSubject(testSubject, "UTF-8");
      msg.setSentDate(new Date());
      msg.setText(testMessage, "UTF-8");
      msg.setHeader("Content-Type", "text/plain; charset=\"UTF-8\"");
      msg.setHeader("Content-Transfer-Encoding", "quoted-printable");

      // attempt to connect to the SMTP host
      transport = (SMTPTransport) smtpSession.getTransport(TRANSPORT_PROTOCOL);
      if (smtpAuth)
      {
        transport.connect(smtpHost, smtpPort, smtpUsername, Encryptor.getInstance().decrypt(smtpPassword));
      } else
      {
        transport.connect();
      }

      // attempt to send the message
      transport.sendMessage(msg, msg.getAllRecipients());

      return "The test email was sent successfully";
    } catch (MessagingException me)
    {
      String message = ADKException.getUserFriendlyMessage(me);

      if (me.getNextException() != null)
      {
        if (me.getNextException() instanceof UnknownHostException)
        {
          message = "unknown SMTP host '" + ADKException.getUserFriendlyMessage(me.getNextException()) + "'";
        } else if (me.getNextException() instanceof SMTPAddressFailedException)
        {
          message = "unknown Email address amongst these addresses '" + testTo + "' ; error is " + ADKException.getUserFriendlyMessage(me.getNextException());
        }
      }
      if (me instanceof AuthenticationFailedException)
      {
        message = "Invalid credentials";
      }
      if (log.isDebug())
      {
        log.debug(this + ".doTestEmail - failed " + message);
      }

      return "Sending email failed : " + message;
    } catch (AssertionError assertionError)
    {
      log.error(this + ".doTestEmail - failed " + ADKException.getUserFriendlyMessage(assertionError), assertionError);
      return "Sending email failed : " + ADKException.getUserFriendlyMessage(assertionError);
    } catch (Exception exception)
    {
      if (log.isDebug())
      {
        log.debug(this + ".doTestEmail - failed " + ADKException.getUserFriendlyMessage(exception), exception);
      }
      return "Sending email failed : " + ADKException.getUserFriendlyMessage(exception);
    } finally
    {
      // Runs after any return value has been chosen; a failing close is only logged, so the string
      // already chosen is still returned.
      try
      {
        if (transport != null)
        {
          transport.close();
        }
      } catch (MessagingException messagingException)
      {
        if (log.isDebug())
        {
          log.debug(this + " transport close failed " + messagingException, messagingException);
        }
      }
    }
  }

  /**
   * Gets the runtime statistics of the service in map form. Typically:
   * <ul>
   * <li>Configuration updates
   * <li>Connect failures
   * <li>Connects
   * <li>SMTP host name and port...
   * </ul>
   *
   * @return map of runtime statistics, names to values
   */
  @Override
  public Map<String, ?> getRuntimeStatistics()
  {
    // A new map is built on each call, so callers get the values as they stood at that moment.
    Map<String, Object> stats = new HashMap<String, Object>();
    stats.put(STAT_CFG_UPDATES, statCfgUpdates);
    stats.put(STAT_CONNECT_FAILURES, statConnectFailures);
    stats.put(STAT_CONNECTS, statConnects);
    stats.put(STAT_MSG_SEND_FAILURES, statMsgSendFailures);
    stats.put(STAT_MSGS_SENT, statMsgsSent);
    stats.put(STAT_SMTP_HOST, smtpHost);
    stats.put(STAT_SMTP_PORT, smtpPort);
    return stats;
  }

  /**
   * Applies configuration by clearing any errors, re-reading the email settings and recreating the SMTP session.
   *
   * @param components
   *          the components and their values
   */
  @Override
  public void applyConfiguration(Map<ComponentType, Component> components)
  {
    statCfgUpdates++;
    if (log.isDebug())
    {
      log.debug("applyConfiguration(" + components + ")");
    }

    // Both alarms are cleared first; initialize then re-raises NOT_CONFIGURED if reading fails,
    // and connect re-raises CONNECTION_ERROR if the session cannot be made. If the new host is
    // empty, the session stays null, and the next sendMail reports NOT_CONFIGURED.
    EmailError.clearErrors(null);
    disconnect();
    initialize();
    connect();
  }

}

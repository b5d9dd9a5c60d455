/*
 * Sends an email for a matched alarm, built from a recipient, subject and message template stored
 * on the operation. On execute, each template has the alarm's variables substituted in, and the
 * alarm's additional text is appended to the message. If the rule names an attachment MIME type,
 * the alarm's attachment file is attached. The result goes to the rule owner's email service.
 * Whether it runs at all depends on the product allowing actions.
 */
package com.raldaro.adk.configuration.alarmaction;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.raldaro.adk.ADKException;
import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleOwner;
import com.raldaro.adk.runtime.service.license.LicenseService;
import com.raldaro.adk.util.FileUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * Email action operation class
 */
public class EmailOperation extends AbstractOperation
   {
  private static final Log log = new Log(EmailOperation.class);
  
  /**
   * Maximum attachment size in bytes, read from a system property with a default of 1048576 (1
   * MiB). It is read once, when the class loads.
   */
  private static final int ATTACHMENT_SIZE_LIMIT = Integer.getInteger("com.raldaro.adk.emailAttachmentLimit",  1048576);
  
  @Attribute
  @JsonProperty("Recipient")
  private String recipient;

  @Attribute
  @JsonProperty("Subject")
  private String subject;

  /**
   * Stored as a CDATA element and optional, so a deserialized operation may have a null message.
   */
  @Element(data = true, required = false)
  @JsonProperty("Message")
  private String message;
  
  
  /**
   * Explicit default constructor required for De-Serialization.
   */
  public EmailOperation()
    {
    }
  
  
   /**
   * Construct the e-mail operation
   * 
   * @param name      the name/description of the action (not stored)
   * @param recipient Address of the recipient of the mail
   * @param pMessage  Text of message to send
   * @param subject   Subject of message
   * @param disabled  not stored
   */
  public EmailOperation(String name, String recipient, String pMessage, String subject, boolean disabled)
     {
     this.recipient = recipient;
     // A null message becomes an empty string. The name and disabled arguments are accepted but
     // not kept.
     message = pMessage == null ? "" : pMessage;
     this.subject = subject;
     }

  
  /**
   * Get the recipient's address
   * @return the recipient property
   */
  public String getRecipient()
     {
     return recipient;
     }

  
  /**
   * Get the message content
   * @return the message property
   */
  public String getMessage()
     {
     return message;
     }

   
   /**
   * Get the message subject
   * @return the subject property
   */
  public String getSubject()
     {
     return subject;
     }

  
  @Override
  public boolean isContentSameImpl(AbstractOperation otherAbstractOperation)
    {
    // Assumes the other operation is an EmailOperation; other types would throw
    // ClassCastException.
    EmailOperation other = (EmailOperation)otherAbstractOperation;

    // Each of message, recipient and subject is compared null-safely, and all three must match for
    // the operations to be the same.
    if (message == null)
      {
      if (other.message != null)
        {
        return false;
        }
      }
    else
      if (!message.equals(other.message))
        {
        return false;
        }
    if (recipient == null)
      {
      if (other.recipient != null)
        {
        return false;
        }
      }
    else
      if (!recipient.equals(other.recipient))
        {
        return false;
        }

    if (subject == null)
      {
      if (other.subject != null)
        {
        return false;
        }
      }
    else
      if (!subject.equals(other.subject))
        {
        return false;
        }

    return true;
    }


  /**
   * Execute the e-mail operation. Perform variable substitution on message, recipient and subject then email it to the required recipient.
   */
  @Override
  public void execute(ActionInterface actionInterface, Alarm alarm, Rule rule, RuleOwner ruleOwner, KeyPair operationalRuleKey,
                      AtomicBoolean stopOperations) throws ADKException
     {
     // The guard avoids building the debug string when debug logging is off.
     if (log.isDebug()) log.debug("execute(me=" + rule.getMonitoredEntityName() + ", rule=" + rule.getName() + ", operation=" + getClass() + ")");
     // These locals shadow the fields, so the stored templates stay unchanged and every execution
     // starts again from the raw templates.
     String subject = alarm.substituteVariablesInText(rule, getSubject());
     String message = alarm.substituteVariablesInText(rule, getMessage());
     String recipient = alarm.substituteVariablesInText(rule, getRecipient());
     
     String additionalText = alarm.getAdditionalText();
     if (additionalText != null)
       {
       // Additional text goes after a blank line, for example "Disk full" becomes "Disk full\n\n"
       // followed by the extra text.
       message += "\n\n" + additionalText;
       }
     File attachmentFile = null;
     
     String mimeType = rule.getEMailAttachmentMIMEType();
     String fileName = rule.getEMailAttachmentName();
     try
       {
       // An attachment is considered only when the rule supplies a MIME type. Otherwise
       // attachmentFile stays null and the empty or null type is passed on.
       if (!Strings.isNullOrEmpty(mimeType))
         {
         attachmentFile = alarm.getAttachmentFile();
         // An oversized file, for example 2,000,000 bytes against the 1048576 default, has its own
         // contents replaced by a short notice and is then sent as plain text.
         if ((attachmentFile != null) && (attachmentFile.length() > ATTACHMENT_SIZE_LIMIT))
           {
           if (log.isDebug()) log.debug(this + " attachment too large to email");
           FileUtils.writeFile(attachmentFile, "Attachment too large to email");
           mimeType = "text/plain";
           }
         if (mimeType.contains(","))
           {
           // Only the first of a comma-separated list of types is used; "text/csv,text/plain"
           // becomes "text/csv".
           mimeType = mimeType.split(",")[0];
           }
         }
       }
     catch (Exception exception)
       {
       // Any failure while preparing the attachment, including the file write, is wrapped as an
       // ADKException, and no mail is sent.
       throw new ADKException("Email attachment creation failed : " + ADKException.getUserFriendlyMessage(exception), exception);
       }
     ruleOwner.getEmailService().sendMail(recipient, subject, message, attachmentFile, mimeType, fileName);
     }


  @Override
  public boolean isExecutedForEdition(LicenseService licenseService)
    {
    // Allowed only when the current product permits actions.
    return Product.getProduct().isActionsAllowed();
    }


  @Override
  public String toString()
    {
    return "(" + getClass().getSimpleName() + " " + getRecipient() + ")";
    }


  protected String buildDefaultSubject(Rule rule)
     {
     // Builds a subject naming the rule's monitored entity.
     return "Diagnostic Server notification for " + rule.getMonitoredEntityName();
     }
  
   }

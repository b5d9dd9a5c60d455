/*
 * Holds the settings of a rule action that emails a recipient, read from and written to XML by the
 * Simple framework. Recipient and subject are required attributes, and the message is an optional
 * CDATA element. Name, execute mode, severities and disabled flag come from the parent action
 * configuration. This class adds the mail fields, compares them in isContentSameImpl and clones
 * them with a different execute mode. Running the action directly is not supported, since execute
 * always throws UnsupportedOperationException.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.runtime.product.Product;
import com.raldaro.adk.runtime.rule.Rule;
import com.raldaro.adk.runtime.rule.RuleEvaluationResult;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.runtime.rule.action.RuleActionType;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.email.EmailService;
import com.raldaro.adk.runtime.service.license.LicenseService;

import java.util.Collection;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class EmailActionConfiguration extends RuleActionConfiguration
{
	@Attribute
	private String recipient;
	
	@Attribute
	private String subject;
	
	/**
	 * Optional in the XML, so a document without it leaves the field null, whereas both
	 * constructors store an empty string for a null message.
	 */
	@Element(required=false,data=true)
	private String message;

	public EmailActionConfiguration()
	{
		
	}
	
	public EmailActionConfiguration(final String name, final ExecuteMode executeMode, final Collection<Severity> severities, final String recipient, final String pMessage, final String subject, final boolean disabled)
	{
		super(name, executeMode, severities, disabled);
		this.recipient = recipient;
		this.message = null == pMessage ? "" : pMessage;
		this.subject = subject;
	}
	
	/**
	 * Takes name, execute mode, severities and disabled flag from basis and the three mail fields
	 * from the arguments, with a null message stored as an empty string.
	 */
	public EmailActionConfiguration(EmailActionConfiguration basis, String recipient, String message, String subject)
	{
		super(basis.getName(), basis.getExecuteMode(), basis.getSeverities(), basis.isDisabled());
		this.recipient = recipient;
		this.message = null == message ? "" : message;
		this.subject = subject;
	}
	
	public String getRecipient()
	{
		return recipient;
	}
	
	public String getMessage()
	{
		return message;
	}
	
	public String getSubject()
	{
		return subject;
	}
	
	@Override
	public RuleActionType getRuleActionType()
	{
		return RuleActionType.EMAIL;
	}
	
	/**
	 * Equal only when the parent content matches and message, recipient and subject are each
	 * either both null or equal; a null message never matches an empty one.
	 */
	@Override
	public boolean isContentSameImpl(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (!(obj instanceof EmailActionConfiguration))
		{
			return false;
		}
		if (!super.isContentSameImpl(obj))
		{
			return false;
		}
		final EmailActionConfiguration other = (EmailActionConfiguration)obj;
		if (message == null)
		{
			if (other.message != null)
			{
				return false;
			}
		}
		else if (!message.equals(other.message))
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
		else if (!recipient.equals(other.recipient))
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
		else if (!subject.equals(other.subject))
		{
			return false;
		}
		return true;
	}
	
	@Override
	public void execute(final RuleEvaluationResult info, final EmailService emailService, final CommunicationsService commsPlugin, final ThreadService threadService, final ConfigurationStore configurationStore) throws ADKException
	{
		throw new UnsupportedOperationException("EmailActionConfiguration.execute can no longer be used");
	}

	@Override
	public boolean isExecutedSynchronously()
	{
		return true;
	}
	
	/**
	 * Decided by the current product's actions flag alone; the license service argument is not
	 * consulted.
	 */
	@Override
	public boolean isExecutedForProduct(LicenseService licenseService)
	{
		return Product.getProduct().isActionsAllowed();
	}
	
	@Override
	public String toString()
	{
		return getRuleActionType() + "(" + getName() + " " + getRecipient() + ")";
	}

	@Override
	public boolean isExecutedForRestrictedLicense()
	{
		return false;
	}
	
	protected String buildDefaultSubject(Rule rule)
	{
		return "Diagnostic Server notification for " + rule.getMonitoredEntityName();
	}

	/**
	 * Builds a copy that differs only in execute mode; the cast to T is unchecked, so the caller's
	 * type must accept an EmailActionConfiguration.
	 */
	@Override
	public <T extends RuleActionConfiguration> T createRuleActionConfiguration(ExecuteMode pExecuteMode)
	{
		return (T)new EmailActionConfiguration(getName(), pExecuteMode, getSeverities(), recipient, message, subject, isDisabled());
	}
}

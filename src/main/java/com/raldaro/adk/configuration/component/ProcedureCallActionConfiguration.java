package com.raldaro.adk.configuration.component;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.EnvironmentalException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.procedure.ProcedureResult;
import com.raldaro.adk.runtime.procedure.RateReExecution;
import com.raldaro.adk.runtime.rule.RuleEvaluationResult;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.runtime.rule.action.ExecuteMode;
import com.raldaro.adk.runtime.rule.action.RuleActionType;
import com.raldaro.adk.runtime.service.concurrency.ThreadService;
import com.raldaro.adk.runtime.service.email.EmailService;
import com.raldaro.adk.runtime.service.license.LicenseService;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementMap;

public class ProcedureCallActionConfiguration extends RuleActionConfiguration
{
	/** The procedure name as in the Definition Tree */
	@Attribute
	private String procedureName;
	/** The package name as in the Definition Tree */
	@Attribute
	private String packageName;
	/** Whether to store this procedure for persistence or not */
	@Attribute
	private boolean persistent;
	/** Whether to first call procedure rule.createId, allowing a different procedure call for each item created */
	@Attribute (required = false)
	private boolean callPerKey;
	/** A list of arguments mapping argument names to values.
	 * <p>All additional parameters are placed in square brackets. The following parameters are currently supported:</p>
	 * <ul>
	 * 	<li>Context</li>
	 *  <li>Timestamp</li>
	 *  <li>Rule Name</li>
	 *  <li>Rule UId</li>
	 *  <li>Rule Severity</li>
	 *  <li>HostName</li>
	 *  <li>Key</li>
	 *  <li>IP Address</li>
	 *  <li>Rule State Name</li>
	 *  <li>Rule State UId</li>
	 *  <li>Rule State Location</li>
	 *  </ul>
	 */
	@ElementMap
	private TreeMap<String, String> arguments;
	
	/**
	 * Built lazily from packageName and procedureName and cached. It has no XML annotation, so it
	 * is never written to or read from the configuration file. Two threads racing here may each
	 * build a path, but both use the same names.
	 */
	private volatile DefinitionPath procedureDefinitionPath;

	/**
	 * Holds the arguments built by the most recent execute call and is replaced on every call. It
	 * stays null until execute has run once.
	 */
	private volatile Arguments procedureArguments;
	
	/**
	 * Public no-arguments constructor is used to deserialise configuration from file.
	 */
	public ProcedureCallActionConfiguration()
	{
		super();
	}
	
	/**
	 * Create a Rule Action configuration that will call a procedure specified in the Definition Tree. 
	 * There are different modes of executing the Rule Action and these options are specified by the Execute Mode.
	 * In this Rule Action Configuration you can specify:
	 * <ul>
	 * 	<li>Package Name and Procedure Name:</li>
	 * 	<li>Procedure will be called persistently:</li>
	 * 	<li>CallPerKey</li>
	 * 	<li>A list of parameters with values to pass 	to the procedure:</li>
	 * </ul>
	 * <p>Add any parameters to the argument list that are required by the procedure.
	 * All additional parameters are placed in square brackets. The following parameters are currently supported:</p>
	 * <ul>
	 * 	<li>Context</li>
	 *  <li>Timestamp</li>
	 *  <li>Rule Name</li>
	 *  <li>Rule UId</li>
	 *  <li>Rule Severity</li>
	 *  <li>HostName</li>
	 *  <li>Key</li>
	 *  <li>IP Address</li>
	 *  <li>Rule State Name</li>
	 *  <li>Rule State UId</li>
	 *  <li>Rule State Location</li>
	 *  </ul>
	 * <p>All property values can be obtained by placing the name in square brackets.
	 * Enter a property leveraging the syntax {USERNAME}. These properties will be replaced with the
	 * configured values.</p>
	 * 
	 * @param pName The name to uniquely identify this procedure call Rule Action. (Default named used if null passed).
	 * @param pExecuteMode This determines how and when a Rule Actions can execute.
	 * @param 	pSeverities The warning, critical, fatal or a combination of any of these to map to this Rule Action.
	 * @param pProcedureName The procedure name to execute as specified in the Definition Tree.
	 * @param pPackageName The package Name the procedure belongs to.
	 * @param pPersistent Should the procedure be persisted, procedures that are not idempotent should be persisted.
	 * @param pPerKey execute the procedure once for each key that is added to the rule.
	 * @param pArguments A list of arguments mapping argument names to values.
	 */
	public ProcedureCallActionConfiguration(String pName, ExecuteMode pExecuteMode,
		Collection<Severity> pSeverities, String pProcedureName, String pPackageName, boolean pPersistent,
		Map<String, String> pArguments, boolean pPerKey)
	{
		super(pName, pExecuteMode, pSeverities, false);
		procedureName = pProcedureName;
		packageName = pPackageName;
		persistent = pPersistent;
		if (pArguments == null)
		{
			// A null map becomes an empty map, so later iteration and comparison never meet a null
			// arguments field from this constructor.
			arguments = new TreeMap<String, String>();
		}
		else
		{
			// Copying into a TreeMap keeps keys sorted and detaches this object from later changes
			// to the caller's map. A null key makes this copy throw NullPointerException under
			// natural ordering.
			arguments = new TreeMap<String, String>(pArguments);
		}
		callPerKey = pPerKey;
	}

	@Override
	public String toString()
	{
		StringBuilder lBuffer= new StringBuilder();
		lBuffer.append("ProcedureCallActionConfiguration(");
		lBuffer.append(getName());
		lBuffer.append(", ");
		// Reads the field directly and so prints null until getProcedureDefinitionPath has built
		// the path. toString never triggers that build.
		lBuffer.append(procedureDefinitionPath);
		lBuffer.append(", ");
		lBuffer.append(arguments);
		lBuffer.append(")");
		return lBuffer.toString();
	}

	public String getProcedureName()
	{
		return procedureName;
	}

	public String getPackageName()
	{
		return packageName;
	}

	@Override
	public boolean isPersistent()
	{
		return persistent;
	}
	
	public boolean isCallPerKey()
	{
		return callPerKey;
	}

	public Map<String, String> getArgumentsMap()
	{
		// Read-only view of the live map, not a snapshot.
		return Collections.unmodifiableMap(arguments);
	}
	
	private Arguments createArguments(RuleEvaluationResult pResult)
	{
		// Each evaluation starts from a new Arguments built from EMPTY_ARGUMENTS, so values
		// injected for an earlier result never carry over.
		procedureArguments = new Arguments(Arguments.EMPTY_ARGUMENTS);
		for (Map.Entry<String, String> lArgEntry : arguments.entrySet())
		{
			// Bracketed parameters in the configured value are replaced with those of this result.
			// Entries are added in the TreeMap's sorted key order.
			procedureArguments.putArgument(lArgEntry.getKey(), pResult.injectParametersIntoText(lArgEntry.getValue(), false, false));
		}
		return procedureArguments;
	}
	
	/**
	 * Returns whatever the last execute call built, or null before the first one.
	 */
	public Arguments getArguments()
	{
		// always be ready to accept null
		return procedureArguments;
	}

	@Override
	public RuleActionType getRuleActionType()
	{
		return RuleActionType.PROCEDURE_CALL;
	}

	/**
	 * Requires the superclass content to match first, then compares the configured fields with
	 * null-tolerant checks. The cached path and per-run arguments are derived at run time and are
	 * not compared.
	 */
	@Override
	public boolean isContentSameImpl(Object obj)
	{
		if(this==obj)
		{
			return true;
		}
		if(obj==null)
		{
			return false;
		}
		if(!(obj instanceof ProcedureCallActionConfiguration))
		{
			return false;
		}
		if(!super.isContentSameImpl(obj))
		{
			return false;
		}
		ProcedureCallActionConfiguration other = (ProcedureCallActionConfiguration) obj;
		if(arguments == null)
		{
			if(other.arguments != null)
			{
				return false;
			}
		}
		else if(!arguments.equals(other.arguments))
		{
			return false;
		}
		if(packageName == null)
		{
			if(other.packageName != null)
			{
				return false;
			}
		}
		else if(!packageName.equals(other.packageName))
		{
			return false;
		}
		if(persistent != other.persistent)
		{
			return false;
		}
		if(callPerKey != other.callPerKey)
		{
			return false;
		}
		if(procedureName == null)
		{
			if(other.procedureName != null)
			{
				return false;
			}
		}
		else if(!procedureName.equals(other.procedureName))
		{
			return false;
		}
		return true;
	}

	@Override
	public void execute(RuleEvaluationResult pResult, EmailService pEmailService,
		CommunicationsService pCommsService, ThreadService pThreadService,
		ConfigurationStore pConfigurationStore) throws ADKException
	{
		// The procedure path is resolved on first use. The arguments are rebuilt from this
		// evaluation result on every call. The persistent flag is passed through unchanged.
		ProcedureResult lProcResult = pResult.getRule().executeProcedure(getProcedureDefinitionPath(),
				createArguments(pResult), pResult.getTimestamp(),
			persistent, RateReExecution.ALLOWED, true);
		
		// Loud failures whose status is CUSTOMER_OBJECT_INACTIVE, CUSTOMER_OBJECT_NOT_FOUND or
		// CUSTOMER_OBJECT_NOT_AVAILABLE are swallowed. Any other loud failure is rethrown as an
		// EnvironmentalException. Failures that are not loud never throw.
		if (lProcResult.hasFailedLoudly() &&
			lProcResult.getExitStatus() != ExitStatus.CUSTOMER_OBJECT_INACTIVE &&
			lProcResult.getExitStatus() != ExitStatus.CUSTOMER_OBJECT_NOT_FOUND &&
			lProcResult.getExitStatus() != ExitStatus.CUSTOMER_OBJECT_NOT_AVAILABLE)
		{
			throw new EnvironmentalException(lProcResult.getErrorAsLocalizedString());
		}
	}

	/**
	 * Procedure call rule actions can only be executed synchronously and rule throttling will not apply.
	 */
	@Override
	public boolean isExecutedSynchronously()
	{
		return true;
	}

	@Override
	public boolean isExecutedForProduct(LicenseService pLicenseService)
	{
		return true;
	}

	@Override
	public boolean isProcedureCallAction()
	{
		return true;
	}

	@Override
	public boolean isExecutedForRestrictedLicense()
	{
		return true;
	}
	
	/**
	 * The path is AGENT, then the package, then the procedure. Once built it is reused, so it
	 * reflects the names as they were on first use.
	 */
	public DefinitionPath getProcedureDefinitionPath()
	{
		if (procedureDefinitionPath == null)
		{
			procedureDefinitionPath =
				new DefinitionPath(new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE, getPackageName()),
					DefinitionType.PROCEDURE, getProcedureName());
		}
		return procedureDefinitionPath;
	}
	
	/**
	 * Only used for backward compatibility with older TaskRunner code. Not for use in agent code.
	 * @param pExecuteMode not used.
	 * @return undefined
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T extends RuleActionConfiguration> T createRuleActionConfiguration(ExecuteMode pExecuteMode)
	{
		// Always throws, whatever the execute mode.
		throw new UnsupportedOperationException("ProcedureCallActionConfiguration does allow call to createRuleActionConfiguration");
	}
}

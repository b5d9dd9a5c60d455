package com.raldaro.adk.data.expression;

import com.raldaro.adk.ADKRuntimeException;
import com.raldaro.adk.comm.CommunicationsService;
import com.raldaro.adk.data.DataService;
import com.raldaro.adk.data.expression.jython.JythonExpression;
import com.raldaro.adk.runtime.agent.Agent;

/**
 * A factory to create instances of Expressions.  The single instance of this class is returned by getInstance().
 * The ExpressionCreator used by getExpression() can be replaced with setExpressionCreator(); by default it is the
 * factory instance itself, which creates JythonExpression objects.
 */
public class ExpressionFactory implements ExpressionCreator
{
	/**
	 * Created eagerly during class initialisation, so getInstance() never returns null.
	 */
	private static ExpressionFactory theInstance = new ExpressionFactory();

	/**
	 * Must stay declared after theInstance. Static fields initialise in textual order, so swapping
	 * the two would leave the default creator null.
	 */
	private static ExpressionCreator expressionCreator = theInstance;
	private DataService dataService;
	private CommunicationsService commsService;
	private Agent agent;

	/**
	 * <p>Delegates getExpression() to the installed ExpressionCreator.</p>
	 *
	 * @param expressionName  the expression name
	 * @param customerObjectName the default customer object name.
	 * @param packageName the default package name.
	 * @return the Expression class
	 */
	public static Expression getExpression(String expressionName, String customerObjectName, String packageName) 
	{
		// Uses whichever creator is installed at call time. After setExpressionCreator(null), this
		// throws NullPointerException.
		return expressionCreator.createExpression(expressionName, customerObjectName, packageName);
	}

	/**
	 * <p>Set the expression creator to use for all expression creation needs.</p>
	 *
	 * @param pExpressionCreator  the expression creator
	 */
	public static void setExpressionCreator(ExpressionCreator pExpressionCreator) 
	{
		// Replaces the creator for every later getExpression() call, because the field is static.
		// It does not change what createExpression() on this instance returns.
		expressionCreator = pExpressionCreator;
	}

	/**
	 * <p>Gets the single instance of this factory.</p>
	 *
	 * @return the ExpressionFactory instance
	 */
	public static synchronized ExpressionFactory getInstance() 
	{
		return theInstance;
	}

	/**
	 * Set the data service to use to retrieve data
	 *
	 * @param dataService  a new dataService
	 */
	public void setDataService(final DataService dataService)
	{
		// The assert only runs with assertions enabled. Otherwise null is stored, and the failure
		// shows up later in getDataService().
		assert dataService != null: "dataService must not be null";
		this.dataService = dataService;
	}

	/** @return the dataService */
	public DataService getDataService()
	{
		// Failing at read time reports an unset service instead of handing null to the caller.
		if (dataService == null)
		{
			throw new ADKRuntimeException("The Data Service has not been set");
		}
		return dataService;
	}

	/**
	 * Set the communications service to use
	 *
	 * @param commsService  a new commsService
	 */
	public void setCommunicationsService(final CommunicationsService commsService)
	{
		assert commsService != null : "commsService must not be null";
		this.commsService = commsService;
	}

	/** @return the commsService */
	public CommunicationsService getCommunicationsService()
	{
		if (commsService == null)
		{
			throw new ADKRuntimeException("The Communications Service has not been set");
		}
		return commsService;
	}

	/**
	 * Sets the executing agent instance.
	 *
	 * @param agent The agent instance
	 */
	public void setAgent(Agent agent)
	{
		assert agent != null : "agent must not be null";
		this.agent = agent;
	}

	/** @return a reference to the current agent instance. */
	public Agent getAgent()
	{
		if (agent == null)
		{
			throw new ADKRuntimeException("The Agent has not been set");
		}
		return agent;
	}


	/**
	 * Returns a new JythonExpression object.
	 *
	 * @param expressionName name of the expression returned.
	 * @param customerObjectName default customer object name to use when building expression
	 * @param packageName default package name to use when building expression
	 * @return Expression object
	 */
	@Override
	public Expression createExpression(String expressionName, String customerObjectName, String packageName) 
	{
		// Returns a new expression on every call; nothing is cached or shared between callers.
		return new JythonExpression(expressionName, customerObjectName, packageName);
	}

}

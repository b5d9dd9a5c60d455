package com.raldaro.adk.data.expression;

/**
 * <p>
 * Implementations of this interface are responsible for creating Expression objects.  The data package implements
 * and registers a creator that builds JythonExpression objects.
 * </p>
 */
public interface ExpressionCreator
{
	/**
	 * <p>Creates an Expression object.</p>
	 *
	 * @param pExpressionName  name of the expression
	 * @param pDefaultCustomerObjectName default customer object name.
	 * @param pDefaultPackageName default package name.
	 * @return an Expression object.
	 */
	public Expression createExpression(String pExpressionName, String pDefaultCustomerObjectName, String pDefaultPackageName);
}

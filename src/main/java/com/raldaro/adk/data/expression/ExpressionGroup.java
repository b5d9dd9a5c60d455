package com.raldaro.adk.data.expression;

import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.column.ColumnAccessor;
import com.raldaro.adk.data.column.Identifier;

import java.util.Iterator;
import java.util.Map;

/**
 *  The ExpressionGroup class manages a group of expressions.  This group will synoptically be used to process expressions within
 *  a metric database mapping group.
 */
public interface ExpressionGroup
{
	/**
	 * Add an expression to this group.
	 *
	 * @param name Name of the expression
	 * @param expression Expression text to process
	 */
	public void addExpression(String name, String expression);

	/**
	 * Set of expressions for this object.
	 * The key is the expression name and the value is the expression text.
	 *
	 * @return Expressions map containing expressions to execute
	 */
	public Map<String, String> getExpressions();

	/**
	 * Get the results.
	 *
	 * @return the iterator of the result set.
	 */
	public Iterator<Map.Entry<String, Column>> getResults();

	/**
	 * Get set of the required columns for this object.
	 *
	 * @return the required ResultSetMetaData columns to process these expressions.
	 * @exception ExpressionException raised if error occurs determining columns.
	 */
	public Iterator<Identifier> getRequiredColumns() throws ExpressionException;

	/**
	 * Get set of the required tables for this object.
	 *
	 * @return the required table names in the metric manager.
	 * @exception ExpressionException raised if error occurs determining tables.
	 */
	public Iterator<Identifier> getRequiredTables() throws ExpressionException;

	/**
	 * Execute the expression
	 * <p/>
	 * Executes the expressions for the current metric manager row.
	 *
	 * @exception ExpressionException raised if error occurs evaluating this entity.
	 */
	public void evaluate() throws ExpressionException;

	/**
	 * Execute the expression
	 * <p/>
	 * Executes the expressions for the current row.
	 *
	 * @param pColumnAccessor The ColumnAccessor to pull column data from
	 * @exception ExpressionException raised if error occurs evaluating this entity.
	 */
	public void evaluate(ColumnAccessor pColumnAccessor) throws ExpressionException;

	/**
	 * Set this up for keyed evaluation
	 *
	 * @param pKeyName the name of the key
	 */
	public void setKeyedEvaluation(String pKeyName);

	/**
	 * Set this up to push back result set values which are the same as the inbound row
	 *
	 * @param pPushBack the push back flag
	 */
	public void setPushBackResults(boolean pPushBack);

	/**
	 * Set the arguments to this.
	 *
	 * @param pArguments all the arguments
	 */
	public void setArguments(Map<String, String> pArguments);

	/** @return the customer object name */
	public String getCustomerObjectName();

	/** @return the package name */
	public String getPackageName();

	/** @return the name of the result set */
	public String getName();

	/** @param pName the result set name */
	public void setName(String pName);
}

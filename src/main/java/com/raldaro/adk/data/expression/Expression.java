package com.raldaro.adk.data.expression;

import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.column.ColumnAccessor;
import com.raldaro.adk.data.column.Identifier;

import java.util.Map;

/**
 * <p>
 * An Expression allows an arithmetic expression to be set on the value of a column.  This interface defines the
 * methods that should be supported by all expression implementations.
 * </p>
 */
public interface Expression
{
	/**
	 * <p>Overrides the expression string.  This is generally done when an Expression is created without the Factory.</p>
	 *
	 * @param pExpression the expression string.
	 * @throws com.raldaro.adk.data.expression.ExpressionException if the expression is invalid.
	 */
	public void setExpressionText(String pExpression) throws ExpressionException;

	/** @return the expression text*/
	public String getExpressionText();

	/**
	 * <p>Returns a list of the columns required to calculate the expression.  This also includes the current column.</p>
	 *
	 * @return a column-name Iterator list.
	 * @throws com.raldaro.adk.data.expression.ExpressionException if the expression has not been set.
	 */
	public Iterable<Identifier> getRequiredColumns() throws ExpressionException;

	/**
	 * <p>Returns a list of the tables required to calculate the expression.</p>
	 *
	 * @return a table-name Iterator list.
	 * @throws com.raldaro.adk.data.expression.ExpressionException if the expression has not been set.
	 */
	public Iterable<Identifier> getRequiredTables() throws ExpressionException;

	/**
	 * <p>Calculates the expression, using the current row of all columns involved and sets the expression column to the
	 * result.  This relies upon an object implementing <code>ColumnAccessor</code> to have been set, using
	 * <code>setColumnAccessor()</code>.</p>
	 * @see #isValid
	 *
	 * @return The evaluated Column value
	 * @throws ExpressionException if the column cannot be calculated (if there is no ColumnAccessor, there is a problem
	 * with the expression, or there is no current row)
	 */
	public Column evaluate() throws ExpressionException;

	/**
	 * <p>Calculates the expression, using the values from the current row of the columns specified by identifier prefix
	 * and sets the expression column to the result.</p>
	 * @see #isValid
	 *
	 * @param columnAccessor  The <code>ColumnAccessor</code> containing all relevant columns
	 * @return the evaluated Column value
	 * @throws ExpressionException if the column cannot be calculated (if there is no ColumnAccessor, there is a problem
	 *                             with the expression, or there is no current row)
	 */
	public Column evaluate(ColumnAccessor columnAccessor) throws ExpressionException;

	/**
	 * <p>Allows calculation where the columns are multivalued (as derived from metric syntax as opposed to arithmetic syntax such
	 * as column id.123.0.value * 100).  In this mode, evaluation will proceed for each value of the keyed column.</p>
	 *
	 * @param pPrefix The metric prefix
	 * @param pKey    The key name to use for composing this metric
	 * @see #isValid
	 */
	public void setKeyedEvaluation(Identifier pPrefix, String pKey);

	/**
	 * Sets the Dictionary properties
	 * @param pProperties the Dictionary properties
	 */
	public void setDictionaryProperties(Map<String, String> pProperties);

	/**
	 * <p>Sets the arguments for this expression.</p>
	 *
	 * @param pArguments the expression arguments.
	 */
	public void setArguments(Arguments pArguments);

	/** @return true if the expression has passed validation and therefore evaluate() can be successfully invoked.*/
	public boolean isValid();

	/** Used to store expression results when column is not a ColumnExpression
	 * @param pValue the value of the expression
	 * */
	public void setValue(Double pValue);

	/**
	 * Set the handler for the column access from the expression functions
	 * @param pColumnAccessor the column accessor to use for lookups
	 */
	public void setColumnAccessor(ColumnAccessor pColumnAccessor);

}

package com.raldaro.adk.data.expression;

import com.raldaro.adk.ADKException;

/**
 * An exception that indicates an error in an Expression.
 */
public class ExpressionException extends ADKException
{
	protected int line = 0;
	protected int column = 0;
	protected String errorMessage = null;
	protected String expressionText = null;
	protected String expressionName = null;

	/**
	 * <p>Creates an Expressionexception.</p>
	 *
	 * @param pExpressionText  the expression text.
	 * @param pErrorMessage    the error message.
	 * @param pLine            the line.
	 * @param pColumn          the column.
	 */
	public ExpressionException(String pExpressionText, String pErrorMessage, int pLine, int pColumn)
	{
		super(pErrorMessage);
		errorMessage = pErrorMessage;
		line = pLine;
		column = pColumn;
		expressionText = pExpressionText;
		// The name starts unset and is attached later through setExpressionName.
		expressionName = null;
	}

	/**
	 * <p>Creates an Expressionexception.</p>
	 *
	 * @param pExpressionText  the expression text.
	 * @param pErrorMessage    the error message.
	 * @param pLine            the line.
	 * @param pColumn          the column.
	 * @param pCause           the throwable that caused the error.
	 */
	public ExpressionException(String pExpressionText, String pErrorMessage, int pLine, int pColumn, Throwable pCause)
	{
		super(pErrorMessage, pCause);
		errorMessage = pErrorMessage;
		line = pLine;
		column = pColumn;
		expressionText = pExpressionText;
		expressionName = null;
	}

	/** @return the expression name */
	public String getExpressionName()
	{
		// Never returns null, so callers that test the result for null always see either a name or
		// the placeholder.
		return (expressionName == null) ? "<unknown column>" : expressionName;
	}

	/** @param pValue sets the expression name */
	public void setExpressionName(String pValue)
	{
		expressionName = pValue;
	}

	/** @param pValue sets the expression text */
	public void setExpressionText(String pValue)
	{
		expressionText = pValue;
	}

	/**
	 * Returns a detailed specification of the error - description, expression name, line number, etc.
	 *
	 * @return the error summary
	 */
	public String getErrorSummary()
	{
		StringBuilder sb = new StringBuilder();
		// Reads the field rather than getExpressionName(), so an unnamed expression gets the
		// shorter heading instead of the "<unknown column>" placeholder.
		if (expressionName == null)
		{
			sb.append("Error in expression at line ");
		}
		else
		{
			sb.append("Error in expression for '").append(expressionName).append("' at line ");
		}

		sb.append(Integer.toString(line));
		sb.append(", column ");
		sb.append(Integer.toString(column));
		sb.append("\nDescription: ");
		sb.append(errorMessage);

		return sb.toString();
	}

	/** @return a String representation of this exception */
	@Override
	public String toString()
	{
		// If the exception is wrapping another exception, append this exception's message
		if (getCause() != null && getCause() != this)
		{
			// A cause that differs from this exception adds the superclass message after the
			// closing rule. The getCause() != this test guards against a self-referencing cause.
			return "--------\n" +
					getErrorSummary() + "\n" +
					"Expression: " + expressionText + "\n" +
					"--------\n" +
					super.getMessage();
		}
		else
		{
			// Reads the field directly, so a missing expression text prints as "null" here, unlike
			// getExpressionText().
			return "--------\n" +
					getErrorSummary() + "\n" +
					"Expression: " + expressionText + "\n" +
					"--------\n";
		}
	}

	/** @return the column number */
	public int getColumn()
	{
		return column;
	}

	/** @return the error message */
	public String getErrorMessage()
	{
		return errorMessage;
	}

	/** @return the line number */
	public int getLine()
	{
		return line;
	}

	/** @return the expression text */
	public String getExpressionText()
	{
		return (expressionText == null) ? "<unknown expression>" : expressionText;
	}

} // End of ExpressionException.

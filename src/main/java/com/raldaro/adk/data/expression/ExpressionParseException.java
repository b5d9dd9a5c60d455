package com.raldaro.adk.data.expression;

/**
 * An exception that indicates a parse error in an Expression when the expression is set See ExpressionException
 */
public class ExpressionParseException extends ExpressionException
{
	/**
	 * <p>Creates an ExpressionParseException.</p>
	 *
	 * @param pExpressionText  the expression text.
	 * @param pErrorMessage    the error message.
	 * @param pLine            the line.
	 * @param pColumn          the column.
	 */
	public ExpressionParseException(String pExpressionText, String pErrorMessage, int pLine, int pColumn)
	{
		// Adds no state of its own. Handlers catching ExpressionException also receive this type,
		// and its name stays null until setExpressionName.
		super(pExpressionText, pErrorMessage, pLine, pColumn);
	}

	/**
	 * <p>Creates an ExpressionParseException.</p>
	 *
	 * @param pExpressionText  the expression text.
	 * @param pErrorMessage    the error message.
	 * @param pLine            the line.
	 * @param pColumn          the column.
	 * @param pCause           the throwable that caused the error.
	 */
	public ExpressionParseException(String pExpressionText, String pErrorMessage, int pLine, int pColumn, Throwable pCause)
	{
		// The cause is kept, so toString() appends the message and logExpressionException logs the
		// cause's stack trace.
		super(pExpressionText, pErrorMessage, pLine, pColumn, pCause);
	}

}

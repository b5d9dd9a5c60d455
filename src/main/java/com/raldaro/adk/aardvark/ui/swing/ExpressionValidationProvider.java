/*
 * Supplies what an expression may refer to: tables, columns per table, and functions with numbered
 * forms, typed parameters and return types. It also checks a text and returns its errors as spans.
 */
package com.raldaro.adk.aardvark.ui.swing;

import com.raldaro.adk.util.Strings;

public interface ExpressionValidationProvider
{
	public boolean isCaseSensitive();
	public Iterable<String> getValidTables();
	public Iterable<String> getValidColumns( String tableName );
	public Iterable<String> getValidFunctions();
	public int getFunctionFormCount( String functionName );
	public Iterable<String> getFunctionParameters( String functionName, int formNumber );
	public String getFunctionParameterType( String functionName, int formNumber, String parameterName );
	public String getFunctionReturnType( String functionName );
	public ValidationError[] validateText( String text );
	
	public class ValidationError
	{
		@Override
		public String toString()
		{
			return ValidationError.class.getSimpleName() + "[" + startOffset + ", " + length + ", " +
					 ( Strings.isNullOrEmpty( errorMessage ) ? "" : errorMessage ) + "]";
		}
		/**
		 * An error is a span given by a start offset and length into the validated text; toString
		 * prints the span followed by the message.
		 */
		public int startOffset;
		public int length;
		public String errorMessage;
	}
}

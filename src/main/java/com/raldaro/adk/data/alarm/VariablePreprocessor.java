package com.raldaro.adk.data.alarm;

/**
 * This interface allows arbitrary variables to be added to the DataStore configuration.
 */
public interface VariablePreprocessor {
	/**
	 * @param variables the variables to preprocess
	 * @return the preprocessed variables
	 */
	String preprocessVariable(String variables);
}

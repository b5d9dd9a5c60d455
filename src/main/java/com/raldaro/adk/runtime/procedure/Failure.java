package com.raldaro.adk.runtime.procedure;

/**
 * Indicates if the procedure should be executed in noisy or silent mode.
 * A noisy mode will throw an exception when the execution fails, 
 * while the a silent execution will not throw an exception when the execution does not succeed.
 */
public enum Failure
{
	/**
	 * Execution is to be performed in silence - 
	 * and any errors that occurred are ignored.
	 */
	IS_SILENT,
	
	/**
	 * After the execution is performed - if the execution 
	 * failure occurred - an exception will be thrown.
	 */
	IS_NOISY; 	
	
	/**
	 * Exactly one of isSilent and isNoisy is true for each constant.
	 */
	public boolean isSilent() {
		return (this == IS_SILENT); 
	}
    
    public boolean isNoisy() {
		return (this == IS_NOISY); 
	} 
	
}

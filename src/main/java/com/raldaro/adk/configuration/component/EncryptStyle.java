/*
 * Lists the encryption styles, each flagged with whether data is encrypted; only NONE is not
 * encrypted.
 */
package com.raldaro.adk.configuration.component;

public enum EncryptStyle
{
	NONE(false),
	DISK(true),
	MEMORY(true),
	
	;
	
	private boolean encrypted;

	private EncryptStyle(boolean encrypted)
	{
		this.encrypted = encrypted;
		
	}

	public boolean isEncrypted()
	{
		return encrypted;
	}

}

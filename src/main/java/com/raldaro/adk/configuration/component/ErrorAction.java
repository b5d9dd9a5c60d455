/*
 * Pairs an error code with the flow control to apply when that error occurs, and counts
 * occurrences through ErrorCounter. Code and flow control are loaded from XML attributes, and
 * validate fills in defaults for them. The count is runtime state kept outside the XML, yet equals
 * and hashCode both include it.
 */
package com.raldaro.adk.configuration.component;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.core.Validate;

public class ErrorAction implements ErrorCounter
{
	public static final Integer DEFAULT_ERROR_CODE = Integer.MAX_VALUE;
	
	@Attribute(required=false)
	private int code;
	
	@Attribute(required=false)
	private ActionFlowControl flowControl;
	
	/**
	 * Not read from XML; starts at zero and changes only through the ErrorCounter methods.
	 */
	private transient int errorCount;
	
	private transient Integer codeAsInteger;

	public ErrorAction(int code, ActionFlowControl flowControl)
	{
		this.code = code;
		this.flowControl = flowControl;
	}
	
	ErrorAction()
	{}
	
	/**
	 * Called by Simple after reading; a missing or zero code becomes DEFAULT_ERROR_CODE and a
	 * missing flow control becomes STOP, so a code of 0 never survives loading.
	 */
	@Validate
	public void validate()
	{
		if (code == 0)
		{
			code = DEFAULT_ERROR_CODE;
		}
		if (flowControl == null)
		{
			flowControl = ActionFlowControl.STOP;
		}
	}
	
	public int getCode()
	{
		return code;
	}

	/**
	 * Boxes the code on the first call and returns that same cached Integer afterwards.
	 */
	public Integer getCodeAsInteger()
	{
		if (codeAsInteger == null)
		{
			codeAsInteger = getCode();
		}
		return codeAsInteger;
	}

	public ActionFlowControl getFlowControl()
	{
		return flowControl;
	}

	@Override
	public void incrementErrorCount()
	{
		++errorCount;
	}

	@Override
	public int getErrorCount()
	{
		return errorCount;
	}

	@Override
	public void resetErrorCount()
	{
		errorCount = 0;
	}

	@Override
	public String toString()
	{
		return "Action[" + code + ',' + flowControl + ']';
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + code;
		result = prime * result + errorCount;
		result = prime * result + ((flowControl == null) ? 0 : flowControl.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		final ErrorAction other = (ErrorAction)obj;
		if (code != other.code)
		{
			return false;
		}
		if (errorCount != other.errorCount)
		{
			return false;
		}
		if (flowControl == null)
		{
			if (other.flowControl != null)
			{
				return false;
			}
		}
		else if (!flowControl.equals(other.flowControl))
		{
			return false;
		}
		return true;
	}
}

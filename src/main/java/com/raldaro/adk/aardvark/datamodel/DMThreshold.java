package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.configuration.component.Threshold;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.Strings;

/**
 * Editable model of one threshold. A new instance starts enabled with severity DISABLED, and
 * minimum and maximum at 0.0.
 */
public class DMThreshold extends DMObject
{
    private String key;
    private double minimum;
    private double maximum;
    private String message;
    private Severity severity = Severity.DISABLED;
    private boolean enabled = true;
	
	/**
	 * Construct a <code>DMThreshold</code>
	 */
	public DMThreshold()
	{
	}
	
	/**
	 * Construct a <code>DMThreshold</code>
	 * @param pConfiguration a <code>Threshold</code> from which to initialise this object
	 */
	public DMThreshold(Threshold pConfiguration)
	{
		load(pConfiguration);
	}
    
    @Override public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (!(obj instanceof DMThreshold))
        {
            return false;
        }
        DMThreshold other = (DMThreshold) obj;
        // Doubles are compared with ==, so NaN never matches itself and two thresholds holding NaN
        // bounds are never equal.
        return other.enabled == enabled && other.minimum == minimum && other.maximum == maximum && other.severity == severity && Strings.isSame(other.key, key, true) && Strings.isSame(other.message, message, true);
    }
    
    @Override public int hashCode()
    {
        final int prime = 31;
        // 1231 and 1237 are the same constants Boolean.hashCode uses for true and false.
        int result = (enabled ? 1231 : 1237);
        long temp;
        // Each double is folded to an int by XOR-ing the high and low 32 bits of its bit pattern.
        temp = Double.doubleToLongBits(minimum);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(maximum);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        result = prime * result + ((severity == null) ? 0 : severity.hashCode());
        result = prime * result + ((key == null) ? 0 : key.hashCode());
        result = prime * result + ((message == null) ? 0 : message.hashCode());
        return result;
    }
	
	/**
	 * Set this <code>DMThreshold</code> from a <code>Threshold</code>
	 * 
	 * @param pConfiguration
	 */
	private void load(Threshold pConfiguration)
	{
		enabled = pConfiguration.isEnabled();
		maximum = pConfiguration.getMaximum();
		message = pConfiguration.getMessage();
		minimum = pConfiguration.getMinimum();
		severity = pConfiguration.getSeverity();
	}
	
	/**
	 * Save this to a <code>Threshold</code>
	 * @return the updated <code>Threshold</code>
	 */
	public Threshold save()
	{		
		// Uses a fresh Threshold built from the current field values; the source passed to the
		// constructor is never modified.
		return new Threshold(severity, minimum, maximum, message, enabled);
	}
	
	/**
	 * Get the maximum value
	 * @return value
	 */
	public double getMaximum()
	{
		return maximum;
	}
	
	/**
	 * Set the maximum value
	 * @param value
	 */
	public void setMaximum(double value)
	{
		maximum = value;
	}
	
	/**
	 * Get the minimum value
	 * @return value
	 */
	public double getMinimum()
	{
		return minimum;
	}
	
	/**
	 * Set the minimum value
	 * @param value
	 */
	public void setMinimum(double value)
	{
		minimum = value;
	}
	
	/**
	 * Get the associated message
	 * @return message
	 */
	public String getMessage()
	{
		return message;
	}
	
	/**
	 * Set the associated message
	 * @param message
	 */
	public void setMessage(String message)
	{
		this.message = message;
	}
	
	/**
	 * Get the severity
	 * @return severity
	 */
	public Severity getSeverity()
	{
		return severity;
	}
	
	/**
	 * Set the severity
	 * @param severity
	 */
	public void setSeverity(Severity severity)
	{
		this.severity = severity;
	}

	/**
	 * Get the threshold key
	 * @return key
	 */
	public String getKey()
	{
		return key;
	}
	
	/**
	 * Set the threshold key
	 * @param key
	 */
	public void setKey(String key)
	{
		this.key = key;
	}
	
	/**
	 * Get the enabled flag
	 * @return enabled
	 */
	public boolean getEnabled()
	{
		return enabled;
	}
	
	/**
	 * Set the enabled flag
	 * @param enabled
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
	
	/**
	 * Copy this <code>DMThreshold</code>
	 */
	@Override public DMThreshold copy()
	{
		// Copies field by field. Severity is an enum and the strings are immutable, so sharing
		// references is enough.
		DMThreshold ret = new DMThreshold();
		ret.message = this.message;
		ret.maximum = this.maximum;
		ret.minimum = this.minimum;
		ret.severity = this.severity;
		ret.key = this.key;
		ret.enabled = this.enabled;
		return ret;
	}
	
	@Override protected void doValidate() throws ValidationException
    {
		// Severity and message are required. An empty message still passes because only null is
		// rejected.
		if (severity == null)
		{
			throw new ValidationException(this, "Threshold must have severity defined");
		}
		if (message == null)
		{
			throw new ValidationException(this, "Threshold must have message defined");
		}
    }
	
	
	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + key + ", " + minimum + ", " + maximum + ", " + severity + ", " +enabled + ", "+ message + "]";
	}

}

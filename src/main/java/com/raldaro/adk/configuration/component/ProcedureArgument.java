/*
 * Describes one named, typed procedure argument read from XML attributes, whose runtime value
 * falls back to a default. When checkedForSQLInjection is set, possiblyCheckForSQLInjection
 * screens a value and returns a message naming the first disallowed character.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.data.DataType;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.util.ObjectUtil;
import com.raldaro.adk.util.Strings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class ProcedureArgument implements Argument {

	/**
	 * The character class is quoted literally with \Q...\E, so it holds the listed punctuation
	 * plus a backslash. Letters, digits, spaces and characters such as % - . _ pass.
	 */
	private static final Pattern ILLEGAL_SQL_REPLACEMENT_TEXT = 
		Pattern.compile("[\\Q!\"#$&'()*,/:;=?@`{|}~\\\\E]", Pattern.CASE_INSENSITIVE);

	@Attribute
	private String name;

	@Attribute
	private DataType dataType;

	@Attribute
	private boolean isRequired = false;

	@Attribute
	private String defaultValue;
	
	@Attribute(required=false)
	private boolean checkedForSQLInjection = false;

 	/**
 	 * Runtime value; it is neither an XML attribute nor part of equals or hashCode.
 	 */
 	private String value;

	public ProcedureArgument() { }

	public ProcedureArgument(final String pName, final DataType pDataType, 
							 final String pDefaultValue, final boolean pIsRequired,
							 final boolean pCheckedForSQLInjection) {
		dataType = pDataType;
		defaultValue = pDefaultValue;
		isRequired = pIsRequired;
		name = pName;
		checkedForSQLInjection = pCheckedForSQLInjection;
	}

	/**
	 * Copies the four Argument properties, so the injection flag keeps its false default and value
	 * stays unset.
	 */
	public ProcedureArgument(final Argument argument) {
		dataType = argument.getDataType();
		defaultValue = argument.getDefaultValue();
		isRequired = argument.isRequired();
		name = argument.getName();
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return name;
	}

	/** {@inheritDoc} */
	@Override
	public DataType getDataType() {
		return dataType;
	}

	/** {@inheritDoc} */
	@Override
	public boolean isRequired() {
		return isRequired;
	}

	/** {@inheritDoc} */
	@Override
	public String getDefaultValue() {
		return defaultValue;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(final Object pOther) {
		if (this == pOther) return true;
		if (pOther == null || getClass() != pOther.getClass()) return false;

		final ProcedureArgument other = (ProcedureArgument) pOther;

		// Compares name, type, required flag and default while ignoring value and the injection
		// flag, matching the fields hashCode uses.
		return Strings.isSame(name, other.name) &&
				ObjectUtil.equal(dataType, other.dataType) &&
				isRequired == other.isRequired &&
				Strings.isSame(defaultValue, other.defaultValue); 
	}

	@Override
	public int hashCode() {
		int result;
		result = dataType == null ? 0 : dataType.hashCode();
		result = 31 * result + (defaultValue == null ? 0 : defaultValue.hashCode());
		result = 31 * result + (isRequired ? 1231 : 1237);
		result = 31 * result + (name == null ? 0 : name.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return "ProcedureArgument(" +
				name + ", " +
				dataType + ( isRequired ? ", required" : ", not required" ) +
				", default=" + ( this.checkedForSQLInjection ? ", SQL injection check" : ", " ) +
				( defaultValue == null ? "" : defaultValue ) +
				", value=" + value + ")";
	}

	/** {@inheritDoc} */
	@Override
	public int getDataTypeAsInt() {
		return dataType.getNumber();
	}

	/** {@inheritDoc} */
	@Override
	public String getValue() {
		// Example: a required STRING argument whose value is "" returns the default, while a
		// non-required one returns "" as set. A null value always falls back to the default, which
		// may itself be null.
		if (value == null || isRequired && dataType == DataType.STRING && value.toString().length() == 0) {
			return defaultValue;
		}
		return value;
	}

	/** {@inheritDoc} */
	@Override
	public void setValue(final String pArgumentValue) {
		this.value = pArgumentValue;
	}

	@Override
	public boolean isCheckedForSQLInjection() {
		return checkedForSQLInjection;
	}

	@Override
	public String possiblyCheckForSQLInjection( final String valueToCheck ) {
		// With the flag off every value passes and null is returned. Example: abc;drop matches ;
		// and yields Invalid character (;) in filter; only the first match is reported.
		if (checkedForSQLInjection) {
			final Matcher matcher = ILLEGAL_SQL_REPLACEMENT_TEXT.matcher(valueToCheck);
			if (matcher.find()) {
				return "Invalid character (" + matcher.group() + ") in filter";
			}
		}
		return null;
	}
}

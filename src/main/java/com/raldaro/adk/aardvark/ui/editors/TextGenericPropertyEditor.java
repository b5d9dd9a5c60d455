/*
 * Edits one named entry of a DMPropertiesObject as plain text, replacing the inherited reflective
 * getter and setter with property lookups. The objects passed in must be DMPropertiesObject, or
 * the casts fail.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMPropertiesObject;

public class TextGenericPropertyEditor extends TextEditor
{
	private String propertyName;

	public TextGenericPropertyEditor(final String propertyName)
	{
		this(propertyName, DocumentType.NORMAL);
	}
	public TextGenericPropertyEditor(final String propertyName, final boolean structuralChange)
	{
		this(propertyName, DocumentType.NORMAL, structuralChange);
	}
	public TextGenericPropertyEditor(final String propertyName, final DocumentType documentType)
	{
		this(propertyName, documentType, false);
	}
	public TextGenericPropertyEditor(final String propertyName, final DocumentType documentType, final boolean structuralChange)
	{
		// The empty suffix is unused, because both overridden methods go through the property map.
		super("", documentType, structuralChange);
		this.propertyName = propertyName;
	}
	
	@Override
	public void loadProperty(final DMObject object)
	{
		final DMPropertiesObject props = (DMPropertiesObject)object;
		final String value = props.getPropertyValue(propertyName);
		// The baseline is the raw value, which may be null while the field shows "".
		setLastSetText(value);
		if (value != null)
			setText(value);
		else
			setText("");
	}
	
    @Override
	public boolean saveProperty(final DMObject object)
	{
		final DMPropertiesObject props = (DMPropertiesObject)object;
		final String value = props.getPropertyValue(propertyName);
		// A missing property is always written, even with empty text, and then reports a change.
		if (value != null && value.equals(getText()))
			return false;
		props.setProperty(propertyName, getText());
		return true;
	}

}

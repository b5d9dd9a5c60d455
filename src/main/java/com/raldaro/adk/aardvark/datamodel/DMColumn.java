/*
 * Models one column of a procedure in the data model: its text, data type and a set of boolean
 * flags that include short-term and long-term history persistence. A column can be built from a
 * ProcedureColumn configuration object, created empty with defaults, copied field by field, and
 * validated for non-empty text and a non-null data type.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.configuration.component.ProcedureColumn;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.util.Strings;

public class DMColumn extends DMObject
{
	private String text;
	/**
	 * Defaults used by the no-argument constructor: the type comes from DataType.getDefault(),
	 * persistent is true, and every other flag is false.
	 */
	private DataType dataType=DataType.getDefault();
	private boolean persistent=true;
	private boolean lthPersistent=false;
	private boolean sentToProjectLucy=false;
	private boolean wideStringInSSR=false;
	private boolean putInLucyHeader=false;
	private boolean normalised=false;
	
	/**
	 * isPersistedToShortTermHistory maps to persistent and isPersistedToLongTermHistory maps to
	 * lthPersistent; the other flags keep their names.
	 */
	public DMColumn(ProcedureColumn procedureColumn)
	{
		text=procedureColumn.getName();
		dataType=procedureColumn.getDataType();
		persistent=procedureColumn.isPersistedToShortTermHistory();
		lthPersistent=procedureColumn.isPersistedToLongTermHistory();
		sentToProjectLucy=procedureColumn.isSentToProjectLucy();
		wideStringInSSR=procedureColumn.isWideStringInSSR();
		putInLucyHeader=procedureColumn.isPutInLucyHeader();
		normalised=procedureColumn.isNormalised();
	}
	
	public DMColumn()
	{
		super();		
	}

	public String getShortText()
	{
		return getText();
	}

	public String getCategory()
	{
		return "column";
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text=text;
	}
	
	public DataType getDataType()
	{
		return dataType;
	}

	public void setDataType(DataType dataType)
	{
		this.dataType=dataType;
	}
	
	public boolean isPersistent()
	{
		return persistent;
	}

	/**
	 * Returns the same field as isPersistent.
	 */
	public boolean getPersistent()
	{
		return persistent;
	}

	public void setPersistent(boolean persistent)
	{
		this.persistent=persistent;
	}

	public boolean isLTHPersistent()
	{
		return lthPersistent;
	}

	/**
	 * Returns the same field as isLTHPersistent.
	 */
	public boolean getLTHPersistent()
	{
		return lthPersistent;
	}

	public void setLTHPersistent(boolean lthPersistent)
	{
		this.lthPersistent=lthPersistent;
	}
	
	public boolean isSentToProjectLucy()
	{
		return sentToProjectLucy;
	}

	public void setSentToProjectLucy(boolean sentToProjectLucy)
	{
		this.sentToProjectLucy=sentToProjectLucy;
	}
	
	public boolean isWideStringInSSR() {
		return wideStringInSSR;
	}
	
	public void setWideStringInSSR(boolean wideStringInSSR) {
		this.wideStringInSSR = wideStringInSSR;
	}
	
	public boolean isPutInLucyHeader() {
		return putInLucyHeader;
	}
	
	public void setPutInLucyHeader(boolean putInLucyHeader) {
		this.putInLucyHeader = putInLucyHeader;
	}
	
	public boolean isNormalised() {
		return normalised;
	}

	public void setNormalised(boolean normalised) {
		this.normalised = normalised;
	}
	
	/**
	 * The copy shares the same DataType reference; all other fields are primitives or strings.
	 */
	public DMColumn copy()
	{
		DMColumn copy=new DMColumn();
		copy.text=text;
		copy.dataType=dataType;
		copy.persistent=persistent;
		copy.lthPersistent=lthPersistent;
		copy.sentToProjectLucy=sentToProjectLucy;
		copy.wideStringInSSR=wideStringInSSR;
		copy.putInLucyHeader=putInLucyHeader;
		copy.normalised=normalised;
		return copy;
	}

	@Override
	public String toString() {
		// Prints text, type and then each flag in field order.
		return "DMColumn[" + getText() + ", " + getDataType() + ", " + getPersistent() + ", " + getLTHPersistent() + ", " + isSentToProjectLucy() + ", " + wideStringInSSR + ", " + putInLucyHeader + ", " + normalised + "]";
	}

	@Override
	protected void doValidate() throws ValidationException
	{
		// Text is checked before the type. The type can be null only if setDataType(null) was
		// called or the ProcedureColumn returned null.
		if(Strings.isNullOrEmpty(text))
			throw new ValidationException(this,"Column text is not defined");
		if(dataType==null)
			throw new ValidationException(this,"Column ["+text+"]: data type must be defined");
	}

}

/*
 * Describes one column of a two-dimensional result grid: its name, its data type and six flags
 * that choose where the column's values are kept or sent. Simple XML fills the fields from
 * attributes, ignoring unknown ones because the root is not strict, then calls commit to intern
 * the name. equals and hashCode use the same eight fields, so columns that compare equal also hash
 * alike and can serve as set or map keys.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.data.DataType;
import com.raldaro.adk.util.ObjectUtil;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

/**
 * Represents an individual column exposed within a two dimensional mapped grid, leveraged within a SQL
 * Rule or SQL Procedure.
 */
@Root(strict=false)
public class ProcedureColumn
{
	/** Name of the column */
	@Attribute
	private String name;
	/** the types supported by report builder */
	@Attribute
	private DataType dataType;
	/** Whether to contain this parameter in the rule record */
	//TODO Refactor Name from Playback to histogram.
	@Attribute
	private boolean persistedToShortTermHistory = false;
	//TODO Refactor Name from SSR to historical
	@Attribute
	private boolean persistedToLongTermHistory = false;
	/**
	 * These four flags are optional in the XML, so files without them read as false.
	 */
	@Attribute (required=false)
	private boolean sentToProjectLucy = false;
	@Attribute (required=false)
	private boolean wideStringInSSR = false;
	@Attribute (required=false)
	private boolean putInLucyHeader = false;
	@Attribute (required=false)
	private boolean normalised = false;
	
	/**
	 * Public no-arguments constructor is used to deserialise configuration from file.
	 */
	public ProcedureColumn()
	{
		super();
	}
	
	/**
	 * pPlayback sets the short-term history flag and pSSR the long-term one; the remaining flags
	 * map in the order given.
	 */
	public ProcedureColumn(String pName, DataType pDataType, boolean pPlayback, boolean pSSR,
		boolean pSentToProjectLucy,	boolean pWideStringInSSR, boolean pPutInLucyHeader,
		boolean pNormalised)
	{
		name = pName;
		dataType = pDataType;
		persistedToShortTermHistory = pPlayback;
		persistedToLongTermHistory = pSSR;
		sentToProjectLucy = pSentToProjectLucy;
		wideStringInSSR = pWideStringInSSR;
		putInLucyHeader = pPutInLucyHeader;
		normalised = pNormalised;
	}
	
	@Override
	public String toString()
	{
		return "ProcedureColumn(" + name + ", " + dataType
			+ (persistedToShortTermHistory ? ", Playback" : ", no Playback")
			+ (persistedToLongTermHistory ? ", SSR" : ", no SSR")
			+ (sentToProjectLucy ? ", Lucy " : ", no Lucy")
			+ (wideStringInSSR ? ", wide string" : ", raw value")
			+ (putInLucyHeader ? ", in Lucy header" : ", not in Lucy header")
			+ (normalised ? ", normalised" : ", not normalised") + ")";
	}
	
	@Override
	public int hashCode()
	{
		// Standard 31-multiplier hash over the same fields that equals compares; each boolean adds
		// 1231 for true or 1237 for false, as Boolean.hashCode does. With a null dataType the
		// first step gives 31 * 17 + 0 = 527.
		final int prime = 31;
		int result = 17;
		result = prime * result
			+ ((dataType == null) ? 0 : dataType.hashCode());
		result = prime * result + (persistedToLongTermHistory ? 1231 : 1237);
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + (persistedToShortTermHistory ? 1231 : 1237);
		result = prime * result + (sentToProjectLucy ? 1231 : 1237);
		result = prime * result + (wideStringInSSR ? 1231 : 1237);
		result = prime * result + (putInLucyHeader ? 1231 : 1237);
		result = prime * result + (normalised ? 1231 : 1237);
		return result;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		// Comparing getClass rather than using instanceof keeps any subclass instance unequal to a
		// plain ProcedureColumn, which keeps equals symmetric.
		if (obj == null || getClass() != obj.getClass())
		{
			return false;
		}
		ProcedureColumn other = (ProcedureColumn) obj;
		return ObjectUtil.equal(dataType, other.dataType) &&
			persistedToLongTermHistory == other.persistedToLongTermHistory &&
			ObjectUtil.equal(name, other.name) &&
			persistedToShortTermHistory == other.persistedToShortTermHistory &&
			sentToProjectLucy == other.sentToProjectLucy &&
			wideStringInSSR == other.wideStringInSSR &&
			putInLucyHeader == other.putInLucyHeader &&
			normalised == other.normalised;
	}
	
	public String getName()
	{
		return name;
	}

	/**
	 * Simple XML runs this after filling the fields; interning lets columns with the same name
	 * share one String, and a missing name is skipped because intern cannot be called on null.
	 */
	@Commit
	public void commit()
	{
		if (name != null)
		{
			name = name.intern();
		}
	}
	
	public DataType getDataType()
	{
		return dataType;
	}

	public boolean isPersistedToShortTermHistory()
	{
		return persistedToShortTermHistory;
	}

	public boolean isPersistedToLongTermHistory()
	{
		return persistedToLongTermHistory;
	}

	public boolean isSentToProjectLucy()
	{
		return sentToProjectLucy;
	}

	public boolean isWideStringInSSR()
	{
		return wideStringInSSR;
	}

	public boolean isPutInLucyHeader()
	{
		return putInLucyHeader;
	}

	public boolean isNormalised()
	{
		return normalised;
	}
}

/*
 * Component describing a collection by name, with flags for editing, for whether the collector
 * writes XML, and for whether collection happens only when SSR is not collected. The collection
 * name and the editable flag are required XML attributes. The other two flags default to false
 * when absent.
 */
package com.raldaro.adk.configuration.component;

import org.simpleframework.xml.Attribute;

public class LucyProcedureComponent extends Component
{
	@Attribute
	private boolean editable;
	
	@Attribute(required=false)
	private boolean collectorWritingXML;
	
	@Attribute
	private String collectionName;
	
	@Attribute(required=false)
	private boolean onlyCollectedIfSSRNotCollected;
	
	public LucyProcedureComponent()
	{
		
	}

	public LucyProcedureComponent(boolean pEditable, String pCollectionName, boolean pOnlyCollectIfSSRNotCollected, boolean pCollectorWritingXML)
	{
		editable = pEditable;
		collectionName = pCollectionName;
		onlyCollectedIfSSRNotCollected = pOnlyCollectIfSSRNotCollected;
		this.collectorWritingXML = pCollectorWritingXML;
	}
	
	@Override
	public ComponentType getComponentType()
	{
		return ComponentType.LUCY_PROCEDURE;
	}

	public final boolean isEditable()
	{
		return editable;
	}

	public final boolean isCollectorWritingXML()
	{
		return collectorWritingXML;
	}

	public String getCollectionName()
	{
		return collectionName;
	}

	public boolean isOnlyCollectedIfSSRNotCollected()
	{
		return onlyCollectedIfSSRNotCollected;
	}

	/**
	 * The argument is cast without a check. The onlyCollectedIfSSRNotCollected flags are compared
	 * only when this collection name is non-null. So when both names are null, two components that
	 * differ only in that flag count as the same.
	 */
	@Override
	protected boolean isContentSameImpl(final Component otherComponent)
	{
		LucyProcedureComponent other = (LucyProcedureComponent) otherComponent;
		
		if (editable != other.editable)
		{
			return false;
		}
		
		if (collectionName == null)
		{
			if (other.collectionName != null)
			{
				return false;
			}
		}
		else
		{
			if (!collectionName.equals(other.collectionName))
			{
				return false;
			}
			if (onlyCollectedIfSSRNotCollected != other.onlyCollectedIfSSRNotCollected)
			{
				return false;
			}
		}
		
		if (collectorWritingXML != other.collectorWritingXML)
		{
			return false;
		}		
		
		return true;
	}
}

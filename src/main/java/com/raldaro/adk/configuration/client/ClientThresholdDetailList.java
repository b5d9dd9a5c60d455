/*
 * Groups the thresholds for one key so that a keyed rule can list them per key inside
 * keyedThresholds.
 */
package com.raldaro.adk.configuration.client;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name="")
public class ClientThresholdDetailList {

	@Attribute(name="key")
	private String key = null;

	@ElementList(inline=true)
	List<ClientThresholdDetail> thresholdDetails;

	public ClientThresholdDetailList(String pKey,List<ClientThresholdDetail> newKeyedThesholdList) {
		super();
		key = pKey;
		// The list is copied, so later changes to the caller's list do not reach this object;
		// getList returns this copy itself, not a view.
		thresholdDetails = new ArrayList<ClientThresholdDetail>(newKeyedThesholdList);
	}

	public List<ClientThresholdDetail> getList()
	{
		return thresholdDetails;
	}

	public String getKey() {
		return key;
	}
}

/*
 * Resolves an entity name to its MEStatus; callers in MEStatus treat null as no status.
 */
package com.raldaro.adk.data.alarm;

public interface MEStatusCreator
{

	public MEStatus getOrCreateMEStatus(String meName);

}

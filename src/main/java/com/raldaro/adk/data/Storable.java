package com.raldaro.adk.data;

import com.raldaro.adk.util.io.DataOutputter;

import java.io.IOException;

/**
 * Interface for entities that can be stored. 
 */
public interface Storable
{
	/**
	 * Store a copy of this object to the supplied DataOutputter
	 * @param dataOutputter the destination
	 * @throws IOException data could not be stored
	 */
	void store(DataOutputter dataOutputter) throws IOException;
}

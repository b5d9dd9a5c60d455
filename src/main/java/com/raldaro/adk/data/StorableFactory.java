package com.raldaro.adk.data;

import com.raldaro.adk.util.io.DataInputter;

import java.io.IOException;

/**
 * {@link com.raldaro.adk.data.StorableQueue} factory for {@link com.raldaro.adk.data.Storable} object instances
 */
public interface StorableFactory<Type extends Storable>
{
	/**
	 * Constructs and restores the persisted state, <br> 
	 * then returns a {@link com.raldaro.adk.data.Storable} object instance, 
	 * or returns <code>null</code> if there is no more data to read.
	 * @param dataInputStream source of persisted state
	 * @return Storable_object_instance or <code>null</code>
	 * @throws IOException read/restore problem
	 */
	Type readStorable(DataInputter dataInputStream) throws IOException;
}

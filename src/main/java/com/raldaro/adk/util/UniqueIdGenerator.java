package com.raldaro.adk.util;

/**
 Utility class used to generate unique ids.
 */
public class UniqueIdGenerator 
{
	// Singleton used to ensure uniqueness within the JVM
	private static UniqueIdGenerator m_Uid = null;
	
	private long m_NextId;
	
	/**
	 * Private constructor (singleton class).
	 */
	private UniqueIdGenerator() 
	{
		super();
		m_NextId = 0;
	}
	
	/**
	 * Returns the unique instance of this class.
	 * @return UniqueIdGenerator instance.
	 */
	public static synchronized UniqueIdGenerator getInstance()
	{
		// The static synchronized method makes the lazy creation happen only once across threads.
		if (m_Uid == null) 
		{
			m_Uid = new UniqueIdGenerator();
		}
		return m_Uid;		
	}
	
	/**
	 * Returns the next unique id.
	 * @return Next unique long id.
	 */
	public synchronized long getNextId()
	{
		// The first id after creation or reset is 1, so 0 is never returned. Ids repeat after
		// resetSequence.
		m_NextId++;
		return m_NextId;	
	}

	/**
	 * Returns the next unique id as a string.
	 * @return Next unique long id as string.
	 */
	public synchronized String getNextIdAsString()
	{
		m_NextId++;
		return Long.toString(m_NextId);		
	}

	/**
	 * Reset the id to zero.
	 */
	public synchronized void resetSequence()
	{
		m_NextId = 0;
	}
}

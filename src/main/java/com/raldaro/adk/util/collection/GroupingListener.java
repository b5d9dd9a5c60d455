package com.raldaro.adk.util.collection;

import com.raldaro.adk.ADKException;

/**
 * Collections and Groups are sets that are treated with equal worth. Groups use
 * the underlying Set Data Structure to establish value. Collection
 * is used for a group member if the Group coupling is insignificant or independent
 * units are associated with each other without internal value.
 * @param <T> The data structure contains each element of the Collection.
 * @param <G> The data structure of the field by which the results will be grouped.
 */
public interface GroupingListener<T, G extends Comparable<G>> {
	/**
	 * @param member An element in a Collection of data
	 * @return The data structure representing the key field by which to group on
	 */
	public G getGroupId (T member);
	
	/**
	 * Handles a Group member.
	 * @param member An element in a collection of data
	 */
	public void memberOfGroup (T member);
	
	/**
	 * Handles the conclusion of a group
	 * @param groupId Key field by which the data is grouped
	 * @throws ADKException Thrown by implementations of this interface
	 */
	public void endOfGroup (G groupId) throws ADKException;
}

package com.raldaro.adk.util.collection;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.util.Displayable;
import com.raldaro.adk.util.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentMap;

public class CollectionUtils {

	/**
	 * Swapping the arguments reverses natural String order, e.g. "b" sorts before "a".
	 */
	public final static Comparator<String> DESCENDING_STRING_COMPARATOR = new Comparator<String>() {
		public int compare (String string1, String string2) {
			return string2.compareTo(string1);
		}
	};
	
	/**
	 * Both strings are lower-cased on every comparison, so "ABC" and "abc" compare as 0.
	 */
	public final static Comparator<String> CASE_INSENSITIVE_STRING_COMPARATOR = new Comparator<String>() {
		public int compare (String string1, String string2) {
			return string1.toLowerCase().compareTo(string2.toLowerCase());
		}
	};

	/**
	 * Cast a list to a list which will produce a ClassCastException instead of
	 * runtime exceptions from, for example, a toArray method.
	 *
	 * @param <T>
	 * @param rowList
	 * @param clazz
	 * @return
	 */
	@SuppressWarnings ({
						"unchecked",
						"rawtypes"
	})
	public static <T> List<T> cast (List rowList, Class<T> clazz) {
		// Every element is checked up front, and a null element also fails isInstance. The same
		// list object is returned, not a copy, and a null list comes back as null.
		if (rowList != null) {
			for (Object o : rowList) {
				if (! clazz.isInstance(o)) {
					throw new ClassCastException("Not a " + clazz.getName() + ": " + o);
				}
			}
		}
		return rowList;
	} // cast

	@SafeVarargs
	public static <T> List<T> createList (T... values) {
		// A null array yields an empty list. A single null argument passed as an element yields a
		// list holding one null.
		if (values == null) {
			return new ArrayList<T>();
		} else {
			List<T> list = new ArrayList<T>(values.length);
			for (T value : values) {
				list.add(value);
			}
			return list;
		}
	} // createList

	/**
	 * Create a set.
	 * @param values
	 * @return A set containing all the values elements.
	 */
	@SafeVarargs
	public static <T> Set<T> createSet (T... values) {
		// Duplicate values collapse into one entry.
		if (values == null) {
			return new HashSet<T>();
		} else {
			Set<T> list = new HashSet<T>(values.length);
			for (T value : values) {
				list.add(value);
			}
			return list;
		}
	} // createSet

	public static Map<String, String> createMap (String... values) {
		assert values != null : "values is a required parameter";
		assert values.length % 2 == 0 : "must pass an even number of arguments";

		// Arguments alternate key, value. For 4 arguments the capacity is 32 with load factor 0.6.
		// A repeated key keeps its last value.
		Map<String, String> map = new HashMap<String, String>(values.length * 8, 0.60f);
		for (int vi = 0; vi < values.length; vi += 2) {
			map.put(values[vi], values[vi + 1]);
		}
		return map;
	} // createMap

	public static <T> List<T> filterCollection (Collection<T> collection, Filter<T> filter) {
		List<T> filteredList = new ArrayList<T>(collection.size());
		for (T value : collection) {
			if (filter.matches(value)) {
				filteredList.add(value);
			}
		}
		return filteredList;
	} // filterCollection

	public static Map<String, String> createCaseInsensitiveMap (String... values) {
		assert values != null : "values is a required parameter";
		assert values.length % 2 == 0 : "must pass an even number of arguments";

		// Same key, value layout and sizing as createMap.
		Map<String, String> map = new CaseInsensitiveHashMap<String>(values.length * 8, 0.60f);
		for (int vi = 0; vi < values.length; vi += 2) {
			map.put(values[vi], values[vi + 1]);
		}
		return map;
	} // createCaseInsensitiveMap

	/**
	 * True when every subset entry has a matching superset value, with keys compared ignoring
	 * case. An empty subset is always contained. A missing key and a null value count as the same
	 * thing.
	 */
	public static boolean contains (Map<String, ?> superset, Map<String, ?> subset) {

		Set<? extends Map.Entry<String, ?>> subEntries = subset.entrySet();
		for (Map.Entry<String, ?> subEntry : subEntries) {
			Object subValue = null;
			Object superValue = null;

			subValue = subEntry.getValue();
			// A CaseInsensitiveHashMap can look the key up itself. Any other map is scanned
			// linearly, and the first key that matches ignoring case wins.
			if (superset instanceof CaseInsensitiveHashMap) {
				superValue = superset.get(subEntry.getKey());
			} else {
				for (Map.Entry<String, ?> superEntry : superset.entrySet()) {
					if (superEntry.getKey().equalsIgnoreCase(subEntry.getKey())) {
						superValue = superEntry.getValue();
						break;
					} // if
				} // for
			} // if

			if (subValue == null) {
				if (superValue == null) {
					// Would expect a null value if the sub map entry value were
					// an empty
					// collection object
					continue;
				} else {
					return false;
				} // if
			} else if (superValue == null) {
				// What is contained is null (but not the subset) so we can't
				// match
				return false;
			} else if (subValue instanceof String[]) {
				// String arrays match only another String array of the same length whose elements
				// are equal position by position, with nulls matching only nulls.
				if (!(superValue instanceof String[])) {
					return false;
				}
				String[] subArray = (String[]) subValue;
				String[] supersetArray = (String[]) superValue;
				if (subArray.length != supersetArray.length) {
					return false;
				}
				for (int i = 0; i < subArray.length; i++) {
					if (subArray[i] == null) {
						if (supersetArray[i] != null) {
							return false;
						} // if
					} else if (!subArray[i].equals(supersetArray[i])) {
						return false;
					} // if
				} // for
			} else if (superValue instanceof String[]) {
				return false;
			} else if (!subValue.equals(superValue)) {
				return false;
			} // if
		} // for
		return true;
	} // contains

	/**
	 * Provides a sorted map that is copied from the given <code>src</code> but
	 * does not contain any of the passed <code>keys</code>. Null keys are
	 * ignored.
	 * 
	 * @param src
	 * @param keys
	 * @return The sorted map.
	 */
	public static <K, V> SortedMap<K, V> retainNoneCopy (SortedMap<K, V> src, K[] keys) {
		if (src == null) {
			return null;
		} else {
			// The TreeMap copy keeps src's comparator. Keys that are not present are ignored.
			SortedMap<K, V> newMap = new TreeMap<K, V>(src);
			if (keys != null) {
				for (K key : keys) {
					if (key != null) {
						newMap.remove(key);
					} // if
				} // for
			} // if
			return newMap;
		} // if
	} // retainNoneCopy

	public static <T> Set<T> unmodifiableCopy (Set<T> src) {
		// Copying before wrapping means later changes to src do not show through.
		return Collections.unmodifiableSet(new HashSet<T>(src));
	} // unmodifiableCopy

	public static <T> List<T> unmodifiableCopy (List<T> src) {
		return Collections.unmodifiableList(new ArrayList<T>(src));
	} // unmodifiableCopy

	public static <T extends Enum<T>> String[] enumToString (Class<T> clazz) {
		if (clazz.isEnum()) {
			T[] values = clazz.getEnumConstants();
			if (values != null) {
				String[] descs = new String[values.length];
				for (int i = 0; i < values.length; i++) {
					descs[i] = values[i].toString();
				}
				return descs;
			} // if
		} // if
		return null;
	} // enumToString

	public static <T extends Enum<T>> String[] enumToString (EnumSet<T> enumSet) {
		String[] descs = new String[enumSet.size()];
		int i = 0;
		for (T val : enumSet) {
			descs[i++] = val.toString();
		}
		return descs;
	} // enumToString

	@SuppressWarnings ("rawtypes")
	public static <T extends Enum<T>> T findEnum (Class<T> clazz, String pName) {
		String name = pName;
		if (name == null) {
			return null;
		} else if (clazz.isEnum()) {
			T[] values = clazz.getEnumConstants();
			if (values != null) {
				// The name is upper-cased before comparison, so "red" finds RED but never finds a
				// constant declared in mixed case.
				name = name.toUpperCase();
				for (T value : values) {
					Enum e = value;
					if (e.name().equals(name)) return value;
				} // for
			} // if
		} // if
		return null;
	} // findEnum

	/**
	 * defaultValue is returned for a null name as well as for an unknown one.
	 */
	public static <T extends Enum<T>> T findEnum (Class<T> clazz, String name, T defaultValue) {
		T value = findEnum(clazz, name);
		if (value == null) {
			value = defaultValue;
		} // if
		return value;
	} // findEnum

	public static <T extends Enum<T> & Displayable> String[] getDisplayNames (Class<T> clazz) {
		if (clazz.isEnum()) {
			T[] values = clazz.getEnumConstants();
			String[] displayNames = new String[values.length];
			int i = 0;
			for (T d : values) {
				displayNames[i++] = d.getDisplayName();
			}
			return displayNames;
		} // if
		return null;
	} // getDisplayNames

	public static <T extends Enum<T> & Displayable> String[] getDisplayNames (Set<T> enumSet) {
		String[] descs = new String[enumSet.size()];
		int i = 0;
		for (T value : enumSet) {
			descs[i++] = value.getDisplayName();
		}
		return descs;
	} // getDisplayNames

	public static <T extends Enum<T> & Displayable> T fromDisplayName (Class<T> clazz, String displayName) {
		if (clazz.isEnum()) {
			T[] values = clazz.getEnumConstants();
			for (T value : values) {
				Displayable d = (Displayable) value;
				// The match is exact and case-sensitive. A null displayName returns null.
				if (d.getDisplayName().equals(displayName)) return value;
			} // for
		} // if
		return null;
	} // fromDisplayName

	public static <T extends Enum<T>> T fromOrdinal (Class<T> clazz, int ordinal) {
		if (clazz.isEnum()) {
			T[] values = clazz.getEnumConstants();
			// An ordinal outside 0..length-1 returns null instead of throwing.
			if (ordinal >= 0 && ordinal < values.length) {
				return values[ordinal];
			} else {
				return null;
			} // if
		} else {
			return null;
		} // if
	} // fromOrdinal

	public static <T> SortedMap<String, T> sort (Map<String, T> map, boolean caseSensitive) {
		if (caseSensitive) {
			return new TreeMap<String, T>(map);
		} else {
			// Keys that differ only in case collapse into one entry, and whichever comes last in
			// the map's iteration order supplies the value.
			SortedMap<String, T> sortedMap = new TreeMap<String, T>(String.CASE_INSENSITIVE_ORDER);
			sortedMap.putAll(map);
			return sortedMap;
		} // if
	} // sort

	public static String asString (ConcurrentMap<? extends Object, ? extends Object> map) {
		StringBuilder sb = new StringBuilder(1000);
		// A key removed after keySet() was read gives a null value, which is printed as <null>.
		for (Object key : map.keySet()) {
			sb.append(key.toString());
			Object value = map.get(key);
			if (value == null) {
				sb.append("=<null>");
			} else {
				sb.append("=");
				sb.append(value.toString());
			} // if
			sb.append("\n");
		} // for
		return sb.toString();
	} // asString

	public static <T> List<T> createSortedList (Iterator<T> unsortedIterable, Comparator<T> comparator) {
		// Collections.sort is stable, so elements the comparator ranks equal keep their iterator
		// order.
		List<T> sortedList = new ArrayList<T>(5000);
		addAll(sortedList, unsortedIterable);
		Collections.sort(sortedList, comparator);
		return sortedList;
	} // createSortedList

	public static <T> void addAll (Collection<T> collection, Iterable<T> iterable) {
		Iterator<T> iterator = iterable.iterator();
		while (iterator.hasNext()) {
			collection.add(iterator.next());
		} // while
	} // addAll

	public static <T> void addAll (Collection<T> collection, Iterator<T> iterator) {
		while (iterator.hasNext()) {
			collection.add(iterator.next());
		} // while
	} // addAll

	@SafeVarargs
	public static <T> void addAll (Collection<T> collection, T ...array) {
		for (T t : array) {
			collection.add(t);
		}
	} // addAll

	/**
	 * Divides a Collection into groups and runs a user defined piece of logic on
	 * each group.
	 *
	 * @param <T> The data structure representing a group member
	 * @param <G> The data structure representing the key field to group on
	 * @param collection The data to be grouped
	 * @param groupingListener The listener providing the logic
	 * @throws ADKException Thrown by {@link GroupingListener} if a group cannot be
	 *           processed	 
	 */
	public static <T, G extends Comparable<G>> void group (Collection<T> collection, final GroupingListener<T, G> groupingListener) throws ADKException {
		// Sorting a copy leaves the caller's collection untouched and places each group's members
		// next to each other. Group boundaries are detected with equals(), so G's equals must
		// agree with compareTo or a group is reported twice. An empty collection triggers no
		// callbacks.
		List<T> list = new ArrayList<>(collection);
		Collections.sort(list, new Comparator<T>() {
			@Override
			public int compare (T t1, T t2) {
				return groupingListener.getGroupId(t1).compareTo(groupingListener.getGroupId(t2));
			} // compare
		});
		G previousGroupId = null;
		for (T t : list) {
			G groupId = groupingListener.getGroupId(t);
			if (previousGroupId != null && !previousGroupId.equals(groupId)) {
				groupingListener.endOfGroup(previousGroupId);
			} // if
			groupingListener.memberOfGroup(t);
			previousGroupId = groupId;
		} // for
		// Closes the final group, which no later member can close.
		if (previousGroupId != null) {
			groupingListener.endOfGroup(previousGroupId);
		} // if
	}
} // class CollectionUtils

/*
 * Edits a list-valued property of a data-model object as a table of strings, one row per list
 * element and one column per element property. List accessors are bound by reflection on each load
 * or save, and each column is read through a getter and written through a String setter on the
 * element class. loadProperty fills the rows and keeps a snapshot in lastValues; saveProperty
 * removes every current element, adds a new one per row and compares rows with the snapshot to
 * report whether anything changed.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class StringTableEditor extends EditTable {

	// Utility class that extends EditTable, where the data is in a List object.
	// The caller provides the list property name (and optionally its plural), from which the DMObject 'get',
	// 'add' and 'remove' method names are formed.
	// In addition, it provides the list object class, an array of property names on that class
	// (minus the leading 'get'/'set'), and an array of column names, corresponding to each list object's property.
	protected Class<?> paramClass;
	protected String getMethodName;
	protected String addMethodName;
	protected String removeMethodName;
	protected Method getMethod;
	protected Method addMethod;
	protected Method removeMethod;
	protected Class<?> lookedupClass;
	protected Method[] paramGetMethods;
	protected Method[] paramSetMethods;

	/**
	 * Copies of the rows as last loaded, which saveProperty uses to decide whether the edit
	 * changed anything.
	 */
	protected List<Object[]> lastValues = new ArrayList<Object[]>();
	
	public StringTableEditor(String listPropertyName, Class<?> paramClass, String[] columnNames, String[] columnMethods) {
		this(listPropertyName, paramClass, columnNames, columnMethods, true);
	}
	
	public StringTableEditor(String listPropertyName, String listPropertyPlural, Class<?> paramClass, String[] columnNames, String[] columnMethods) {
		this(listPropertyName, listPropertyPlural, paramClass, columnNames, columnMethods, true);
	}
	
	public StringTableEditor(String listPropertyName, Class<?> paramClass, String[] columnNames, String[] columnMethods, boolean doInit) {
		// The plural defaults to the name plus "s", so "Tag" yields getTags, addTag and removeTag.
		this(listPropertyName, listPropertyName + "s", paramClass, columnNames, columnMethods, doInit);
	}
	
	protected StringTableEditor(String listPropertyName, String listPropertyPlural, Class<?> paramClass, String[] columnNames, String[] columnMethods, boolean doInit) {
		super(true, columnNames, doInit);
		
		this.paramClass = paramClass;
		
		getMethodName = "get" + listPropertyPlural;
		addMethodName = "add" + listPropertyName;
		removeMethodName = "remove" + listPropertyName;
		
		// The arrays are sized by columnNames but filled from columnMethods, so the two are
		// expected to give one method per column in the same order; a method that fails to resolve
		// leaves its slot null after an error dialog.
		paramGetMethods = new Method[columnNames.length];
		paramSetMethods = new Method[columnNames.length];
		for (int i=0; i<columnMethods.length; i++) {
			try {
				paramGetMethods[i] = paramClass.getMethod("get" + columnMethods[i]);
				// Every column setter takes a String, which fits the cells because getProperty
				// always returns strings.
				paramSetMethods[i] = paramClass.getMethod("set" + columnMethods[i],String.class);
			} catch (Exception ex) {
				Dialogs.showErrorDialog("Failed to look up parameter class " + paramClass + " methods", ex);
			}
		}
	}

	protected void findMethods(Object obj) {
		if (lookedupClass != null) {
			if (lookedupClass.equals(obj.getClass())) {
				return;
			}
		}
		try {
			// The getter takes no arguments while add and remove take one paramClass argument;
			// each failed lookup is reported and leaves that field unchanged.
			getMethod = obj.getClass().getMethod(getMethodName);
		} catch (SecurityException ex) {
			Dialogs.showErrorDialog("Failed to find method " + getMethod + " against class " + obj.getClass(), ex);
		} catch (NoSuchMethodException ex) {
			Dialogs.showErrorDialog("Failed to find method " + getMethod + " against class " + obj.getClass(), ex);
		}
		try {
			addMethod = obj.getClass().getMethod(addMethodName, paramClass);
		} catch (SecurityException ex) {
			Dialogs.showErrorDialog("Failed to find method " + addMethod + " against class " + obj.getClass(), ex);
		} catch (NoSuchMethodException ex) {
			Dialogs.showErrorDialog("Failed to find method " + addMethod + " against class " + obj.getClass(), ex);
		}
		try {
			removeMethod = obj.getClass().getMethod(removeMethodName, paramClass);
		} catch (SecurityException ex) {
			Dialogs.showErrorDialog("Failed to find method " + removeMethod + " against class " + obj.getClass(), ex);
		} catch (NoSuchMethodException ex) {
			Dialogs.showErrorDialog("Failed to find method " + removeMethod + " against class " + obj.getClass(), ex);
		}
	}

	protected List<?> formParamList(DMObject object){
		List<Object> ret = new ArrayList<Object>();
		try {
			Object listObject = getMethod.invoke(object);
			// A Collection contributes every element; otherwise the value is cast to an Iterator
			// and only elements whose class is exactly paramClass are kept, so subclasses are
			// skipped.
			if (listObject instanceof Collection) {
				for (Object o : ((Collection<?>)listObject)) {
					ret.add(o);
				}
			} else {
				Iterator<?> it = (Iterator<?>)listObject;
				while (it.hasNext()) {
					Object next = it.next();
					if (next.getClass().equals(paramClass)) {
						ret.add(next);
					}
				}
			}
		} catch (Exception ex) {
			Dialogs.showErrorDialog("Failed to execute " + getMethod + " against " + object, ex);
		}
		return ret;
	}

	@Override
	public void loadProperty(DMObject object) {
		// findMethods must run first because formParamList invokes getMethod.
		findMethods(object);
		super.clear();
		lastValues.clear();
		for (Object rowObject : formParamList(object)) {
			Object[] rowData = new Object[columnNames.length];
			for (int i=0; i<rowData.length; i++) {
				rowData[i] = getProperty(i, rowObject);
			}
			addRow(rowData);
			addLastValue(rowData);
		}
		repaint();
	}

	/**
	 * Cell text for column idx: a null property becomes "", a String is kept, anything else
	 * becomes its toString(), and a failing getter also gives "" after an error dialog.
	 */
	protected Object getProperty(int idx, Object object) {
		try {
			Object property = paramGetMethods[idx].invoke(object);
			if (property == null) {
				return "";
			}
			if (property instanceof String) {
				return (String)property;
			}
			return property.toString();
		} catch (Exception ex) {
			Dialogs.showErrorDialog("Failed to execute " + paramGetMethods[idx] + " against " + object, ex);
			return "";
		}
	}

	protected void setProperty(int idx, Object object, Object value) {
		try {
			paramSetMethods[idx].invoke(object, value);
		} catch (Exception ex) {
			Dialogs.showErrorDialog("Failed to execute " + paramSetMethods[idx] + " against " + object, ex);
		}
	}

	/**
	 * Stores a copy so later changes to the passed array do not alter the snapshot.
	 */
	protected void addLastValue(Object... rowData) {
		Object[] lastRow = new Object[rowData.length];
		System.arraycopy(rowData, 0, lastRow, 0, rowData.length);
		lastValues.add(lastRow);
	}
	
	@Override
	public boolean saveProperty(DMObject object) {
		super.finish();
		findMethods(object);
		// Every existing element is removed first, so the rows replace the list rather than merge
		// with it.
		for (Object rowObject : formParamList(object)) {
			try {
				removeMethod.invoke(object, rowObject);
			} catch (Exception ex) {
				Dialogs.showErrorDialog("Failed to execute " + removeMethod + " against " + object, ex);
			}
		}
		boolean ret = false;
		// Working copy of the snapshot; each matched snapshot row is removed so duplicates count,
		// e.g. one loaded row ["a"] against table rows ["a"],["a"] leaves the second unmatched and
		// reports a change.
		List<Object[]> tLastValues = new ArrayList<Object[]>(lastValues);
		for (int i=0; i<getRowCount(); i++) {
			try {
				Object rowObject = paramClass.newInstance();
				Object[] rowData = getRowData(i);
				for (int j=0; j<columnNames.length; j++) {
					setProperty(j, rowObject, rowData[j]);
				}
				addMethod.invoke(object, rowObject);
				// Matching stops once a row has no equal snapshot row, since the result is already
				// true; elements are still built and added for the remaining rows.
				if (!ret) {
					boolean found = false;
					for (Iterator<Object[]> it = tLastValues.iterator(); it.hasNext(); ) {
						Object[] lastRow = it.next();
						// Check for changed values
						int foundAt = -1;
						// foundAt records the first column whose values differ, treating two nulls
						// as equal; a snapshot row whose foundAt stays -1 equals the table row.
						for (int j=0; j<rowData.length && foundAt < 0; j++) {
							if (lastRow[j] == null && rowData[j] == null) {
								// Same value
							} else if (lastRow[j] != null && rowData[j] == null) {
								// Differing value
								foundAt = j;
							} else if (lastRow[j] == null && rowData[j] != null) {
								// Differing value
								foundAt = j;
							} else if (!lastRow[j].equals(rowData[j])) {
								// Differing value
								foundAt = j;
							}
						}
						if (foundAt < 0) {
							it.remove();
							found = true;
							break;
						}
					}
					if (!found) {
						ret = true;
					}
				}
			} catch (Exception ex) {
				Dialogs.showErrorDialog("Failed to create row object of class " + paramClass, ex);
			}
		}
		// Snapshot rows left unmatched mean rows were deleted, e.g. loaded ["a"],["b"] and saved
		// ["a"] leaves ["b"] and returns true.
		if (tLastValues.size() > 0) {
			ret = true;
		}
		return ret;
	}

}

/*
 * Reads and writes one bean-style property on arbitrary objects through reflection, forming "get"
 * and "set" names from a single property name. findMethods resolves both methods before each
 * getValue or setValue call and skips the lookup when the object's class matches the last one
 * seen. Lookup and call failures are shown in an error dialog instead of being thrown.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.ui.swing.Dialogs;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SetterGetter {

	private static Class<?>[] emptyClassArray = new Class[0];
	private static Object[] emptyObjectArray = new Object[0];

	private String getMethodName;
	private String setMethodName;
	private Method getMethod;
	private Method setMethod;
	private Class<?> lookedupClass;
	
	public SetterGetter(String methodName) {
		// For "Name" these become getName and setName.
		getMethodName = "get" + methodName;
		setMethodName = "set" + methodName;
	}
	
	private void findMethods(Object obj) {
		if (lookedupClass != null) {
			// A repeated call with the same class reuses the resolved methods; an object of a
			// different class triggers a new lookup.
			if (lookedupClass.equals(obj.getClass())) {
				return;
			}
		}
		try {
			getMethod = obj.getClass().getMethod(getMethodName, emptyClassArray);
		} catch (SecurityException ex) {
			Dialogs.showErrorDialog("Failed to find method " + getMethod + " against class " + obj.getClass(), ex);
		} catch (NoSuchMethodException ex) {
			Dialogs.showErrorDialog("Failed to find method " + getMethod + " against class " + obj.getClass(), ex);
		}
		// The setter's parameter type is taken from the getter's return type
		if (getMethod != null) {
			Class<?> objectClass = getMethod.getReturnType();
			try {
				// Class.getMethod matches parameter types exactly, so a setter declared with a
				// wider type than the getter returns is not found.
				setMethod = obj.getClass().getMethod(setMethodName, objectClass);
			} catch (SecurityException ex) {
				Dialogs.showErrorDialog("Failed to find method " + setMethod + " against class " + obj.getClass(), ex);
			} catch (NoSuchMethodException ex) {
				Dialogs.showErrorDialog("Failed to find method " + setMethod + " against class " + obj.getClass(), ex);
			}
		}
		lookedupClass = obj.getClass();
	}

	public Object getValue(Object targetObject) {
		findMethods(targetObject);
		if (getMethod != null) {
			try {
				return getMethod.invoke(targetObject, emptyObjectArray);
			} catch (IllegalAccessException ex) {
				Dialogs.showErrorDialog("Failed to execute " + getMethod + " against " + targetObject, ex);
			} catch (IllegalArgumentException ex) {
				Dialogs.showErrorDialog("Failed to execute " + getMethod + " against " + targetObject, ex);
			} catch (InvocationTargetException ex) {
				Dialogs.showErrorDialog("Failed to execute " + getMethod + " against " + targetObject, ex);
			}
		}
		return null;
	}

	/**
	 * Reads the current value first and calls the setter only when that value is null or not equal
	 * to newValue; false is returned only when the values are equal and no call is made, e.g.
	 * current "a" and new "a" gives false.
	 */
	public boolean setValue(Object targetObject, Object newValue) {
		findMethods(targetObject);
		if (setMethod != null) {
			try {
				Object value = getMethod.invoke(targetObject, emptyObjectArray);
				if (value == null || !value.equals(newValue)) {
					setMethod.invoke(targetObject, newValue);
					return true;
				}
				return false;
			} catch (IllegalAccessException ex) {
				Dialogs.showErrorDialog("Failed to execute " + setMethod + " against " + targetObject, ex);
			} catch (IllegalArgumentException ex) {
				Dialogs.showErrorDialog("Failed to execute " + setMethod + " against " + targetObject, ex);
			} catch (InvocationTargetException ex) {
				Dialogs.showErrorDialog("Failed to execute " + setMethod + " against " + targetObject, ex);
			}
		}
		return true;
	}

}

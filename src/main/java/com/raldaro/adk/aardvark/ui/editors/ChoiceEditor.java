/*
 * Combo box that edits one property of a data-model object through reflection. The constructor
 * fills the model with the allowed values and derives the getter and setter names. findMethods
 * resolves those methods once per object class. loadProperty shows the current value with the
 * action listener detached, and saveProperty writes the selection back. User selections reach the
 * change listener through actionPerformed, so setChangeListener has to be called before the user
 * can pick anything.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Editor for constant properties. Expects the
 * getter and an <code>Object[]</code> array of allowed values
 * 
 *
 */

public class ChoiceEditor extends JComboBox<Object> implements PropertyEditor {
	/**
	 * Full reflective names, e.g. "getColor" and "setColor" when the constructor gets "Color".
	 */
	private String getMethodName;
	private String setMethodName;
	private Method getMethod;
	private Method setMethod;
	/**
	 * Class for which the two methods were last resolved; a repeat call for the same class reuses
	 * them.
	 */
	private Class<?> lookedupClass;
	private PropertyChangeListener changeListener;
	/**
	 * Passed on to the change listener on every selection, telling it whether tree nodes may
	 * change.
	 */
	private boolean structuralChange = false;
	/**
	 * Zero means no explicit width, so getMaximumSize falls back to the inherited width.
	 */
	private int maximumWidth = 0;

	/**
	 * Constructor for a particular access method name
	 * (XXX in getXXX/setXXX) and a particular allowed set
	 * of values.
	 * 
	 * @param methodName the XXX in Object getXXX/void setXXX(Object)
	 * @param allowedValues the allowed set of values
	 * @param structuralChange indicates if changing the property will cause
	 *                         nodes in the tree to change
	 */
	public ChoiceEditor(String methodName, Object[] allowedValues, boolean structuralChange) {
		getMethodName = "get" + methodName;
		setMethodName = "set" + methodName;
		this.structuralChange = structuralChange;

		final DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<Object>();
		// The values appear in the combo box in array order; a null array fails here with a
		// NullPointerException.
		for (int i = 0; i < allowedValues.length; i++) {
			model.addElement(allowedValues[i]);
		}
		setModel(model);
	}

	/**
	 * Constructor for subclasses
	 */
	protected ChoiceEditor() {
		// do nothing
	}

	protected Method getGetMethod() {
		return getMethod;
	}

	protected Method getSetMethod() {
		return setMethod;
	}

	/* (non-Javadoc
	 * @see com.raldaro.adk.aardvark.ui.editors.PropertyEditor#getPropertyEditor()
	 */
	public JComponent getPropertyEditor() {
		return this;
	}

	/**
	 * Shared empty arrays stand for the getter's empty parameter list and argument list.
	 */
	private static Class<?>[] emptyClassArray = new Class[0];
	private static Object[] emptyObjectArray = new Object[0];

	protected void findMethods(Object obj) {
		// Early exit when the class is unchanged keeps the earlier lookup, whether or not it found
		// both methods.
		if (lookedupClass != null && lookedupClass.equals(obj.getClass())) {
			return;
		}

		try {
			getMethod = obj.getClass().getMethod(getMethodName, emptyClassArray);
		} catch (SecurityException ex) {
			Dialogs.showErrorDialog(
					"Failed to find method " + getMethod + " against class " + obj.getClass(), ex);
		} catch (NoSuchMethodException ex) {
			Dialogs.showErrorDialog(
					"Failed to find method " + getMethod + " against class " + obj.getClass(), ex);
		}

		// A missing getter returns before lookedupClass is set, so the lookup is retried on the
		// next call.
		if (getMethod == null) {
			Dialogs.showErrorDialog("Failed to find method " + getMethod + " against class " + obj.getClass());
			return;
		}
		// The setter has to take exactly the getter's return type; getMethod matches parameter
		// types exactly, so a setter taking a supertype is not found.
		final Class<?> objectClass = getMethod.getReturnType();

		try {
			// The setter's parameter type is the getter's return type, e.g. Integer getSize()
			// needs setSize(Integer).
			setMethod = obj.getClass().getMethod(setMethodName, objectClass);
		} catch (SecurityException ex) {
			Dialogs.showErrorDialog(
					"Failed to find method " + setMethod + " against class " + obj.getClass(), ex);
		} catch (NoSuchMethodException ex) {
			Dialogs.showErrorDialog(
					"Failed to find method " + setMethod + " against class " + obj.getClass(), ex);
		}

		lookedupClass = obj.getClass();
	}

	/* (non-Javadoc
	 * @see com.raldaro.adk.aardvark.ui.editors.PropertyEditor#loadProperty(com.raldaro.adk.aardvark.datamodel.DMObject)
	 */
	public void loadProperty(DMObject object) {
		findMethods(object);

		if (getMethod != null) {
			try {
				// Detached first, so selecting the loaded value is not reported to the change
				// listener as a user edit.
				removeActionListener(this);

				final Object value = getMethod.invoke(object, emptyObjectArray);
				if (value != null) {
					setSelectedItem(value);
				} else {
					// A null property value clears the selection instead of selecting an entry.
					setSelectedIndex(-1);
				}

				addActionListener(this);
			} catch (IllegalAccessException ex) {
				Dialogs.showErrorDialog("Failed to execute " + getMethod + " against " + object, ex);
			} catch (IllegalArgumentException ex) {
				Dialogs.showErrorDialog("Failed to execute " + getMethod + " against " + object, ex);
			} catch (InvocationTargetException ex) {
				Dialogs.showErrorDialog("Failed to execute " + getMethod + " against " + object, ex);
			}
		}
	}

	/* (non-Javadoc
	 * @see com.raldaro.adk.aardvark.ui.editors.PropertyEditor#saveProperty(com.raldaro.adk.aardvark.datamodel.DMObject)
	 */
	public boolean saveProperty(DMObject object) {
		findMethods(object);

		if (setMethod != null) {
			try {
				// The property is read again and compared with the selection, so an unchanged
				// value causes no setter call.
				final Object value = getMethod.invoke(object, emptyObjectArray);
				// Returns false only when the stored value is non-null and equal to the selection;
				// a null stored value always leads to the setter.
				if ((value != null) && value.equals(getSelectedItem())) {
				  return false;
				}
				setMethod.invoke(object, getSelectedItem());
			} catch (IllegalAccessException ex) {
				Dialogs.showErrorDialog("Failed to execute " + setMethod + " against " + object, ex);
			} catch (IllegalArgumentException ex) {
				Dialogs.showErrorDialog("Failed to execute " + setMethod + " against " + object, ex);
			} catch (InvocationTargetException ex) {
				Dialogs.showErrorDialog("Failed to execute " + setMethod + " against " + object, ex);
			}
		}
		// Reached after a setter call, after a failed call that showed a dialog, or when no setter
		// was found.
		return true;
	}

	/* (non-Javadoc
	 * @see com.raldaro.adk.aardvark.ui.editors.PropertyEditor#setChangeListener(com.raldaro.adk.aardvark.ui.editors.PropertyChangeListener)
	 */
	public void setChangeListener(PropertyChangeListener listener) {
		changeListener = listener;
	}

	/* (non-Javadoc
	 * @see com.raldaro.adk.aardvark.ui.editors.PropertyEditor#close()
	 */
	public void close() {
		// Stops selection changes from reaching the change listener once editing ends.
		removeActionListener(this);
	}

	/**
	 * Specify an explicit maximum width. An explicit width
	 * overrides the value from <code>super.getMaximumSize()</code>
	 * 
	 * @param pMaximumWidth the width to be used if non-zero
	 */
	public void setMaximumWidth(int pMaximumWidth) {
		maximumWidth = pMaximumWidth;
	}

	/* (non-Javadoc
	 * @see javax.swing.JComponent#getMaximumSize()
	 */
	@Override
	public Dimension getMaximumSize() {
		// Height is fixed at 22; e.g. after setMaximumWidth(200) the result is 200 x 22.
		return new Dimension(
				(maximumWidth == 0) ? super.getMaximumSize().width : maximumWidth, 22);
	}

	/* (non-Javadoc
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		// Each selection fires an action event, and it is passed on with this editor's structural
		// flag.
		changeListener.propertyChanged(this, structuralChange);
	}
}

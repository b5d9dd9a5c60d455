/*
 * Edits a property that holds one of a fixed set of values, showing displayNames and storing the
 * value at the same array position. Loading finds the current property value in values and selects
 * its index; saving writes values[selectedIndex] back through the setter found by findMethods.
 * Both compare values with equals.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;

import java.lang.reflect.InvocationTargetException;

/**
 * A subclass of ChoiceEditor that allows the user to specify an array
 * of values used for the corresponding display values.
 * @see ChoiceEditor
 */
public class ExtendedChoiceEditor extends ChoiceEditor {
	/**
	 * Parallel to the display names: values[i] is stored when displayNames[i] is selected.
	 */
	private final Object[] values;
	
	public ExtendedChoiceEditor(final String methodName, final Object[] values, final String[] displayNames, final boolean structuralChange) {
		super(methodName, displayNames, structuralChange);
		this.values = values;
	}

	/**
	 * A non-null value that matches no entry falls back to index 0, and a null value clears the
	 * selection with -1.
	 */
	public void loadProperty(DMObject object) {
		findMethods(object);
		if (getGetMethod() != null) {
			try {
				final Object value = getGetMethod().invoke(object);
				int ndx = 0;
				if (value != null) {
					for (int i = 0; i < this.values.length; i++) {
						if (value.equals(this.values[i])) {
							ndx = i;
							break;
						}
					}
				} else {
					ndx = -1; // no selection
				}
				// The listener is removed around the selection change so that loading a value does
				// not reach this object's own action handling as if the user had chosen it.
				removeActionListener(this);
				setSelectedIndex(ndx);
				addActionListener(this);
			} catch (IllegalAccessException ex) {
				Dialogs.showErrorDialog("Failed to execute " + getGetMethod() + " against " + object, ex);
			} catch (IllegalArgumentException ex) {
				Dialogs.showErrorDialog("Failed to execute " + getGetMethod() + " against " + object, ex);
			} catch (InvocationTargetException ex) {
				Dialogs.showErrorDialog("Failed to execute " + getGetMethod() + " against " + object, ex);
			}
		}
	}

	/**
	 * With nothing selected, no write is made and true is returned. Example: with values {1, 2, 3}
	 * and index 2 selected, 3 is written unless the getter already returns a value equal to 3, in
	 * which case the result is false. Errors also return true.
	 */
	public boolean saveProperty(DMObject object) {
		findMethods(object);
		if (getSetMethod() != null) {
			try {
				final int selectedIndex = getSelectedIndex();
				if (selectedIndex < 0) return true;
				
				final Object value = this.values[selectedIndex];
				final Object oldValue = getGetMethod().invoke(object);
				if (oldValue == null || !oldValue.equals(value)) {
					getSetMethod().invoke(object, value);
					return true;
				}
				return false;
			} catch (IllegalAccessException ex) {
				Dialogs.showErrorDialog("Failed to execute " + getSetMethod() + " against " + object, ex);
				return true;
			} catch (IllegalArgumentException ex) {
				Dialogs.showErrorDialog("Failed to execute " + getSetMethod() + " against " + object, ex);
				return true;
			} catch (InvocationTargetException ex) {
				Dialogs.showErrorDialog("Failed to execute " + getSetMethod() + " against " + object, ex);
				return true;
			}
		}
		return true;
	}
}

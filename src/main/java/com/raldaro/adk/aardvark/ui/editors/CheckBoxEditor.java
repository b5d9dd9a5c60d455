package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * Editor for Boolean properties.  Needs both
 * the getter and setter to exist. Expects the
 * getter to be in the form Boolean isXXX() (or getXXX()) and the
 * setter to be in the form void setXXX( boolean )
 *
 */

public class CheckBoxEditor
extends JCheckBox
implements PropertyEditor, ActionListener {

	/**
	 * The XXX part of isXXX, getXXX and setXXX.
	 */
	private String methodName;
	private Method getMethod;
	private Method setMethod;
	/**
	 * Class the getter and setter were resolved for; lookups are repeated only when an object of
	 * another class arrives.
	 */
	private Class<?> lookedupClass;
	private PropertyChangeListener propertyChangeListener;
	private Color originalColor;
	private Color highlightColor;

	/**
	 * Constructor for a particular access method name.  The type
	 * handled will be the type return by the getXXX method.
	 * 
	 * @param methodName the XXX in Object getXXX()/void setXXX(Type)
	 */
	public CheckBoxEditor(String methodName) {
		this.methodName = methodName;
	}

	/**
	 * Constructor for a particular access method name.  The type
	 * handled will be the type return by the getXXX method.
	 * 
	 * @param methodName the XXX in Object getXXX()/void setXXX(Type)
	 */
	public CheckBoxEditor(String methodName, String description) {
		this(methodName, description, null);
	}

	/**
	 * Constructor for a particular access method name.  The type
	 * handled will be the type return by the getXXX method.
	 * 
	 * @param methodName the XXX in Object getXXX()/void setXXX(Type)
	 */
	public CheckBoxEditor(String methodName, String description, Color pHighlightColor) {
		this.methodName = methodName;
		setText(description);
		// The background is captured only when a highlight colour is given, since highlightField
		// does nothing without one.
		if(pHighlightColor != null) {
			highlightColor = pHighlightColor;
			originalColor = getBackground();
		}
	}

	/**
	 * Constructor for subclasses that need it.
	 */
	protected CheckBoxEditor() {
	}

	protected PropertyChangeListener getPropertyChangeListener() {
		return propertyChangeListener;
	}

	/* (non-Javadoc
	 * @see com.raldaro.adk.aardvark.ui.editors.PropertyEditor#getPropertyEditor()
	 */
	public JComponent getPropertyEditor() {
		return this;
	}

	protected void findMethods(Object obj) {
		// Reflection results are cached per class, so editing many objects of one class resolves
		// the methods once.
		if(lookedupClass!=null
				&& lookedupClass.equals( obj.getClass() ) ) {
			return;
		}

		try {
			// isXXX is tried first; getXXX is used only when no isXXX exists.
			getMethod = obj.getClass().getMethod( "is" + methodName );
		}
		catch( SecurityException ex1 ) {
			Dialogs.showErrorDialog( "Failed to find method "
					+ getMethod + " against class " + obj.getClass(),
					ex1 );
		}
		catch( NoSuchMethodException ex1 ) {
			try {
				getMethod = obj.getClass().getMethod( "get" + methodName );
			}
			catch( SecurityException ex2 ) {
				Dialogs.showErrorDialog( "Failed to find method "
						+ getMethod + " against class " + obj.getClass(),
						ex2 );
			}
			catch( NoSuchMethodException ex2 ) {
				Dialogs.showErrorDialog( "Failed to find method "
						+ getMethod + " against class " + obj.getClass(),
					ex2 );
			}
		}

		try {
			// The setter must take a primitive boolean; setXXX(Boolean) will not be found.
			setMethod = obj.getClass().getMethod( "set" + methodName, boolean.class );
		}
		catch( SecurityException ex ) {
			Dialogs.showErrorDialog( "Failed to find method "
					+ setMethod + " against class " + obj.getClass(),
					ex );
		}
		catch( NoSuchMethodException ex ) {
			Dialogs.showErrorDialog( "Failed to find method "
					+ setMethod + " against class " + obj.getClass(),
					ex );
		}

		// Recorded even when a lookup failed, so the error dialog appears once per class rather
		// than on every call.
		lookedupClass = obj.getClass();
	}

	/* (non-Javadoc
	 * @see com.raldaro.adk.aardvark.ui.editors.PropertyEditor#loadProperty(com.raldaro.adk.aardvark.datamodel.DMObject)
	 */
	public void loadProperty(DMObject object) {
		findMethods( object );

		if( getMethod != null ) {
			try {
				Boolean value = (Boolean)getMethod.invoke( object );
				// Detached while the value is set so loading is not treated as a user edit;
				// removing before adding also keeps the editor registered only once across
				// repeated loads.
				removeActionListener( this );

				setSelected(value);

				addActionListener( this );
				highlightField();
			}
			catch( IllegalAccessException ex ) {
				Dialogs.showErrorDialog( "Failed to execute "
						+ getMethod + " against " + object, ex );
			}
			catch( IllegalArgumentException ex ) {
				Dialogs.showErrorDialog( "Failed to execute "
						+ getMethod + " against " + object, ex );
			}
			catch( InvocationTargetException ex ) {
				Dialogs.showErrorDialog( "Failed to execute "
						+ getMethod + " against " + object, ex );
			}
		}
	}

	/* (non-Javadoc
	 * @see com.raldaro.adk.aardvark.ui.editors.PropertyEditor#saveProperty(com.raldaro.adk.aardvark.datamodel.DMObject)
	 */
	public boolean saveProperty(DMObject object) {
		// Returns false only when the stored value already matches the check box; a write, a
		// missing setter or any reflection failure returns true.
		findMethods( object );

		if( setMethod != null ) {
			try {
				Boolean value = (Boolean)getMethod.invoke( object );
				if( value.booleanValue() != isSelected() ) {
					setMethod.invoke( object, isSelected() );
					return true;
				}
				return false;
			}
			catch( IllegalAccessException ex ) {
				Dialogs.showErrorDialog( "Failed to execute "
						+ setMethod + " against " + object, ex );
				return true;
			}
			catch( IllegalArgumentException ex ) {
				Dialogs.showErrorDialog( "Failed to execute "
						+ setMethod + " against " + object, ex );
				return true;
			}
			catch( InvocationTargetException ex ) {
				Dialogs.showErrorDialog( "Failed to execute "
						+ setMethod + " against " + object, ex );
				return true;
			}
		}
		return true;
	}

	/* (non-Javadoc
	 * @see com.raldaro.adk.aardvark.ui.editors.PropertyEditor#setChangeListener(com.raldaro.adk.aardvark.ui.editors.PropertyChangeListener)
	 */
	public void setChangeListener(PropertyChangeListener listener) {
		propertyChangeListener = listener;
	}

	/* (non-Javadoc
	 * @see com.raldaro.adk.aardvark.ui.editors.PropertyEditor#close()
	 */
	public void close() {
		removeActionListener( this );
	}

	/* (non-Javadoc
	 * @see javax.swing.JComponent#getMaximumSize()
	 */
	@Override
	public Dimension getMaximumSize() {
		// Height is fixed at 22 so box layouts do not stretch the check box vertically.
		return new Dimension( super.getMaximumSize().width, 22 );
	}

	/* (non-Javadoc
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		// A check box change is never reported as structural; the change listener must be set
		// before the first click.
		propertyChangeListener.propertyChanged( this, false);
		highlightField();
	}

	/**
	 * Established to make interacting with this a little easier.
	 * 
	 * @return returns a boolean value.
	 */
	public boolean getValue() {
		return isSelected();
	}

	/**
	 * Highlight the field background while selected.
	 */
	private void highlightField() {
		if (highlightColor != null) {
			if (isSelected()) {
				setBackground(highlightColor);
			} else {
				setBackground(originalColor);
			}
		}
	}
}

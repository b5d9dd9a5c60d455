/*
 * Edits one text or numeric property of a DMObject in a Swing text field. The getter and setter
 * are found by reflection from the name suffix given to the constructor, and typed input is
 * limited by a document chosen from DocumentType. loadProperty resolves the methods, fills the
 * field, records lastSetText and clears undo history. saveProperty writes the text back only when
 * it differs from the getter's current value. Focus loss, Enter, Escape and popup closing compare
 * the text with lastSetText and notify the PropertyChangeListener, passing the structuralChange
 * flag.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.aardvark.ui.swing.JStringEditor;
import com.raldaro.adk.aardvark.ui.swing.TextEnhancements;

import java.awt.Dimension;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JComponent;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.undo.UndoManager;

public class TextEditor extends JStringEditor implements PropertyEditor, KeyListener, FocusListener
{
	/**
	 * Picks the insert filter the constructor installs; only NUMERIC and REAL also switch
	 * reflection and formatting to numeric types.
	 */
	public enum DocumentType
	{NORMAL, IDENTIFIER, NUMERIC, REAL, FILENAME, IP, EMAIL_ADDR,
		CRON_FIELD, MACHINE_IDENTIFIER, PASSWORD, UNEDITABLE}
	private final UndoManager undoMgr;
	private final String getMethodName;
	private final String setMethodName;
	/**
	 * Cached for the class in lookedupClass and looked up again only when an object of a different
	 * class arrives.
	 */
	private Method getMethod;
	private Method setMethod;
	private Class<?> lookedupClass;
    private PropertyChangeListener changeListener;
    /**
     * Baseline text from the last load or commit; focus loss and popup close notify only when the
     * field differs from it, and Escape restores it.
     */
    private String lastSetText;
    private DocumentType documentType;
    /**
     * True only for NUMERIC and REAL; selects number formatting in getValue and primitive
     * parameter types for the setter.
     */
    private boolean numeric;
    private final boolean structuralChange;
    /**
     * Zero means getMaximumSize uses the superclass width instead.
     */
    private int maximumWidth = 0;

	public TextEditor(final String methodName, final DocumentType type)
	{
		this(methodName, type, false);
	}
	public TextEditor(final String methodName, final DocumentType type, final boolean structuralChange)
	{
		this(methodName, type, structuralChange, false);
	}
	/**
	 * The method name is a suffix, so "Port" resolves getPort and setPort; the second superclass
	 * argument is true only for PASSWORD.
	 */
	public TextEditor(final String methodName, final DocumentType documentType, final boolean structuralChange, final boolean browseButtonVisible)
	{
		super(browseButtonVisible, documentType == DocumentType.PASSWORD);
		this.documentType = documentType;
		getMethodName = "get" + methodName;
		setMethodName = "set" + methodName;
		this.structuralChange = structuralChange;
		getEditor().addKeyListener(this);
        getEditor().addFocusListener(this);
        numeric = false;
        // Each custom document rejects a whole inserted string if any character is outside its
        // set, so a paste with one bad character inserts nothing; removals are not filtered.
        switch(documentType) {
        case NUMERIC:
        case REAL:
        	numeric = true;
        	setDocument(new NumericDocument(documentType == DocumentType.REAL));
        	// With maximumWidth left at 0, getMaximumSize takes this 100 as its width.
        	setMaximumSize(new Dimension(100, Integer.MAX_VALUE));
        	break;
        case IDENTIFIER:
        	setDocument(new IdentifierDocument());
        	break;
        case FILENAME:
        	setDocument(new PlainDocument(){
				@Override
				public void insertString(final int offs, final String str, final AttributeSet a) throws BadLocationException
				{
					// For example "dir/a_b.txt" is accepted, while "a b" inserts nothing because
					// of the space; isLetterOrDigit also admits non-ASCII letters.
					for (int i = 0; i < str.length(); i++)
					{
						final char ch = str.charAt(i);
						if (!Character.isLetterOrDigit(ch) && ch != '.' && ch != '_' && ch != '/' && ch != '\\')
							return;
					}
					super.insertString(offs, str, a);
				}
			});
        	break;
        case IP:
        	setDocument(new PlainDocument(){
				@Override
				public void insertString(final int offs, final String str, final AttributeSet a) throws BadLocationException
				{
					for (int i = 0; i < str.length(); i++)
					{
						final char ch = str.charAt(i);
						if (!Character.isDigit(ch) && ch != '.')
							return;
					}
					super.insertString(offs, str, a);
				}
			});
        	break;
        case EMAIL_ADDR:
        	setDocument(new EmailAddressDocument());
        	break;
        	
        case CRON_FIELD:
        	setDocument(new PlainDocument(){
				@Override
				public void insertString(final int offs, final String str, final AttributeSet a) throws BadLocationException
				{
					for (int i = 0; i < str.length(); i++)
					{
						final char ch = str.charAt(i);
						// Accepts strings such as "1-5,*" but rejects "/" or letters.
						if (!Character.isDigit(ch) && ch != ',' && ch != '*' && ch != '-')
							return;
					}
					super.insertString(offs, str, a);
				}
			});
        	break;        	
        case MACHINE_IDENTIFIER:
        	setDocument(new HostnameDocument());
        	break;
        case UNEDITABLE:
        	setEditable(false);
        	break;
        // NORMAL and PASSWORD keep the default document with no character filter.
        case NORMAL:
        case PASSWORD:
        }

		undoMgr = TextEnhancements.enableUndoSupport(editField);
		// Keeps at most 30 undoable edits.
		undoMgr.setLimit(30);
	}

	public JComponent getPropertyEditor()
	{
		return this;
	}
	
	@Override
	public void setEnabled(final boolean pEnabled)
	{
		super.setEnabled(pEnabled);
	}

	@Override
	public void setEditable(final boolean pB)
	{
		super.setEditable(pB);
	}

	/**
	 * Getter lookup takes no arguments; setter lookup depends on type: NUMERIC tries int then
	 * long, REAL tries float then double, and all others take String. Each failure shows an error
	 * dialog, and lookedupClass is still recorded, so that class is not looked up again.
	 */
	protected void findMethods(final Object obj)
	{
		if (lookedupClass != null && lookedupClass.equals(obj.getClass()))
			return;
		try
		{
			getMethod = obj.getClass().getMethod(getMethodName);
		}
		catch(final SecurityException ex)
		{
			showError("Failed to find method " + getMethodName + " against class " + obj.getClass(),
					ex);
		}
		catch(final NoSuchMethodException ex)
		{
			showError("Failed to find method " + getMethodName + " against class " + obj.getClass(),
					ex);
		}

		try
		{
			if (numeric)
			{
				if (documentType == DocumentType.NUMERIC)
				{
					try
					{
						setMethod = obj.getClass().getMethod(setMethodName, int.class);
					}
					catch(final Exception ex)
					{
						// Reached only when no int setter exists; if the long lookup also fails,
						// the outer catch reports it.
						setMethod = obj.getClass().getMethod(setMethodName, long.class);
					}
				}
				else if (documentType == DocumentType.REAL)
					try
					{
						setMethod = obj.getClass().getMethod(setMethodName, float.class);
					}
					catch(final Exception ex)
					{
						setMethod = obj.getClass().getMethod(setMethodName, double.class);
					}
			}
			else
				setMethod = obj.getClass().getMethod(setMethodName, String.class);
		}
		catch(final Exception ex)
		{
			showError("Failed to find method " + setMethodName + " against class " + obj.getClass(),
					ex);
		}

		lookedupClass = obj.getClass();
	}
	
	/**
	 * Returns "" when no getter was found, when the call fails, or when it yields null; for
	 * example a Long 42 becomes "42" and a Double 1.5 becomes "1.5".
	 */
	protected String getValue(final DMObject object)
	{
		if (getMethod != null)
		{
			String text;
			try
			{
				text = null;
				// Only Integer, Long, Float and Double results are formatted. Any other type, or null,
				// yields "".
				if (numeric)
				{
					final Object o = getMethod.invoke(object);
					if (o instanceof Integer)
						text =  ""+((Integer)o).intValue();
					else if (o instanceof Long)
						text =  ""+((Long)o).longValue();
					else if (o instanceof Float)
						text =  ""+((Float)o).floatValue();
					else if (o instanceof Double)
						text =  ""+((Double)o).doubleValue();
				}
				else
					text = (String) getMethod.invoke(object);
			}
			catch(final Exception ex)
			{
				showError("Failed to execute " + setMethod + " against " + object, ex);
				return "";
			}
			return (text == null) ? "" : text;
		}
		else
			return "";
	}
	
    @Override
	public void loadProperty(final DMObject object)
	{
		findMethods(object);
		lastSetText = getValue(object);
        setText(lastSetText);
        // Clears history so undo cannot bring back text from the previously loaded object.
        undoMgr.discardAllEdits();
	}
    
    @Override
	public boolean saveProperty(final DMObject object)
	{
		// Returns false only when the field text equals the getter's current text, so a getter
		// value 5 with text "5" writes nothing. It returns true after a write, when no setter
		// exists, and after a reported error.
		findMethods(object);
		if (setMethod != null)
		{
			try
			{
				if (!getText().equals(getValue(object)))
				{
					if (numeric)
					{
						// Converts the text to the setter's parameter type; a float parameter
						// falls through to Float.valueOf below.
						if (setMethod.getParameterTypes()[0] == long.class)
						{
						// Text that does not parse throws NumberFormatException, a subclass of
						// IllegalArgumentException, so the second catch reports it.
						setMethod.invoke(object,
                            Long.valueOf(getText()));
						return true;
						}
						else if (setMethod.getParameterTypes()[0] == int.class)
						{
						setMethod.invoke(object,
                            Integer.valueOf(getText()));
		   					return true;
						}
						else if (setMethod.getParameterTypes()[0] == double.class)
						{
						setMethod.invoke(object,
                            Double.valueOf(getText()));
		   					return true;
						}
						setMethod.invoke(object,
                                         Float.valueOf(getText()));
						return true;
					}
					setMethod.invoke(object, getText());
					return true;
				}
				return false;
			}
			catch(final java.lang.IllegalAccessException ex)
			{
				showError("Failed to execute " + setMethod + " against " + object, ex);
				return true;
			}
			catch(final java.lang.IllegalArgumentException ex)
			{
				showError("Failed to execute " + setMethod + " against " + object, ex);
				return true;
			}
			catch(final InvocationTargetException ex)
			{
				// Reports the exception the setter itself threw instead of the reflective wrapper.
				showError("Failed to execute " + setMethod + " against " + object, ex
						.getTargetException());
				return true;
			}
		}
		return true;
	}

	private void showError(final String message, final Throwable ex)
	{
		Dialogs.showErrorDialog(this, message, ex, "Error");
	}

    public void setChangeListener(final PropertyChangeListener pPropertyChangeListener)
    {
        changeListener = pPropertyChangeListener;
    }

	public void setMaximumWidth(final int pMaximumWidth)
	{
		maximumWidth = pMaximumWidth;
	}

	/**
	 * Removes the two listeners the constructor added to the inner editor.
	 */
	public void close()
    {
        getEditor().removeKeyListener(this);
        getEditor().removeFocusListener(this);
    }
	
	@Override
	public Dimension getMaximumSize()
	{
		// Height is fixed at 22, so the field never grows vertically in a layout.
		return new Dimension(maximumWidth == 0 ? super.getMaximumSize().width : maximumWidth, 22);
	}
	
	protected void setLastSetText(final String lastSetText)
	{
		this.lastSetText = lastSetText;
	}
    public void keyTyped(final KeyEvent e)
    {
    }

    public void keyPressed(final KeyEvent e)
    {
    }

    public void focusGained(final FocusEvent e)
    {
        // Selects the whole text so the first keystroke replaces it.
        getEditor().selectAll();
    }

    public void focusLost(final FocusEvent e)
    {
        // Temporary losses, such as focus moving to another window, are ignored; only a permanent
        // loss commits.
        if (e.isTemporary())
            return;
        if (!getText().equals(lastSetText))
        {
            lastSetText = getText();
            if (changeListener != null)
                changeListener.propertyChanged(this, structuralChange);
        }
    }
    
    @Override
    protected void popupClosed()
    {
        if (!getText().equals(lastSetText))
        {
            lastSetText = getText();
            if (changeListener != null)
                changeListener.propertyChanged(this, structuralChange);
        }
    }

    public void keyReleased(final KeyEvent e)
    {
        // Enter commits and notifies even when the text is unchanged.
        if (e.getKeyCode() == KeyEvent.VK_ENTER)
        {
            lastSetText = getText();
            if (changeListener != null)
                changeListener.propertyChanged(this, structuralChange);
        }
        // Escape reverts to the last committed text and notifies listeners.
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
        {
            setText(lastSetText);
            if (changeListener != null)
                changeListener.propertyChanged(this, structuralChange);
        }
    }

    /**
     * Accepts letters, digits and underscore only.
     */
    public static class IdentifierDocument extends PlainDocument
    {
		@Override
		public void insertString(final int offs, final String str,
				final AttributeSet a) throws BadLocationException
		{
			for (int i = 0; i < str.length(); i++)
			{
				final char ch = str.charAt(i);
				if (!Character.isLetterOrDigit(ch) && ch != '_')
					return;
			}
			super.insertString(offs, str, a);
		}
	}
    
    /**
     * Same as IdentifierDocument but also allows '.'.
     */
    public static class HostnameDocument extends PlainDocument
    {
		@Override
		public void insertString(final int offs, final String str,
				final AttributeSet a) throws BadLocationException
		{
			for (int i = 0; i < str.length(); i++)
			{
				final char ch = str.charAt(i);
				if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '.')
					return;
			}
			super.insertString(offs, str, a);
		}
	}
    /**
     * Allows letters, digits and the characters . @ _ - space and ;.
     */
    public static class EmailAddressDocument extends PlainDocument
    {
		@Override
		public void insertString(final int offs, final String str,
				final AttributeSet a) throws BadLocationException
		{
			for (int i = 0; i < str.length(); i++)
			{
				final char ch = str.charAt(i);
				if (!Character.isLetterOrDigit(ch) && ch != '.' && ch != '@'
						&& ch != '_' && ch != '-' && ch != ' ' && ch != ';')
					return;
			}
			super.insertString(offs, str, a);
		}
	}
}

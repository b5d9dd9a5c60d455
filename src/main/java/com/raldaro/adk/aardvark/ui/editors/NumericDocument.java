/*
 * A text document that accepts an insertion only if the whole resulting text still parses as a
 * long, or as a double in real mode; rejected insertions are silently dropped, and removals are
 * not checked.
 */
package com.raldaro.adk.aardvark.ui.editors;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class NumericDocument extends PlainDocument {
	private boolean real;
	
	public NumericDocument() {
		real = false;
	}
	
	public NumericDocument(boolean realValues) {
		real = realValues;
	}
	
	public void setRealMode(boolean b) {
		real = b;
	}
	
	public void insertString(int offs, String str, AttributeSet attributes) throws BadLocationException {
		try {
			if (real) {
				// Builds the text as it would be after the insert. Inserting "a" into "12" fails
				// to parse, so nothing is inserted. A lone "-" also fails, so a minus sign typed
				// into an empty field is rejected.
				Double.parseDouble(getText(0, offs) + str + getText(offs, getLength() - offs));
			} else {
				Long.parseLong(getText(0, offs) + str + getText(offs, getLength() - offs));
			}
			super.insertString(offs, str, attributes);
		} catch (NumberFormatException ex) {
		}
	}
}

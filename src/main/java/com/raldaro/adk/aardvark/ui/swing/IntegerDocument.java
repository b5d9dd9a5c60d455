/*
 * Plain text model that accepts an insertion only when the whole resulting text parses as an int
 * between min and max inclusive; rejected inserts are dropped without notice.
 */
package com.raldaro.adk.aardvark.ui.swing;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class IntegerDocument extends PlainDocument
{
    public static final int MIN = Integer.MIN_VALUE;
    public static final int MAX = Integer.MAX_VALUE;

    protected int min;

    protected int max;

    public
    IntegerDocument()
    {
        this(MIN, MAX);
    }

    public
    IntegerDocument(int min, int max)
    {
        this.min = min;
        this.max = max;
    }

    public void
    setMin(int min) {
        this.min = min;
    }

    public int
    getMin() {
        return min;
    }

    public void
    setMax(int max) {
        this.max = max;
    }

    public int
    getMax() {
        return max;
    }

    @Override
    public void
    insertString(int offset, String s, AttributeSet attributeSet)
        throws BadLocationException
    {
        boolean allowed = true;

        // Checks the prospective value, not the typed fragment: inserting 5 at offset 1 of 12
        // tests 152, so a lone minus sign, a first digit that leaves the value below min, or
        // anything past int range is refused.
        String oldText = getText(0, getLength());

        StringBuffer sb = new StringBuffer(oldText);
        sb.insert(offset, s);

        try
        {
            int number = Integer.parseInt(sb.toString());

            if(number < min || number > max)
                allowed = false;
        }
        catch(NumberFormatException nfe)
        {
            // A null s is inserted by StringBuffer as the text null, so it also ends here.
            allowed = false;
        }

        if(allowed)
            super.insertString(offset, s, attributeSet);
    }
}

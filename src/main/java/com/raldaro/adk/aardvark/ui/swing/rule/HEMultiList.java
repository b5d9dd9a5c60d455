/*
 * Lets the user tick any number of options from a fixed list of check boxes, and stores the ticked
 * labels as a String array. The constructor reads the hyper string only for the minimum-selection
 * flag and the '*'-marked defaults. initUI parses the same string again to build one check box per
 * option. valueToUI and uiToValue then match values to boxes by their label text. The option list
 * is rebuilt from the saved hyperChar, so the constructor's stripping of the flag character is
 * what keeps both parses in step.
 */
package com.raldaro.adk.aardvark.ui.swing.rule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class HEMultiList extends BasicHE
{
    /**
     * Above this many options the scroll pane stops growing and scrolls instead.
     */
    protected static final int MAX_ROWS = 20;

    protected int              minSelectionCount = 0;
    protected JCheckBox[]      options;

    protected JScrollPane      scroll;
    protected JPanel           view;

    protected String[]         value;
    protected String[]         defaultValue;

    protected String           hyperChar;

    public HEMultiList(String hpChar)
    {
        super();

        hyperChar = hpChar;
        // A second character of '1' requires at least one ticked option; it is removed so that the
        // token offset matches the unflagged form.
        if (hyperChar.charAt(1) == '1')
        {
            minSelectionCount = 1;
            hyperChar = hyperChar.substring(1);
        }

        StringTokenizer tok = new StringTokenizer(hyperChar.substring(2, hyperChar.length() - 1), ",");
        String s;
        List<String> defList = new ArrayList<String>(tok.countTokens());
        while (tok.hasMoreTokens())
        {
            s = tok.nextToken();
            // Tokens starting with '*' are ticked by default: "x(*A,B,*C)" gives the default
            // {"A","C"}.
            if (s.startsWith("*"))
            {
                defList.add(s.substring(1));
            }
        }
        if (defList.size() > 0)
        {
            defaultValue = new String[defList.size()];
            defList.toArray(defaultValue);
        }
        else
        {
            defaultValue = new String[0];
        }
    }

    protected boolean initUI()
    {
        boolean b = super.initUI();
        if (!b)
        {
            return b;
        }

        scroll = new JScrollPane();

        view = new JPanel();

        scroll.setViewportView(view);

        view.setLayout(null);

        StringTokenizer tok = new StringTokenizer(hyperChar.substring(2, hyperChar.length() - 1), ",");
        int size = tok.countTokens();
        options = new JCheckBox[size];
        int pos = 0, maxWidth = 0;
        String s;
        while (tok.hasMoreTokens())
        {
            s = tok.nextToken();
            if (s.startsWith("*"))
            {
                s = s.substring(1);
            }

            options[pos] = new JCheckBox(s);
            options[pos].setBackground(Color.white);
            view.add(options[pos]);
            maxWidth = Math.max(maxWidth, options[pos].getPreferredSize().width);
            // Each box is 20 pixels high and stacked by position, so the view height is 20 times
            // the option count.
            options[pos].setBounds(0, pos * 20, maxWidth, 20);
            pos++;
        }

        mainPanel.add(scroll);
        view.setBackground(Color.white);
        view.setPreferredSize(new Dimension(maxWidth, 20 * size));
        
        if (size > MAX_ROWS)
        {
            // With more than 20 options, the pane keeps a fixed height of 404 and gets 20 more
            // pixels of width for the scroll bar. Otherwise its height is size*20+4; for example,
            // 5 options give 104.
            scroll.setBounds(3, 3, maxWidth + 24, 404);
        }
        else
        {
            scroll.setBounds(3, 3, maxWidth + 4, size * 20 + 4);
        }
        
        if (scroll.getVerticalScrollBar() != null)
        {
            // One scroll step moves exactly one 20-pixel row.
            scroll.getVerticalScrollBar().setUnitIncrement(20);
        }
        
        mainPanel.setPreferredSize(new Dimension(8 + scroll.getSize().width, 8 + scroll.getSize().height));

        registerBasicKeys();

        return b;
    }

    public String getDisplayValue()
    {
        if (this.value.length == 0)
        {
            return "No options selected";
        }
        int i;
        StringBuffer ret = new StringBuffer();
        for (i = 0; i < this.value.length; i++)
        {
            ret.append(this.value[i]);
            ret.append(", ");
        }
        // Removes the trailing ", " so that {"A","C"} shows as "A, C". A null value throws
        // NullPointerException.
        ret.delete(ret.length() - 2, ret.length());

        return ret.toString();
    }

    public Object getValue()
    {
        return value;
    }

    public Object getDefaultValue()
    {
        return defaultValue;
    }

    public void setValue(Object o)
    {
        // Any argument that is not a String array is ignored, and the current value is kept.
        if (o instanceof String[])
        {
            this.value = (String[]) o;
        }
    }

    public void showEditor(JComponent parent, Rectangle hyperBounds)
    {
        super.showEditor(parent, hyperBounds);
        if (options.length > 0)
        {
            // With no options, nothing receives focus.
            options[0].requestFocus();
        }
    }

    protected void valueToUI()
    {
        // select values
        int i, j;
        for (i = 0; i < options.length; i++)
        {
            options[i].setSelected(false);
        }
        // Entries that match no box are ignored, and if two boxes share a label, both are ticked.
        for (i = 0; i < value.length; i++)
        {
            for (j = 0; j < options.length; j++)
            {
                if (options[j].getText().equals(value[i]))
                {
                    options[j].setSelected(true);
                }
            }
        }

    }

    protected void uiToValue()
    {
        List<String> val = new ArrayList<String>(options.length);
        int i;
        for (i = 0; i < options.length; i++)
        {
            if (options[i].isSelected())
            {
                val.add(options[i].getText());
            }
        }
        // When fewer boxes are ticked than required, the previous value is kept. For example, if
        // one tick is required and none is made, the old selection stays.
        if (val.size() >= minSelectionCount)
        {
            this.value = new String[val.size()];
            val.toArray(value);
        }
    }

    public boolean testOptionString(String option)
    {
        return false;
    }

}

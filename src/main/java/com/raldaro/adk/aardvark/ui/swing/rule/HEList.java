/*
 * Offers a single choice from a fixed list of labels given in the hyper string, stored either as
 * the label text or, in index mode, as the Integer position. The constructor fills the list model
 * and picks the default. initUI builds the scrolling JList around that model. setValue, valueToUI
 * and uiToValue all check or convert values against the same model. A mouse release on the list
 * reports focus loss, so one click both selects an entry and triggers the focus-lost handling.
 */
package com.raldaro.adk.aardvark.ui.swing.rule;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.StringTokenizer;

import javax.swing.DefaultListModel;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class HEList extends BasicHE implements MouseListener
{

    /**
     * The list shows at most this many rows; longer lists scroll.
     */
    protected static final int         MAX_ROWS        = 5;

    protected JList<String>            editor;

    protected JScrollPane              scroll;

    protected Object                   value;
    /**
     * Holds the first label, or 0 in index mode; it stays null when the list is empty.
     */
    protected Object                   defaultValue;

    protected boolean                  useIntegerValues;

    protected DefaultListModel<String> listModel;

    /**
     * Leaves listModel unset, so a subclass must fill it before initUI runs.
     */
    protected HEList(){
        
    }
    
    public HEList(String hpChar)
    {
        super();
        String hyperChar = hpChar;
        // A second character of 'i' selects index mode. It is removed so that the label tokens
        // start at the same offset in both modes.
        if (hyperChar.charAt(1) == 'i')
        {
            useIntegerValues = true;
            hyperChar = hyperChar.substring(1);
        }
        // The first two characters and the last character are dropped before splitting. For
        // "xi(Red,Green)" the tokens are Red and Green and the default is 0; for "x(Red,Green)"
        // the default is "Red". Empty tokens such as the gap in "a,,b" are skipped.
        StringTokenizer tok = new StringTokenizer(hyperChar.substring(2, hyperChar.length() - 1), ",");
        listModel = new DefaultListModel<String>();
        String s;
        boolean setDef = false;
        while (tok.hasMoreTokens())
        {
            s = tok.nextToken();
            listModel.addElement(s);
            if (!setDef)
            {
                defaultValue = s;
                setDef = true;
            }
        }
        if (useIntegerValues)
            defaultValue = 0;
    }

    protected boolean initUI()
    {
        boolean b = super.initUI();
        if (!b)
        {
            return b;
        }
        editor = new JList<String>();
        scroll = new JScrollPane();
        editor.setModel(listModel);
        editor.revalidate();
        scroll.setViewportView(editor);
        mainPanel.add(scroll);

        // Example: 3 entries show 3 rows, while 8 entries show 5 rows and scroll.
        if (listModel.getSize() < MAX_ROWS)
        {
            editor.setVisibleRowCount(listModel.getSize());
        }
        else
        {
            editor.setVisibleRowCount(MAX_ROWS);
        }
        // The panel is 8 pixels larger than the scroll pane in each direction, which leaves a
        // 3-pixel margin when the pane is placed at (3,3).
        mainPanel.setPreferredSize(new Dimension(8 + scroll.getPreferredSize().width, 8 + scroll.getPreferredSize().height));
        scroll.setBounds(3, 3, mainPanel.getPreferredSize().width - 8, mainPanel.getPreferredSize().height - 8);
        editor.addMouseListener(this);
        editor.setSelectionModel(new DefaultListSelectionModel());
        editor.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        registerBasicKeys();

        return b;
    }

    public String getDisplayValue()
    {
        // In index mode the stored Integer is turned back into its label; a null value throws
        // NullPointerException.
        return useIntegerValues ? listModel.getElementAt(((Integer) value).intValue()).toString() : (String) value;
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
        if (useIntegerValues)
        {
            if (o instanceof Integer)
            {
                // In index mode an index outside the list is ignored: with 3 entries, setValue(5)
                // keeps the old value. A non-Integer, including null, throws
                // IllegalArgumentException.
                if (((Integer) o).intValue() >= 0 && ((Integer) o).intValue() < listModel.getSize())
                {
                    value = o;
                }
            }
            else
            {
                throw new IllegalArgumentException("Value must be Integer type");
            }
        }
        else
        {
            // In label mode a value that equals no entry is ignored without an error.
            for (int i = 0; i < listModel.getSize(); i++)
            {
                if (listModel.getElementAt(i).equals(o))
                {
                    value = o;
                    break;
                }
            }
        }
    }

    public void showEditor(JComponent parent, Rectangle hyperBounds)
    {
        super.showEditor(parent, hyperBounds);
        editor.requestFocus();
    }

    protected void valueToUI()
    {
        if (useIntegerValues)
        {
            editor.setSelectedIndex(((Integer) value).intValue());
        }
        else
        {
            // Passing true also scrolls the list so that the selected entry is visible.
            editor.setSelectedValue(value, true);
        }
    }

    protected void uiToValue()
    {
        // With nothing selected, the previous value is kept.
        if (!editor.isSelectionEmpty())
        {
            if (useIntegerValues)
            {
                value = editor.getSelectedIndex();
            }
            else
            {
                value = editor.getSelectedValue();
            }
        }
    }

    public void addHEFocusListener(FocusListener list)
    {
        super.addHEFocusListener(list);
        editor.addFocusListener(list);
    }

    public void removeHEFocusListener(FocusListener list)
    {
        super.removeHEFocusListener(list);
        editor.removeFocusListener(list);
    }

    public void mouseClicked(MouseEvent e)
    {
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    public void mousePressed(MouseEvent e)
    {
    }

    public void mouseReleased(MouseEvent e)
    {
        fireFocusLost();
    }

    public boolean testOptionString(String option)
    {
        if (value == null)
        {
            return false;
        }
        if (option.indexOf(',') < 0)
        {
            return option.equals(value.toString());
        }
        // Matches the value as a whole comma-separated token: a value of "B" matches "A,B,C"
        // through ",B,", "B,C" through the prefix check and "A,B" through the suffix check, but
        // not "BB,C". In index mode the Integer is compared as text, such as 2 against "0,2".
        return option.startsWith(value + ",") || option.endsWith("," + value) || option.indexOf("," + value + ",") > 0;
    }
}

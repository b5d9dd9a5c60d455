/*
 * Shows a single-choice list in which each entry has an icon, and draws the chosen entry with its
 * icon directly on the rule. The constructor splits each "key/label" token of the hyper string
 * into two parallel lists with the same order: iconKeys and the list model. Both the cell renderer
 * and the rule painting use an entry's index to find its key, and then look up the icon in a
 * static map shared by all instances. Icons must be registered through addIconKey before the list
 * or the rule is painted.
 */
package com.raldaro.adk.aardvark.ui.swing.rule;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class HEIconList extends HEList implements
        RenderableHyperEditor
{

    protected class IconListCellRenderer extends DefaultListCellRenderer
    {

        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
        {
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            // This relies on iconKeys and the list model having the same order, so the row index
            // also picks the icon key; an unregistered key gives a null icon.
            this.setIcon(iconMap.get(iconKeys.get(index)));
            return this;
        }
    }

    /**
     * Static, so one registration serves every icon list; a later call with the same key replaces
     * the icon.
     */
    protected static final Map<String, Icon> iconMap = new HashMap<String, Icon>();

    public static void addIconKey(String key, Icon icon)
    {
        iconMap.put(key, icon);
    }

    protected List<String>           iconKeys = new ArrayList<String>();

    protected ListCellRenderer<?> renderer;

    public HEIconList(String hpChar)
    {
        String hyperChar = hpChar;
        // This repeats the parsing in HEList because HEList's no-argument constructor is used,
        // which leaves listModel unset. As there, an 'i' second character switches to index
        // values.
        if (hyperChar.charAt(1) == 'i')
        {
            useIntegerValues = true;
            hyperChar = hyperChar.substring(1);
        }
        // For "x(a/One,b/Two)" the tokens are "a/One" and "b/Two", which give keys a and b and
        // labels One and Two; a token without '/' throws StringIndexOutOfBoundsException.
        StringTokenizer tok = new StringTokenizer(hyperChar.substring(2, hyperChar.length() - 1), ",");
        listModel = new DefaultListModel<String>();
        boolean setDef = false;
        String s;
        while (tok.hasMoreTokens())
        {
            s = tok.nextToken();
            iconKeys.add(s.substring(0, s.indexOf('/')));
            s = s.substring(s.indexOf('/') + 1);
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
        renderer = new IconListCellRenderer();
        editor.setCellRenderer((ListCellRenderer<? super String>) renderer);
        editor.revalidate();
        // The panel is sized again after the renderer is replaced, because a JList's preferred
        // size depends on the size of its rendered cells.
        mainPanel.setPreferredSize(new Dimension(8 + scroll.getPreferredSize().width, 8 + scroll.getPreferredSize().height));
        scroll.setBounds(3, 3, mainPanel.getPreferredSize().width - 8, mainPanel.getPreferredSize().height - 8);

        return b;
    }

    protected Icon getValueIcon()
    {
        int idx = 0;
        if (!useIntegerValues)
        {
            for (int i = 0; i < listModel.getSize(); i++)
            {
                if (listModel.elementAt(i).equals(value))
                {
                    idx = i;
                    break;
                }
            }
        }
        else
        {
            idx = ((Integer) value).intValue();
        }
        return iconMap.get(iconKeys.get(idx));
    }

    public void render(Graphics g, int x, JRule rule, boolean focussed)
    {
        Icon icon = getValueIcon();

        // Centres the icon between the top and bottom insets: for a height of 30, insets of 2 and
        // 2 and an icon 16 high, y = 2 + (30 - 16 - 4) / 2 = 7.
        icon.paintIcon(rule, g, x, rule.getInsets().top + (rule.getSize().height - icon.getIconHeight() - rule.getInsets().top - rule.getInsets().bottom) / 2);

        if (rule.isEditable())
            g.setColor(rule.getHyperColor());
        else
            g.setColor(rule.getForeground());

        int height = rule.getSize().height - rule.getInsets().top - rule.getInsets().bottom;
        // This is a text baseline centred in the same inner height, raised by 2 pixels.
        int y = rule.getInsets().top + (height - g.getFontMetrics().getHeight()) / 2 + g.getFontMetrics().getAscent() - 2;
        
        String text = getDisplayValue();
        g.drawString(text, x + 4 + icon.getIconWidth(), y);
        int w = g.getFontMetrics().stringWidth(text);
        y += g.getFontMetrics().getDescent();
        
        if (rule.isEditable())
            rule.paintUnderline(g, x + 4 + icon.getIconWidth(), y, w);

        if (focussed)
        {
            g.setColor(rule.getForeground());
            rule.paintFocusBorder(g, x + 3 + icon.getIconWidth(), y - g.getFontMetrics().getMaxAscent() - 1, x + 4 + icon.getIconWidth() + w,
                                  y + 4);
        }
    }

    public int getRenderWidth(JRule rule)
    {
        // Uses the same icon width plus 4-pixel gap that render places before the text.
        return getValueIcon().getIconWidth() + 4 + rule.getFontMetrics(rule.getFont()).stringWidth(getDisplayValue());
    }
}

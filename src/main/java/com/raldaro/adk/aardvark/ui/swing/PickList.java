/*
 * Keeps its items in its own DefaultListModel and draws each one with a renderer that shows only
 * the item's text and icon, so the carried object is reached only through getObject by position.
 * Double click and Enter go through fireActionPerformed only when something is selected, and
 * action listeners are stored in the same listener list as the other Swing listeners. Positions
 * are model indices, so adding or removing an item shifts the positions of the items after it.
 */
package com.raldaro.adk.aardvark.ui.swing;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;

/**
 * Single-selection list of items, each a text and icon shown for an object it carries. Double
 * click or Enter on an item fires an action event whose source is the list.
 */
public class PickList extends JList<PickList.Item> {

    /**
     * An immutable triple of display text, carried object and icon. The object takes no part in
     * drawing, and Item does not override equals.
     */
    protected static class Item {
        final String text;
        final Object object;
        final Icon icon;

        Item(String text, Object object, Icon icon) {
            this.text = text;
            this.object = object;
            this.icon = icon;
        }
    }

    /**
     * The same object set as the list's model, so changes made here show at once.
     */
    protected final DefaultListModel<Item> items = new DefaultListModel<Item>();

    public PickList() {
        setModel(items);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // The text is passed up instead of the Item, so the default renderer draws it
                // rather than the Item's toString.
                super.getListCellRendererComponent(list, ((Item) value).text, index, isSelected, cellHasFocus);
                setIcon(((Item) value).icon);
                return this;
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && getSelectedIndex() >= 0) {
                    fireActionPerformed();
                }
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER && getSelectedIndex() >= 0) {
                    fireActionPerformed();
                }
            }
        });
    }

    public void addSelectionListener(ListSelectionListener l) {
        addListSelectionListener(l);
    }

    public void addActionListener(ActionListener l) {
        listenerList.add(ActionListener.class, l);
    }

    protected void fireActionPerformed() {
        // Every event carries the command string "pick", so a listener can tell sources apart only
        // by the list itself.
        ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "pick");
        for (ActionListener l : listenerList.getListeners(ActionListener.class)) {
            l.actionPerformed(e);
        }
    }

    public void addItem(String text, Object object, Icon icon) {
        items.addElement(new Item(text, object, icon));
    }

    public void addItem(String text, Object object, Icon icon, int position) {
        // Inserts before the given position. A position past the current size throws from the
        // model.
        items.add(position, new Item(text, object, icon));
    }

    public void removeItem(int position) {
        items.remove(position);
    }

    public void clear() {
        items.clear();
    }

    public int getItemCount() {
        return items.size();
    }

    public Object getObject(int position) {
        return items.get(position).object;
    }

    /**
     * -1 when nothing is selected.
     */
    public int getSelectedPosition() {
        return getSelectedIndex();
    }

    public void setSelectionPosition(int position) {
        setSelectedIndex(position);
    }
}

/*
 * Gives a Swing component a context menu with a single item. The listener reacts to both press and
 * release and opens the menu only on the platform's popup trigger. On a list it first selects the
 * cell that was clicked. It checks the condition again each time to enable or disable the item.
 */
package com.raldaro.adk.aardvark.ui.swing;

import com.raldaro.adk.util.Condition;

import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Mouse listener giving a component a one-item context menu. On a list the item under the mouse is
 * selected first, so the action works on it; the menu item is enabled only while the condition
 * holds.
 */
public class PopupMenuHandler extends MouseAdapter {

    private final JComponent component;
    private final JPopupMenu popup = new JPopupMenu();
    private final JMenuItem item;
    private final Condition condition;

    public PopupMenuHandler(JComponent component, String text, ActionListener listener, Condition condition) {
        this.component = component;
        this.condition = condition;
        item = new JMenuItem(text);
        item.addActionListener(listener);
        popup.add(item);
    }

    @Override
    public void mousePressed(MouseEvent e) {
        showPopup(e);
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        showPopup(e);
    }

    /**
     * The popup trigger comes on press on some platforms and on release on others.
     */
    protected void showPopup(MouseEvent e) {
        if (!e.isPopupTrigger()) {
            return;
        }
        if (component instanceof JList) {
            JList<?> list = (JList<?>) component;
            // locationToIndex returns the nearest cell even when the point lies below the last
            // one, so the bounds test keeps a click on empty space from selecting the last row.
            int index = list.locationToIndex(e.getPoint());
            if (index >= 0 && list.getCellBounds(index, index).contains(e.getPoint())) {
                list.setSelectedIndex(index);
            }
        }
        // Evaluated at every showing, so the item's enabled state follows the condition at the
        // moment of the click rather than when the handler was built.
        item.setEnabled(condition.isTrue());
        popup.show(component, e.getX(), e.getY());
    }
}

/*
 * A table cell editor backed by a combo box. It starts editing on one click and opens or closes
 * its popup from the keyboard. When editing starts, it maps the cell value onto a matching list
 * entry. Subclasses can override transformValue to convert the cell value before matching.
 */
package com.raldaro.adk.aardvark.ui.editors;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class ListComboCellEditor<T> extends DefaultCellEditor {
	/**
	 * Kept beside the combo items so incoming cell values can be matched against them; it may be
	 * null, in which case values pass through unmatched.
	 */
	private T[] editorValues;

	public ListComboCellEditor(T... values) {
		super(new JComboBox());
		setClickCountToStart(1);

		if (values != null) {
			@SuppressWarnings("unchecked")
			JComboBox<T> combo = (JComboBox<T>) editorComponent;
			for (int i = 0; i < values.length; i++) {
				combo.addItem(values[i]);
			}
		}
		editorValues = values;

		((JComboBox<?>) editorComponent).addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent ke) {
				// Space, F2, Alt+Down or Ctrl+F4 open the popup. The call is deferred with
				// invokeLater so it runs after the current key event has been handled.
				if (ke.getKeyCode() == KeyEvent.VK_SPACE || ke.getKeyCode() == KeyEvent.VK_F2 || (ke.getKeyCode() == KeyEvent.VK_DOWN && ke.getModifiers() == KeyEvent.ALT_MASK) || (ke.getKeyCode() == KeyEvent.VK_F4 && ke.getModifiers() == KeyEvent.CTRL_MASK)) {
					if (!((JComboBox<?>) getComponent()).isPopupVisible()) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								((JComboBox<?>) getComponent()).showPopup();
								((JComboBox<?>) getComponent()).revalidate();
							}
						});
					}
				} else if ((ke.getKeyCode() == KeyEvent.VK_ESCAPE) || (ke.getKeyCode() == KeyEvent.VK_UP && ke.getModifiers() == KeyEvent.ALT_MASK)) {
					// Escape or Alt+Up close the popup, but only if it is showing.
					if (((JComboBox<?>) getComponent()).isPopupVisible()) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								((JComboBox<?>) getComponent()).hidePopup();
								((JComboBox<?>) getComponent()).revalidate();
							}
						});
					}
				}
			}
		});
	}

	public void setValues(T[] values) {
		editorValues = values;

		@SuppressWarnings({ "unchecked", "rawtypes" })
		JComboBox<Object> combo = (JComboBox) editorComponent;
		combo.removeAllItems();
		// The leading empty item is not stored in editorValues, so matching never selects it;
		// values must not be null because its length is read.
		combo.addItem(""); // Allow no selection for editable combo
		for (int i = 0; i < values.length; i++) {
			combo.addItem(values[i]);
		}
	}

	public void setEditable(boolean b) {
		@SuppressWarnings("unchecked")
		JComboBox<T> combo = (JComboBox<T>) editorComponent;
		combo.setEditable(b);
	}

	@SuppressWarnings("unchecked")
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		Object tValue = transformValue(value);

		if (editorValues != null) {
			boolean found = false;
			if (tValue != null) {
				for (int i = 0; i < editorValues.length; ++i) {
					// Matches either by equals or by case-insensitive text, and stores the list's
					// own object. For example, a cell holding "high" selects the entry "HIGH".
					if ((editorValues[i]).equals(tValue) || editorValues[i].toString().equalsIgnoreCase(tValue.toString())) {
						delegate.setValue(editorValues[i]);
						found = true;
						break;
					}
				}
			}

			// Values with no match are set as they are, which an editable combo can still show.
			if (!found) {
				delegate.setValue(tValue);
			}
		} else {
			delegate.setValue(tValue);
		}

		// Request focus asynchronously.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Deferred because the editor component is only placed in the table after this
				// method returns.
				getComponent().requestFocus();
			}
		});

		return editorComponent;
	}

	/**
	 * Identity by default; this is the hook for converting cell values before they are matched.
	 */
	protected Object transformValue(Object pValue) {
		return pValue;
	}
}

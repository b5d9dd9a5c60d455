/*
 * Puts ExpressionEditor's expression field into JTable cells. The table gives the cell value
 * through getTableCellEditorComponent and reads the edited text back through getCellEditorValue;
 * Enter and Escape in the inline field call stopCellEditing and cancelCellEditing, which notify
 * the CellEditorListeners the table has registered. Editing is never refused and stopping always
 * succeeds.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.WorkArea;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.EventObject;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.TableCellEditor;

/**
 * Table cell editor for expression text: the inline field and "..." dialog of ExpressionEditor,
 * with an optional extra button in the dialog's toolbar. A single click starts editing; Enter in
 * the field commits and Escape cancels.
 */
public class ExpressionCellEditor extends ExpressionEditor implements TableCellEditor
{
	public ExpressionCellEditor(DataModel dm, WorkArea wa, JButton btnExtra)
	{
		super(dm, wa, btnExtra);
		// Listens on the inline field itself, where the keys are typed.
		editor.getEditorField().addKeyListener(new KeyAdapter()
		{
			@Override
			public void keyPressed(KeyEvent e)
			{
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					stopCellEditing();
				}
				else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
					cancelCellEditing();
				}
			}
		});
	}

	/**
	 * A null cell is edited as empty text.
	 */
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		// Any other value is edited as its toString text.
		setExpressionText(value == null ? "" : value.toString());
		return this;
	}

	public Object getCellEditorValue()
	{
		// Returns whatever text the editor holds now, so text typed before a stop is committed.
		return getExpressionText();
	}

	public boolean isCellEditable(EventObject anEvent)
	{
		// Any event, a single click included, starts editing.
		return true;
	}

	public boolean shouldSelectCell(EventObject anEvent)
	{
		return true;
	}

	public boolean stopCellEditing()
	{
		ChangeEvent e = new ChangeEvent(this);
		// getListeners returns a copy, so a listener that removes itself during the loop is safe.
		for (CellEditorListener l : listenerList.getListeners(CellEditorListener.class)) {
			l.editingStopped(e);
		}
		// Always true: the text is not checked before the table takes it.
		return true;
	}

	public void cancelCellEditing()
	{
		ChangeEvent e = new ChangeEvent(this);
		for (CellEditorListener l : listenerList.getListeners(CellEditorListener.class)) {
			l.editingCanceled(e);
		}
	}

	public void addCellEditorListener(CellEditorListener l)
	{
		// Kept in the shared listenerList under the CellEditorListener type, apart from the other
		// listener types it holds.
		listenerList.add(CellEditorListener.class, l);
	}

	public void removeCellEditorListener(CellEditorListener l)
	{
		listenerList.remove(CellEditorListener.class, l);
	}
}

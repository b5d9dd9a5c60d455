/*
 * Edits and renders table cells as multi-line monospaced text areas and grows row heights to fit
 * the text. While editing, every time the row height changes the editor copies its text into the
 * table model and sets modelWritten, so cancelCellEditing can restore the value captured when
 * editing began. stopCellEditing commits through the base class and then drops the table
 * reference. The renderer sizes each row to the tallest text among that row's cells that it
 * renders, using colours taken from the editor's text area.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.ui.swing.UIConstants;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class TextAreaCellEditor extends AbstractCellEditor implements TableCellEditor, TableCellRenderer {

	protected JTextArea textArea = new JTextArea();

	/**
	 * A separate text area, so drawing other cells never disturbs the text being edited.
	 */
	protected JTextArea renderer = new JTextArea();

	/**
	 * Set when an edit starts and cleared by stopCellEditing; updateHeight and cancelCellEditing
	 * use it.
	 */
	protected JTable editTable;

	protected int editRow;

	protected int editCol;

	/**
	 * The cell's value when the edit began, written back by cancelCellEditing if the model was
	 * touched.
	 */
	private Object originalValue;

	private boolean modelWritten;

	/**
	 * Taken from a default text area in the constructor and applied by the renderer for selected
	 * and normal cells.
	 */
	protected Color selBg;

	protected Color selFg;

	protected Color normBg;

	protected Color normFg;

	public TextAreaCellEditor()
	{
		super();

		this.textArea.setFont(UIConstants.MONOSPACED_FONT);
		this.renderer.setFont(UIConstants.MONOSPACED_FONT);
		this.textArea.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		this.textArea.addFocusListener(new FocusAdapter()
		{
			public void focusLost(FocusEvent e) {
			}
		});
		this.textArea.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e) {
				// Key code 10 is Enter. Ctrl+Enter commits the edit, while plain Enter inserts a
				// line break. Escape cancels here, as the table's own Escape only removes the editor.
				if (e.getKeyCode() == 10 && e.isControlDown())
				{
					TextAreaCellEditor.this.stopCellEditing();
				} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
				{
					TextAreaCellEditor.this.cancelCellEditing();
				}
			}
		});
		this.textArea.getDocument().addDocumentListener(new DocumentListener()
		{
			public void changedUpdate(DocumentEvent evt) {
			}

			public void removeUpdate(DocumentEvent e) {
				updateHeight();
			}

			public void insertUpdate(DocumentEvent e) {
				updateHeight();
			}

			protected void updateHeight() {
				final int currentHeight = TextAreaCellEditor.this.editTable.getRowHeight(TextAreaCellEditor.this.editRow);
				// Heights never go below 18 pixels; for example, a preferred height of 16 gives a
				// row of 18.
				final int preferredHeight = Math.max(18, TextAreaCellEditor.this.textArea.getPreferredSize().height);

				if (currentHeight != preferredHeight)
				{
					TextAreaCellEditor.this.editTable.setRowHeight(TextAreaCellEditor.this.editRow, preferredHeight);
					// The model gets the current text only when the height changes, so edits that
					// keep the same line count do not write the model here.
					TextAreaCellEditor.this.editTable.setValueAt(TextAreaCellEditor.this.textArea.getText(), TextAreaCellEditor.this.editRow,
							TextAreaCellEditor.this.editCol);
					TextAreaCellEditor.this.modelWritten = true;
				}
			}
		});
		this.selBg = this.textArea.getSelectionColor();
		this.selFg = this.textArea.getSelectedTextColor();
		this.normBg = this.textArea.getBackground();
		this.normFg = this.textArea.getForeground();
	}

	@Override
	public boolean stopCellEditing() {
		// The base class notifies the table, which reads getCellEditorValue; after that, the table
		// is laid out again for the new row heights.
		boolean stopped = super.stopCellEditing();
		if (this.editTable != null)
		{
			this.editTable.revalidate();
			this.editTable.repaint();
			this.editTable = null;
		}
		return stopped;
	}

	@Override
	public void cancelCellEditing() {
		if (this.editTable != null && this.modelWritten)
		{
			// Only a model value that updateHeight has already overwritten needs restoring.
			this.editTable.setValueAt(this.originalValue, this.editRow, this.editCol);
		}
		this.modelWritten = false;
		super.cancelCellEditing();
	}

	@Override
	public Object getCellEditorValue() {
		// Always a String, even when the original cell value was some other type.
		return this.textArea.getText();
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		this.editTable = table;
		this.editRow = row;
		this.editCol = column;
		// Recorded before setText, whose document events may already write the model through
		// updateHeight.
		this.originalValue = value;
		this.modelWritten = false;
		if (value == null)
		{
			this.textArea.setText("");
		} else
		{
			this.textArea.setText(value.toString());
		}
		return this.textArea;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
		// The row takes the tallest of its cells drawn by this renderer, so cells with different
		// line counts do not resize the row back and forth on every pass.
		int rowHeight = 18;
		for (int col = 0; col < table.getColumnCount(); col++)
		{
			// The cell being drawn is skipped here because its own text is measured below.
			if (col != column && table.getCellRenderer(row, col) == this)
			{
				final Object other = table.getValueAt(row, col);
				this.renderer.setText(other == null ? "" : other.toString());
				rowHeight = Math.max(rowHeight, this.renderer.getPreferredSize().height);
			}
		}
		if (value == null)
		{
			this.renderer.setText("");
		} else
		{
			this.renderer.setText(value.toString());
		}

		final int currentHeight = table.getRowHeight(row);
		final int preferredHeight = Math.max(rowHeight, this.renderer.getPreferredSize().height);

		// The height is set only when it differs, to avoid a layout pass on every repaint.
		if (currentHeight != preferredHeight)
		{
			table.setRowHeight(row, preferredHeight);
			table.revalidate();
		}
		if (hasFocus)
		{
			this.renderer.setBorder(BorderFactory.createLineBorder(Color.black, 1));
		} else
		{
			// An empty border of the same 1-pixel width keeps the text from shifting when focus
			// moves.
			this.renderer.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		}
		if (isSelected)
		{
			this.renderer.setForeground(this.selFg);
			this.renderer.setBackground(this.selBg);
		} else
		{
			this.renderer.setForeground(this.normFg);
			this.renderer.setBackground(this.normBg);
		}
		return this.renderer;
	}

}

package com.raldaro.adk.aardvark.tools.playback;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/*
 * Cell renderer for string values only; displays tooltip if value too massive to be displayed in width of the column.
 */
public class StringCellRenderer extends DefaultTableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object oval, boolean isSelected, boolean hasFocus, int row, int column) {
		// A null value is shown as "<null>". Any other non-string value is rejected.
		Object val = (oval == null ? "<null>" : oval);
		if(!(val instanceof String)) {
			throw new IllegalArgumentException("passed non-string value to string cell renderer: " + val);
		}
		JLabel lbl = (JLabel)super.getTableCellRendererComponent(table, val, isSelected, hasFocus, row, column);
		String str = (String)val;
		if(lbl.getFontMetrics(lbl.getFont()).stringWidth(str) > lbl.getWidth()) {
			lbl.setToolTipText(str);											// use the tooltip, if value not completely visible
		}
		else {
			// The renderer component is reused for every cell, so an earlier tooltip must be
			// cleared.
			lbl.setToolTipText(null);
		}
		return(lbl);
	}
	
}

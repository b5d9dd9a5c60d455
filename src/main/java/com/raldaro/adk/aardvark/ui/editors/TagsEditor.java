/*
 * Edits a monitored entity's tags as a single-column table. loadProperty fills one row per tag and
 * records them in tagList, and saveProperty refills tagList from the rows and passes it to
 * setTags. The other overrides give a 300-pixel preferred column width with no maximum, a 300 by
 * 200 preferred table size and top-aligned cell text.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMMonitoredEntity;
import com.raldaro.adk.aardvark.datamodel.DMObject;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class TagsEditor extends EditTable {

	private final List<String> tagList = new ArrayList<>();
	
	public TagsEditor() {
		super(new String[] {
					"Tag"
		});
	}

	@Override
	protected boolean isStructuralChange(int colID) {
		return true;
	}

	@Override
	public boolean isEditable(int column) {
		return true;
	}

	@Override
	protected int getColumnWidth(final int col) {
		switch (col) {
		case 0:
			return 300;
		default:
			return 50;
		}
	}

	@Override
	protected int getMaxColumnWidth(final int col) {
		switch (col) {
		case 0:
			return Integer.MAX_VALUE;
		default:
			return 50;
		}
	}
	
	@Override
	public Dimension getMaximumSize() {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}
	
	@Override
	protected int getPreferredTableHeight() {
		return 200;
	}
	
	@Override
	protected int getPreferredTableWidth() {
		return 300;
	}
	
	@Override
	protected TableCellRenderer getCellRenderer(int column) {
		// The cast expects the base renderer to be a DefaultTableCellRenderer; text is pinned to
		// the top of each cell.
		DefaultTableCellRenderer renderer = (DefaultTableCellRenderer)super.getCellRenderer(column);
		renderer.setVerticalTextPosition(SwingConstants.TOP);
		renderer.setVerticalAlignment(SwingConstants.TOP);
		return renderer;
	}
	
	private void setRowHeights() {
		// Sets the default height of 18 for all rows, then also sets it per row for JTable rows at
		// or beyond this editor's own row count.
		table.setRowHeight(18);
		for (int i=0; i<table.getRowCount(); i++) {
			if (i >= getRowCount()) {
				table.setRowHeight(i, 18);
			}
		}
		table.revalidate();
		table.repaint();
	}

	@Override
	public void loadProperty(DMObject object) {
		clear();
		tagList.clear();
		DMMonitoredEntity dmMonitoredEntity = (DMMonitoredEntity)object;
		for (String tag : dmMonitoredEntity.getTags()) {
			addRow(tag);
			tagList.add(tag);
		}
		setRowHeights();
		repaint();
	}

	@Override
	public boolean saveProperty(DMObject object) {
		super.finish();
		tagList.clear();
		DMMonitoredEntity dmMonitoredEntity = (DMMonitoredEntity)object;
		for (int i=0; i<getRowCount(); i++) {
			Object[] rowData = getRowData(i);
			// Each cell is expected to be non-null, since toString() is called on it.
			tagList.add(rowData[0].toString());
		}
		dmMonitoredEntity.setTags(tagList);
		// Returns true whatever the rows hold.
		return true;
	}

}

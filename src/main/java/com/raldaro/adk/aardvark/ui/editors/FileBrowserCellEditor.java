/*
 * Edits a path in a table cell through a JFileChooser opened from an ellipsis button. The filter
 * constructor lets the user pick a single file; the no-argument constructor lets the user pick
 * only directories. The chosen path is returned as an absolute path, and any result other than
 * approval counts as cancelled.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.ui.swing.Dialogs;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class FileBrowserCellEditor extends EllipsisCellEditor
{
	protected JFileChooser chooser = new JFileChooser();
	protected boolean accept;
	
	public FileBrowserCellEditor(FileFilter filter)
	{
		chooser.setFileView(Dialogs.FILE_VIEW);
		chooser.setFileFilter(filter);
		chooser.setMultiSelectionEnabled(false);
	}
	
	public FileBrowserCellEditor()
	{
		chooser.setFileView(Dialogs.FILE_VIEW);
		chooser.setMultiSelectionEnabled(false);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	}
	
	protected void showPopupDialog(Object value)
	{
		if (value != null) {
			// Pre-selects the cell's current path, so the chooser opens at the existing file or
			// directory.
			chooser.setSelectedFile(new File(value.toString()));
		}
		// showOpenDialog is modal; accept stays false for Cancel, closing the window or an error,
		// and wasDialogCancelled reports that.
		accept = chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION;
	}
	
	protected Object getDialogValue()
	{
		return chooser.getSelectedFile().getAbsolutePath();
	}
	
	protected boolean wasDialogCancelled()
	{
		return !accept;
	}
}

/*
 * Table editor for a procedure's dependencies, with a procedure-name column and a
 * recency-in-seconds column. Names come from dropping a data-model procedure onto the table or
 * from a popup listing every package and its procedures. A procedure in the same package as the
 * edited one is stored by its bare name; otherwise it gets a "package$" prefix. loadProperty
 * records that package, so it has to run before drops or choices to get correct names. Every edit
 * is reported to the change listener as structural.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMDependency;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DMProcedure;
import com.raldaro.adk.aardvark.datamodel.DMQuery;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.dnd.TransferableDMObject;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.aardvark.ui.swing.PopupItemChooser;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;

public class DataDependencyEditor extends StringTableEditor {

    private final DataModel dataModel;
    
    /**
     * Package of the procedure being edited; it decides whether a dependency name needs a package
     * prefix.
     */
    private String packageName;
    private TableCellEditor procedureNameCellEditor;
    private TableCellEditor recencyCellEditor;
    
    public DataDependencyEditor(DataModel dataModel) {
        // Column headings are "Procedure Name" and "Recency of Execution (seconds)", keyed "Name"
        // and "Recency".
        super("Dependency", "Dependencies", DMDependency.class, new String[] {"Procedure Name", "Recency of Execution (seconds)"}, new String[] {"Name", "Recency"}, true);
        this.dataModel = dataModel;
        // The drop target covers the whole table, so a procedure can be dropped anywhere on it.
        table.setDropTarget(new DropTarget(table, procedureDropTargetListener));
        setFirstColumnIsKey(true);
    }

    @Override
    protected TableCellEditor getCellEditor(int column) {
        // Column 0 gets the popup chooser and every other column the numeric text field; each
        // editor is created on first use and then reused.
        if(column == 0) {
            if(procedureNameCellEditor == null) {
                procedureNameCellEditor = new ProcedureChooserCellEditor();
            }
            return procedureNameCellEditor;
        }
        if(recencyCellEditor == null) {
            JTextField tmp = new JTextField(new NumericDocument(false), "", 0);
            recencyCellEditor = new DefaultCellEditor(tmp);
        }
        return recencyCellEditor;
    }

	@Override
    protected int getColumnWidth(int col) {
        return 150;
    }

	@Override
    protected int getPreferredTableWidth() {
        return 300;
    }
	
	@Override
	protected boolean isStructuralChange(int colID) {
		// Every column edit is reported as structural, whatever the column.
		return true;
	}

	// This differs from that super implementation by the fact that
	// we know anything referencing this package's procedures does
	// not have to have the package included.
    @Override
    public void loadProperty(DMObject pObject) {
		DMObject object = pObject;
        super.loadProperty(object);

        // For a query, its parent is used; after this step the object must be a DMProcedure, or
        // the cast below throws ClassCastException.
        if(object instanceof DMQuery) {
			object = object.getParent();
        }

        final String s = ((DMProcedure)object).getParent().getName();
		// The name is replaced only when it differs ignoring case, so a stored name that differs
		// only in letter case stays.
		if((packageName == null) || !packageName.equalsIgnoreCase(s)) {
			packageName = s;
	    }
	}


	protected DropTargetAdapter procedureDropTargetListener = new DropTargetAdapter() {
		@Override
        public void drop(DropTargetDropEvent dtde) {
			try {
				// A different flavor makes getTransferData throw; that is caught below and shown
				// as an error dialog.
				DMObject dmo = (DMObject)dtde.getTransferable().getTransferData(TransferableDMObject.DMOBJECT_DATA_FLAVOR);
				// Objects that are not procedures are ignored and add no row.
				if(dmo instanceof DMProcedure) {
					// E.g. with packageName "SALES", dropping procedure "Load" from package
					// "sales" adds "Load", and from package "hr" adds "hr$Load".
					if(dmo.getParent().getName().equalsIgnoreCase(packageName)) {
					    // The recency cell starts empty.
					    addRow(dmo.getName(), "");
					}
					else {
						addRow(dmo.getParent().getName()+'$'+dmo.getName(), "");
					}
					if(getChangeListener() != null) {
						getChangeListener().propertyChanged(DataDependencyEditor.this, true);
					}
				}
			}
			catch (Exception e) {
				Dialogs.showErrorDialog("Fail to accept a drop event: "+dtde, e);
			}
	    }

		@Override
        public void dragEnter(DropTargetDragEvent dtde) {
			// Only drags offering the data-model flavor are accepted, and only as a copy.
			if(dtde.isDataFlavorSupported(TransferableDMObject.DMOBJECT_DATA_FLAVOR)) {
				dtde.acceptDrag (DnDConstants.ACTION_COPY);
			}
			else {
				dtde.rejectDrag();
			}
        }

    };
	

    /**
     * Cell editor for the procedure column: a label showing the current name plus a "..." button,
     * where a click on either opens the procedure chooser.
     */
    private class ProcedureChooserCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
        
        protected JPanel clickCellEditor;
        /**
         * A table cell renderer is used as the label, so the text looks like the table's own
         * cells.
         */
        protected JLabel clickCellText = new DefaultTableCellRenderer();
        protected JButton clickCell = new JButton("...");
        protected String value;
        
        public ProcedureChooserCellEditor() {
            clickCellEditor = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[] {clickCellText, Box.createHorizontalGlue(), clickCell});
            clickCellEditor.setOpaque(false);
            // One listener on both the label and the panel, so clicking anywhere in the cell opens
            // the chooser.
            MouseListener ml = new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    doChooser();
                }
            };
            clickCellText.addMouseListener(ml);
            clickCellEditor.addMouseListener(ml);
            clickCell.addActionListener(this);
            // Zero margins let the "..." button fit the table's row height.
            clickCell.setMargin(new Insets(0, 0, 0, 0));
        }
        
        public Object getCellEditorValue() {
            return value;
        }

        public void actionPerformed(ActionEvent e) {
            if(e.getSource() == clickCell) {
                doChooser();
            }
        }
        
        protected void doChooser() {
            // Modal with no owner frame; packages are added as top-level items with their
            // procedures as children.
            PopupItemChooser chooser = new PopupItemChooser((JFrame)null, "Choose Procedure Dependency", true);
            Iterator<DMPackage> packageIt = dataModel.getAgent().getPackages().iterator();
            DMPackage pkg;
            DMProcedure proc;
            while(packageIt.hasNext()) {
                pkg = packageIt.next();
                chooser.addItem(pkg);
                Iterator<DMProcedure> procIt = pkg.getProcedures().iterator();
                while(procIt.hasNext()) {
                    proc = procIt.next();
                    chooser.addChild(pkg, proc);
                }
            }
            Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
            // Centered on screen: with a 1920-pixel screen and a 400-pixel chooser, x = (1920 -
            // 400) / 2 = 760.
            boolean chosen = chooser.chooseValue(getRootPane(), (size.width-chooser.getSize().width)/2, (size.height-chooser.getSize().height)/2);
            Object o = chooser.getSelectedValue();
            // Closing without a choice, or picking a package instead of a procedure, leaves the
            // value unchanged.
            if(chosen && o instanceof DMProcedure) {
                String s = ((DMProcedure)o).getName();
                // The prefix is added whenever the package name differs from packageName, compared
                // case-sensitively here.
                if(!((DMProcedure)o).getParent().getName().equals(packageName)) {
					s = ((DMProcedure)o).getParent().getName()+'$'+s;
                }
                // Only a name that differs ignoring case replaces the value and notifies the
                // listener.
                if(s != null && !s.equalsIgnoreCase(value)) {
                    value = s;
					if(getChangeListener() != null) {
						getChangeListener().propertyChanged(DataDependencyEditor.this, true);
					}

                }
            }
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            if(value == null) {
                this.value = null;
            }
            else {
                // The incoming cell value is copied as text into the field and shown in the label.
                this.value = value.toString();
            }
			clickCellText.setText(this.value);
            return clickCellEditor;
        }
        
    }
}

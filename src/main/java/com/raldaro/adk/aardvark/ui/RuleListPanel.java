/*
 * Shows the rules of one package as a read-only table, with buttons to add, edit, remove and dump
 * them. loadChildren clears the model and refills it, inserting each rule's row in
 * case-insensitive order of short text, then appends the rule count to the title. Column 0 of
 * every row holds the DMRule itself, which the selection, edit and remove code read back to find
 * the object to act on. Selection changes enable the buttons through valueChanged. actionPerformed
 * routes each button to the create or delete action, the property sheet, or a CSV write into the
 * log directory.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DMProcedure;
import com.raldaro.adk.aardvark.datamodel.DMRule;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.actions.ActionFinder;
import com.raldaro.adk.aardvark.ui.editors.PropertySheetFactory;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.DMTableCellRenderer;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.aardvark.ui.swing.UIConstants;
import com.raldaro.adk.runtime.rule.RuleType;
import com.raldaro.adk.util.log.AgentLogManager;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class RuleListPanel extends WorkAreaPanel implements ListSelectionListener, ActionListener
{
    /**
     * Must equal both the length of each row array built in loadChildren and the number of columns
     * added in initUI; loadChildren throws if a row has any other length.
     */
    private final static int NUMBER_OF_COLUMNS_IN_MODEL = 13;
    /**
     * Pixel width of each boolean column, also used as its maximum so these columns never widen.
     */
    private final static int CHECK_COL_WIDTH = 65;

    private DataModel dataModel;
    private WorkArea workArea;
    private DMPackage parentPkg;
    private Action creator, deletor;
    /**
     * Together with armedCol, selects the one cell the check renderer draws with an offset border;
     * -1 matches no row or column, so by default no cell is offset.
     */
    private int armedRow = -1;
    private int armedCol = -1;
    /**
     * Kept without the count so that each loadChildren call can append the current count rather
     * than stacking counts onto the old text.
     */
    private String baseTitleText;

    private final JTable tblRules = new JTable();

    /**
     * Starts with no rows and 13 columns; loadChildren fills it with one row per rule.
     */
    private final DefaultTableModel tableModel =
        new DefaultTableModel(0, NUMBER_OF_COLUMNS_IN_MODEL)
            {
				@Override
				public boolean isCellEditable(int row, int col)
                {
                    // No cell can be edited in place; rules are changed through the Edit button's
                    // property sheet.
                    return false;
                }
            };

    /** Buttons **/
    private final JButton btnAdd = new JButton("Add");
    private final JButton btnRemove = new JButton("Remove");
    private final JButton btnEdit = new JButton("Edit");
    private final JButton btnDump = new JButton("Dump To File");

    private JLabel lblTitle;

    /**
     * Prepares the create and delete actions with their context values before building the UI; the
     * delete action gets its target object only when a row is removed.
     */
    public RuleListPanel(WorkArea wa, DataModel dm, DMPackage pkg)
    {
        workArea = wa;
        dataModel = dm;
        this.parentPkg = pkg;

        // Creates new DMRule children of this panel's package.
        creator =
            new ActionFinder.ChildCreateAction(DMRule.class, parentPkg);
        creator.putValue("WorkArea", workArea);
        creator.putValue("DataModel", dataModel);
        creator.putValue("DMObject", parentPkg);

        // Its DMObject value is set row by row in actionPerformed before each deletion.
        deletor = new ActionFinder.DeleteAction();
        deletor.putValue("WorkArea", workArea);
        deletor.putValue("DataModel", dataModel);

        initUI();
    }

    /**
     * Reports that this panel does not ask for focus.
     */
    @Override public boolean shouldRequestFocus()
    {
        return false;
    }

    private void initUI()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(UIConstants.DEFAULT_PANEL_PADDING);     
        baseTitleText = "Rules contained in the package " + parentPkg.getName() + ":";
        lblTitle = new JLabel(baseTitleText);

        add(SwingUtils.makePanel(BoxLayout.X_AXIS, lblTitle,
            Box.createHorizontalGlue()));
        add(Box.createVerticalStrut(5));

        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.add(new JScrollPane(tblRules));
        add(p);
        add(Box.createVerticalStrut(5));

        // Button panel
        p = SwingUtils.makePanel(BoxLayout.X_AXIS, btnAdd,
            Box.createHorizontalStrut(5), btnEdit, Box.createHorizontalStrut(5),
            btnRemove, Box.createHorizontalStrut(5), btnDump, Box.createHorizontalGlue());
        // Caps the button row at 22 pixels high while letting it stretch sideways; setting the
        // preferred size to the same value keeps BoxLayout from giving it extra height.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
        p.setPreferredSize(p.getMaximumSize());
        add(p);
        add(Box.createVerticalStrut(5));

        // Each column takes the next model index, so header order matches the order of values in a
        // row: for example index 9, headed "Threshold", shows the expression chosen in
        // loadChildren.
        int column = 0;
        DefaultTableColumnModel tcm = new DefaultTableColumnModel();
        // Column 0 shows the DMRule object through DMTableCellRenderer rather than as plain text.
        TableColumn col = new TableColumn(column++);
        col.setHeaderValue("Rule");
        col.setPreferredWidth(120);
        col.setCellRenderer(new DMTableCellRenderer());
        col.setResizable(true);
        tcm.addColumn(col);
        addTextColumn(tcm, column++, "Display Name", 60);
        addTextColumn(tcm, column++, "Type", 40);
        addCheckedColumn(tcm, column++, "Enabled");
        // The <br> splits the heading over two lines because addCheckedColumn wraps the heading in
        // html.
        addCheckedColumn(tcm, column++, "Always<br>Enabled");
        addCheckedColumn(tcm, column++, "Event<br>Alarm");
        addCheckedColumn(tcm, column++, "Requires<br>Ack");
        addCheckedColumn(tcm, column++, "Internal");
        addTextColumn(tcm, column++, "Trigger<br>Procedure", 60);
        addTextColumn(tcm, column++, "Threshold", 90);
        addCheckedColumn(tcm, column++, "Keyed");
        addTextColumn(tcm, column++, "Key", 50);
        addTextColumn(tcm, column++, "Guard<br>Expression", 120);

        // Popup entry that writes the table to rules.csv on a new thread, reading cells through
        // the table view.
        final PopupMenu popup = new PopupMenu("Options");
        MenuItem mnuLogging = new MenuItem("Dump as .csv");
        mnuLogging.addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		
        		new Thread(new Runnable() {
					
					public void run() {
		        		try {
			        		// Overwrites rules.csv in the log directory, writing each cell
			        		// followed by a comma and ending each row with CRLF.
			        		FileWriter fw = new FileWriter(new File(AgentLogManager.getLogDir(), "rules.csv"));
			        		for (int rowPos = 0; rowPos < tblRules.getRowCount(); rowPos++) {
			        			for (int colPos = 0; colPos < tblRules.getColumnCount(); colPos++) {
			        				fw.write(tblRules.getValueAt(rowPos, colPos).toString() + ",");
			        			}
			        			fw.write("\r\n");
			        			
			        		}
			        		fw.close();
		        		} catch (IOException e) {
		        			// We should warn the user
		        		}
					}
				}).start();
        	}
        });
        popup.add(mnuLogging);
        // Attaches the popup menu to the table component.
        tblRules.add(popup);
        tblRules.setColumnModel(tcm);
        // Must be off before setModel is called below; otherwise JTable would replace this
        // hand-built column model with default columns and headers.
        tblRules.setAutoCreateColumnsFromModel(false);
        // These three settings make clicks select whole rows only.
        tblRules.setCellSelectionEnabled(false);
        tblRules.setColumnSelectionAllowed(false);
        tblRules.setRowSelectionAllowed(true);

        ((JComponent) tblRules.getTableHeader().getDefaultRenderer())
            .setPreferredSize(new Dimension(0, 36));

        tblRules.setModel(tableModel);
        // Each selection change calls valueChanged, which enables or disables Edit and Remove.
        tblRules.getSelectionModel().addListSelectionListener(this);

        // Add is disabled on a read-only package; Edit and Remove stay disabled until valueChanged
        // sees a suitable selection.
        btnAdd.setEnabled(!parentPkg.isReadOnly());
        btnEdit.setEnabled(false);
        btnRemove.setEnabled(false);
        btnDump.setEnabled(true);

        btnAdd.addActionListener(this);
        btnEdit.addActionListener(this);
        btnRemove.addActionListener(this);
        btnDump.addActionListener(this);

        // Mouse clicked behaviour
        tblRules.addMouseListener(new MouseAdapter()
            {
            	@Override
                public void mouseReleased(MouseEvent e)
                {
                }

            	@Override
                public void mouseClicked(MouseEvent e)
                {
                    // Turns the click position into the table row and column under the pointer.
                    int row = tblRules.rowAtPoint(new Point(e.getX(), e.getY()));
                    int col =
                        tblRules.columnAtPoint(new Point(e.getX(), e.getY()));


                    // Replaces any existing selection with just the clicked row.
                    tblRules.setRowSelectionInterval(row, row);
                    if (tblRules.getSelectedRowCount() <= 0)
                    {
                        return;
                    }

                    // no inline editing atm.
                    if (e.getClickCount() == 2 && col == 0)
                    {
                        btnEdit.doClick();
                    }
                }

            	@Override
                public void mousePressed(MouseEvent e)
                {
                }
            });
    }

    /**
     * Adds a fixed-width boolean column with a centred html heading, drawn by the tick/cross
     * renderer.
     */
    private void addCheckedColumn(TableColumnModel tcm, int columnNumber, String heading)
    {
        TableColumn col = new TableColumn(columnNumber);
        col.setHeaderValue("<html><center>" + heading + "</center></html>");
        col.setPreferredWidth(CHECK_COL_WIDTH);
        col.setWidth(CHECK_COL_WIDTH);
        col.setMaxWidth(CHECK_COL_WIDTH);
        col.setCellRenderer(checkCellRenderer);
        col.setResizable(true);
        tcm.addColumn(col);
    }
    
    /**
     * Adds a text column that uses the default renderer, with the given width as both its
     * preferred and current width.
     */
    private void addTextColumn(TableColumnModel tcm, int columnNumber, String heading, int width)
    {
        TableColumn col = new TableColumn(columnNumber);
        col.setHeaderValue("<html><center>" + heading + "</center></html>");
        col.setPreferredWidth(width);
        col.setWidth(width);
        col.setResizable(true);
        tcm.addColumn(col);
    }
    
    @Override
    public void loadChildren()
    {
        // Clears the old rows so that reloading does not duplicate them.
        tableModel.setRowCount(0);

        for (DMRule rule : parentPkg.getRules())
        {
            // Stays blank when the rule has no trigger path or the package finds no procedure for
            // it; the procedure found is also used for the Key column.
            String triggerProcedureName = "";
            DMProcedure procedure = null;
            if (rule.getTriggerProcedurePath() != null)
            {
                procedure =
                    parentPkg.findProcedure(rule.getTriggerProcedurePath());
                if (procedure != null)
                {
                    triggerProcedureName = procedure.getName();
                }
            }

            String expression = "";
            // BOOLEAN rules show their boolean expression in the Threshold column; all other types
            // show their threshold expression there.
            if (rule.getType() == RuleType.BOOLEAN)
            {
                expression = rule.getBooleanExpression();
            }
            else
            {
                expression = rule.getThresholdExpression();
            }

            // The values are in column-index order: 0 rule, 1 display name, 2 type, 3–7 flags, 8
            // trigger procedure, 9 expression, 10 keyed, 11 key, 12 guard.
            Object[] row =
                { rule, rule.getDisplayName(), rule.getRuleType().toString(),
                  rule.getEnabled(), rule.getAlwaysEnabled(),
                  rule.isEventAlarm(), rule.isRequiringAcknowledgement(),
                  rule.getInternal(), triggerProcedureName, expression,
                  rule.getKeyed(), getKey(rule.getKeyed(), procedure),
                  rule.getGuardExpression() };

            if (row.length != NUMBER_OF_COLUMNS_IN_MODEL)
            {
                throw new IllegalStateException(
                    "Must put data for 13 values into each row in the model");
            }

            // insert row in sorted order
            boolean added = false;
            // Linear insertion: the new row goes before the first existing row whose short text
            // sorts after it, ignoring case, and equal texts go after existing ones. For example,
            // with rows "alpha" and "Gamma", a new "beta" compares greater than "alpha" and less
            // than "Gamma", so it is inserted at index 1.
            for (int i = 0; i < tableModel.getRowCount(); i++)
            {
                DMRule comp = (DMRule) tableModel.getValueAt(i, 0);
                if (String.CASE_INSENSITIVE_ORDER.compare(rule.getShortText(),
                    comp.getShortText()) < 0)
                {
                    added = true;
                    tableModel.insertRow(i, row);
                    break;
                }
            }

            // otherwise just add to the end
            if (!added)
            {
                tableModel.addRow(row);
            }
        }
        // Shows the row count after the prefix, for example "Rules contained in the package X: 3".
        lblTitle.setText(baseTitleText + " " + tableModel.getRowCount());
    }

    /**
     * Returns the trigger procedure's key column name for a keyed rule, and an empty string when
     * the rule is not keyed or has no procedure.
     */
    private Object getKey(boolean isKeyed, DMProcedure procedure)
    {
        if (isKeyed)
        {
            if (procedure == null)
            {
                return "";
            }
            return procedure.getKeyColumnName();
        }
        return "";
    }

    public void valueChanged(ListSelectionEvent e)
    {
        int[] selIds = tblRules.getSelectedRows();

        // Edit needs exactly one selected row.
        btnEdit.setEnabled(selIds != null && selIds.length == 1);

        boolean readOnly = false;
        if (selIds != null && selIds.length > 0)
        {
            for (int i = 0; i < selIds.length; i++)
            {
                // Any read-only rule in the selection marks the whole selection read-only, which
                // keeps Remove disabled.
                readOnly =
                    readOnly
                        || ((DMObject) tblRules.getValueAt(selIds[i], 0)).isReadOnly();
            }
        }
        btnRemove.setEnabled(selIds != null && selIds.length > 0 && !readOnly);
    }

    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == btnAdd)
        {
            // Runs the create action with a null event; it works from the values put on it in the
            // constructor.
            creator.actionPerformed(null);
        }
        else if (e.getSource() == btnEdit)
        {
            // Edit works on exactly one row; any other selection count does nothing.
            if (tblRules.getSelectedRowCount() != 1)
            {
                return;
            }

            DMObject selection =
                (DMObject) tblRules.getValueAt(tblRules.getSelectedRow(), 0);
            // Opens the property sheet for the rule stored in column 0 of the selected row.
            PropertySheetFactory.showPropertySheet(workArea, dataModel, selection);
        }
        else if (e.getSource() == btnRemove)
        {
            if (tblRules.getSelectedRowCount() <= 0)
            {
                return;
            }

            int[] selection = tblRules.getSelectedRows();
            Object selValue = null;
            // Walks the ascending selected indices from last to first so that each removal leaves
            // the lower indices still valid. With rows 1 and 3 selected, row 3 goes first, then
            // row 1; going upwards, removing row 1 would move the old row 4 into index 3 and
            // remove it instead.
            for (int i = selection.length - 1; i >= 0; i--)
            {
                selValue = tblRules.getValueAt(selection[i], 0);

                // Points the shared delete action at this row's object before running it.
                deletor.putValue("DMObject", selValue);
                deletor.actionPerformed(null);

                // update GUI
                tableModel.removeRow(selection[i]);
            }
        }
        else if (e.getSource() == btnDump)
        {
        	try 
	    	{
	    		// Writes the same comma-per-cell, CRLF-per-row format as the popup, but reads all
	    		// 13 model columns on the calling thread; String.valueOf turns a null cell into
	    		// "null".
	    		FileWriter fw = new FileWriter(new File(AgentLogManager.getLogDir(), "rules.csv"));
	    		for (int rowPos = 0; rowPos < tblRules.getModel().getRowCount(); rowPos++)
	    		{
	    			for (int colPos = 0; colPos < tblRules.getModel().getColumnCount(); colPos++)
	    			{
	    				fw.write(String.valueOf(tblRules.getModel().getValueAt(rowPos, colPos)) + ",");
	    			}
	    			fw.write("\r\n");
	    			
	    		}
	    		fw.close();
	    	}
	    	catch (IOException ioe)
	    	{
	    		// we should warn the user here
	    	}
	    }
    }

    /**
     * Custom {@link TableCellRenderer} that puts a tick or cross in the cell.
     */
    private final TableCellRenderer checkCellRenderer =
        new TableCellRenderer()
            {
        		// Uses a label cell for rendering of tick / cross images
        	    protected JLabel tick = new JLabel();
        	    
        	    {
        	    	// Centres the icon and makes the label opaque so that the background colours
        	    	// set below are painted.
        	    	tick.setVerticalAlignment(SwingConstants.CENTER);
        	    	tick.setHorizontalAlignment(SwingConstants.CENTER);
        	    	tick.setOpaque(true);
        	    }
        	    
                public Component getTableCellRendererComponent(
                        JTable table, Object value, boolean isSelected,
                        boolean hasFocus, int row, int column) {

                    // Matches the table's selected or normal background so that the cell blends
                    // with its row.
                    if (isSelected)
                    {	
                    	tick.setBackground(table.getSelectionBackground());
                    }
                    else
                    {
                    	tick.setBackground(table.getBackground());
                    }
                	
                    // The armed cell gets a 3-pixel top and left empty border, which shifts its
                    // icon down and to the right.
                    if (row == armedRow && column == armedCol)
                	{
                		tick.setBorder(BorderFactory.createEmptyBorder(3, 3, 0, 0));
                	}
                	else
                	{
                		tick.setBorder(null);
                	}
                	
                	// A true value shows a tick and a false value shows a cross.
                	if (value instanceof Boolean)
                	{
                		if (((Boolean)value).booleanValue())
                		{
                			tick.setIcon(ImageFinder.getImage("tick_18.gif"));
                		}
                		else
                		{
                			tick.setIcon(ImageFinder.getImage("crossed_18.gif"));
                		}
                	}
                	
                    // Returns the same label for every checked cell; the table paints it once per
                    // cell.
                    return tick;
                }
            };
}

/*
 * Builds a new procedure inside a package by having the agent run a command and then turning the
 * returned dataset into column definitions. The constructor lays out two tabs. Execute validates
 * the inputs, fills the shared query and procedure, sends an ARBITRARY_PROCEDURE request,
 * registers this dialog as a message listener and shows a waiting dialog. processMessage takes an
 * error response or the dataset whose SequenceNumber matches the stored request id, stops waiting,
 * guesses a data type per column and loads the Columns tab, which enables Create. The nested
 * replace dialog can retype columns by regular expression, and Create adds one column per table
 * row to the query before adding the procedure to the package.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.aardvark.ConnectManager;
import com.raldaro.adk.aardvark.datamodel.DMConnection;
import com.raldaro.adk.aardvark.datamodel.DMMonitoredEntity;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DMProcedure;
import com.raldaro.adk.aardvark.datamodel.DMQuery;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.datamodel.DataModelException;
import com.raldaro.adk.aardvark.datamodel.ValidationException;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.aardvark.ui.swing.DMListCellRenderer;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.aardvark.ui.swing.EnhancedBox;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.comm.CommsException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageListener;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.comm.client.StopDispatchingException;
import com.raldaro.adk.constants.GeneralConstants;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.xml.XMLHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.BevelBorder;
import javax.swing.table.TableCellEditor;

import org.jdom.Element;

/**
 * Acts as a message listener only between sending a request in executeProcedure and the call to
 * stopWaiting, which removes it from the connection again.
 */
public class ProcedureCreator extends JDialog implements MessageListener
{
    /**
     * Shared width for the field panels and the command area, so the inputs on the Command tab
     * line up.
     */
    private static final int FIELD_WIDTH = 600;

    private JTextField procedureNameField = new JTextField();
    private JComboBox<Object> connectionCombo = new JComboBox<Object>();
    private JComboBox<Object> meCombo = new JComboBox<Object>();
    private JTextArea commandArea = new JTextArea(10, 100);
    private DMPackage dmPackage;
    /**
     * SequenceNumber property read from the last sent request; processMessage accepts a dataset
     * only when its SequenceNumber equals this value, and it stays null until a request has been
     * sent on a live connection.
     */
    private String requestId;
    private WorkArea workArea;
    /**
     * The query and procedure are created once per dialog and reused by every Execute, which
     * overwrites the name, connection and command text each time.
     */
    private DMQuery dmQuery = new DMQuery();
    private DMProcedure dmProcedure = new DMProcedure();
    /**
     * Keyed by column name exactly as the agent listed it; cleared before each request, and its
     * emptiness after parsing decides whether the result is reported as having no columns.
     */
    private Map<String, ColumnDefinition> columnDefinitionMap = new HashMap<String, ColumnDefinition>();

    private ColumnEditor columnEditor = new ColumnEditor();
    private JTabbedPane tabbedPane;
    private JButton createButton;
    private DataModel dataModel;

    /**
     * The DMObject is cast to DMPackage, so this dialog only works on packages; the constructor
     * also shows the dialog, which is modeless, so it returns right after display.
     */
    public ProcedureCreator(WorkArea workArea, DataModel dataModel, DMObject dmObject)
    {
        super(workArea.getDialogParent(), "Create procedure by execution");
        this.workArea = workArea;
        this.dataModel = dataModel;
        this.dmPackage = (DMPackage) dmObject;

        // The procedure is parented to the package and given its query before the monitored-entity
        // model is built, since that model is created from both objects.
        dmProcedure.setParent(dmPackage);
        dmProcedure.addQuery(dmQuery);

        // The query inherits the package's technology.
        dmQuery.setTechnology(dmPackage.getTechnology());

        meCombo.setModel(PSQuery.createCompatibileMEsModel(dataModel, dmProcedure, dmQuery));
        meCombo.setRenderer(new DMListCellRenderer());

        JPanel commandPanel = new JPanel();
        JPanel columnPanel = new JPanel();

        tabbedPane = new JTabbedPane();
        tabbedPane.addTab("Command", commandPanel);
        tabbedPane.addTab("Columns", columnPanel);

        getContentPane().add(tabbedPane);

        // - - - - - - - First tab, the command - - - - - - - -

        commandPanel.setLayout(new BorderLayout());

        JButton executeButton = new JButton("Execute");
        executeButton.setMnemonic('x');

        JButton executeCancelButton = new JButton("Cancel");
        executeCancelButton.setMnemonic('a');

        DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<Object>();
        // The first two entries are fixed and come before the sorted connection names. The blank
        // first entry, selected at the start, means no connection has been chosen yet.
        model.addElement("");
        model.addElement("<No Connection>");
        // Names are sorted with String's natural, case-sensitive order, so for "beta", "alpha" and
        // "Alpha" the combo shows "Alpha", "alpha", "beta" after the two fixed entries.
        List<String> sortedNames = new ArrayList<String>();
        for (DMConnection conn : dmPackage.getConnections())
            sortedNames.add(conn.getName());
        Collections.sort(sortedNames);
        for (String name : sortedNames)
            model.addElement(name);
        connectionCombo.setModel(model);

        EnhancedBox executionBox = new EnhancedBox(BoxLayout.Y_AXIS);
        executionBox.addVerticalStrut(5);
        executionBox.addFieldPanel("Procedure name:", 100, procedureNameField, FIELD_WIDTH);
        executionBox.addVerticalStrut(5);
        executionBox.addFieldPanel("Connection to use:", 100, connectionCombo, FIELD_WIDTH);
        executionBox.addVerticalStrut(5);

        EnhancedBox commandBox = new EnhancedBox(BoxLayout.X_AXIS);
        commandBox.addRigidArea(SwingUtils.DIM_5);
        commandBox.add(new JLabel("Command:"), 100, 25);
        commandBox.addRigidArea(SwingUtils.DIM_5);
        commandBox.add(commandArea, FIELD_WIDTH, 300, FIELD_WIDTH, 300, FIELD_WIDTH, 300);
        // The command area takes the text field's font so typed commands look like the other
        // inputs.
        commandArea.setFont(procedureNameField.getFont());
        commandArea.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
        commandBox.addRigidArea(SwingUtils.DIM_5);

        executionBox.add(commandBox);

        executionBox.addVerticalStrut(5);
        executionBox.addFieldPanel("Monitored entity:", 100, meCombo, FIELD_WIDTH);
        executionBox.addVerticalStrut(5);
        executionBox.addButtonPanel(5, executeButton, executeCancelButton);
        executionBox.addVerticalStrut(5);

        commandPanel.add(executionBox, BorderLayout.CENTER);

        // and the event handling for the command tab

        executeButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent pE)
            {
                executeProcedure();
            }
        });
        // Cancel only hides the dialog; the waiting state and listener are handled separately by
        // stopWaiting.
        executeCancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent pE)
            {
                setVisible(false);
            }
        });

        // - - - - - - - Second tab, the columns - - - - - - - -

        createButton = new JButton("Create");
        // Create starts disabled; processMessage enables it only after a dataset yields at least
        // one column, and executeProcedure disables it again before every new request.
        createButton.setMnemonic('r');
        createButton.setEnabled(false);

        JButton columnCancelButton = new JButton("Cancel");
        columnCancelButton.setMnemonic('a');

        JButton replaceButton = new JButton("Replace");
        replaceButton.setMnemonic('e');

        columnPanel.setLayout(new BorderLayout());

        EnhancedBox columnBox = new EnhancedBox(BoxLayout.Y_AXIS);
        columnBox.addVerticalStrut(5);
        EnhancedBox tableBox = new EnhancedBox(BoxLayout.X_AXIS);
        tableBox.addHorizontalStrut(5);

        tableBox.add(columnEditor);

        tableBox.addHorizontalStrut(5);
        columnBox.add(tableBox);

        columnBox.addVerticalStrut(5);
        columnBox.addButtonPanel(5, createButton, replaceButton, columnCancelButton);
        columnBox.addVerticalStrut(5);
        columnPanel.add(columnBox, BorderLayout.CENTER);

        // and columns tab event handling

        createButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent pE)
            {
                createProcedure();
            }
        });

        // The replace dialog is modal and shows itself from its own constructor, so no reference
        // to it is kept.
        replaceButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent pE)
            {
                new ReplaceDialog();
            }
        });

        columnCancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent pE)
            {
                setVisible(false);
            }
        });

        // and finally showing the dialog

        setMinimumSize(new Dimension(750, 500));
        setMaximumSize(new Dimension(750, 500));
        setSize(new Dimension(750, 500));
        validate();
        SwingUtils.mapEscToDispose(this);
        SwingUtils.centreDialog(this);
        // Focus is requested after showing, because a component can only take focus once its
        // window is visible.
        setVisible(true);
        procedureNameField.requestFocusInWindow();
    }

    /**
     * Replaces the data type of several columns. The columns are found by using
     * regular expression matching.
     */
    private class ReplaceDialog extends JDialog
    {
        private JTextField searchField;
        private JButton replaceButton;
        /**
         * Its first entry is null, meaning no type chosen yet; checkButtonAllowed relies on that
         * position.
         */
        private JComboBox<DataType> dataTypeCombo;

        public ReplaceDialog()
        {
            // Modal, so setVisible(true) at the end of this constructor blocks until the dialog is
            // hidden or disposed.
            super(ProcedureCreator.this, "Replace data type", true);
            getContentPane().setLayout(new BorderLayout());

            EnhancedBox box = new EnhancedBox(BoxLayout.Y_AXIS);
            searchField = new JTextField();
            // Each released key rechecks whether Replace may be enabled.
            searchField.addKeyListener(new KeyAdapter()
            {
                public void keyReleased(KeyEvent keyEvent)
                {
                    checkButtonAllowed();
                }
            });
            box.addFieldPanel("Name matching :", 90, searchField, 150);
            box.addVerticalStrut(5);
            getContentPane().add(box, BorderLayout.CENTER);

            // The type list is shifted one place to put null at index 0; with five non-obsolete
            // types the array has six entries and index 0 is the empty choice.
            DataType[] dataTypes = DataType.getNonObsoleteDataTypes();
            DataType[] dataTypesPlus = new DataType[dataTypes.length + 1];
            for (int dti = 0; dti < dataTypes.length; dti++)
                dataTypesPlus[dti + 1] = dataTypes[dti];
            dataTypesPlus[0] = null;

            dataTypeCombo = new JComboBox<DataType>(dataTypesPlus);
            dataTypeCombo.addItemListener(new ItemListener()
            {
                public void itemStateChanged(ItemEvent pE)
                {
                    checkButtonAllowed();
                }
            });
            box.addFieldPanel("Data type :", 90, dataTypeCombo, 150);

            box.addVerticalStrut(5);
            replaceButton = new JButton("Replace");
            replaceButton.setMnemonic('e');
            replaceButton.setEnabled(false);
            replaceButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent pE)
                {
                    doReplaceDataType();
                }
            });
            JButton cancelButton = new JButton("Cancel");
            cancelButton.setMnemonic('a');
            cancelButton.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent pE)
                {
                    setVisible(false);
                }
            });
            box.addButtonPanel(5, replaceButton, cancelButton);
            box.addVerticalStrut(5);

            SwingUtils.mapEscToDispose(this);
            pack();
            SwingUtils.centreDialog(ProcedureCreator.this, this);
            setVisible(true);
        }

        /**
         * Replace is allowed only with a non-empty pattern and a real data type, which is any
         * index above the null entry at 0.
         */
        private void checkButtonAllowed()
        {
            replaceButton.setEnabled(searchField.getText().length() > 0 && dataTypeCombo.getSelectedIndex() > 0);
        }

        /**
         * Uses matches(), so the pattern must cover the whole column name: "ID" matches a column
         * named ID but not USER_ID, while ".*ID" matches both.
         */
        protected void doReplaceDataType()
        {
            Pattern pattern = null;
            try
            {
                pattern = Pattern.compile(searchField.getText());
            }
            catch (PatternSyntaxException patternSyntaxException)
            {
                Dialogs.showErrorDialog("Invalid regular expression");
                return;
            }

            // Second guard on the type, since the button state depends on listeners firing.
            if (dataTypeCombo.getSelectedItem() == null)
            {
                Dialogs.showErrorDialog("A data type must be selected");
                return;
            }

            for (int row = 0; row < columnEditor.getRowCount(); row++)
            {
                Object[] rowdata = columnEditor.getRowData(row);
                // Column 0 of each row holds the name and column 1 the data type; only the type is
                // overwritten before the row is written back.
                String name = rowdata[0].toString();
                if (pattern.matcher(name).matches())
                {
                    rowdata[1] = dataTypeCombo.getSelectedItem();
                    columnEditor.replaceRow(row, rowdata);
                }
            }
            // Hiding the dialog releases the modal wait in its constructor.
            setVisible(false);
        }
    }

    /**
     * Editor of columns on the second tab.
     */
    private static class ColumnEditor extends EditTable
    {
        private TableCellEditor nameEditor = new EditTable.StringCellEditor(new TextEditor.IdentifierDocument());
        /**
         * Offers the non-obsolete data types without a null entry, so an edited cell always holds
         * a real type.
         */
        private TableCellEditor dataTypeEditor = new ListComboCellEditor<DataType>(DataType.getNonObsoleteDataTypes());

        public ColumnEditor()
        {
            super(false, new String[]{"Name", "Data Type", "Data"}, true);
            setColumnResizable(0);
            setColumnResizable(1);
            setColumnResizable(2);
            resetColumnModel();
        }

        /**
         * An unbounded maximum size lets the surrounding box layout stretch the table over the
         * whole tab.
         */
        public Dimension getMaximumSize()
        {
            return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        /**
         * Prefers a height of ten rows.
         */
        protected int getPreferredTableHeight()
        {
            return table.getRowHeight() * 10;
        }

        /**
         * Minimum widths per column: 100 for the name, 70 for the data type and 200 for the sample
         * data.
         */
        protected int getMinColumnWidth(int col)
        {
            switch (col)
            {
                case 0:
                    return 100; // Name
                case 1:
                    return 70; // Data Type
                case 2:
                    return 200; // Data
                default:
                    return super.getMaxColumnWidth(col);
            }
        }

        protected int getMaxColumnWidth(int col)
        {
            switch (col)
            {
                case 0:
                    return 250; // Name
                case 1:
                    return 100; // Data Type
                case 2:
                    return 700; // Data
                default:
                    return super.getMaxColumnWidth(col);
            }
        }

        /**
         * The name column keeps the inherited width while the type and data columns start at their
         * maximums of 100 and 700.
         */
        protected int getColumnWidth(int col)
        {
            switch (col)
            {
                case 0:
                    return super.getColumnWidth(col);
                default:
                    return getMaxColumnWidth(col);
            }
        }

        /**
         * Only column 1, the data type, is editable, so names and sample data can't be changed in
         * the table.
         */
        public boolean isEditable(int row, int col)
        {
            return col == 1;
        }

        protected TableCellEditor getCellEditor(int column)
        {
            switch (column)
            {
                case 0:
                    return nameEditor;
                case 1:
                    return dataTypeEditor;
                default:
                    return super.getCellEditor(column);
            }
        }

        protected int getMinimumMoveableRow()
        {
            return 9999;
        }

        /**
         * Rows keep the order given by addData.
         */
        protected boolean isReorderingAllowed()
        {
            return false;
        }

        /**
         * The table is not bound to a DMObject; its rows come only from addData and are read back
         * by row in createProcedure and the replace dialog.
         */
        public void loadProperty(DMObject pObject)
        {
        }

        public boolean saveProperty(DMObject pObject)
        {
            return false;
        }

        /**
         * Clears earlier rows first and adds rows in list order, so the sorted list from
         * processMessage gives name-ordered rows; the third cell is the sample text, not the raw
         * values.
         */
        public void addData(List<ColumnDefinition> columnDefinitions)
        {
            clear();
            for (ColumnDefinition columnDefinition : columnDefinitions)
            {
                addRow(columnDefinition.getColumnName(), columnDefinition.getDataType(), columnDefinition.getSampleData());
            }
        }
    }

    /*
     * Sends the command to the agent for execution and waits for the results.
     */

    protected void executeProcedure()
    {
        // Checks run in this order: name, name validation, connection, command, monitored entity;
        // the first failure shows an error and returns without sending.
        String procedureName = procedureNameField.getText();
        if (procedureName.length() == 0)
        {
            Dialogs.showErrorDialog(this, "A procedure name must be entered", "Error");
            return;
        }

        try
        {
            // The name is stored on the procedure before the remaining checks, so a later failed
            // check still leaves the new name on dmProcedure.
            dmProcedure.setName(procedureName);
        }
        catch (ValidationException exception)
        {
            Dialogs.showErrorDialog(this, "Procedure name validation failed : " + exception, "Error");
            return;
        }

        // Index 0 is the blank entry, which counts as no connection chosen.
        if (connectionCombo.getSelectedItem() == null || connectionCombo.getSelectedIndex() == 0)
        {
            Dialogs.showErrorDialog(this, "A connection must be selected", "Error");
            return;
        }
        if (commandArea.getText().trim().length() == 0)
        {
            Dialogs.showErrorDialog(this, "A command must be entered", "Error");
            return;
        }
        if (meCombo.getSelectedItem() == null)
        {
            Dialogs.showErrorDialog(this, "A monitored entity must be selected", "Error");
            return;
        }
        // "<No Connection>" is sent as an empty connection name, which the agent runs with the
        // script collector; any other entry's text is used as the connection name.
        dmQuery.setConnectionName(connectionCombo.getSelectedIndex() == 1 ? "" : connectionCombo.getSelectedItem().toString());
        // The command text is stored as typed; trimming is used only for the emptiness check.
        dmQuery.setCommandText(commandArea.getText());

        // The request carries an ADK.Data root holding request-details attributes and the
        // procedure's own XML, which includes the query with its connection and command.
        Message request = new Message(MessageType.ARBITRARY_PROCEDURE);
        Element requestDetails = new Element("request-details");
        requestDetails.setAttribute("monitoredEntity", ((DMMonitoredEntity) meCombo.getSelectedItem()).getName());
        requestDetails.setAttribute("createColumns", "true");
        requestDetails.setAttribute("package", dmPackage.getName());
        requestDetails.setAttribute("procedure", procedureName);
        Element adkElement = new Element("ADK.Data");
        adkElement.addContent(requestDetails);
        try
        {
            // The procedure XML is detached because a JDOM element can only be added under a new
            // parent once it has no parent.
            adkElement.addContent(dmProcedure.toXML().detach());
        }
        catch (DataModelException exception)
        {
            Dialogs.showErrorDialog(this, "Creating XML failed : " + exception, "Error");
            return;
        }

        request.setXMLData(adkElement);
        // Results of any earlier run are cleared and Create disabled before sending, so a stale
        // column list can't be turned into a procedure.
        columnDefinitionMap.clear();
        columnEditor.clear();
        createButton.setEnabled(false);

        try
        {
            // When no connection exists nothing is sent and no listener is added; the method still
            // goes on to disable the dialog and show the waiting dialog.
            if (ConnectManager.getConnection() != null)
            {
                // The listener is registered before sending, so a reply dispatched straight after
                // the send still reaches this dialog.
                ConnectManager.getConnection().addMessageListener(this);
                ConnectManager.getConnection().sendMessage(request);
                // Read after sending; processMessage compares it with the SequenceNumber on
                // incoming datasets.
                requestId = request.getProperty("SequenceNumber");
            }
        }
        catch (CommsException ex)
        {
            Dialogs.showErrorDialog(this, "Communications failed : " + ex, ex, "Communications Error");
            return;
        }

        // The dialog stays disabled while waiting; stopWaiting enables it again.
        setEnabled(false);
        // Cancelling the wait removes the listener and hides this dialog, so a late result is no
        // longer processed here.
        Dialogs.showWaitingDialog(workArea, "Waiting for results", new Dialogs.CancelListener()
        {
            public void waitingCancelled()
            {
                stopWaiting();
                setVisible(false);
            }
        });
    }

    /*
     * Processes any messages coming in from the connection. The dialog will be
     * showing a waiting dialog so this will have to be hidden if necessary.
     */

    public Message processMessage(Message msg) throws ProcessMessageException
    {
        if (msg.getMessageType().equals(MessageType.ERROR_RESPONSE))
        {
            stopWaiting();
            Dialogs.showErrorDialog(this, msg, "Agent error");
            // Throwing this exception keeps the error response from reaching other listeners.
            throw new StopDispatchingException("Don't dispatch this message to any other listeners");
        }
        else if (msg.getMessageType().equals(MessageType.DATASET))
        {
            if (msg.getProperty("SequenceNumber") != null && msg.getProperty("SequenceNumber").equals(requestId))
            {
                stopWaiting();

                String strNewData = msg.getProperty("newData");
                boolean newData = (strNewData == null) || strNewData.equalsIgnoreCase(GeneralConstants.BOOLEAN_TRUE);

                try
                {
                    Element adkElement = msg.getXMLData();
                    Map<String, Object[]> dataMap = new HashMap<String, Object[]>();
                    // Each "c" element is one column named by its "n" attribute, with one "v"
                    // child per value; a column cpu with values 1 and 2 becomes cpu mapped to
                    // ["1", "2"].
                    for (Element col : XMLHelper.cast(adkElement.getChildren("c")))
                    {
                        List<Element> values = XMLHelper.cast(col.getChildren("v"));
                        int i = 0;
                        Object[] rowData = null;
                        rowData = new Object[values.size()];
                        for (Element elt : values)
                        {
                            rowData[i] = elt.getText();
                            i++;
                        }
                        dataMap.put(col.getAttributeValue("n"), rowData);
                    }

                    // Check for error text
                    Object[] errorMessages = dataMap.get("_errortext");
                    // Only the first value of the _errortext column is shown, and only when it is
                    // non-empty.
                    if (errorMessages != null && errorMessages.length > 0 && errorMessages[0] != null && !Strings.isNullOrEmpty(errorMessages[0].toString()))
                    {
                        Dialogs.showErrorDialog("Execution failed : " + errorMessages[0].toString());
                    }
                    else
                    {
                        // The child element names under columnNames give the columns in the
                        // agent's case, while values are looked up by lower-cased name: CpuUsage
                        // reads the entry stored as cpuusage.
                        Element columnNamesElement = adkElement.getChild("columnNames");
                        if (columnNamesElement == null)
                            throw new ADKException("Missing element named columnNames");
                        List<ColumnDefinition> sortedColumnDefs = new ArrayList<ColumnDefinition>();
                        for (Element columnNameElement : XMLHelper.cast(columnNamesElement.getChildren()))
                        {
                            String name = columnNameElement.getName();
                            // A name with no matching "c" element gives null, which goes to
                            // guessDataType as is and later shows as "<No data>".
                            Object[] rowData = dataMap.get(name.toLowerCase());

                            DataType dataType = DataType.guessDataType(rowData);
                            ColumnDefinition columnDefinition = new ColumnDefinition(name, dataType, rowData);
                            // The map keeps the original-case name; a repeated name replaces the
                            // map entry but is still added to the list twice.
                            columnDefinitionMap.put(name, columnDefinition);
                            sortedColumnDefs.add(columnDefinition);
                        }

                        // The map is empty only when columnNames had no child elements.
                        if (columnDefinitionMap.isEmpty())
                        {
                            Dialogs.showErrorDialog("Execution returned no columns");
                        }
                        else
                        {
                            // Sort the columns by name
                            Collections.sort(sortedColumnDefs, new Comparator<ColumnDefinition>()
                            {
                                @Override
                                public int compare(ColumnDefinition cd1, ColumnDefinition cd2)
                                {
                                    // String.compareTo is case-sensitive, so upper-case names sort
                                    // before lower-case ones.
                                    return cd1.getColumnName().compareTo(cd2.getColumnName());
                                }
                            });
                            // On success Create is enabled, the table filled and the Columns tab
                            // brought forward.
                            createButton.setEnabled(true);
                            columnEditor.addData(sortedColumnDefs);
                            tabbedPane.setSelectedIndex(1);
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Any parsing failure, including the missing columnNames element, is reported
                    // and the dialog stays open for another Execute.
                    Dialogs.showErrorDialog("Processing result failed : " + ADKException.getUserFriendlyMessage(ex), ex);
                }
            }
        }
        // No reply message is produced for the connection.
        return null;
    }

    /**
     * Holds one returned column: its name, the guessed data type and the raw values used for the
     * sample text.
     */
    static class ColumnDefinition
    {
        private DataType dataType;
        private Object[] data;
        private String columnName;

        public ColumnDefinition(String columnName, DataType dataType, Object[] data)
        {
            this.columnName = columnName;
            this.dataType = dataType;
            this.data = data;
        }

        public DataType getDataType()
        {
            return dataType;
        }

        /**
         * Joins at most the first six values with ", ", writing null values as nothing, and
         * appends "..." when data has more values than shown.
         */
        public Object getSampleData()
        {
            StringBuilder sample = new StringBuilder();
            if (data != null)
            {
                // Tracing count: eight values append six, break at count 6, and since 6 < 8 add
                // "..."; exactly six values give no "..."; three values end with count 4, which is
                // not below 3.
                int count = 1;
                for (Object object : data)
                {
                    if (count > 1)
                        sample.append(", ");
                    if (object != null)
                        sample.append(object.toString());
                    if (count == 6)
                        break;
                    count++;
                }

                if (count < data.length)
                    sample.append("...");
            }

            // An empty result, such as null data or a single null value, is shown as "<No data>";
            // two null values give ", ".
            if (sample.length() > 0)
                return sample.toString();
            else
                return "<No data>";
        }

        public String getColumnName()
        {
            return columnName;
        }
    }

    /**
     * This runs on an error, the matching dataset or a cancelled wait. Removing the listener means
     * later messages are no longer seen by this dialog.
     */
    private void stopWaiting()
    {
        setEnabled(true);
        Dialogs.hideWaitingDialog();
        if (ConnectManager.getConnection() != null)
        {
            ConnectManager.getConnection().removeMessageListener(this);
        }
    }

    /**
     * Each table row, with any data type changed by editing or replace, becomes a column on the
     * shared query; then the procedure is added to the package, listeners are told and the new
     * object is highlighted.
     */
    private void createProcedure()
    {
        try
        {
            for (int row = 0; row < columnEditor.getRowCount(); row++)
            {
                Object[] rowValues = columnEditor.getRowData(row);
                dmQuery.createColumn(rowValues[0].toString(), (DataType) rowValues[1]);
            }
            dmPackage.addProcedure(dmProcedure);
            // Listeners are told only after the procedure is in the package, so they see it as a
            // child of dmPackage.
            dataModel.fireDataModelObjectAdded(dmPackage, dmProcedure);
            workArea.highlightObject(dmProcedure);
            setVisible(false);
        }
        catch (Exception ex)
        {
            // If a column can't be created the dialog stays open; columns created before the
            // failure are not removed here and the procedure is not added.
            Dialogs.showErrorDialog("Creating columns failed : " + ADKException.getUserFriendlyMessage(ex), ex);
        }
    }
}

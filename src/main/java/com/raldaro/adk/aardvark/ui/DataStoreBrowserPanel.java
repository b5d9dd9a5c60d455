/*
 * Shows the agent's local data store as a tree and fills a history list and a data table from
 * agent replies. init registers the panel as a message listener and asks for the store contents.
 * Replies arrive on the connection and are passed to the Swing event thread, where
 * doProcessMessage builds the tree of monitored entity, package, table and column. History and
 * data requests come from the selection handlers. expectedColCount and tableModel are shared
 * between the request methods and the data replies: the table is installed only when the count of
 * awaited data replies reaches zero.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.aardvark.ConnectManager;
import com.raldaro.adk.aardvark.datamodel.DMColumn;
import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DMProcedure;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.comm.CommsException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageListener;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.log.Log;

import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

import org.jdom.Element;

/**
 * Delivers the UI for browsing the agent's local data store.
 */
public class DataStoreBrowserPanel extends BaseDataStoreBrowserPanel implements MessageListener
{
    /**
     * Class logging.
     */
    private static Log log = new Log(DataStoreBrowserPanel.class.getName());
    /**
     * Used only by getDataType to look up a column's type for the tree labels.
     */
    private DataModel dataModel;

    /**
     * Number of column data replies still awaited before tableModel is put on dataTable. Set by
     * the request methods and decremented once per handled data reply.
     */
    protected volatile int expectedColCount = 0;
    /**
     * Rebuilt for each history reply and each history data request; data replies fill it in place.
     */
    protected DefaultTableModel tableModel;

    /**
     * Create data store browser.
     */
    public DataStoreBrowserPanel(WorkArea area, DataModel dm)
    {
        super(area);
        this.dataModel = dm;
    }


    /**
     * Initialize GUI.
     */
    @Override
    public void init()
    {
        super.init();

        // The listener is added before the contents request goes out, so the reply has a receiver
        // in processMessage.
        if( ConnectManager.getConnection() != null )
            ConnectManager.getConnection().addMessageListener(this);

        // A contents request carries no properties; its DATASTORE_CONTENTS_REPLY rebuilds the
        // whole tree.
        Message request = new Message( MessageType.DATASTORE_CONTENTS_REQUEST );
        sendMessage( request );
    }


    /**
     * Message listener.
     */
    public Message processMessage(final Message msg) throws ProcessMessageException
    {
        // Every model and component change happens in doProcessMessage on the event thread. This
        // method returns at once without waiting for that work.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                doProcessMessage(msg);
            }
        });

        return null;
    }

    /**
     * Dispatches on message type; types other than the four handled here are ignored.
     */
    private void doProcessMessage(final Message msg)
    {
        // check for datastore contents reply
        if( msg.getMessageType().equals(MessageType.DATASTORE_CONTENTS_REPLY) )
        {
            try
            {
                // process messages
                DefaultMutableTreeNode treeRoot = new DefaultMutableTreeNode();
                Element docRoot = msg.getXMLData();

                // Each identifier element describes one stored column through its monitoredEntity,
                // package, table, column and size attributes.
                for ( Element col : CollectionUtils.cast(docRoot.getChildren("identifier"), Element.class) )
                {
                    String custObj = col.getAttributeValue("monitoredEntity");
                    String pkg = col.getAttributeValue("package");
                    String table = col.getAttributeValue("table");
                    String colName = col.getAttributeValue("column");

                    // findOrCreate reuses an existing child with the same object, so columns of
                    // one table end up under a single table node. Only the table node is built as
                    // selectable.
                    DefaultMutableTreeNode coNode = findOrCreate( treeRoot, new TreeObject( custObj, "", ImageFinder.getImage("adk-icn-c-obejcts-generic.gif") ) );
                    DefaultMutableTreeNode pkgNode = findOrCreate( coNode, new TreeObject( pkg, "", ImageFinder.getImage("adk-icn-package-generic.gif") ) );
                    DefaultMutableTreeNode tableNode = findOrCreate( pkgNode, new TreeObject( table, "", ImageFinder.getImage("adk-icn-proc.gif"), true ) );

                    String colType = "";
                    // The type comes from the local data model. The label leaves it blank when the
                    // package, procedure or column is not found there.
                    DataType dataType = getDataType(pkg, table, colName);
                    if (dataType != null)
                    {
                        colType = dataType.toString();
                    }

                    // A column node is selectable with a null icon; populateColRequestProps relies
                    // on that null icon to tell a column from a table. For size 8 with no known
                    // type, the label text is "  ( 8 )".
                    DefaultMutableTreeNode node = new DefaultMutableTreeNode( new TreeObject(colName, " " + colType + " ( " + col.getAttributeValue("size") + " )", null, true) );

                    sortedAdd(tableNode, node);
                }

                // The whole tree model is replaced, so each contents reply discards the previous
                // tree and its selection.
                contentsTree.setModel( new DefaultTreeModel(treeRoot) );

            }
            catch (Exception ex)
            {
                // When parsing fails, the tree keeps its old model because setModel is never
                // reached.
                log.error("Failed to parse DATASTORE_CONTENTS_REPLY message", ex);
                Dialogs.showErrorDialog(this, "Failed to parse DATASTORE_CONTENTS_REPLY", ex, "Parsing error");
            }
        }


        // process message for datastore column history
        else if( msg.getMessageType().equals(MessageType.DATASTORE_COLUMN_HISTORY_REPLY) )
        {
            try
            {
                DefaultListModel<Object> model;
                // In table mode the current list model is kept, so timestamps from several column
                // history replies (one per column) merge into one list. In column mode each reply
                // starts a fresh list.
                if (tableSelectionMode)
                {
                    model = (DefaultListModel) historyList.getModel();
                }
                else
                {
                    model = new DefaultListModel<Object>();
                }

                Element docRoot = msg.getXMLData();
                Element id = docRoot.getChild("identifier");
                // The column-mode model is read-only and names column 0 "Data" and the others by
                // their index; for example, column 2 is headed "2".
                if (tableSelectionMode)
                {
                    //create a table model when required
                    tableModel = new DefaultTableModel();
                }
                else
                {
                    //create a table model when required
                    tableModel = new DefaultTableModel()
                    {
                        public boolean isCellEditable(int r, int c)
                        {
                            return false;
                        }

                        public String getColumnName(int column)
                        {
                            return (column == 0) ? "Data" : "" + column;
                        }
                    };
                }

                // The current tree selection supplies the table and column properties for each
                // data request below.
                DefaultMutableTreeNode selection = (DefaultMutableTreeNode) contentsTree.getSelectionPath().getLastPathComponent();

                for ( Element col : CollectionUtils.cast(id.getChildren("timestamp"), Element.class) )
                {
                    if (tableSelectionMode)
                    {
                        // insertUniqueSorted keeps one entry per timestamp even when several
                        // columns report the same time. These entries carry no sequence number
                        // because no request is sent for them.
                        insertUniqueSorted(model, new TimestampObject(Long.parseLong(col.getText()), null));
                    }
                    else
                    {
                        //request column data for the choosen timestamp from the agent
                        Message message = new Message(MessageType.DATASTORE_COLUMN_DATA_REQUEST);

                        // Column mode sends one data request per timestamp and reuses the selected
                        // node's properties each time.
                        if (populateColRequestProps(message, selection))
                        {
                            message.setProperty("TimeStamp", col.getText());

                            //save SequenceNumber with the received timestamp and add into model
                            int seqNo = sendMessage(message);
                            TimestampObject to = new TimestampObject(Long.parseLong(col.getText()), Integer.toString(seqNo));
                            model.addElement(to);
                        }
                    }
                }

                // The row count is set to the number of timestamps so every list entry already has
                // a placeholder row when the data replies arrive.
                if (!tableSelectionMode)
                {
                    historyList.setModel(model);
                    dataTable.revalidate();
                    tableModel.setRowCount(model.getSize());
                }
            }
            catch (Exception ex)
            {
                log.error("Failed to parse DATASTORE_COLUMN_HISTORY_REPLY message", ex);
                log.error(msg.getXMLData());
                Dialogs.showErrorDialog(this, "Failed to parse DATASTORE_COLUMN_HISTORY_REPLY", ex, "Parsing error");
            }
        }

        //process message for column data reply
        else if (msg.getMessageType().equals(MessageType.DATASTORE_COLUMN_DATA_REPLY))
        {
            try
            {
                Element docRoot = msg.getXMLData();
                // One "c" element holds one column's values. Without it the reply is dropped and
                // expectedColCount is left unchanged.
                Element ecol = docRoot.getChild("c");
                if(ecol == null)
                    return;
                // t is the data timestamp (default -1) and tn the type number (default 1). An
                // unknown type number falls back to STRING.
                long dataTime = NumberUtils.parseLong(ecol.getAttributeValue("t"), -1L);
                int dataTypeNumber = NumberUtils.parseInt(ecol.getAttributeValue("tn"), 1);
                DataType dataType = DataType.findByNumber(dataTypeNumber);
                if (dataType == null)
                {
                    dataType = DataType.STRING;
                }

                //check for the currently selected timestamp
                if (tableSelectionMode)
                {
                    long value = ((TimestampObject)historyList.getSelectedValue()).getTimestamp();
                    if (value != dataTime)
                    {
                        return;
                    }
                }

                Vector<String> data = new Vector<String>();
                // Each child becomes one cell. Children not named "v" add a null cell so that
                // later values keep their positions.
                for (Element col : CollectionUtils.cast(ecol.getChildren(), Element.class))
                {
                    if (col.getName().equalsIgnoreCase("v"))
                    {
                        // Date values arrive as epoch milliseconds and are shown formatted;
                        // unparsable text is treated as 0.
                        if (dataType == DataType.DATE)
                        {
                            //format the returned date string
                            data.addElement(TimeUtils.toDateTimeString(NumberUtils.parseLong(col.getText(), 0L)));
                        }
                        else
                        {
                            data.addElement(col.getText());
                        }
                    }
                    else
                    {
                        data.addElement(null);
                    }
                }

                if (tableSelectionMode)
                {
                    // In table mode each reply adds one table column, named by the n attribute,
                    // whose rows are the values.
                    tableModel.addColumn(ecol.getAttributeValue("n"), data);
                }
                else
                {
                    // In column mode each reply is one row, and the model only ever widens. A
                    // 3-value row on a 1-column model gives columns "Data", "1" and "2".
                    if (tableModel.getColumnCount() < data.size())
                    {
                        tableModel.setColumnCount(data.size());
                    }

                    // The reply's SequenceNumber, together with its timestamp, rebuilds the
                    // TimestampObject that was stored when the request was sent. indexOf then
                    // locates that object's list row.
                    String seqNo = msg.getProperty("SequenceNumber");
                    //recreate TimestampObject passed with DATASTORE_COLUMN_DATA_REQUEST
                    TimestampObject to = new TimestampObject(dataTime, seqNo);

                    //use it to get index of corresponding data row
                    int idx = ((DefaultListModel) historyList.getModel()).indexOf(to);

                    //remove existing row & insert with the received value, else just add a new row
                    if (idx >= 0)
                    {
                        // The placeholder row at the matching list index is replaced so that table
                        // rows stay aligned with history list entries. A reply with no match is
                        // appended instead.
                        tableModel.removeRow(idx);
                        tableModel.insertRow(idx, data);
                    }
                    else
                    {
                        tableModel.addRow(data);
                    }
                }

                // In table mode the count equals the number of columns, so the table shows only
                // after the last column reply. In column mode the count is 1, so the first reply
                // installs the model and later replies update it in place.
                if (--expectedColCount == 0)
                {
                    dataTable.revalidate();
                    dataTable.setModel(tableModel);
                    SwingUtils.sizeTableColumns(dataTable, 300);
                }
            }
            catch (Exception ex)
            {
                log.error("Failed to parse DATASTORE_COLUMN_DATA_REPLY message", ex);
                log.error(msg.getXMLData());
                Dialogs.showErrorDialog(this, "Failed to parse DATASTORE_COLUMN_DATA_REPLY", ex, "Parsing error");
            }
        }


        else if (msg.getMessageType().equals(MessageType.ERROR_RESPONSE))
        {
            Dialogs.showErrorDialog(this, msg, "Agent error");
        }
    }

    /**
     * Walks agent, package, procedure (looked up by the table name) and column. Returns null as
     * soon as one step is not found.
     */
    private DataType getDataType(String packageName, String tableName, String columnName)
    {
        DMPackage dmPkg = dataModel.getAgent().findPackage(packageName);
        if (dmPkg != null)
        {
            DMProcedure dmProc = dmPkg.findProcedure(tableName);
            if (dmProc != null)
            {
                DMColumn dmCol = dmProc.findColumn(columnName);
                if (dmCol != null)
                {
                    return dmCol.getDataType();
                }
            }
        }
        return null;
    }


    /**
     * Clean up facilities.
     */
    protected void cleanUp()
    {
        super.cleanUp();

        // Removing the listener stops replies from reaching a panel that has been cleaned up.
        if( ConnectManager.getConnection() != null )
            ConnectManager.getConnection().removeMessageListener(this);
    }

    protected void displayColumnHistory(DefaultMutableTreeNode selectedNode)
    {
        // A single column's history sets the count to 1.
        expectedColCount = 1;

        Message request = new Message( MessageType.DATASTORE_COLUMN_HISTORY_REQUEST );
        // Nothing is sent when the node is not a selectable table or column node.
        if( populateColRequestProps( request, selectedNode ) )
        {
            sendMessage(request);
        }
    }

    protected void displayTableHistory(DefaultMutableTreeNode selectedNode)
    {
        // Sends one history request per column child of the table node. For a table with 3 columns
        // this sends 3 requests, and their replies merge into one timestamp list.
        if (selectedNode == null || !(selectedNode.getUserObject() instanceof TreeObject))
            return;

        //request timestamp for every column child from the agent
        for (int i = 0; i < selectedNode.getChildCount(); i++)
        {
            Message request = new Message( MessageType.DATASTORE_COLUMN_HISTORY_REQUEST );
            // On the table node this sets TableName, Package and monitoredEntity but no Column,
            // because the table node has an icon. Column is then set from each child's text.
            if( !populateColRequestProps( request, selectedNode ) )
                return;

            DefaultMutableTreeNode colNode = (DefaultMutableTreeNode) selectedNode.getChildAt(i);
            TreeObject to = (TreeObject) colNode.getUserObject();
            request.setProperty("Column", to.text);
            sendMessage(request);
        }
    }

    protected void displayHistoryData(DefaultMutableTreeNode selectedNode)
    {
        // Each selected timestamp gets a fresh read-only table. Data replies add one column per
        // table column to it.
        tableModel = new DefaultTableModel()
        {
            public boolean isCellEditable(int r, int c)
            {
                return false;
            }
        };

        Message message = new Message(MessageType.DATASTORE_COLUMN_DATA_REQUEST);
        //get selected timestamp object
        TimestampObject value = (TimestampObject)historyList.getSelectedValue();
        // One reply is expected per column child of the selected table node.
        expectedColCount = selectedNode.getChildCount();
        for (int i = 0; i < expectedColCount; i++)
        {
            DefaultMutableTreeNode colNode = (DefaultMutableTreeNode) selectedNode.getChildAt(i);
            // The same Message is reused: each pass overwrites Column, TableName, Package,
            // monitoredEntity and TimeStamp before sending.
            if (populateColRequestProps(message, colNode))
            {
                //ask the agent to send data for all columns only for the selected timestamp
                message.setProperty("TimeStamp", value.toString());
                sendMessage(message);
            }
        }
    }


    /**
     * Send a message to the agent.
     * @param request Request.
     * @return the message sequence number
     */
    protected int sendMessage(Message request)
    {
        // Returns -1 both when there is no connection and when the send fails; callers keep that
        // value as the sequence number.
        if( ConnectManager.getConnection() != null )
        {
            try
            {
                return ConnectManager.getConnection().sendMessage( request );
            }
            catch (CommsException ex)
            {
                log.error("Failed to send message to agent", ex);
                Dialogs.showErrorDialog(this, "Failed to send message to agent", ex, "Communications error");
                return -1;
            }
        }
        return -1;
    }


    /**
     * Populate a request message from a table or column selection.
     * @param request Request.
     * @param pNode Node to load details from.
     * @return True for success, false for failure.
     */
    protected boolean populateColRequestProps(Message request, DefaultMutableTreeNode pNode)
    {
        // Works only on selectable nodes, so entity and package nodes return false. A column node
        // (null icon) sets Column and then steps up to its table. Three more parents give
        // TableName, Package and monitoredEntity. For example, column X under table T, package P
        // and entity E gives Column=X, TableName=T, Package=P, monitoredEntity=E.
        DefaultMutableTreeNode node = pNode;
        if( node == null )
            return false;

        if( !(node.getUserObject() instanceof TreeObject) )
            return false;

        TreeObject to = (TreeObject) node.getUserObject();

        if( !to.selectable )
            return false;

        if( to.icon == null )
        {
            request.setProperty("Column", to.text);
            node = (DefaultMutableTreeNode)node.getParent();
            to = (TreeObject) node.getUserObject();
        }
        request.setProperty("TableName", to.text);
        node = (DefaultMutableTreeNode)node.getParent();
        to = (TreeObject) node.getUserObject();
        request.setProperty("Package", to.text);
        node = (DefaultMutableTreeNode)node.getParent();
        to = (TreeObject) node.getUserObject();
        request.setProperty("monitoredEntity", to.text);

        return true;
    }
}

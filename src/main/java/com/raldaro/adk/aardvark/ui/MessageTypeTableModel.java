package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.aardvark.GlobalSettings;
import com.raldaro.adk.comm.Direction;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.SortedLinkedList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for displaying message types and whether they should be collected.
 */
class MessageTypeTableModel extends AbstractTableModel
{
    /**
     * The stored value is a comma-separated list of MessageType names that are ticked.
     */
    private static final String CONNECTION_LOG_PANEL_SETTINGS = "ConnectionLogPanelSettings";

    private static enum Column
    {
        /**
         * The checkbox column asks for width 40. NAME reports -1 through getColumnWidth.
         */
        DISPLAY("Show?", 40, Boolean.class, true),
        NAME("Message Type", -1, String.class, false);

        private String name;
        private int width;
        private Class<?> dataClass;
        private boolean editable;

        private Column(String name, int width, Class<?> dataClass, boolean editable)
        {
            this.name = name;
            this.width = width;
            this.dataClass = dataClass;
            this.editable = editable;
        }

        public String getName()
        {
            return name;
        }

        public int getWidth()
        {
            return width;
        }

        public Class<?> getDataClass()
        {
            return dataClass;
        }

        public boolean isEditable()
        {
            return editable;
        }
    }

    /**
     * The column index is the enum ordinal, so reordering the constants reorders the table
     * columns.
     */
    private static final Column[] COLUMNS = Column.values();

    /**
     * Gives the row order. setMessageTypeStatus adds each name only once.
     */
    private final List<String> messageTypeNames = new SortedLinkedList();
    /**
     * Every name in messageTypeNames has a key here. getValueAt and setValueAt look up status by
     * the row's name, so the two must stay in step.
     */
    private final Map<String, Boolean> messageTypeStatuses = new HashMap<String, Boolean>();

    private boolean filterXML = false;
    private boolean includeIncoming = true;
    private boolean includeOutgoing = true;
    private String filterExpression = "";
    private boolean regExpression = false;

    /**
     * Compiled only when regex mode is on, and read only in that mode.
     */
    private Pattern regExpressionPattern;

    /**
     * Tokens that don't match a MessageType name, including blanks, are dropped silently instead
     * of failing the load.
     */
    private List<MessageType> loadSettings()
    {
        List<MessageType> settings = new ArrayList<MessageType>();

        String settingsString = GlobalSettings.getValue(CONNECTION_LOG_PANEL_SETTINGS);

        if (!Strings.isNullOrEmpty(settingsString))
        {
            for (String setting : settingsString.split(","))
            {
                try
                {
                    settings.add(MessageType.valueOf(setting));
                }
                catch (Exception ex)
                {
                    // ignore exceptions
                }
            }
        }

        return settings;
    }

    /**
     * Order follows HashMap iteration and is not stable. loadSettings only tests membership, so
     * order doesn't matter.
     */
    public void saveSettings()
    {
        StringBuilder setting = new StringBuilder();

        for (String messageType : getCurrentMessageTypes())
        {
            if (setting.length() != 0)
            {
                setting.append(",");
            }
            setting.append(messageType);
        }

        GlobalSettings.setValue(CONNECTION_LOG_PANEL_SETTINGS, setting.toString());
    }

    /**
     * Every MessageType gets a row, and only saved ones start ticked. A missing or empty setting
     * leaves all rows unticked.
     */
    public MessageTypeTableModel()
    {
        List<MessageType> settings = loadSettings();

        for (MessageType messageType : MessageType.values())
        {
            setMessageTypeStatus(messageType.name(), settings.contains(messageType));
        }
    }

    public List<String> getCurrentMessageTypes()
    {
        List<String> currentMessageTypes = new ArrayList<String>();

        for (Map.Entry<String, Boolean> messageType : messageTypeStatuses.entrySet())
        {
            if (messageType.getValue())
            {
                currentMessageTypes.add(messageType.getKey());
            }
        }

        return currentMessageTypes;
    }

    /**
     * Sets a message type's collection status. The table is updated if the status or name are new to the table.
     * @param messageTypeName the message type name
     * @param collectStatus   the collection status for the message type
     */
    public void setMessageTypeStatus(String messageTypeName, Boolean collectStatus)
    {
        // A null lookup means the name is new and becomes a new row. An event fires only when the
        // name or status changes.
        Boolean status = messageTypeStatuses.get(messageTypeName);

        if (status == null)
        {
            messageTypeNames.add(messageTypeName);
        }

        if (status == null || !status.equals(collectStatus))
        {
            messageTypeStatuses.put(messageTypeName, collectStatus);
            fireTableDataChanged();
        }
    }

    public boolean isDisplayed(String messageTypeName, Direction direction, String asString)
    {
        try
        {
            // Shown only if the type is ticked and the direction is allowed (INTERNAL always
            // passes). When filtering, the text must also contain the expression, compared
            // case-insensitively, or match the regex. Any exception gives false and hides the
            // message, including an unknown name whose null status fails to unbox.
            return messageTypeStatuses.get(messageTypeName) &&
                ((includeIncoming && direction == Direction.INCOMING) ||
                    (includeOutgoing && direction == Direction.OUTGOING) ||
                    direction == Direction.INTERNAL) &&
                    (!filterXML ||
                     asString != null &&
                     (!regExpression && asString.toLowerCase().contains(filterExpression.toLowerCase()) ||
                      regExpression && regExpressionPattern.matcher(asString).find()));
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Updates every row and fires one change event for all of them.
     */
    public void setAllMessageTypeStatuses(Boolean status)
    {
        for (String providerName : messageTypeNames)
        {
            messageTypeStatuses.put(providerName, status);
        }

        fireTableDataChanged();
    }

    /**
     * Fields are assigned before compiling. An invalid regex throws PatternSyntaxException to the
     * caller, with the new settings already in place.
     */
    public void setFilterXML(boolean filterXML, String filterExpression, boolean includeIncoming, boolean includeOutgoing, boolean regExpression)
    {
        this.filterXML = filterXML;
        this.includeIncoming = includeIncoming;
        this.includeOutgoing = includeOutgoing;
        this.filterExpression = filterExpression;
        this.regExpression = regExpression;

        if (regExpression)
        {
            regExpressionPattern = Pattern.compile(filterExpression);
        }
    }

    /**
     * Indicates whether messages are being searched for a filter expression.
     * @return true if messages are being searched, false otherwise
     */
    public boolean isFilteringXML()
    {
        return filterXML;
    }

    /**
     * Returns the search expression for filtering the log. Result shouldn't be interpreted
     * unless {@link #isFilteringXML()} is true.
     * @return a text search expression or regex pattern
     */
    public String getFilterExpression()
    {
        return filterExpression;
    }

    /**
     * Returns the column count for the table model.
     * @return the number of columns in the table model
     */
    @Override
    public int getColumnCount()
    {
        return COLUMNS.length;
    }

    /**
     * Returns a column's class.
     * @param columnIndex the column index
     * @return the class for the column
     */
    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        return COLUMNS[columnIndex].getDataClass();
    }

    /**
     * Returns a column's name.
     * @param columnIndex the column index
     * @return the name for the column
     */
    @Override
    public String getColumnName(int columnIndex)
    {
        return COLUMNS[columnIndex].getName();
    }

    /**
     * Returns a column's width preference.
     * @param columnIndex the column index
     * @return the desired width for the column
     */
    public int getColumnWidth(int columnIndex)
    {
        return COLUMNS[columnIndex].getWidth();
    }

    /**
     * Returns the row count for the table model.
     * @return the number of rows in the table model
     */
    @Override
    public int getRowCount()
    {
        return messageTypeNames.size();
    }

    /**
     * Indicates whether a cell is editable.
     * @param rowIndex    the row index of the cell to be queried
     * @param columnIndex the column index of the cell to be queried
     * @return true if the cell is editable, false otherwise
     */
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return COLUMNS[columnIndex].isEditable();
    }

    /**
     * Returns the value in a cell.
     * @param rowIndex    the row index of the cell to be queried
     * @param columnIndex the column index of the cell to be queried
     * @return A value object for the cell at the specified row and column index.
     * @throws IllegalArgumentException if the row or column index is out of bounds
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // Only the upper bound is checked. A negative index fails inside the list instead.
        if (rowIndex >= messageTypeNames.size())
        {
            throw new IllegalArgumentException("attempted to fetch row " + (rowIndex + 1) + " of " + messageTypeNames.size());
        }

        String providerName = messageTypeNames.get(rowIndex);
        switch (COLUMNS[columnIndex])
        {
            case DISPLAY:
                return messageTypeStatuses.get(providerName);

            case NAME:
                return providerName;
        }

        // Reached only if a Column constant is added without a case above.
        throw new IllegalArgumentException("attempted to fetch column " + (columnIndex + 1) + " of " + COLUMNS.length);
    }

    /**
     * Sets the value for a cell.
     * @param value       the value object to be set
     * @param rowIndex    the row index of the cell to be changed
     * @param columnIndex the column index of the cell to be changed
     * @throws IllegalArgumentException if the row or column index is out of bounds or the value is incompatible with the
     *                                  data type
     */
    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex)
    {
        if (rowIndex >= messageTypeNames.size())
        {
            throw new IllegalArgumentException("attempted to set row " + (rowIndex + 1) + " of " + messageTypeNames.size());
        }

        String providerName = messageTypeNames.get(rowIndex);
        switch (COLUMNS[columnIndex])
        {
            case DISPLAY:
                // Goes through setMessageTypeStatus so an event fires only on change. The value
                // must be a Boolean or the cast fails.
                setMessageTypeStatus(providerName, (Boolean)value);
                return;

            case NAME:
                throw new IllegalArgumentException("the name column is not editable");
        }

        throw new IllegalArgumentException("attempted to set column " + (columnIndex + 1) + " of " + COLUMNS.length);
    }
}

/*
 * Shows alarm state in three linked tables: monitored entities sorted by name, the alarm groups of
 * the selected entity, and the alarm details of the selected group. Selecting an entity
 * unsubscribes the previous one, subscribes the new one and clears the lower tables. Cache
 * listener callbacks then fill and update those tables, but only when the event concerns the
 * entity held in currentMEAlarms. The tables read lists that the panel mutates itself, so every
 * mutation is followed by a fire call on the matching model. init must run after construction to
 * register listeners and load existing entities, and cleanUp detaches them when the work area
 * closes; row icons are tinted per severity by RGB filters and cached.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.aardvark.ConnectManager;
import com.raldaro.adk.aardvark.alarmcache.AlarmCache;
import com.raldaro.adk.aardvark.alarmcache.AlarmCacheListener;
import com.raldaro.adk.aardvark.alarmcache.AlarmColumn;
import com.raldaro.adk.aardvark.alarmcache.AlarmDetail;
import com.raldaro.adk.aardvark.alarmcache.AlarmGroup;
import com.raldaro.adk.aardvark.alarmcache.MEAlarms;
import com.raldaro.adk.aardvark.ui.swing.ColumnSizePreserver;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.aardvark.ui.swing.TableToolTipHandler;
import com.raldaro.adk.aardvark.ui.swing.UIConstants;
import com.raldaro.adk.comm.CommsException;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.EnhancedElement;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Acts as both cache listener and work-area closure listener; neither registration happens in the
 * constructor, only in init.
 */
public class AlarmsPanel extends WorkAreaPanel implements WorkArea.ClosureListener, AlarmCacheListener {
    private static final Log log = new Log(AlarmsPanel.class);

    /**
     * Rows of the alarm table. Not final because addAlarmDetails swaps in a fresh copy, and
     * alarmTableModel reads this field on every call, so it always sees the current list.
     */
    private List<AlarmDetail> alarmDetailList = new ArrayList<AlarmDetail>();

    /**
     * Kept in ascending name order with no duplicate names by meAlarmsCreated; meTableModel wraps
     * this exact list, not a copy.
     */
    private final List<MEAlarms> meAlarmsList = new ArrayList<MEAlarms>();
    /**
     * Filled by alarmGroupCreated with the current group at row 0 and history groups inserted at
     * row 1; alarmGroupTableModel wraps this exact list.
     */
    private final List<AlarmGroup> alarmGroupList = new ArrayList<AlarmGroup>();

    private final WorkArea workArea;

    private final JTable meTable = new JTable();
    private final DefaultTableModel meTableModel;

    private final JScrollPane meScrollPane;


    private final JTable alarmGroupTable = new JTable();
    private final DefaultTableModel alarmGroupTableModel;

    private final JScrollPane alarmGroupScrollPane;

    private final JTable alarmTable = new JTable();
    private final DefaultTableModel alarmTableModel;

    private final JScrollPane alarmScrollPane;

    private final AlarmCache alarmCache;

    /**
     * Tinted-icon cache: severity maps to a map from original icon to its filtered copy, filled
     * lazily by getModifiedIcon.
     */
    private final Map<Severity, Map<ImageIcon, ImageIcon>> iconMapMap = new HashMap<Severity, Map<ImageIcon, ImageIcon>>();

    /**
     * The entity whose groups and alarms are shown and which this panel has subscribed; callbacks
     * naming any other entity are ignored.
     */
    private MEAlarms currentMEAlarms;

    /**
     * Builds the widgets only; init must be called afterwards. The renderer and filter fields used
     * below are instance initializers, which run before this body, so they are already set here.
     */
    protected AlarmsPanel(final WorkArea area) {
        workArea = area;

        alarmCache = AlarmCache.getInstance();

        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        final JLabel meScrollHeader = new JLabel(" Monitored Entities"); // bit of a hack to look like table header
        meScrollHeader.setBorder(UIManager.getBorder("TableHeader.cellBorder"));

        meScrollPane = new JScrollPane(meTable);
        meScrollPane.setColumnHeaderView(meScrollHeader);

        meScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        meScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        meScrollPane.setViewportBorder(null);
        meScrollPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        meScrollPane.setMinimumSize(new Dimension(200, 0));
        meScrollPane.setPreferredSize(new Dimension(meScrollPane.getPreferredSize().width, meScrollPane
                .getPreferredSize().height));
        meScrollPane.getViewport().setBackground(Color.white);

        JPanel mePanel = new JPanel();
        mePanel.setOpaque(true);
        mePanel.setBackground(Color.white);
        mePanel.setLayout(new BoxLayout(mePanel, BoxLayout.X_AXIS));
        mePanel.add(meScrollPane);

        meTable.setBorder(null);
        // Row height 18 matches the fixed 18-pixel height that the cell renderers force on
        // themselves.
        meTable.setRowHeight(18);
        meTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

        meTable.setColumnSelectionAllowed(false);
        meTable.setRowSelectionAllowed(true);
        // Single selection, because meTableSelectionChanged and acknowledgeAlarms read only one
        // selected entity row.
        meTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        meTable.setCellSelectionEnabled(true);

        TableColumnModel meTableColumnModel = new DefaultTableColumnModel();
        TableColumn tableColumn = new TableColumn(0);
        tableColumn.setHeaderValue(null);
        tableColumn.setCellRenderer(meCellRenderer);
        tableColumn.setPreferredWidth(250);
        tableColumn.setWidth(250);
        meTableColumnModel.addColumn(tableColumn);

        meTableModel = new ListWrappingTableModel(meAlarmsList);
        // The custom column model is installed and auto creation switched off before setModel,
        // otherwise setModel would rebuild columns from the model and drop the custom renderer and
        // width.
        meTable.setColumnModel(meTableColumnModel);

        meTable.setAutoCreateColumnsFromModel(false);
        meTable.setDefaultRenderer(Object.class, meCellRenderer);
        meTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(final ListSelectionEvent listSelectionEvent) {
                // Ignores intermediate events while the selection is still moving, so subscribe
                // and unsubscribe happen once per final choice.
                if (listSelectionEvent.getValueIsAdjusting()) {
                    return;
                }
                meTableSelectionChanged();
            }
        });
        meTable.setModel(meTableModel);

        // The tooltip handler is created for its effect on the table; the instance is not stored.
        new TableToolTipHandler(meTable);


        JLabel historyScrollHeader = new JLabel("   History"); // bit of a hack to look like table header
        historyScrollHeader.setBorder(UIManager.getBorder("TableHeader.cellBorder"));

        alarmGroupScrollPane = new JScrollPane(alarmGroupTable);
        alarmGroupScrollPane.setColumnHeaderView(historyScrollHeader);

        alarmGroupScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        alarmGroupScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        alarmGroupScrollPane.setViewportBorder(null);
        alarmGroupScrollPane.setMaximumSize(new Dimension(300, Integer.MAX_VALUE));
        alarmGroupScrollPane.setMinimumSize(new Dimension(300, 0));
        alarmGroupScrollPane.setPreferredSize(new Dimension(alarmGroupScrollPane.getPreferredSize().width,
                alarmGroupScrollPane.getPreferredSize().height));
        alarmGroupScrollPane.getViewport().setBackground(Color.white);

        JPanel historyPanel = new JPanel();
        historyPanel.setOpaque(true);
        historyPanel.setBackground(Color.white);
        historyPanel.setLayout(new BoxLayout(historyPanel, BoxLayout.X_AXIS));
        historyPanel.add(alarmGroupScrollPane);

        alarmGroupTable.setBorder(null);
        alarmGroupTable.setRowHeight(18);
        alarmGroupTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

        alarmGroupTable.setColumnSelectionAllowed(false);
        alarmGroupTable.setRowSelectionAllowed(true);
        alarmGroupTable.setCellSelectionEnabled(true);

        alarmGroupTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        TableColumnModel alarmGroupColumnModel = new DefaultTableColumnModel();
        TableColumn tableColumn1 = new TableColumn(0);
        tableColumn1.setHeaderValue(null);
        tableColumn1.setCellRenderer(alarmGroupCellRenderer);
        tableColumn1.setPreferredWidth(250);
        tableColumn1.setWidth(250);
        alarmGroupColumnModel.addColumn(tableColumn1);

        alarmGroupTable.setColumnModel(alarmGroupColumnModel);

        alarmGroupTable.setAutoCreateColumnsFromModel(false);
        alarmGroupTable.setDefaultRenderer(Object.class, alarmGroupCellRenderer);
        // Adjusting events are filtered inside alarmGroupTableSelectionChanged rather than here.
        alarmGroupTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(final ListSelectionEvent listSelectionEvent) {
                alarmGroupTableSelectionChanged(listSelectionEvent);
            }
        });
        alarmGroupTableModel = new ListWrappingTableModel(alarmGroupList);
        alarmGroupTable.setModel(alarmGroupTableModel);

        new TableToolTipHandler(alarmGroupTable);


        JSplitPane topSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, mePanel, historyPanel);
        // Resize weight 0 gives all extra space to the right component, keeping the divider at 400
        // pixels on resize.
        topSplitPane.setDividerLocation(400);
        topSplitPane.setResizeWeight(0);


        // The overrides always report no border and zero insets, so the pane stays borderless
        // whatever border is set on it.
        alarmScrollPane = new JScrollPane(alarmTable) {
            public Border getBorder() {
                return null;
            }

            public Insets getInsets() {
                return new Insets(0, 0, 0, 0);
            }
        };
        alarmScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        alarmScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        alarmScrollPane.setViewportBorder(null);
        alarmScrollPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        alarmScrollPane.setMinimumSize(new Dimension(200, 0));
        alarmScrollPane.setPreferredSize(new Dimension(alarmScrollPane.getPreferredSize().width, alarmScrollPane.getPreferredSize().height));
        alarmScrollPane.setBorder(null);
        alarmScrollPane.getViewport().setBorder(null);
        alarmScrollPane.getViewport().setBackground(Color.white);


        alarmTable.setBorder(null);
        alarmTable.setRowHeight(18);
        // With auto resize off, columns keep their own widths and the always-shown horizontal
        // scroll bar handles overflow.
        alarmTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

        alarmTable.setColumnSelectionAllowed(false);
        alarmTable.setRowSelectionAllowed(true);
        // Allows one contiguous range of rows, which acknowledgeAlarms reads through
        // getSelectedRows.
        alarmTable.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        alarmTable.setCellSelectionEnabled(true);

        alarmTable.setDefaultRenderer(Object.class, alarmsTableCellRenderer);

        TableColumnModel alarmTableColumnModel = new DefaultTableColumnModel();
        // Display order comes from getAlarmColumnsInOrder, while each column's model index is the
        // enum ordinal.
        for (AlarmColumn alarmColumn : AlarmColumn.getAlarmColumnsInOrder()) {
            TableColumn tableColumn2 = new TableColumn(alarmColumn.ordinal());
            tableColumn2.setHeaderValue(alarmColumn.getHeader());
            tableColumn2.setCellRenderer(alarmsTableCellRenderer);
            tableColumn2.setPreferredWidth(alarmColumn.getPreferredWidth());
            tableColumn2.setWidth(alarmColumn.getPreferredWidth());
            alarmTableColumnModel.addColumn(tableColumn2);
        }

        alarmTable.setColumnModel(alarmTableColumnModel);

        alarmTable.setAutoCreateColumnsFromModel(false);

        // Reads alarmDetailList through the outer field on every call, so a list replaced in
        // addAlarmDetails shows after the next fire.
        alarmTableModel = new DefaultTableModel() {
            public boolean isCellEditable(final int r, final int c) {
                return false;
            }

            public int getColumnCount() {
                return AlarmColumn.values().length;
            }

            public int getRowCount() {
                return alarmDetailList.size();
            }

            public Object getValueAt(final int row, final int column) {
                if (row >= 0 && row < alarmDetailList.size()) {
                    AlarmDetail alarmDetail = alarmDetailList.get(row);
                    // Severity is returned as the raw object so alarmsTableCellRenderer can colour
                    // it; other columns look up the attribute by the column's string form and
                    // format it.
                    if (column == AlarmColumn.SEVERITY.ordinal()) {
                        return alarmDetail.getSeverity();
                    }
                    AlarmColumn alarmColumn = AlarmColumn.getAlarmColumnsInOrder()[column];
                    return alarmColumn.formatValue(alarmDetail.getAttributeValue(alarmColumn.toString()));
                } else {
                    // Rows outside the list render as empty text.
                    return "";
                }
            }
        };

        alarmTable.setModel(alarmTableModel);


        // Press, release and click are all checked because which of them reports isPopupTrigger
        // depends on the platform.
        alarmTable.addMouseListener(new MouseListener() {
            public void mouseReleased(final MouseEvent e) {
                possiblyShowPopupMenu(e);
            }

            public void mousePressed(final MouseEvent e) {
                possiblyShowPopupMenu(e);
            }

            public void mouseExited(final MouseEvent e) {
                // intentionally blank
            }

            public void mouseEntered(final MouseEvent e) {
                // intentionally blank
            }

            public void mouseClicked(final MouseEvent e) {
                possiblyShowPopupMenu(e);
            }
        });

        new TableToolTipHandler(alarmTable);


        // Trailing glue takes spare width when the alarm table is narrower than the panel.
        JPanel bottomPanel = SwingUtils.makePanel(BoxLayout.X_AXIS, new Component[]{
                alarmScrollPane,
                Box.createHorizontalGlue()});

        JSplitPane mainSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, topSplitPane, bottomPanel);
        mainSplitPane.setDividerLocation(400);
        mainSplitPane.setResizeWeight(0);

        JPanel p = new JPanel(new BorderLayout());
        p.add(mainSplitPane, BorderLayout.CENTER);

        add(p);
    }


    protected void possiblyShowPopupMenu(final MouseEvent mouseEvent) {
        // Skips events some listener already consumed; a shown popup consumes its own trigger
        // below so later listeners of the same event do not open a second menu.
        if (mouseEvent.isConsumed()) {
            return;
        }

        if (mouseEvent.isPopupTrigger()) {
            JPopupMenu popup = new JPopupMenu();

            JMenuItem item = new JMenuItem("Acknowledge");
            item.setDisplayedMnemonicIndex(0);
            item.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent e) {
                    acknowledgeAlarms();
                }
            });
            popup.add(item);

            popup.show(alarmTable, mouseEvent.getX(), mouseEvent.getY());

            mouseEvent.consume();
        }
    }


    /**
     * Sends one acknowledgement request for the selected entity covering each valid selected alarm
     * row. With no entity selected nothing is sent; with no valid alarm row the message still goes
     * out with only the comment element.
     */
    protected void acknowledgeAlarms() {
        int meRow = meTable.getSelectedRow();
        if (meRow < 0 || meRow >= meAlarmsList.size()) {
            return;
        }

        MEAlarms meAlarms = meAlarmsList.get(meRow);

        // The entity travels as a message property, the alarm details in the ADK.Data XML body.
        Message acknowledgementMessage = new Message(MessageType.ACKNOWLEDGEMENT_REQUEST);
        acknowledgementMessage.setProperty("monitoredEntity", meAlarms.getName());

        EnhancedElement dataElement = new EnhancedElement("ADK.Data");
        acknowledgementMessage.setXMLData(dataElement);

        dataElement.createChildElement("acknowledgedComment", "Aardvark");

        int alarmRows[] = alarmTable.getSelectedRows();
        for (int rowNo = 0; rowNo < alarmRows.length; rowNo++) {
            int alarmRow = alarmRows[rowNo];

            if (alarmRow >= 0 && alarmRow < alarmDetailList.size()) {
                EnhancedElement requestDetailsElement = dataElement.createChildElement("request-details");

                AlarmDetail alarmDetail = alarmDetailList.get(alarmRow);

                String name = alarmDetail.getAttributeValue(AlarmColumn.NAME.toString());

                String key = null;
                String packageName = "";
                String ruleName = "";

                // Names are parsed as package$rule@key. For example net$cpuHigh@host1 gives key
                // host1, package net, rule cpuHigh. An @ at position 0 is not split, and a
                // trailing @ leaves key null so no key attribute is written.
                int index = name.indexOf('@');
                if (index > 0) {
                    key = name.substring(index + 1);
                    if (key.length() == 0) {
                        key = null;
                    }
                    name = name.substring(0, index);
                }

                // Without a $ after position 0, package and rule stay empty strings.
                index = name.indexOf("$");
                if (index > 0) {
                    packageName = name.substring(0, index);
                    ruleName = name.substring(index + 1);
                }

                requestDetailsElement.setAttribute("package", packageName);
                requestDetailsElement.setAttribute("rule", ruleName);

                EnhancedElement acknowledgeElement = requestDetailsElement.createChildElement("acknowledge");

                if (key != null) {
                    acknowledgeElement.setAttribute("key", key);
                }

                // firstRaised is sent as the raw attribute text, not the column's formatted
                // display value.
                acknowledgeElement.setAttribute("firstRaised", alarmDetail.getAttributeValue(AlarmColumn.FIRST_RAISED.toString()));
            }
        }

        try {
            ConnectManager.getConnection().sendMessage(acknowledgementMessage);
        } catch (CommsException ex) {
            Dialogs.showErrorDialog("Failed to send message to the agent", ex);
        }
    }


    /**
     * An empty selection clears the lower tables; switching to a different entity clears them,
     * moves the subscription and requests the first group row.
     */
    private void meTableSelectionChanged() {
        if (meTable.getSelectionModel().isSelectionEmpty()) {
            clearAlarmGroupAndAlarms();
            return;
        }

        int selectedRow = meTable.getSelectedRow();

        if (selectedRow < 0 || selectedRow >= meAlarmsList.size()) {
            return;
        }

        MEAlarms selectedMonitoredEntityAlarms = meAlarmsList.get(selectedRow);

        // True when exactly one of the two is null, or both are set and not equal, so reselecting
        // the same entity does nothing.
        if (!((selectedMonitoredEntityAlarms == null) == (currentMEAlarms == null)) ||
                (selectedMonitoredEntityAlarms != null && !selectedMonitoredEntityAlarms.equals(currentMEAlarms))) {
            clearAlarmGroupAndAlarms();

            // Unsubscribing the old entity before subscribing the new one keeps this panel
            // subscribed to at most one entity.
            if (currentMEAlarms != null) {
                currentMEAlarms.unsubscribe();
            }

            currentMEAlarms = selectedMonitoredEntityAlarms;

            if (currentMEAlarms != null) {
                currentMEAlarms.subscribe();
            }

            // Selects row 0 of the group table while the group list is still empty after the
            // clear; rows appear only as alarmGroupCreated inserts them for the new entity.
            alarmGroupTable.getSelectionModel().setSelectionInterval(0, 0);
        }
    }

    /**
     * Empties both lower lists and fires on both models so the tables drop their rows.
     */
    private void clearAlarmGroupAndAlarms() {
        if (log.isDebug()) {
            log.debug(this + ".clearAlarmGroupAndAlarms()");
        }
        alarmGroupList.clear();
        alarmGroupTableModel.fireTableDataChanged();
        alarmDetailList.clear();
        alarmTableModel.fireTableDataChanged();
    }

    /**
     * Shows the selected group's alarms as a copied list; a row past the end of alarmGroupList
     * leaves the details as they are.
     */
    private void alarmGroupTableSelectionChanged(final ListSelectionEvent listSelectionEvent) {
        if (listSelectionEvent.getValueIsAdjusting()) {
            return;
        }

        int selectedRow = alarmGroupTable.getSelectedRow();

        if (selectedRow < 0) {
            alarmDetailList.clear();
            return;
        }

        if (selectedRow < alarmGroupList.size()) {
            addAlarmDetails(alarmGroupList.get(selectedRow));
        }
    }


    /**
     * Registers as listener before copying existing entities, so an entity reported during the
     * copy is not missed; the name check in meAlarmsCreated drops any duplicate.
     */
    protected void init() {
        alarmCache.addListener(this);
        workArea.addClosureListener(this);

        for (MEAlarms meAlarms : alarmCache.getMeAlarmsList()) {
            meAlarmsCreated(meAlarms, false);
        }
        meTableModel.fireTableDataChanged();
    }


    public void meAlarmsCreated(final MEAlarms meAlarmsCreated) {
        meAlarmsCreated(meAlarmsCreated, true);
    }


    /**
     * Inserts before the first existing entry whose name is larger in String order, or appends.
     * Example: with alpha and gamma present, beta compares above alpha and below gamma, so it
     * lands at index 1. A name already present returns early with no fire.
     */
    public void meAlarmsCreated(final MEAlarms meAlarmsCreated, boolean fireDataChanged) {
        boolean added = false;
        for (int i = 0; i < meAlarmsList.size(); i++) {
            MEAlarms existingMeAlarms = meAlarmsList.get(i);

            int compareTo = meAlarmsCreated.getName().compareTo(existingMeAlarms.getName());
            if (compareTo == 0) {
                return;
            }

            if (compareTo < 0) {
                meAlarmsList.add(i, meAlarmsCreated);
                added = true;
                break;
            }
        }

        if (!added) {
            meAlarmsList.add(meAlarmsCreated);
        }

        meTableModel.fireTableDataChanged();
    }

    /**
     * Removes this panel from both the cache and the work area, after which neither delivers
     * events to it.
     */
    protected void cleanUp() {
        alarmCache.removeListener(this);
        workArea.removeClosureListener(this);
    }


    /**
     * Called when the work area closes, which ends cache notifications for this panel.
     */
    public void dialogClosed(final JPanel main) {
        cleanUp();
    }

    private void addAlarmDetails(final AlarmGroup alarmGroup) {
        // Copies the group's alarms so the sorting and removing done here leave the group's own
        // collection untouched.
        alarmDetailList = new ArrayList<AlarmDetail>(alarmGroup.getAlarms());
        alarmTableModel.fireTableDataChanged();
    }


    /**
     * Keeps the current group first and puts each new history group at row 1, newest history
     * first. Example: empty list and history group H gives current then H; a later history group J
     * gives current, J, H.
     */
    public void alarmGroupCreated(final AlarmGroup alarmGroup, final MEAlarms meAlarms) {
        if ((currentMEAlarms == null) || meAlarms != currentMEAlarms) {
            return;
        }

        int selectedRow = alarmGroupTable.getSelectedRow();

        // On an empty list a history group first pulls in the entity's current group, so the
        // current group takes row 0.
        if (alarmGroupList.size() == 0 && !alarmGroup.isCurrent()) {
            alarmGroupList.add(0, meAlarms.getCurrentAlarmGroup());
            alarmGroupList.add(1, alarmGroup);
        } else {
            if (alarmGroup.isCurrent()) {
                alarmGroupList.add(0, alarmGroup);
            } else {
                alarmGroupList.add(1, alarmGroup);
            }
        }
        alarmGroupTableModel.fireTableDataChanged();

        // fireTableDataChanged clears the table selection, so the row captured beforehand is
        // reselected, which also reloads the details through the selection listener.
        if (alarmGroupTable.getSelectedRow() != selectedRow) {
            alarmGroupTable.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
        }
    }


    /**
     * Rebuilds the detail list from the modified group through alarmAdded, which sorts on each
     * insert, then repaints the group rows and restores the group selection.
     */
    public void alarmGroupModified(final AlarmGroup alarmGroup, final MEAlarms meAlarms) {
        if ((currentMEAlarms == null) || meAlarms != currentMEAlarms) {
            return;
        }

        alarmDetailList.clear();

        for (AlarmDetail alarmDetail : alarmGroup.getAlarms()) {
            alarmAdded(alarmDetail, meAlarms);
        }

        int selectedRow = alarmGroupTable.getSelectedRow();
        alarmGroupTableModel.fireTableDataChanged();
        if (alarmGroupTable.getSelectedRow() != selectedRow) {
            alarmGroupTable.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
        }
    }


    /**
     * Appends and sorts by AlarmDetail's natural order; the ColumnSizePreserver is built before
     * the change and asked to restore column sizes afterwards.
     */
    public void alarmAdded(final AlarmDetail alarmDetail, final MEAlarms meAlarms) {
        if ((currentMEAlarms == null) || meAlarms != currentMEAlarms) {
            return;
        }

        ColumnSizePreserver columnSizePreserver = new ColumnSizePreserver(alarmTable);

        alarmDetailList.add(alarmDetail);

        Collections.sort(alarmDetailList);
        columnSizePreserver.restoreColumnSizes();
        alarmTableModel.fireTableDataChanged();
    }


    /**
     * Remove then add replaces the first equal entry with the new object and the sort restores
     * order; with no equal entry the alarm is simply added.
     */
    public void alarmChanged(final AlarmDetail alarmDetail, final MEAlarms meAlarms) {
        if ((currentMEAlarms == null) || meAlarms != currentMEAlarms) {
            return;
        }

        alarmDetailList.remove(alarmDetail);
        alarmDetailList.add(alarmDetail);

        Collections.sort(alarmDetailList);
        alarmTableModel.fireTableDataChanged();
    }


    /**
     * Removes the first equal entry; the remaining list keeps its sorted order, so no resort is
     * needed.
     */
    public void alarmRemoved(final AlarmDetail alarmDetail, final MEAlarms meAlarms) {
        if ((currentMEAlarms == null) || meAlarms != currentMEAlarms) {
            return;
        }


        ColumnSizePreserver columnSizePreserver = new ColumnSizePreserver(alarmTable);

        alarmDetailList.remove(alarmDetail);
        columnSizePreserver.restoreColumnSizes();

        alarmTableModel.fireTableDataChanged();
    }


    /**
     * Repaints the entity row whatever entity is current, since its tint follows its highest
     * severity; the group row is repainted only for the current entity. Entries are matched by
     * identity, not equals, and the previous selection is reapplied after each update.
     */
    public void severityChanged(final AlarmGroup alarmGroup, final MEAlarms meAlarms) {
        int row = 0;
        for (MEAlarms alarms : meAlarmsList) {
            if (alarms == meAlarms) {
                int currentRow = meTable.getSelectedRow();
                meTableModel.fireTableRowsUpdated(row, row);
                meTable.getSelectionModel().setSelectionInterval(currentRow, currentRow);
                break;
            }
            row++;
        }

        if ((currentMEAlarms == null) || meAlarms != currentMEAlarms) {
            return;
        }

        row = 0;
        for (AlarmGroup alarmGroupFromList : alarmGroupList) {
            if (alarmGroupFromList == alarmGroup) {
                int currentRow = alarmGroupTable.getSelectedRow();
                alarmGroupTableModel.fireTableRowsUpdated(row, row);
                alarmGroupTable.getSelectionModel().setSelectionInterval(currentRow, currentRow);
                break;
            }
            row++;
        }
    }

    /**
     * A second call with the same icon object and severity returns the cached copy; otherwise the
     * filter chosen by severity produces a new tinted icon that is stored.
     */
    public ImageIcon getModifiedIcon(final ImageIcon icon, final Severity severity) {
        Map<ImageIcon, ImageIcon> iconMap = getIconMap(severity);
        ImageIcon modifiedIcon = iconMap.get(icon);

        if (modifiedIcon == null) {
            RGBImageFilter filter = null;
            switch (severity) {
                case HIGH:
                    filter = redFilter;
                    break;
                case MEDIUM:
                    filter = orangeFilter;
                    break;
                case LOW:
                    filter = yellowFilter;
                    break;
                case INFORMATION:
                    filter = blueFilter;
                    break;
                case NORMAL:
                    filter = greenFilter;
                    break;
                case DISABLED:
                    filter = grayFilter;
                    break;
            }

            ImageProducer prod = new FilteredImageSource(icon.getImage().getSource(), filter);
            Image image = Toolkit.getDefaultToolkit().createImage(prod);
            modifiedIcon = new ImageIcon(image);
            iconMap.put(icon, modifiedIcon);
        }

        return modifiedIcon;
    }

    /**
     * Creates the inner map for a severity on first use.
     */
    private Map<ImageIcon, ImageIcon> getIconMap(final Severity severity) {
        Map<ImageIcon, ImageIcon> map = iconMapMap.get(severity);
        if (map == null) {
            map = new HashMap<ImageIcon, ImageIcon>();
            iconMapMap.put(severity, map);
        }
        return map;
    }

    /**
     * Turns dark pixels black and light pixels the overlay colour, keeping alpha. filterRGB
     * ignores x and y, so canFilterIndexColorModel lets it run once per palette entry instead of
     * per pixel.
     */
    private class ColorOverlayImageFilter extends RGBImageFilter {
        private final int r;
        private final int g;
        private final int b;

        public ColorOverlayImageFilter(final int pR, final int pG, final int pB) {
            this.r = pR;
            this.g = pG;
            this.b = pB;
            canFilterIndexColorModel = true;
        }

        public int filterRGB(final int x, final int y, final int rgb) {
            int gray = computeGrayValue(rgb);

            // computeGrayValue yields 128 to 170, so 155 splits near a weighted input sum of 162:
            // pure red gives 140 and turns black, white gives 170 and takes the overlay colour.
            if (gray < 155) { //the less the higher will be the saturation of the final color
                gray = 0;
                return rgb & 0xFF000000 | (gray << 16) | (gray << 8) | (gray << 0);
            }

            // With gray set to 1 the products are exactly r, g and b.
            gray = 1;
            return rgb & 0xFF000000 |
                    ((gray * r) << 16) |
                    ((gray * g) << 8) |
                    ((gray * b) << 0);

        }
    }

    /**
     * Halves computeGrayValue, so every output channel lies between 64 and 85: each pixel becomes
     * a dark gray with its alpha kept.
     */
    private final RGBImageFilter grayFilter = new RGBImageFilter() {
        {
            canFilterIndexColorModel = true;
        }

        public int filterRGB(final int x, final int y, final int rgb) {

            int gray = computeGrayValue(rgb);

            gray /= 2; //50 pct decrease
            return rgb & 0xFF000000 | (gray << 16) | (gray << 8) | (gray << 0);
        }
    };

    /**
     * Weighted sum of the channels divided by 3, then pulled halfway toward 255. Example: white
     * gives 255 / 3 = 85, then 255 - 170 * 50 / 100 = 170; black gives 255 - 255 * 50 / 100 = 128.
     * The clamps bound the result to 0 to 255.
     */
    private int computeGrayValue(final int rgb) {
        int gray = (int) ((0.3 * ((rgb >> 16) & 0xff) + 0.59 * ((rgb >> 8) & 0xff) + 0.11 * (rgb & 0xff)) / (double) 3);
        gray = 255 - (255 - gray) * 50 / 100; //50pct desaturation
        if (gray < 0) {
            gray = 0;
        }
        if (gray > 255) {
            gray = 255;
        }
        return gray;
    }

    private final RGBImageFilter greenFilter = new ColorOverlayImageFilter(124, 255, 140);
    private final RGBImageFilter blueFilter = new ColorOverlayImageFilter(0, 153, 255);
    private final RGBImageFilter orangeFilter = new ColorOverlayImageFilter(255, 158, 48);
    private final RGBImageFilter yellowFilter = new ColorOverlayImageFilter(255, 255, 0);
    private final RGBImageFilter redFilter = new ColorOverlayImageFilter(255, 0, 0);


    /**
     * Shows the entity name with its icon tinted by its current highest severity; height is forced
     * to 18 to match the row height, and selected rows are gray instead of the look-and-feel
     * colour.
     */
    protected final javax.swing.table.DefaultTableCellRenderer meCellRenderer = new javax.swing.table.DefaultTableCellRenderer() {
        public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            MEAlarms me = (MEAlarms) value;
            setText(me.getName());

            Severity severity = me.getCurrentHighestSeverity();
            setIcon(getModifiedIcon((ImageIcon) me.getIcon(), severity));

            setSize(getSize().width, 18);
            setPreferredSize(new Dimension(getPreferredSize().width, 18));
            setMaximumSize(new Dimension(getMaximumSize().width, 18));
            setMinimumSize(new Dimension(getMinimumSize().width, 18));

            if (isSelected) {
                setBackground(Color.GRAY);
            } else {
                setBackground(Color.WHITE);
            }

            return this;
        }
    };


    /**
     * Shows the group description with its icon tinted by the group's highest severity, with the
     * same sizing and selection colours as meCellRenderer.
     */
    protected final javax.swing.table.DefaultTableCellRenderer alarmGroupCellRenderer = new javax.swing.table.DefaultTableCellRenderer() {
        public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            AlarmGroup alarmGroup = (AlarmGroup) value;
            setText(alarmGroup.getDescription());

            Severity severity = alarmGroup.getHighestSeverity();
            setIcon(getModifiedIcon(alarmGroup.getIcon(), severity));

            setSize(getSize().width, 18);
            setPreferredSize(new Dimension(getPreferredSize().width, 18));
            setMaximumSize(new Dimension(getMaximumSize().width, 18));
            setMinimumSize(new Dimension(getMinimumSize().width, 18));

            if (isSelected) {
                setBackground(Color.GRAY);
            } else {
                setBackground(Color.WHITE);
            }

            return this;
        }
    };


    /**
     * One renderer instance paints every cell, so each branch sets font, text, foreground, opacity
     * and background to keep the previous cell's state from carrying over.
     */
    protected final javax.swing.table.DefaultTableCellRenderer alarmsTableCellRenderer = new javax.swing.table.DefaultTableCellRenderer() {
        public Component getTableCellRendererComponent(final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, final int row, final int column) {
            if (value == null) {
                setFont(UIConstants.ITALIC_FONT);
                setText("<null>");
                setForeground(Color.BLACK);
                setOpaque(false);
                setBackground(table.getBackground());
            } else {
                setFont(UIConstants.PLAIN_FONT);
                if (value instanceof Severity) {
                    setForeground(Color.BLACK);
                    Severity severity = (Severity) value;
                    if (severity == Severity.NORMAL) {
                        setOpaque(false);
                        setBackground(table.getBackground());
                    } else {
                        setOpaque(true);

                        // LOW is painted yellow instead of its own colour, while NORMAL stays
                        // transparent.
                        if (severity == Severity.LOW) {
                            setBackground(Color.YELLOW);
                        } else {
                            setBackground(severity.getColor());
                        }
                    }
                    setText(value.toString());
                } else {
                    setText(value.toString());
                    setForeground(Color.BLACK);
                    setOpaque(false);
                    setBackground(table.getBackground());
                }
            }

            // Selection overrides every branch with an opaque gray.
            if (isSelected) {
                setOpaque(true);
                setBackground(Color.GRAY);
            }

            return this;
        }
    };

    /**
     * Exposes a live list as a one-column read-only model without copying it, so the owner must
     * fire change events after mutating the list. Rows out of range, or a null list, give null
     * values and zero rows.
     */
    private static class ListWrappingTableModel extends javax.swing.table.DefaultTableModel {
        private final java.util.List<?> list;

        public ListWrappingTableModel(final java.util.List<?> pList) {
            super();
            assert pList != null : "pList is a required argument";
            this.list = pList;
        }

        public boolean isCellEditable(final int r, final int c) {
            return false;

        }

        public int getColumnCount() {
            return 1;
        }

        public int getRowCount() {
            if (list == null) {
                return 0;
            }
            return list.size();
        }

        public Object getValueAt(final int row, final int column) {
            if (list != null && row >= 0 && row < list.size()) {
                return list.get(row);
            } else {
                return null;
            }
        }
    }
}

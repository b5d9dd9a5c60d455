/*
 * Swing window for browsing a playback database: it lists the tables in an upper summary grid and
 * shows the rows of the chosen table in a lower panel. The constructor builds the controls, then
 * connect() asks for connection settings and a time range, checks a READ connection, and creates
 * the summary model, whose load callback creates or updates the filter dialog and reapplies the
 * filters. Choosing a summary row goes through valueChanged to setCurrentPlaybackTable, which
 * loads a data model and installs its panel later on the event thread. The frame is also the
 * progress listener for these loads, and setMaximum must run before setProgress or complete
 * because only it creates the monitor.
 */
package com.raldaro.adk.aardvark.tools.playback;

import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.data.store.EnhancedConnection;
import com.raldaro.adk.data.store.playback.PlaybackConnectionPool;
import com.raldaro.adk.data.store.playback.PlaybackDataTable;
import com.raldaro.adk.data.store.playback.SQLServerConnectionPool;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.log.AgentLogManager;
import com.raldaro.adk.util.log.Log;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.FilterPipeline;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.decorator.PatternFilter;
import org.jdesktop.swingx.table.TableColumnModelExt;

/**
 * One frame handles every button and popup item through actionPerformed, summary selection through
 * valueChanged, and model load progress through the ProgressListener methods, so the listener
 * identity is always this instance.
 */
@SuppressWarnings("serial")
public class PlaybackBrowser extends JFrame implements ActionListener, ListSelectionListener, ProgressListener
{
	// ======================================================================
	// Static data
	// ----------------------------------------------------------------------

    private static final String PLAYBACK_BROWSER = "Playback Browser";

	/**
	 * Static initialisers run in textual order, so the log configuration is loaded here before the
	 * Log field below is created.
	 */
	static
	{
	    AgentLogManager.initialise("log4j_playbrow.properties");
	}
    private static final Log log = new Log(PlaybackBrowser.class);
    
    /**
     * Twelve-hour clock with an AM/PM marker. These formatter instances are shared static fields
     * and SimpleDateFormat is not synchronised, so formatting belongs on one thread.
     */
    static final SimpleDateFormat FORMAT = new SimpleDateFormat("dd MMM hh:mm:ss.SSS aa");
    static final SimpleDateFormat FORMAT_WITH_YEAR = new SimpleDateFormat("dd MMM yyyy hh:mm:ss.SSS aa");

	// ======================================================================
	// Member data
	// ----------------------------------------------------------------------

	private final JFrame frame = this;																// used for reference inside the inner classes
	/**
	 * Replaced on every setMaximum call and null until the first one.
	 */
	protected ProgressMonitor loadingProgress;

	/**
	 * Compared by reference in setCurrentPlaybackTable to skip reloading the table already shown;
	 * connect resets it to null so the first selection on a new connection always loads.
	 */
	private PlaybackTable currentTable;
	/**
	 * The load callback for a data model reads this field when it runs rather than keeping its own
	 * copy of the panel.
	 */
	private PlaybackDataPanel currentDataPanel;

	/**
	 * Default range offered by the first connection dialog; refresh moves endTime forward to the
	 * current time but leaves startTime alone.
	 */
	private long endTime = System.currentTimeMillis();
	/**
	 * 60 * 60 * 24 * 1000 = 86,400,000 ms, so the default range ends now and starts one day
	 * earlier.
	 */
	private long startTime = endTime - (60 * 60 * 24 * 1000);										// one day
	/**
	 * Closed and replaced each time a new connection is accepted.
	 */
	private PlaybackConnectionPool connectionPool;
	/**
	 * Kept after the pool lock is released and passed to every summary and data model built
	 * afterwards.
	 */
	private EnhancedConnection connection;
	/**
	 * Stays -1 until setMaximum runs; complete compares the loaded count against it.
	 */
	private int recordsToLoad = -1;
	/**
	 * Keyed by table name: the first column model built for a table is stored and passed to later
	 * models for that table, so column layout carries over between selections.
	 */
	private final Map<String, TableColumnModelExt> columnModels = new HashMap<String, TableColumnModelExt>();

	private JTextField connectionText;
	private JButton connectButton;
	private JButton refreshButton;
	private JButton filterButton;
    /**
     * Null until the first summary load finishes; the Filter button returns early and the popup
     * menu is never shown while it is null.
     */
    private FilterDialog filterDialog;

    private JPopupMenu summaryTableMenu;
    private JMenuItem filterByMEItem;
    private JMenuItem filterByPackageItem;
    private JMenuItem filterByTableItem;
    private JMenuItem filterClearItem;
    private JMenuItem refreshItem;

	/**
	 * Top holds the summary table and bottom the data panel; each swap saves and restores the
	 * divider position so it stays where the user left it.
	 */
	private JSplitPane mainSplitPane;
	protected JXTable tableSummaryTable;
	protected TableSummaryTableModel tableSummaryModel;
    private JButton exitButton;

	// ======================================================================
	// Methods
	// ----------------------------------------------------------------------

	public PlaybackBrowser()
	{
		// Disposing rather than exiting on close lets the Exit button and the window close behave
		// the same way.
		super(PLAYBACK_BROWSER);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        this.setBounds(0, 0, 800, 600);
        this.setExtendedState(MAXIMIZED_BOTH);
        // initUI must run before connect, because connect writes to connectionText and
        // mainSplitPane.
        setContentPane(initUI());
        setVisible(true);
		connect();
	}

	private JPanel initUI()
	{
		// Registered on the root pane with WHEN_IN_FOCUSED_WINDOW so F5 refreshes whichever
		// component has focus, the same as the Refresh button and popup item.
		getRootPane().registerKeyboardAction(new AbstractAction()
		{
			@Override
			public void actionPerformed(final java.awt.event.ActionEvent e)
			{
				refreshData();
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		// controls
		connectButton = new JButton("Connect...");					// connect button
		connectButton.addActionListener(this);
		connectButton.setMnemonic(KeyEvent.VK_C);
		connectButton.setToolTipText("Connect to a playback database.");
		connectionText = new JTextField();							// connection display
		connectionText.setEnabled(false);
		SwingUtils.setComponentSize(connectionText, 200, 25, 600, 25, 800, 25);
		refreshButton = new JButton("Refresh <F5>");				// refresh button
		refreshButton.addActionListener(this);
		refreshButton.setMnemonic(KeyEvent.VK_R);
		refreshButton.setToolTipText("Refresh the playback data up to the current time.");
		filterButton = new JButton("Filter");						// filter button
		filterButton.addActionListener(this);
		filterButton.setMnemonic(KeyEvent.VK_F);
		filterButton.setToolTipText("Filter the tables displayed in the upper panel.");
		exitButton = new JButton("Exit");							// exit button
		exitButton.addActionListener(this);
		exitButton.setMnemonic(KeyEvent.VK_X);
		exitButton.setToolTipText("Exit the Playback Browser application.");

        // button panel
		final JPanel content = new JPanel();
        content.setLayout(new BoxLayout(content, BoxLayout.PAGE_AXIS));
        content.add(Box.createRigidArea(SwingUtils.DIM_10));
        // Horizontal glue on both sides splits the row into the connection group and the refresh,
        // filter and exit group.
        content.add(SwingUtils.makePanel(BoxLayout.X_AXIS, false, new Component[] {
        		Box.createHorizontalGlue(), connectionText, Box.createHorizontalStrut(10),
        		connectButton,
        		Box.createHorizontalGlue(), refreshButton, Box.createHorizontalStrut(10),
        		filterButton, Box.createHorizontalStrut(10), exitButton,
        		Box.createHorizontalStrut(10)}));
        content.add(Box.createRigidArea(SwingUtils.DIM_10));

        // tables & data panel
		mainSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JPanel(), new JPanel());
		mainSplitPane.setDividerLocation(400);
		// A resize weight of 0 gives all extra height to the bottom data pane when the window
		// grows.
		mainSplitPane.setResizeWeight(0.0);

        final JPanel p = new JPanel(new BorderLayout());
        p.add(mainSplitPane, BorderLayout.CENTER);
        content.add(p);
        content.add(Box.createRigidArea(SwingUtils.DIM_10));

        return content;
	}

	/**
	 * Called on each successful connect: it wraps the current tableSummaryModel in a new JXTable,
	 * listens to its selection, puts it in the top pane and rebuilds the popup menu.
	 */
	private void createTableSummaryPanel()
	{
		// create the table summary table
		tableSummaryTable = new JXTable(tableSummaryModel);
		tableSummaryTable.setColumnControlVisible(true);
		tableSummaryTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tableSummaryTable.getSelectionModel().addListSelectionListener(this);
		tableSummaryTable.addHighlighter(HighlighterFactory.createAlternateStriping());
		// Sizes each column to its content when the table is first created.
		tableSummaryTable.packAll();
		
		// add the table summary table to a panel
		final JScrollPane tablesScroller = new JScrollPane(tableSummaryTable);
		JPanel p = new JPanel(new BorderLayout());
		p.add(tablesScroller, BorderLayout.CENTER);
		final JPanel tablesPanel = SwingUtils.makeRaisedPanel(p);
		SwingUtils.setComponentSize(tablesPanel, 200, 100, 300, 5000, 400, 5000);

		// display the panel
		int location = mainSplitPane.getDividerLocation();
		mainSplitPane.setLeftComponent(tablesPanel);
        mainSplitPane.setDividerLocation(location);

        // create the popup menu for filtering
        summaryTableMenu = new JPopupMenu();
        filterByMEItem = new JMenuItem("Filter by this monitored entity");
        filterByMEItem.addActionListener(this);
        filterByMEItem.setMnemonic(KeyEvent.VK_O);
        summaryTableMenu.add(filterByMEItem);
        filterByPackageItem = new JMenuItem("Filter by this package");
        filterByPackageItem.addActionListener(this);
        filterByPackageItem.setMnemonic(KeyEvent.VK_P);
        summaryTableMenu.add(filterByPackageItem);
        filterByTableItem = new JMenuItem("Filter by this table");
        filterByTableItem.addActionListener(this);
        filterByTableItem.setMnemonic(KeyEvent.VK_T);
        summaryTableMenu.add(filterByTableItem);
        summaryTableMenu.addSeparator();
        filterClearItem = new JMenuItem("Clear all filters");
        filterClearItem.addActionListener(this);
        filterClearItem.setMnemonic(KeyEvent.VK_F);
        summaryTableMenu.add(filterClearItem);
        summaryTableMenu.addSeparator();
        refreshItem = new JMenuItem("Refresh table summary");
        refreshItem.addActionListener(this);
        refreshItem.setMnemonic(KeyEvent.VK_R);
        summaryTableMenu.add(refreshItem);

        // Right-clicking first selects the row under the pointer, so the popup items act on that
        // row through getSelectedTable. The menu opens only when a row is selected and the filter
        // dialog exists, since every filter item uses that dialog.
        tableSummaryTable.addMouseListener(new MouseAdapter()
        {
            // Some platforms report the popup trigger on press rather than release.
            @Override
            public void mousePressed(final MouseEvent e)
            {
                if (e.isPopupTrigger())
                {
                    mouseReleased(e);
                }
            }

            @Override
            public void mouseReleased(final MouseEvent e)
            {
                // Every release, not only popup triggers, moves the selection to the row under the
                // pointer.
                final int eventRow = tableSummaryTable.rowAtPoint(e.getPoint());
                tableSummaryTable.getSelectionModel().setSelectionInterval(eventRow, eventRow);
                if (e.isPopupTrigger() && tableSummaryTable.getSelectedRow() >= 0 && filterDialog != null)
                {
                    summaryTableMenu.show(tableSummaryTable, e.getX(), e.getY());
                }
            }
        });        
	}

	/**
	 * Nothing changes unless the dialog returns OK. Any failure while connecting is caught below,
	 * reported, and leaves both panes blank.
	 */
	private void connect()
	{
		try
		{
		    final ConnectionDialog dialog = new ConnectionDialog(PlaybackBrowser.this, startTime, endTime);
			if (dialog.isOK())
			{
				// connection pools
				if (connectionPool != null)
				{
					connectionPool.close();
				}
				// Cleared so the first selection on the new connection is never treated as the
				// table already shown.
				currentTable = null;
				
				// display connection to user
				final Map<String, String> properties = dialog.getConnectionProperties();
				// The application name and the disabled duplicate diagnostic server check are
				// added to the user's settings before the pool is built.
				properties.put(SQLServerConnectionPool.ConnectionProperty.APPLICATION_NAME.getPropertyName(), "Playback Browser");
				properties.put(SQLServerConnectionPool.ConnectionProperty.CHECK_FOR_DUPLICATE_DIAGNOSTIC_SERVER.getPropertyName(), Boolean.FALSE.toString());
				connectionPool = new SQLServerConnectionPool(null, properties);
				connectionText.setText(connectionPool.getUserConnectString(true));

				// lock the connection temporarily (just to validate the connection settings are working) and then unlock
				connection = connectionPool.lockConnection(PlaybackDataTable.DatabaseAction.READ, this.getClass().getSimpleName(), TimeUtils.seconds(30L));
				if (connection == null)
					throw new Exception("Unable to lock READ connection for " + this.getClass().getSimpleName());
				connectionPool.unlockConnection(PlaybackDataTable.DatabaseAction.READ);

				// save the selected time frame
				startTime = dialog.getStartTime();
				endTime = dialog.getEndTime();
				// Each completed summary load calls back into updateFilterDialog so the filter
				// choices match the loaded tables.
				tableSummaryModel = new TableSummaryTableModel(this, connection, startTime, endTime, new TableModelOwner()
				{
					@Override
					public void dataLoaded()
					{
						updateFilterDialog();
					}
				});

				// display table summary panel and an empty data panel
				createTableSummaryPanel();
				setDataPanel(new JPanel());
			}
		}
		catch (final Exception e)
		{
		    // The connect string shown is the new one if the failure came after the pool was
		    // created. Each "caused by " in the message becomes a line break so chained causes
		    // appear on separate lines.
		    final String message = "Failed to connect to database: " + connectionText.getText() + " \n" + e.getMessage();
		    log.error(message, e);
			JOptionPane.showMessageDialog(PlaybackBrowser.this, message.replaceAll("caused by ", "\n"), "Connection Error", JOptionPane.ERROR_MESSAGE);

			// clear table summary and data panel
            int location = mainSplitPane.getDividerLocation();
		    mainSplitPane.setLeftComponent(new JPanel());
            mainSplitPane.setRightComponent(new JPanel());
            mainSplitPane.setDividerLocation(location);
		}
	}

	/**
	 * Keeps the divider where it was while the bottom pane is replaced.
	 */
	private void setDataPanel(final JPanel dataPanel)
	{
        int location = mainSplitPane.getDividerLocation();
        mainSplitPane.setRightComponent(dataPanel);
        mainSplitPane.setDividerLocation(location);
	}

	/**
	 * Does nothing before the first successful connect. The selected table is captured before
	 * reloading so it can be found again afterwards; this local shadows the field.
	 */
	private void refreshData()
	{
		if (tableSummaryModel == null)
			return;
		final PlaybackTable currentTable = getSelectedTable();

		// refresh table list
		endTime = System.currentTimeMillis();
		// Only the end of the range moves; the start chosen in the connection dialog is kept.
		tableSummaryModel.refreshData(this, connection, startTime, endTime, new TableModelOwner()
		{
			@Override
			public void dataLoaded()
			{
				// reselect the table selected before refresh
				if (currentTable != null)
				{
				    // The table is found again by domain identifier. Its model index is converted
				    // to a view index because sorting or filters can reorder rows, and selecting
				    // it fires valueChanged.
				    final int modelIndex = tableSummaryModel.getTableIndex(currentTable.getDomainIdentifier());
				    if (modelIndex >= 0)
				    {
				        final int viewIndex = tableSummaryTable.convertRowIndexToView(modelIndex);
	                    tableSummaryTable.getSelectionModel().setSelectionInterval(viewIndex, viewIndex);
				    }
				}
		        updateFilterDialog();
			}
		});
	}

    /**
     * The first load creates the dialog from the entity, package and table name summaries; later
     * loads refresh its choices. Filters are reapplied in both cases so new rows obey the current
     * patterns.
     */
    private void updateFilterDialog()
    {
        if (filterDialog == null)
        {
            filterDialog = new FilterDialog(this, tableSummaryModel.getMonitoredEntityNameSummary(),
                    tableSummaryModel.getPackageNameSummary(), tableSummaryModel.getTableNameSummary());
        }
        else
        {
            filterDialog.update(tableSummaryModel.getMonitoredEntityNameSummary(),
                    tableSummaryModel.getPackageNameSummary(), tableSummaryModel.getTableNameSummary());
        }
        
        // apply the current filters
        setTableSummaryFilters();
    }

	/**
	 * Only a different table object triggers a load. Column widths are carried over only when the
	 * new selection has the same domain identifier as the current one; the old selection is
	 * captured before the panel is replaced.
	 */
	private void setCurrentPlaybackTable(final PlaybackTable table)
	{
		if (table != currentTable)
		{
		    // only retain column sizes if the same table is selected - they may have changed recently
		    final Map<Object, TableColumn> oldColumnMap = 
		        (currentTable == null || !currentTable.getDomainIdentifier().equals(table.getDomainIdentifier())) ?
		                null : 
		                SwingUtils.getMapOfHeadersToColumns(currentDataPanel.getDataTable().getColumnModel());

			final int[] selectedRows = (currentDataPanel != null && currentDataPanel.getDataTable() != null) ? currentDataPanel.getDataTable().getSelectedRows() : new int[0];
			final int[] selectedColumns = (currentDataPanel != null && currentDataPanel.getDataTable() != null) ? currentDataPanel.getDataTable().getSelectedColumns() : new int[0];

			currentTable = table;
			final TableColumnModelExt columnModel = columnModels.get(table.getTableName());
			// Rows are loaded from the table's first time up to the current endTime, reusing the
			// stored column model for this table if there is one.
			final PlaybackTableModel tableModel = new PlaybackTableModel(this, table, connection, table.getFirstTime(), endTime, columnModel, new TableModelOwner()
			{
				@Override
				public void dataLoaded()
				{
	                // invokeLater queues this work after the current event, so the Swing updates
	                // run on the event dispatch thread and currentDataPanel already holds the
	                // panel created below.
	                SwingUtilities.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The data table must be initialised before its column model is read
                            // or stored.
                            currentDataPanel.initialiseTable();
                			
                			// if this is the first model set for this table, save the column model
                			if (columnModel == null)
                				columnModels.put(table.getTableName(), (TableColumnModelExt)currentDataPanel.getDataTable().getColumnModel());

                			setDataPanel(currentDataPanel);
                			
                            // restore column sizes on refresh - lost when new column model takes over
                            SwingUtils.restoreColumnSizes(oldColumnMap, currentDataPanel.getDataTable().getColumnModel());
                            
                            // highlight previously selected rows/columns
                            if (oldColumnMap != null && selectedRows != null)
                            {
                                final JXTable table = currentDataPanel.getDataTable();
                                int selectedRow = -1;
                                if (selectedRows.length > 0)
                                {
                                    selectedRow = selectedRows[0];
                                    if (selectedRow >= 0)
                                    {
                                        table.setRowSelectionInterval(selectedRow, selectedRow);
                                        table.scrollRectToVisible(table.getCellRect(selectedRow, 0, true));
                                    }
                                    if (selectedColumns != null && selectedColumns.length > 0)
                                    {
                                        final int selectedColumn = selectedColumns[0];
                                        if (selectedColumn >= 0)
                                        {
                                            table.setColumnSelectionInterval(selectedColumn, selectedColumn);
                                        }
                                    }
                                }
                            }
                        }
                    });
				}
			});
			// The panel is created after the model, which is safe because the load callback runs
			// later on the event thread.
			currentDataPanel = new PlaybackDataPanel(table, tableModel, columnModel);
		}
	}

	/**
	 * Events fired while a drag is still adjusting are ignored. A cleared selection, for example
	 * when a filter hides the row, leaves the current data panel in place.
	 */
	@Override
	public void valueChanged(final ListSelectionEvent e)
	{
		// ignore when the selection drag is in process
		if (e.getValueIsAdjusting())
			return;

		PlaybackTable table = getSelectedTable();
		if (table != null)
		{
			setCurrentPlaybackTable(table);
		}
	}

    /**
     * Returns null when nothing is selected. The view index is mapped to a model index because
     * sorting and filtering reorder rows: if a filter shows only model rows 3 and 7, view row 1
     * maps to model row 7. The table allows single selection, so the minimum index is the only
     * one.
     */
    private PlaybackTable getSelectedTable()
    {
        PlaybackTable table = null;
		if (!tableSummaryTable.getSelectionModel().isSelectionEmpty())
		{
		    // handle cases where the table has been filtered
		    int viewRowIndex = tableSummaryTable.getSelectionModel().getMinSelectionIndex();
		    int modelRowIndex = tableSummaryTable.convertRowIndexToModel(viewRowIndex);
		    table = tableSummaryModel.getTable(modelRowIndex);
		}
        return table;
    }

	/**
	 * Events are dispatched by comparing the event source with each stored control; any other
	 * source throws an exception.
	 */
	@Override
	public void actionPerformed(final ActionEvent e)
	{
		if (e.getSource() == connectButton)
		{
			connect();
		}
		else if (e.getSource() == refreshButton || e.getSource() == refreshItem)
		{
			refreshData();
		}
		else if (e.getSource() == filterButton)
		{
		    // The dialog exists only after the first summary load. Patterns are applied only when
		    // the user confirms it.
		    if (filterDialog == null)
		        return;
		    filterDialog.showDialog(this);
		    if (filterDialog.isOK())
                setTableSummaryFilters();
		}
        else if (e.getSource() == filterByMEItem)
        {
            // Each popup filter sets one pattern from the selected row and clears the other two,
            // so these items never combine filters; use the Filter dialog to set several patterns.
            filterDialog.setMonitoredEntityPattern(getSelectedTable().getMonitoredEntityName());
            filterDialog.setPackagePattern(null);
            filterDialog.setTablePattern(null);
            setTableSummaryFilters();
        }
        else if (e.getSource() == filterByPackageItem)
        {
            filterDialog.setMonitoredEntityPattern(null);
            filterDialog.setPackagePattern(getSelectedTable().getPackageName());
            filterDialog.setTablePattern(null);
            setTableSummaryFilters();
        }
        else if (e.getSource() == filterByTableItem)
        {
            filterDialog.setMonitoredEntityPattern(null);
            filterDialog.setPackagePattern(null);
            filterDialog.setTablePattern(getSelectedTable().getTableName());
            setTableSummaryFilters();
        }
        else if (e.getSource() == filterClearItem)
        {
            filterDialog.setMonitoredEntityPattern(null);
            filterDialog.setPackagePattern(null);
            filterDialog.setTablePattern(null);
            setTableSummaryFilters();
        }
		else if (e.getSource() == exitButton)
		{
			this.dispose();
		}
		else
		{
			throw new UnsupportedOperationException("unhandled action event: " + e.getActionCommand());
		}
	}

    /**
     * Requires filterDialog to exist. Each non-empty pattern becomes a PatternFilter on its
     * column, and the pipeline applies them in sequence, so a row must pass all of them. The
     * Filter button turns red while any filter is active and black when none are.
     */
    private void setTableSummaryFilters()
    {
        final List<PatternFilter> filters = new ArrayList<PatternFilter>();
        if (!Strings.isNullOrEmpty(filterDialog.getMonitoredEntityPattern()))
            filters.add(new PatternFilter(filterDialog.getMonitoredEntityPattern(), 0, TableSummaryTableModel.Column.ME_NAME.ordinal()));
        if (!Strings.isNullOrEmpty(filterDialog.getPackagePattern()))
            filters.add(new PatternFilter(filterDialog.getPackagePattern(), 0, TableSummaryTableModel.Column.PACKAGE_NAME.ordinal()));
        if (!Strings.isNullOrEmpty(filterDialog.getTablePattern()))
            filters.add(new PatternFilter(filterDialog.getTablePattern(), 0, TableSummaryTableModel.Column.TABLE_NAME.ordinal()));
        if (filters.size() > 0)
        {
            tableSummaryTable.setFilters(new FilterPipeline(filters.toArray(new PatternFilter[filters.size()])));
            filterButton.setForeground(Color.RED);
        }
        else
        {
            tableSummaryTable.setFilters(null);
            filterButton.setForeground(Color.BLACK);
        }
    }

	/**
	 * A new monitor is made for each load. Setting the decide delay to -1 and the popup delay to 0
	 * makes the dialog appear at once instead of after the default delay.
	 */
	@Override
	public void setMaximum(final int maximum, final String heading)
	{
		recordsToLoad = maximum;
		loadingProgress = new ProgressMonitor(frame, heading, "*************************************************************", 0, maximum);
		loadingProgress.setMillisToDecideToPopup(-1);
		loadingProgress.setMillisToPopup(0);
		
		if (log.isDebug())
		    log.debug("total records to load: " + recordsToLoad);
	}

	/**
	 * Returns false once the user presses Cancel, telling the loader to stop. With debug logging
	 * on, a line is written at progress 0, 500, 1000 and each further multiple of 500.
	 */
	@Override
	public boolean setProgress(final int progress, final String message)
	{
		loadingProgress.setProgress(progress);
		if (message != null)
			loadingProgress.setNote(message);

		if (log.isDebug())
		{
		    if ((progress % 500) == 0)
		        log.debug(" table records loaded: " + progress + " / " + recordsToLoad);
		}
		
		return !loadingProgress.isCanceled();
	}

	/**
	 * Warns when fewer items arrived than setMaximum announced; for example count 800 with
	 * recordsToLoad 1000 reports "Only loaded 800 of 1000" followed by the item label.
	 */
	@Override
	public void complete(final int count, final String itemLabel)
	{
		loadingProgress.close();
		if (count < recordsToLoad)
		{
			JOptionPane.showMessageDialog(frame, "Warning: Only loaded " + count + " of " + recordsToLoad + " " + itemLabel, "Incomplete Task", JOptionPane.WARNING_MESSAGE);
		}
		
        if (log.isDebug())
            log.debug(" total " + itemLabel + " loaded: " + count + " / " + recordsToLoad);
	}

	/**
	 * The look and feel is adjusted before any component is built. The constructor already shows
	 * the window and runs connect, so the later setVisible call has no further effect.
	 */
	public static void main(final String[] args)
	{
		SwingUtils.tweakPLAF();
		final PlaybackBrowser browser = new PlaybackBrowser();
		browser.setVisible(true);
	}

	// ======================================================================
	// Date formatting methods
    // ----------------------------------------------------------------------

	/**
	 * Formats a {@link Date} in a compact, human readable format for the playback browser window.
   * 
	 * @param time the time in milliseconds to format
	 * @return A human readable string containing the date and month of the specified time, followed by the time.
	 */
    public static String formatDate(final long time)
    {
        return formatDate(new Date(time));
    }

	/**
	 * Formats a {@link Date} in a compact, human readable format for the playback browser window.
   * 
	 * @param date The {@link Date} to format
	 * @return A human readable string containing the date and month of the specified date, followed by the time.
	 */
    public static String formatDate(final Date date)
    {
        // Only a zero that follows a space is replaced, and each becomes one extra space so the
        // width stays the same. For "05 Mar 09:07:03.045 AM", " 0" is found at index 6 and the
        // result is "05 Mar  9:07:03.045 AM". The day keeps its zero because it starts the string,
        // and zeros after ':' or '.' are unchanged.
        final String dateAsString = FORMAT.format(date);
        
        // replace leading 0s with spaces
        if (dateAsString.indexOf(" 0") > 0)
            return dateAsString.replace(" 0", "  ");
        
        return dateAsString;
    }
}

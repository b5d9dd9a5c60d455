/*
 * Builds a Swing panel that shows one playback table's rows in a SwingX JXTable, with optional
 * time and key regex filters, a right-click menu, Ctrl+C copying and CSV export. The constructor
 * only stores the table, the model and an optional column model, and initialiseTable must then run
 * once to build the components, after which getDataTable returns the table. The filter text
 * fields, the Apply and Clear buttons and the filter menu items are created only when the model
 * reports a key column index of zero or more. actionPerformed routes the button and menu events,
 * and each filter change goes through applyDataTableFilters, which replaces the table's filter
 * pipeline.
 */
package com.raldaro.adk.aardvark.tools.playback;

import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.util.Strings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

import org.jdesktop.swingx.JXTable;
import org.jdesktop.swingx.decorator.ColorHighlighter;
import org.jdesktop.swingx.decorator.ComponentAdapter;
import org.jdesktop.swingx.decorator.CompoundHighlighter;
import org.jdesktop.swingx.decorator.Filter;
import org.jdesktop.swingx.decorator.FilterPipeline;
import org.jdesktop.swingx.decorator.HighlightPredicate;
import org.jdesktop.swingx.decorator.Highlighter;
import org.jdesktop.swingx.decorator.HighlighterFactory;
import org.jdesktop.swingx.decorator.PatternFilter;
import org.jdesktop.swingx.table.TableColumnExt;
import org.jdesktop.swingx.table.TableColumnModelExt;

/**
 * Component that displays the PlaybackTable column data.
 */

public class PlaybackDataPanel extends JPanel implements ActionListener
{
    /**
     * Shown in the panel title through its toString.
     */
    private final PlaybackTable table;
    private JTextField timeFilterText;
    private JTextField keyFilterText;
    private JButton applyFilterButton;
    private JButton clearFilterButton;
    private JPopupMenu popupMenu;
    private JMenuItem copyCellsItem;
    private JMenuItem keyFilterItem;
    private JMenuItem timeFilterItem;
    private JXTable dataTable;
    /**
     * Supplies the row values, and its key and timestamp column indexes drive both the filter
     * fields and the filter menu items.
     */
    private final PlaybackTableModel dataTableModel;
    /**
     * May be null at construction, in which case initialiseTable stores the column model JXTable
     * creates and sizes it; the header tooltip reads this field.
     */
    private TableColumnModelExt columnModel;
    private JMenuItem exportItem;

    /**
     * Only stores the arguments; no component exists until initialiseTable runs.
     */
    public PlaybackDataPanel( PlaybackTable table, PlaybackTableModel tableModel, TableColumnModelExt columnModel )
    {
        super( new BorderLayout( 10, 10 ) );
        this.table = table;
        this.dataTableModel = tableModel;
        this.columnModel = columnModel;
    }

    public void initialiseTable()
    {
        // Create view
        JComponent filterComponent = null;
        // A negative key column index means the model has no key column, so no filter controls are
        // built and a plain label takes their place.
        if ( this.dataTableModel.getKeyColumnIndex() >= 0 )
        {
            // Setting the minimum, preferred and maximum sizes to the same value keeps each field
            // at 100 by 20 pixels whatever space the layout offers.
            Dimension filterTextSize = new Dimension( 100, 20 );
            this.timeFilterText = new JTextField();
            this.timeFilterText.setMinimumSize( filterTextSize );
            this.timeFilterText.setPreferredSize( filterTextSize );
            this.timeFilterText.setMaximumSize( filterTextSize );
            this.keyFilterText = new JTextField();
            this.keyFilterText.setMinimumSize( filterTextSize );
            this.keyFilterText.setPreferredSize( filterTextSize );
            this.keyFilterText.setMaximumSize( filterTextSize );

            this.applyFilterButton = new JButton( "Apply" );
            this.applyFilterButton.setMnemonic( 'A' );
            this.applyFilterButton.addActionListener( this );

            this.clearFilterButton = new JButton( "Clear" );
            this.clearFilterButton.setMnemonic( 'C' );
            this.clearFilterButton.addActionListener( this );

            filterComponent =
                SwingUtils.makePanel( 0, true, new Component[]{
                    new JLabel( "Time:" ), this.timeFilterText, new JLabel( "   Key:" ), this.keyFilterText, new JLabel("   "),
                    this.applyFilterButton, new JLabel("   "), this.clearFilterButton } );
        }
        else
        {
            filterComponent = new JLabel( "All data displayed" );
        }

        // Create Table
        dataTable = new JXTable( dataTableModel, columnModel );
        // Single-interval selection combined with cell selection lets the user pick one
        // rectangular block, which is the shape copySelectedCells accepts.
        dataTable.setSelectionMode( ListSelectionModel.SINGLE_INTERVAL_SELECTION );
        dataTable.setCellSelectionEnabled( true );
        dataTable.setColumnControlVisible( true );
        dataTable.setHorizontalScrollEnabled( true );

        dataTable.setDefaultRenderer( String.class, new StringCellRenderer() );
        dataTable.setDefaultRenderer( Date.class, new DateRenderer() );
        // Long values go to DateRenderer as well, which shows them through toString when the cast
        // to Date fails.
        dataTable.setDefaultRenderer( Long.class, new DateRenderer() );
        dataTable.setDefaultRenderer( java.sql.Date.class, new DateRenderer() );
        dataTable.setDefaultRenderer( Time.class, new DateRenderer() );

        JScrollPane dataTableScroller = new JScrollPane( dataTable );
        // The tooltip maps the column under the pointer from a view index to a model index,
        // because hiding or moving columns makes the two differ, and then reports the model's data
        // type for that column.
        dataTable.setTableHeader( new JTableHeader( dataTable.getColumnModel() )
        {
            @Override
            public String getToolTipText( MouseEvent e )
            {
                if ( dataTableModel.isInitialised() )
                {
                    int viewIndex = columnModel.getColumnIndexAtX( e.getPoint().x );
                    int modelIndex = columnModel.getColumn( viewIndex ).getModelIndex();
                    return "  Data type is " + dataTableModel.getColumnDataType( modelIndex ) + ".  ";
                }
                return null;
            }
        } );

        // Set up banded highlighters for tables
        ColorHighlighter first = new ColorHighlighter( HighlightPredicate.EVEN, Color.WHITE, null );
        // Even rows get a white background, while this second highlighter applies UI colours to
        // rows whose column 0 text contains a tab, the same character exportCells strips.
        HighlighterFactory.UIColorHighlighter second = new HighlighterFactory.UIColorHighlighter( new HighlightPredicate()
        {
            @Override
            public boolean isHighlighted( Component renderer, ComponentAdapter adapter )
            {
                String stringAt = adapter.getStringAt( adapter.row, 0 );
                return stringAt.contains( "\t" );
            }
        } );
        dataTable.addHighlighter( new CompoundHighlighter( new Highlighter[]
            { first, second } ) );

        // The row count is read once here, so the title does not change when filters hide rows.
        add( SwingUtils.makeRaisedPanel( "Table Data: " + this.table + ": " + dataTableModel.getRowCount() + " rows", filterComponent,
            dataTableScroller ) );

        // Create the popup menu
        popupMenu = new JPopupMenu();
        copyCellsItem = new JMenuItem( "Copy selected cells" );
        copyCellsItem.addActionListener( this );
        copyCellsItem.setMnemonic( 'c' );
        popupMenu.add( copyCellsItem );

        exportItem = new JMenuItem( "Export as CSV file" );
        exportItem.addActionListener( this );
        exportItem.setMnemonic( 'e' );
        popupMenu.add( exportItem );

        // The filter items are added only when a key column exists, because their handlers write
        // into filter fields that are created only in that case.
        if ( this.dataTableModel.getKeyColumnIndex() >= 0 )
        {
            popupMenu.addSeparator();
            keyFilterItem = new JMenuItem( "Filter to this key" );
            keyFilterItem.addActionListener( this );
            keyFilterItem.setMnemonic( 'k' );
            popupMenu.add( keyFilterItem );

            timeFilterItem = new JMenuItem( "Filter to this time" );
            timeFilterItem.addActionListener( this );
            timeFilterItem.setMnemonic( 't' );
            popupMenu.add( timeFilterItem );
        }

        // Add mouse listener handling popup menu
        dataTable.addMouseListener( new MouseAdapter()
        {
            // Some platforms report the popup trigger on press rather than release.
            @Override
            public void mousePressed( MouseEvent e )
            {
                if ( e.isPopupTrigger() )
                {
                    // Delegating lets the release handler do the selection and show the menu on
                    // platforms that signal the popup on press.
                    mouseReleased( e );
                }
            }

            @Override
            public void mouseReleased( MouseEvent e )
            {
                // With nothing selected, the row under the pointer is selected first, so the
                // popup, which needs a selected row, and the filter items have a row to act on.
                if ( dataTable.getSelectionModel().isSelectionEmpty() )
                {
                    int eventRow = dataTable.rowAtPoint( e.getPoint() );
                    dataTable.getSelectionModel().setSelectionInterval( eventRow, eventRow );
                }

                if ( e.isPopupTrigger() )
                {
                    showPopupMenu( e.getX(), e.getY() );
                }
            }
        } );

        // Ctrl+C while the table has focus runs the same copy as the menu item.
        KeyStroke copyKey = KeyStroke.getKeyStroke( KeyEvent.VK_C, KeyEvent.CTRL_MASK, false );
        dataTable.registerKeyboardAction( new AbstractAction()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                copySelectedCells();
            }
        }, copyKey, JComponent.WHEN_FOCUSED );

        // Initialise the columns, size them and tweak them.  
        // If an existing column model was passed, save all the trouble...
        if ( columnModel == null )
        {
            // With no column model passed in, JXTable built its own; storing it in the field also
            // gives the header tooltip a model to read.
            columnModel = (TableColumnModelExt) dataTable.getColumnModel();
            // Column 0 is held at exactly 125 pixels by pinning its minimum, maximum and preferred
            // widths to the same value.
            TableColumnExt timestampColumn = columnModel.getColumnExt( 0 );
            timestampColumn.setMinWidth( 125 );
            timestampColumn.setMaxWidth( 125 );
            timestampColumn.setPreferredWidth( 125 );
            try
            {
                if ( columnModel.getColumnCount() > 1 )
                {
                    // Hiding removes the column only from the view; it stays in the model and can
                    // be shown again from the column control.
                    columnModel.getColumnExt( 1 ).setVisible( false );
                }
            }
            catch ( Exception e )
            {
                e.printStackTrace();
            }
            // Sizes the remaining visible columns to their content after column 1 has been hidden.
            dataTable.packAll();
        }
    }

    public JXTable getDataTable()
    {
        return this.dataTable;
    }

    /**
     * The menu appears only when a row is selected, so the filter actions, which read
     * getSelectedRow, have a row to work on.
     */
    protected void showPopupMenu( int x, int y )
    {
        if ( this.dataTable.getSelectedRow() >= 0 )
        {
            this.popupMenu.show( dataTable, x, y );
        }
    }

    @Override
    public void actionPerformed( ActionEvent e )
    {
        Object source = e.getSource();
        if ( source == applyFilterButton )
        {
            applyDataTableFilters();
        }
        else if ( source == clearFilterButton )
        {
            // Clearing both fields and reapplying removes all filtering, because
            // applyDataTableFilters sets no pipeline when both fields are empty.
            this.keyFilterText.setText( null );
            this.timeFilterText.setText( null );
            applyDataTableFilters();
        }
        else if ( source == copyCellsItem )
        {
            copySelectedCells();
        }
        else if ( source == exportItem )
        {
            exportCells();
        }
        else
        {
            // The selected row is a view index, and filtering can hide or reorder rows, so it is
            // converted before reading from the model; the value is cast to String, so the key and
            // timestamp columns must hold strings.
            int row = dataTable.convertRowIndexToModel( dataTable.getSelectedRow() );
            if ( source == keyFilterItem )
            {
                // Choosing one filter clears the other field, so only the chosen key or time
                // filter is applied.
                this.timeFilterText.setText( null );
                this.keyFilterText.setText( (String) dataTableModel.getValueAt( row, this.dataTableModel.getKeyColumnIndex() ) );
            }
            else
            {
                this.keyFilterText.setText( null );
                this.timeFilterText.setText( (String) dataTableModel.getValueAt( row, this.dataTableModel.getTimestampColumnIndex() ) );
            }
            applyDataTableFilters();
        }
    }

    private void exportCells()
    {
        // The loop lets the user pick another file after declining to overwrite; each pass ends in
        // a break, a return or a continue.
        for ( ; ; )
        {
            final JFileChooser chooser = new JFileChooser();
            chooser.setFileView( Dialogs.FILE_VIEW );
            chooser.setMultiSelectionEnabled( false );
            chooser.setDialogTitle( "Export to CSV file" );
            chooser.setDialogType( JFileChooser.SAVE_DIALOG );
            chooser.setFileSelectionMode( JFileChooser.FILES_AND_DIRECTORIES );
            chooser.setApproveButtonText( "Export" );
            chooser.setSelectedFile( new File( "Playback.csv" ) );
            // Cancelling or closing the chooser exits without writing anything.
            if ( chooser.showSaveDialog( this ) != JFileChooser.APPROVE_OPTION ) { break; }

            final File file = chooser.getSelectedFile();
            if ( file.exists() )
            {
                // Cancel ends the export and No returns to the chooser through continue; any other
                // answer only breaks out of the switch, so the code goes on to write over the
                // file.
                final int option = JOptionPane.showConfirmDialog( this, "File " + file + " exists.\n\nDo you want to overwrite it?" );
                switch ( option )
                {
                    case JOptionPane.CANCEL_OPTION:
                        return;
                    case JOptionPane.NO_OPTION:
                        continue;
                    default:
                        break;
                }
            }

            // try-with-resources closes the writer after the last row or on failure;
            // PrintWriter(File) creates the file or truncates an existing one.
            try ( PrintWriter writer = new PrintWriter( file ) )
            {
                final List<String> colValues = new ArrayList<String>();
                // Headers and cells are read through the view, so only visible columns and rows
                // that pass the current filters are written, in their on-screen order.
                for ( int col = 0; col < dataTable.getColumnCount(); col++ )
                {
                    colValues.add( dataTable.getColumnName( col ) );
                }

                // The first CSV line holds the visible column names.
                writer.println( Strings.toCSV( colValues ) );

                for ( int row = 0; row < dataTable.getRowCount(); row++ )
                {
                    // The same list is reused for every row, so it has to be emptied first.
                    colValues.clear();
                    for ( int col = 0; col < dataTable.getColumnCount(); col++ )
                    {
                        final Object o = dataTable.getValueAt( row, col );
                        if ( o == null )
                        {
                            // Here so we get a distinction between it truly being "" versus a null value
                            colValues.add( "<null>" );
                        }
                        else
                        {
                            String string = o.toString();
                            // A cell holding "a\tb" is written as "ab".
                            if ( string.contains( "\t" ) )
                            {
                                // Strip tabs from the cell value
                                colValues.add( string.replace( "\t", "" ) );
                            }
                            else
                            {
                                colValues.add( o.toString() );
                            }
                        }
                    }

                    writer.println( Strings.toCSV( colValues ) );
                }
            }
            catch ( IOException exception )
            {
                // The failure is reported in a dialog, and the loop still ends at the break below.
                JOptionPane.showMessageDialog( this, "Export failed : " + exception, "Export Failure", JOptionPane.ERROR_MESSAGE );
            }

            break;
        }
    }

    /**
     * Copies a rectangular block as tab-separated text, one line per row, to the system clipboard.
     */
    private void copySelectedCells()
    {
        StringBuilder sbf = new StringBuilder();
        // A selection counts as contiguous when the span from its first to its last index equals
        // the count minus one and the index array holds count entries; rows {3,4,5} give 5-3 = 2 =
        // 3-1 and pass, while rows {3,5} give 2 against 1 and fail.
        int numcols = dataTable.getSelectedColumnCount();
        int numrows = dataTable.getSelectedRowCount();
        // These are view indexes, used directly with dataTable.getValueAt, so the copy matches
        // what is on screen.
        int[] rowsselected = dataTable.getSelectedRows();
        int[] colsselected = dataTable.getSelectedColumns();

        /* Check to ensure we have selected only a contiguous block of
         * cells
         */
        if ( rowsselected.length == 0 || colsselected.length == 0
            || !( numrows - 1 == rowsselected[rowsselected.length - 1] - rowsselected[0] && numrows == rowsselected.length && numcols - 1 == colsselected[colsselected.length - 1] - colsselected[0] && numcols == colsselected.length ) )
        {
            JOptionPane.showMessageDialog( this, "You must select one or more cells to be copied.", "Invalid Copy Selection", JOptionPane.ERROR_MESSAGE );
            return;
        }
        for ( int i = 0; i < numrows; i++ )
        {
            for ( int j = 0; j < numcols; j++ )
            {
                Object o = dataTable.getValueAt( rowsselected[i], colsselected[j] );
                // Long values are copied as formatted dates rather than raw numbers, and a null
                // cell appears as the text null through StringBuilder.append.
                if ( o instanceof Long )
                {
                    sbf.append( PlaybackBrowser.formatDate( ( (Long) o ).longValue() ) );
                }
                else
                {
                    sbf.append( o );
                }
                // Tabs go only between cells, and each row, the last one included, ends with a
                // newline.
                if ( j < numcols - 1 )
                    sbf.append( "\t" );
            }
            sbf.append( "\n" );
        }

        StringSelection selection = new StringSelection( sbf.toString() );
        // The selection serves as both the clipboard contents and its owner.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents( selection, selection );
    }

    private void applyDataTableFilters()
    {
        // The time text is used as a regular expression exactly as typed, matched against the
        // timestamp column with no pattern flags.
        PatternFilter timeFilter =
            ( Strings.isNullOrEmpty( this.timeFilterText.getText() ) ) ? null : new PatternFilter( this.timeFilterText.getText(), 0,
                this.dataTableModel.getTimestampColumnIndex() );
        PatternFilter keyFilter = null;
        String keyText = this.keyFilterText.getText();
        if ( !Strings.isNullOrEmpty( keyText ) )
        {
            // Parentheses are escaped so they match literally; other regex characters keep their
            // meaning.
            keyText = keyText.replace( "(", "\\(" ).replace( ")", "\\)" );
            keyFilter = new PatternFilter( keyText, 0, this.dataTableModel.getKeyColumnIndex() );
        }
        // Putting both filters in one pipeline keeps only the rows that match both patterns.
        if ( timeFilter != null && keyFilter != null )
        {
            dataTable.setFilters( new FilterPipeline( new Filter[]
                { timeFilter, keyFilter } ) );
        }
        else if ( timeFilter != null )
        {
            dataTable.setFilters( new FilterPipeline( new Filter[]
                { timeFilter } ) );
        }
        else if ( keyFilter != null )
        {
            dataTable.setFilters( new FilterPipeline( new Filter[]
                { keyFilter } ) );
        }
        else
        {
            // Passing null removes all filtering, so every row is shown.
            dataTable.setFilters( null );
        }
    }

    /* Table column formatter for date values */
    private static class DateRenderer extends DefaultTableCellRenderer
    {
        /**
         * java.util.Date and its java.sql.Date and Time subclasses are formatted by
         * PlaybackBrowser.formatDate; any other value, such as a Long, fails the cast and the
         * catch shows its toString, while null shows as empty text.
         */
        @Override
        public void setValue( Object value )
        {
            try
            {
                setText( ( (value == null) ? "" : PlaybackBrowser.formatDate( (Date) value ) ) );
            }
            catch ( Exception exception )
            {
                setText( ( (value == null) ? "" : value.toString() ) );
            }
        }
    }
}

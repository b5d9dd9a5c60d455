/*
 * Swing window that converts between epoch-millisecond longs and date text and keeps a history
 * table of the results. Typing in either field enables the Convert button and records in
 * longEdited which field was typed into last. convert parses that field, derives the other value
 * and a duration string, prepends a three-string row to convertedDate and refreshes the table,
 * whose model reads that list directly. Selecting a table row copies its long and date back into
 * the fields. conversionInProgress stops that copying while convert refreshes the model.
 */
package com.raldaro.adk.aardvark.tools.dsconv;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.aardvark.ui.editors.NumericDocument;
import com.raldaro.adk.aardvark.ui.swing.ADKGridBagConstraints;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.util.TimeUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.text.NumberFormatter;

import org.jdesktop.swingx.JXTable;

/**
 * A simple GUI tool to convert dates to and from longs (milliseconds since the epoch).
 */
@SuppressWarnings("ALL")
public class DateStringConverter extends JFrame implements ActionListener, KeyListener {

    // The display time includes milliseconds.
    private static final String DATE_TIME_FORMAT = "dd/MM/yyyy HH:mm:ss.SSS";
    /**
     * Formats the date column when a long is converted, using the default time zone and locale, so
     * that value shows down to the millisecond.
     */
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_TIME_FORMAT);
    private static final String DATE_TIME_FORMAT_NO_SEC = "dd/MM/yyyy HH:mm";
    /**
     * Used only to parse typed date text, so input is read to the minute. DateFormat.parse(String)
     * may stop before the end of the text, so a date with seconds and milliseconds, such as one
     * copied back from a table row, parses with those trailing parts ignored.
     */
    private static final SimpleDateFormat dateFormatter2 = new SimpleDateFormat(DATE_TIME_FORMAT_NO_SEC);
    protected JFrame frame = this;
    private JLabel longLabel;
    private JTextField longText;
    private JButton convertButton;
    private JXTable convertedTable;
    private DefaultTableModel tableModel;
    /**
     * Conversion history, newest first. Each entry holds the long text, date text and duration
     * text at indexes 0, 1 and 2, matching the model indexes of the table columns.
     */
    private final List<String[]> convertedDate = new ArrayList<>();
    private JScrollPane tableScrollPane;
    private JLabel errorLabel;
    private JLabel dateLabel;
    private JTextField dateText;
    /**
     * Set only around the model refresh in convert, so valueChanged ignores the selection events
     * that refresh raises.
     */
    private boolean conversionInProgress;
    /**
     * True when the last key typed went to longText and false after typing in dateText. setText
     * from a row selection raises no key events, so it leaves this flag as it was.
     */
    private boolean longEdited;


    public DateStringConverter() {
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setSize(450, 650);
        setExtendedState(JFrame.NORMAL);
        setResizable(true);
        setLocationByPlatform(true);
        setTitle("Convert dates to/from longs");
        setContentPane(initUI());
        setVisible(true);
    }


    private JPanel initUI() {
        longLabel = new JLabel("Long :");
        longLabel.setDisplayedMnemonic('L');
        dateLabel = new JLabel("Date :");
        dateLabel.setDisplayedMnemonic('D');
        NumberFormatter numberFormatter = new NumberFormatter();
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setGroupingSize(0);
        numberFormatter.setFormat(decimalFormat);
        numberFormatter.setAllowsInvalid(false);
        longText = new JTextField(new NumericDocument(), "", 20);
        longText.addKeyListener(this);
        longLabel.setLabelFor(longText);
        dateText = new JTextField();
        dateText.addKeyListener(this);
        dateLabel.setLabelFor(dateText);

        // Convert button.
        convertButton = new JButton("Convert");
        convertButton.setMnemonic('c');
        convertButton.addActionListener(this);
        convertButton.setMaximumSize(new Dimension(80, 30));
        convertButton.setMinimumSize(new Dimension(80, 30));
        // Starts disabled. Only keyTyped enables it, and convert does not disable it again after
        // clearing the fields.
        convertButton.setEnabled(false);
        convertButton.setDefaultCapable(true);
        // Making Convert the root pane's default button lets Enter in either field trigger convert
        // while the button is enabled.
        frame.getRootPane().setDefaultButton(convertButton);

        // Error text.
        errorLabel = new JLabel("");
        errorLabel.setForeground(Color.red);

        // Table columns.
        TableColumnModel tableColumnModel = new DefaultTableColumnModel();
        TableColumn tableColumn0 = new TableColumn(0);
        tableColumn0.setHeaderValue("Long");
        tableColumn0.setPreferredWidth(100);
        tableColumn0.setWidth(100);
        tableColumnModel.addColumn(tableColumn0);

        TableColumn tableColumn1 = new TableColumn(1);
        tableColumn1.setHeaderValue("Date");
        tableColumn1.setPreferredWidth(150);
        tableColumn1.setWidth(150);
        tableColumnModel.addColumn(tableColumn1);

        TableColumn tableColumn2 = new TableColumn(2);
        tableColumn2.setHeaderValue("Duration");
        tableColumn2.setPreferredWidth(150);
        tableColumn2.setWidth(150);
        tableColumnModel.addColumn(tableColumn2);

        // The model keeps no data of its own: row count and cells are read from convertedDate on
        // every call. Adding to that list and calling fireTableDataChanged is therefore enough to
        // show a new row. All cells are read-only.
        tableModel = new DefaultTableModel() {
            @Override
            public boolean isCellEditable(int r, int c) {
                return false;
            }

            @Override
            public int getColumnCount() {
                return 3;
            }

            @Override
            public int getRowCount() {
                return convertedDate.size();
            }

            @Override
            public Object getValueAt(int row, int column) {
                // A row outside the list yields an empty string instead of an index error.
                if (row < 0 || row >= convertedDate.size()) {
                    return "";
                }

                return convertedDate.get(row)[column];
            }
        };

        convertedTable = new JXTable(tableModel);
        // Replacing the column model applies the three headers and widths defined above. Each
        // TableColumn's model index selects the same index in a row array.
        convertedTable.setColumnModel(tableColumnModel);
        tableScrollPane = new JScrollPane(convertedTable);
        tableScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        tableScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        tableScrollPane.setViewportBorder(null);
        tableScrollPane.setMaximumSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        tableScrollPane.setMinimumSize(new Dimension(200, 0));
        tableScrollPane.setPreferredSize(new Dimension(tableScrollPane.getPreferredSize().width, tableScrollPane.getPreferredSize().height));
        tableScrollPane.setBorder(null);
        tableScrollPane.getViewport().setBorder(null);
        tableScrollPane.getViewport().setBackground(Color.white);
        convertedTable.setBorder(null);
        convertedTable.setRowHeight(18);
        // AUTO_RESIZE_OFF keeps the set widths, and the scroll pane scrolls horizontally when they
        // exceed the viewport.
        convertedTable.setAutoResizeMode(JXTable.AUTO_RESIZE_OFF);
        convertedTable.setColumnSelectionAllowed(false);
        convertedTable.setRowSelectionAllowed(true);
        convertedTable.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        convertedTable.setCellSelectionEnabled(true);
        convertedTable.getSelectionModel().addListSelectionListener(this::valueChanged);

        // panel
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new GridBagLayout());
        ADKGridBagConstraints constraints = new ADKGridBagConstraints();
        // The grid is three columns wide: labels, then text fields, then the Convert button beside
        // the date field. The error label and the table span all three columns.
        mainPanel.add(longLabel, constraints.constrainLabel().setInsets("T=10,L=10"));
        mainPanel.add(longText, constraints.nextX().constrainCompHoriz().setWeightx(600));
        mainPanel.add(dateLabel, constraints.nextY().constrainLabel().setInsets("T=10,L=10"));
        mainPanel.add(dateText, constraints.nextX().constrainCompHoriz().setWeightx(600));
        mainPanel.add(convertButton, constraints.nextX().constrainCompHoriz().setWeightx(50));
        mainPanel.add(errorLabel, constraints.nextY().constrainCompHoriz().setGridwidth(3).setWeightx(600));
        mainPanel.add(tableScrollPane, constraints.nextY().constrainFillBoth().setGridwidth(3));

        return mainPanel;
    }

    void valueChanged(ListSelectionEvent listSelectionEvent) {
        // This is called when we modify the model. Ignore this now so we don't modify (and reset) the row selected & end up in a loop.
        if (conversionInProgress) {
            return;
        }

        // The bounds check covers a cleared selection, where getSelectedRow returns -1.
        int selected = convertedTable.getSelectedRow();
        if (selected >= 0 && selected < convertedTable.getRowCount()) {
            Object col0 = tableModel.getValueAt(selected, 0);
            if (col0 != null) {
                // Text copied back is converted in the direction of the field last typed into,
                // because longEdited is not changed here.
                longText.setText(col0.toString());
            }

            Object col1 = tableModel.getValueAt(selected, 1);
            if (col1 != null) {
                dateText.setText(col1.toString());
            }
        }
    }


    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == convertButton) {
            convert();
        }
    }

    /**
     * Each failure path sets errorLabel and returns before anything is cleared or added, so the
     * user's text stays for correction.
     */
    private void convert() {
        // Try to do the conversion & if successful add values to the table.
        String[] result = new String[3];
        if (longEdited) {
            // The long is the primary value so populate the date if possible.
            result[0] = longText.getText();

            try {
                // This assumes the long represents time since the epoch in ms.
                result[1] = dateFormatter.format(new Date(Long.parseLong(longText.getText())));
            } catch (Exception ex) {
                errorLabel.setText("Unable to parse value as a long");
                return;
            }

            try {
                // The duration column comes from TimeUtils.toPrettyDuration applied to the same
                // millisecond value. Its failures are shown through
                // ADKException.getUserFriendlyMessage.
                result[2] = TimeUtils.toPrettyDuration(Long.parseLong(longText.getText()), true);
            } catch (Exception ex) {
                errorLabel.setText(ADKException.getUserFriendlyMessage(ex));
                return;
            }
        } else {
            // user has changed the date text, try to update the long - the date text has no seconds or ms,
            // so the long may not match the original value.
            result[1] = dateText.getText();
            try {
                // The pattern has no seconds, so the derived long always falls on a whole minute.
                // Its remainder modulo 60000 is 0.
                result[0] = Long.toString(dateFormatter2.parse(dateText.getText()).getTime());
            } catch (Exception ex) {
                errorLabel.setText("Unable to parse value as a date; expected format is " + DATE_TIME_FORMAT_NO_SEC);
                return;
            }

            try {
                // The duration uses the long just derived from the date, parsed again from its own
                // string.
                result[2] = TimeUtils.toPrettyDuration(Long.parseLong(result[0]), true);
            } catch (Exception ex) {
                errorLabel.setText(ADKException.getUserFriendlyMessage(ex));
                return;
            }
        }

        // The error and both fields are cleared only after every step has succeeded.
        errorLabel.setText("");
        dateText.setText("");
        longText.setText("");
        // Inserting at index 0 puts the newest conversion at the top of the table.
        convertedDate.add(0, result);
        // The refresh raises selection events. With the flag set, valueChanged returns at once for
        // them instead of copying a row into the fields that were just cleared.
        conversionInProgress = true;
        tableModel.fireTableDataChanged();
        conversionInProgress = false;
    }


    /**
     * True when either field holds text. keyTyped calls it on every keystroke.
     */
    private boolean isConvertAllowed() {
        // Enable / disable the action button.
        return longText.getText().length() > 0 || dateText.getText().length() > 0;
    }


    public static void main(String[] args) {
        SwingUtils.tweakPLAF();
        DateStringConverter dsc = new DateStringConverter();
        dsc.setVisible(true);
    }

    @Override
    public void keyTyped(KeyEvent keyEvent) {
        convertButton.setEnabled(isConvertAllowed());
        // The flag is set on each keystroke, so typing in one field after the other switches the
        // direction of the next conversion.
        longEdited = keyEvent.getSource() == longText;
    }

    @Override
    public void keyPressed(KeyEvent pE) {

    }

    @Override
    public void keyReleased(KeyEvent pE) {

    }
}

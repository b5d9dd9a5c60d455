/*
 * Shows one message in a split pane, with a sorted Property/Value table on one side and the
 * message's XML rendered as text on the other. initUI builds the layout once from the constructor.
 * Each setMessage call rebuilds the table model, fills the XML view and sets the border title from
 * the message type. The panel keeps the last message so that toggling the "Show longs as dates"
 * check box can call setMessage again and redraw the values with or without date formatting.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.aardvark.ui.swing.XMLView;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.util.TimeUtils;
import com.raldaro.adk.util.xml.XMLHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.jdom.Element;

/**
 * Panel that shows the properties and the XML content of a message.
 *
 */
public class MessagePropsPanel extends JPanel implements ActionListener {
	/**
	 * Last message passed to setMessage. actionPerformed reuses it, and clear leaves it set.
	 */
	protected Message message ;
	
	protected JSplitPane split = null;
	protected JTable propsTable = new JTable();
	protected XMLView xmlView = new XMLView();
	protected TitledBorder border = new TitledBorder("");
	protected JCheckBox chkLongsAsDates = new JCheckBox("Show longs as dates");
    
	public MessagePropsPanel() {
		this(true);
	}
	
	public MessagePropsPanel(boolean yAxis) {
		initUI(yAxis);
	}
	
	protected void initUI(boolean yAxis) {
		// When yAxis is true the properties sit above the XML; when it is false they sit side by
		// side.
		split = new JSplitPane(yAxis ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT);
		
		JPanel chkBoxPanel = SwingUtils.makePanel(0, new Component[] {chkLongsAsDates, Box.createHorizontalGlue()});
		
		
		JPanel propsPane = SwingUtils.makePanel(1, 
				new Component[] {
					chkBoxPanel,
					Box.createVerticalStrut(2), new JScrollPane(propsTable)});
		
		propsPane.setBorder(BorderFactory.createTitledBorder("Message properties"));
		
		// Keeps the properties side from shrinking below 200x200 when the divider is dragged.
		propsPane.setMinimumSize(new Dimension(200, 200));
		
		JPanel xmlPane = new JPanel();
		xmlPane.setLayout(new BorderLayout());
		xmlPane.add(new JLabel(" XML content:"), BorderLayout.NORTH);
		xmlPane.add(xmlView);
		
		split.setLeftComponent(propsPane);
		split.setRightComponent(xmlPane);
		split.setDividerSize(8);
		
		setLayout(new BorderLayout());
		add(split);
		
		// The titled border is only installed in the vertical layout. setMessage still sets its
		// title every time, but a horizontal panel never shows it.
		if (yAxis)
			setBorder(BorderFactory.createCompoundBorder(border, BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		
		chkLongsAsDates.addActionListener(this);
	}
	
	public void setMessage(Message msg) {
		message = msg ;
		// A new model is built on every call, so the table shows only this message. Column 0
		// (name) is read-only, column 1 (value) is editable, and any other column index gets an
		// empty name.
		DefaultTableModel model = new DefaultTableModel(0, 2) {

			@Override
			public String getColumnName(int c) {
				switch (c) {
					case 0: return "Property";
					case 1: return "Value";
				}
				return "";
			}

			@Override
			public boolean isCellEditable(int r, int c) {
				switch (c) {
				case 0: return false;
				case 1: return true;
				}
				return false;
			}
		};
		for (Map.Entry<String, String> entry : message.getSortedProperties().entrySet()) {
			String valueString = "" ;
			
			Object value = entry.getValue() ;
			if ( value != null ) {
				valueString = value.toString() ;
				// Only a 13-character all-digit value is read as epoch milliseconds, and only when
				// the box is ticked. For example "1234567890123" is parsed and formatted through
				// TimeUtils, while "123456789012" (12 digits) or "-123456789012" stays as plain
				// text.
				if ( valueString.length() == 13 ) {
					// maybe a time in ms ? might cause odd results if someone has a big integer that length in a property value
					boolean allDigits = true ;
					for ( char ch : valueString.toCharArray() ) {
						if ( !Character.isDigit(ch) ) {
							allDigits = false ;
							break ;
						}
					}
					
					if ( chkLongsAsDates.isSelected() && allDigits && valueString.length() == 13 ) {
						try {
							valueString = TimeUtils.toDeveloperDateTimeString(Long.parseLong(valueString)) ;
						} catch ( NumberFormatException ignore ) {
							valueString = entry.getValue() ;
						}
					}
				}
			}
			
			model.addRow(new Object[] { entry.getKey(), valueString });
		}
		propsTable.setModel(model);
		// Installs a plain text-field editor on the value column of the newly set model.
		TableColumn valueColumn = propsTable.getColumnModel().getColumn(1);
		if (valueColumn != null) {
			valueColumn.setCellEditor(new DefaultCellEditor(new JTextField()));
		}
		
		
		// The XML text is chosen in this order: formatted XML, then a fixed notice when the
		// message has no XML element, then the exception text if reading or formatting throws. If
		// the result is still null or empty, the ErrorDetails property is used.
		String xmlText = null;
		try {
			Element xmlData = message.getXMLData();
			if (xmlData == null)
				xmlText = "No XML content for this message.";
			else
				xmlText = XMLHelper.toNiceString(xmlData);
		} catch (Exception ex) {
			xmlText = ex.toString();
		}
		
		if (xmlText == null || xmlText.length() == 0)
			xmlText = message.getProperty("ErrorDetails");
		
		xmlView.setText(xmlText);
		
		border.setTitle(message.getMessageType().toString());
	}
	
	/**
	 * Only the two views are reset. The stored message and the border title remain, so ticking the
	 * check box afterwards shows the previous message again.
	 */
	public void clear() {
		xmlView.setText("");
		propsTable.setModel(new DefaultTableModel());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource() ;
		if ( source == chkLongsAsDates && message != null ) {
			setMessage(message) ;
		}
	}
}

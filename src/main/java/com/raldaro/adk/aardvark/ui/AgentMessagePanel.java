/*
 * Builds a Swing panel for composing a message, sending it over the shared ConnectManager
 * connection, and listing the messages that arrive. The constructor only lays out the controls;
 * init() must be called afterwards to subscribe to the connection and to the work area's closure
 * events, and dialogClosed() removes both subscriptions. Incoming messages reach processMessage(),
 * which appends them to the history list unless the keep-alive filter drops them. Every control
 * event goes to actionPerformed(), which tells the controls apart by event source. On send, the
 * message is assembled from the chosen type, the rows of MessageParamsTable and the parsed XML
 * text.
 */
package com.raldaro.adk.aardvark.ui;

import com.raldaro.adk.aardvark.ConnectManager;
import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.ui.editors.EditTable;
import com.raldaro.adk.aardvark.ui.editors.NumericDocument;
import com.raldaro.adk.aardvark.ui.editors.PropertySheet;
import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.aardvark.ui.swing.XMLView;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.comm.MessageListener;
import com.raldaro.adk.comm.MessageType;
import com.raldaro.adk.comm.ProcessMessageException;
import com.raldaro.adk.util.NumberUtils;
import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.xml.XMLHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class AgentMessagePanel extends WorkAreaPanel implements MessageListener, WorkArea.ClosureListener, ActionListener {
	/**
	 * Used only to record failures when building or sending a message.
	 */
	private static final Log log = new Log(AgentMessagePanel.class.getName());
	//	Links into the main frame
	protected final WorkArea workArea;
	//	Indicates whether keep alive packets should be ignored.
	private boolean ignoreKeepAlives = true;
	//	Controls and support structures
	protected final JComboBox<MessageType> msgType = new JComboBox<MessageType>();
	/**
	 * Not final because it is created part way through initUI(); the type and radio-button
	 * handlers call into it, so it must exist before any of those events fire.
	 */
	protected MessageParamsTable msgParams;
	protected final XMLView msgXML = new XMLView();
	protected final JCheckBox chkIgnoreKeepAlives = new JCheckBox( "Ignore keep alive packets:" );
	protected final JRadioButton rbDefaultMT = new JRadioButton( "Standard type:" );
	protected final JRadioButton rbCustomMT = new JRadioButton( "Custom type:" );
	/**
	 * On send its text is read through NumberUtils.parseInt with a default of 0, so an empty field
	 * asks MessageType.findMessageType for type 0.
	 */
	protected final JTextField txtType = new JTextField( new NumericDocument(), "", 5 );
	protected final JButton btnSend = new JButton( "Send message" );
	/**
	 * Model behind msgHistory; processMessage() appends every message that passes the keep-alive
	 * filter, and nothing here ever removes entries.
	 */
	protected final DefaultListModel<Message> history = new DefaultListModel<>();
	protected final JList<Message> msgHistory = new JList<>( history );
	protected final JButton btnView = new JButton( "View" );

	/**
	 * Only builds the controls; the panel receives no messages until init() is called.
	 */
	public AgentMessagePanel( WorkArea workArea ) {
		super();
		this.workArea = workArea;
		initUI();
	}

	protected void initUI() {
		setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );

		//	Control RB state and size
		ButtonGroup grp = new ButtonGroup();
		grp.add( rbDefaultMT );
		grp.add( rbCustomMT );
		rbDefaultMT.addActionListener( this );
		rbCustomMT.addActionListener( this );
		rbDefaultMT.setSelected( true );
		// Gives both radio buttons one width, 10% above the wider of the two, so the combo box and
		// text field start in the same column; e.g. preferred widths 100 and 90 give w = 110.
		int w = Math.max( rbCustomMT.getPreferredSize().width, rbDefaultMT.getPreferredSize().width ) * 11 / 10;
		rbCustomMT.setMinimumSize( new Dimension( w, 0 ) );
		rbDefaultMT.setMinimumSize( new Dimension( w, 0 ) );
		rbCustomMT.setPreferredSize( new Dimension( w, rbCustomMT.getPreferredSize().height ) );
		rbDefaultMT.setPreferredSize( new Dimension( w, rbDefaultMT.getPreferredSize().height ) );
		rbCustomMT.setMaximumSize( new Dimension( w, rbCustomMT.getMaximumSize().height ) );
		rbDefaultMT.setMaximumSize( new Dimension( w, rbDefaultMT.getMaximumSize().height ) );
		//	Sort out txtType size
		txtType.setMaximumSize( new Dimension( Integer.MAX_VALUE, txtType.getPreferredSize().height ) );
		//	Add the type panel
		JPanel typePanel = SwingUtils.makePanel( BoxLayout.Y_AXIS, new Component[] {
				SwingUtils.makePanel( BoxLayout.X_AXIS, new Component[] { rbDefaultMT, Box.createHorizontalStrut( 10 ), msgType } ),
				Box.createVerticalStrut( 5 ),
				SwingUtils.makePanel( BoxLayout.X_AXIS, new Component[] { rbCustomMT, Box.createHorizontalStrut( 10 ), txtType } )
		} );
		// Caps the height so the vertical BoxLayout gives spare space to other rows rather than
		// stretching the type selectors.
		typePanel.setMaximumSize( new Dimension( Integer.MAX_VALUE, typePanel.getPreferredSize().height ) );
		//	Populate message type combo-box
		List<MessageType> mts = new ArrayList<MessageType>();
		MessageType[] sourceMessageTypes = MessageType.values();
		for ( MessageType messageType : sourceMessageTypes ) {
			mts.add( messageType );
		}
		// Sorts by toString() so the combo box lists types alphabetically by display text rather
		// than in declaration order.
		Collections.sort( mts, new Comparator<MessageType>() {
			public int compare( MessageType first, MessageType second ) {
				return first.toString().compareTo( second.toString() );
			}
		} );
		msgType.setModel( new DefaultComboBoxModel<MessageType>( mts.toArray( new MessageType[0] ) ) );
		//	Type
		add( Box.createVerticalStrut( 5 ) );
		// A fixed 22-pixel maximum height stops BoxLayout from stretching the combo box vertically
		// while still letting it widen.
		msgType.setMaximumSize( new Dimension( Integer.MAX_VALUE, 22 ) );
		add( new PropertySheet.PropertyPanel( "Type", typePanel ) );
		//	Events
		add( Box.createVerticalStrut( 5 ) );
		// From here on, choosing another standard type rebuilds the parameter rows through
		// actionPerformed().
		msgType.addActionListener( this );
		//	Parameters
		msgParams = new MessageParamsTable();
		add( new PropertySheet.PropertyPanel( "Parameters", msgParams ) );
		add( Box.createVerticalStrut( 5 ) );
		// Fills the table with the property names of the first sorted type, since the
		// standard-type radio button starts selected.
		msgParams.setMessageParams();
		//	XML
		msgXML.setText( "" );
		// Resets the view's changed state after loading the empty text, so that text is not
		// treated as a user edit.
		msgXML.clearDocumentChanged();
		add( new PropertySheet.PropertyPanel( "XML", msgXML ) );
		add( Box.createVerticalStrut( 5 ) );
		//	Send button
		btnSend.setMaximumSize( btnSend.getPreferredSize() );
		btnSend.setMnemonic( 'S' );
		add( new PropertySheet.PropertyPanel( "", btnSend ) );
		btnSend.addActionListener( this );
		//	Seperator
		add( Box.createVerticalStrut( 4 ) );
		JSeparator sep = new JSeparator();
		sep.setMaximumSize( new Dimension( Integer.MAX_VALUE, 2 ) );
		sep.setMinimumSize( new Dimension( Integer.MAX_VALUE, 2 ) );
		sep.setPreferredSize( new Dimension( 0, 2 ) );
		add( sep );
		add( Box.createVerticalStrut( 4 ) );
		//	Received messages
		add( SwingUtils.makePanel( BoxLayout.Y_AXIS, new Component[] {
				chkIgnoreKeepAlives,
				Box.createVerticalStrut( 5 ),
				new PropertySheet.PropertyPanel( "Messages received", new JScrollPane( msgHistory ) ) } )
		);
		add( Box.createVerticalStrut( 5 ) );
		msgHistory.setCellRenderer( new MessageListCellRenderer() );
		//	View button
		add( new PropertySheet.PropertyPanel( "", btnView ) );
		add( Box.createVerticalStrut( 5 ) );
		btnView.addActionListener( this );
		// Starts the checkbox in step with the field's default of true; afterwards the field
		// changes only through the checkbox event.
		chkIgnoreKeepAlives.setSelected( ignoreKeepAlives );
		chkIgnoreKeepAlives.addActionListener( this );
		//	Button sizing
		btnView.setMaximumSize( btnView.getPreferredSize() );
		btnView.setEnabled( false );
		// View is enabled exactly while a history row is selected.
		msgHistory.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
			public void valueChanged( ListSelectionEvent e ) {
				btnView.setEnabled( !msgHistory.isSelectionEmpty() );
			}
		} );
		//	Double-click results in view
		msgHistory.addMouseListener( new MouseAdapter() {
			public void mouseClicked( MouseEvent e ) {
				if ( e.getClickCount() != 2 ) {
					return;
				}
				if ( msgHistory.isSelectionEmpty() ) {
					return;
				}
				showMsgPropsDialog( msgHistory.getSelectedValue() );
			}
		} );
		//	Adjust labels sizes
		int maxLabelWidth = 0;
		// Finds the widest label among direct child PropertyPanels, caps it at 150 pixels and
		// gives every such panel that width, so the fields line up; e.g. labels of 60, 120 and 170
		// pixels all become 150.
		for ( int i = 0; i < getComponentCount(); i++ ) {
			JComponent pane = (JComponent)getComponent( i );
			if ( pane instanceof PropertySheet.PropertyPanel ) {
				maxLabelWidth = Math.max( maxLabelWidth, ( (PropertySheet.PropertyPanel)pane ).textLabel.getPreferredSize().width );
			}
		}
		maxLabelWidth = Math.min( maxLabelWidth, 150 );
		for ( int i = 0; i < getComponentCount(); i++ ) {
			JComponent pane = (JComponent)getComponent( i );
			if ( pane instanceof PropertySheet.PropertyPanel ) {
				( (PropertySheet.PropertyPanel)pane ).labelWidth = maxLabelWidth;
				pane.doLayout();
			}
		}
		revalidate();
		repaint();
	}

	/**
	 * If no connection exists at this moment, the panel never subscribes, and messages sent later
	 * still reach nothing.
	 */
	public void init() {
		//	Listen to broadcast messages
		if ( ConnectManager.getConnection() != null ) {
			ConnectManager.getConnection().addMessageListener( this );
		}
		workArea.addClosureListener( this );
	}

	/**
	 * Undoes both subscriptions made in init(), so a closed panel stops receiving messages.
	 */
	public void dialogClosed( JPanel main ) {
		workArea.removeClosureListener( this );
		if ( ConnectManager.getConnection() != null ) {
			ConnectManager.getConnection().removeMessageListener( this );
		}
	}

	//	Record received messages in the history, skipping keep alives if requested.
	public Message processMessage( Message msg ) throws ProcessMessageException {
		// Drops a message only when filtering is on, it is a SIMPLE_RESPONSE, and its IsKeepAlive
		// property is true; every other message is recorded. The method always returns null.
		if ( ignoreKeepAlives ) {
			if ( msg.getMessageType() == MessageType.SIMPLE_RESPONSE ) {
				if ( msg.getBooleanProperty( "IsKeepAlive" ) ) {
					return null;
				}
			}
		}
		history.addElement( msg );
		return null;
	}
	
	public void actionPerformed( ActionEvent e ) {
		if ( e.getSource() == msgType ) {
			msgParams.setMessageParams();
		} else
		if ( e.getSource() == btnSend ) {
			//	Create and send the message
			MessageType mt;
			if ( rbDefaultMT.isSelected() ) {
				mt = (MessageType)msgType.getSelectedItem();
			} else {
				// Text that cannot be parsed becomes 0 before the type lookup.
				int type = NumberUtils.parseInt( txtType.getText(), 0 );
				mt = MessageType.findMessageType( type );
			}
			Message msg = new Message( mt );
			// Copies each table row into the message as a name/value string property.
			msgParams.setProperties( msg );
			try {
				// Any exception from XML parsing or sending is logged and shown in an error
				// dialog. With no connection, the message is built but silently not sent.
				msg.setXMLData( XMLHelper.parse( msgXML.getText() ) );
				if ( ConnectManager.getConnection() != null ) {
					ConnectManager.getConnection().sendMessage( msg );
				}
			} catch( Exception ex ) {
				log.error( "Failed to send message to agent", ex );
				Dialogs.showErrorDialog( this, "Failed to send message to agent", ex, "Communications error" );
			}
		} else
		if ( e.getSource() == btnView ) {
			//	View the selected item
			if ( msgHistory.isSelectionEmpty() ) {
				return;
			}
			showMsgPropsDialog( msgHistory.getSelectedValue() );
		} else
		if ( e.getSource() == rbDefaultMT ) {
			// Switching mode toggles which type control is usable and rebuilds the table: it gets
			// fixed rows for a standard type, or starts empty and appendable for a custom type.
			txtType.setEnabled( false );
			msgType.setEnabled( true );
			msgParams.setMessageParams();
		} else
		if ( e.getSource() == rbCustomMT ) {
			txtType.setEnabled( true );
			msgType.setEnabled( false );
			msgParams.setMessageParams();
		} else
		if ( e.getSource() == chkIgnoreKeepAlives ) {
			// Affects only messages that arrive later; entries already in the history stay.
			ignoreKeepAlives = chkIgnoreKeepAlives.isSelected();
		}
	}
	
	//	Show the message properties in a dialog.
	protected void showMsgPropsDialog( Message msg ) {
		//	Create the dialog
		JFrame parent = (JFrame)workArea;
		final JDialog dlg = new JDialog( parent );
		// Being modal, setVisible() at the end blocks until Close or the window's close box
		// disposes the dialog.
		dlg.setModal( true );
		dlg.setTitle( "Message properties" );
		//	Message properties panel
		dlg.getContentPane().setLayout( new BorderLayout() );
		MessagePropsPanel mp = new MessagePropsPanel();
		dlg.getContentPane().add( mp );
		mp.setMessage( msg );
		//	Buttons
		JButton btnClose = new JButton( "Close" );
		btnClose.addActionListener( new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				dlg.dispose();
			}
		} );
		JPanel p = new JPanel();
		p.setLayout( new BoxLayout( p, BoxLayout.X_AXIS ) );
		p.add( Box.createHorizontalGlue() );
		p.add( btnClose );
		p.setBorder( BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );
		dlg.getContentPane().add( p, BorderLayout.SOUTH );
		//	Dialog sizing/positioning
		dlg.setSize( 700, 600 );
		dlg.addWindowListener( new WindowAdapter() {
			public void windowClosing( WindowEvent e ) {
				dlg.dispose();
			}
		} );
		// Centres the dialog on the parent, so the size must be set first; e.g. a parent at x=100
		// that is 1000 wide gives the 700-wide dialog x = 100 + 150 = 250.
		dlg.setLocation(
				parent.getLocationOnScreen().x + ( parent.getSize().width - dlg.getSize().width ) / 2,
				parent.getLocationOnScreen().y + ( parent.getSize().height - dlg.getSize().height ) / 2 );
		dlg.setVisible( true );
	}

	//	Inner classes

	//	Table for editing message parameters.
	protected class MessageParamsTable extends EditTable {
		/**
		 * False for standard types: only the value column can be edited and no rows can be added.
		 * True for custom types: the base table's editing and appending rules apply.
		 */
		protected boolean modifiable = false;

		public MessageParamsTable() {
			super( new String[] { "Name", "Value" } );
			setFirstColumnIsKey( true );
		}

		public boolean isEditable( int row, int column ) {
			return modifiable ? super.isEditable( row, column ) : column > 0;
		}

		protected boolean isAppendable() {
			return modifiable;
		}

		//	Set the message parameters for the panel
		public void setMessageParams() {
			// Always clears first, so in custom mode any rows typed earlier are discarded whenever
			// the mode or type changes.
			clear();
			if ( rbDefaultMT.isSelected() ) {
				MessageType mt = (MessageType)msgType.getSelectedItem();
				// One row with an empty value is added per property the standard type declares.
				for ( Iterator<String> it = mt.getPropertyNames(); it.hasNext(); ) {
					addRow( it.next(), "" );
				}
				modifiable = false;
			} else {
				modifiable = true;
			}
		}

		//	Set the properties in msg.
		public void setProperties( Message msg ) {
			// Casts both cells to String, which assumes row data stays String as added by addRow()
			// or entered by the user.
			for ( int i = 0; i < getRowCount(); i++ ) {
				Object[] rowData = getRowData( i );
				msg.setProperty( (String)rowData[0], (String)rowData[1] );
			}
		}

		/**
		 * DMObject load/save hooks from EditTable are unused here; saveProperty() always reports
		 * false.
		 */
		public void loadProperty( DMObject obj ) {}

		public boolean saveProperty( DMObject obj ) {
			return false;
		}
	}
}

/*
 * Vertical list of rows, each pairing a check box with an icon label and an optional caller
 * object; the panel's child rows and the items list are kept aligned by position. Toggling a check
 * box reaches actionPerformed, which clears that row's gray mark and notifies the action
 * listeners. In selection mode, pressing or focusing a label highlights its row through
 * fireSelection and notifies the selection listeners. Labels take keyboard focus instead of the
 * check boxes, and the space key on a focused label drives its check box.
 */
package com.raldaro.adk.aardvark.ui.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Liste mit Icon und Titel.
 */
public class CheckList extends JPanel implements ActionListener, Scrollable
{
	
	public static final int CHECKBOX_ON_LEFT = 0;
	
	
	public static final int CHECKBOX_ON_RIGHT = 1;
	
	
	protected List<ActionListener> listeners = new CopyOnWriteArrayList<ActionListener>();
	protected List<ListSelectionListener> selectionListeners = new CopyOnWriteArrayList<ListSelectionListener>();
	protected boolean selectable = false;														// Auswahlmodus
	protected boolean grayable = false;														// 3. Status fuer 'gefilterte' Elemente
	/**
	 * Items stay in the same order as the panel's child rows, so one position indexes both.
	 */
	protected List<Item> items = new ArrayList<Item>();												// List of listItems
	protected Item selection = null;
	protected String checkboxTitle = null;						// Wird verwendet bei der Export-Funktion, um alle
																// Checkboxes in der Liste mit einem entsprechenden
																// String-Wert zu versehen
	protected int alignment = CHECKBOX_ON_LEFT;
	
	protected Color selBackground = SystemColor.textHighlight;
	
	
	protected Color selForeground = SystemColor.textHighlightText;
	
	
	protected Color unselBackground = SystemColor.window;
	
	
	protected Color unselForeground = SystemColor.textText;

	
	
	
	/**
	 * Haelt Attribute fuer eine Lista-Eintrag.
	 */
	protected class Item
	{
		protected String title;
		protected JCheckBox checkBox;
		protected LinkedLabel label;
		/**
		 * Set by setGrayed and cleared when the user toggles this row's check box.
		 */
		protected boolean grayed = false;
		protected Object object;

	}
	
	public CheckList()
	{
		setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
		setBackground( Color.white );
	}


	/**
	 * Affects only rows added afterwards. A value other than the two constants adds a row with
	 * neither check box nor label, because the switch has no default.
	 */
	public void setAlignment( int value ) {
		this.alignment = value;
	}


	public void setCheckboxTitle ( String text ) {
		this.checkboxTitle = text;
	}


	public void setSelectable( boolean isSelectable )
	{
		selectable = isSelectable;
	}


	public void setGrayable( boolean isGrayable )
	{
		grayable = isGrayable;
	}


	public void setEnabled( boolean enabled )
	{
		super.setEnabled( enabled );
		for ( Item item : items ) 
		{
			item.checkBox.setEnabled( enabled );
		}
	}


	public void addItem( String title, Icon icon ) {
		addItem( title, null, icon, false );
	}


	public void addItem( String title, Object object, Icon icon )
	{
		addItem( title, object, icon, false );
	}


	public void addItem( String title, Object object, Icon icon,
		boolean sorted )
	{
		if ( sorted )
		{
			int i;
			for ( i = 0; i < items.size(); i++ )
			{
				Item tmp = items.get( i );
				// The new item goes before the first title that compares greater, so equal titles
				// keep insertion order and null titles are passed over; for existing titles B and
				// D, the new title C stops at i = 1. The result is sorted only if the existing
				// titles already are.
				if( tmp.title != null && tmp.title.compareTo( title ) > 0 ) 
				{
					break;
				}
			}
			addItem( title, object, icon, i );
		}
		else
			addItem( title, object, icon, -1 );
	}


	/**
	 * A negative position appends. Otherwise the row and the item are inserted at the same index,
	 * which keeps the panel and the items list aligned.
	 */
	public void addItem( String title, Object object, Icon icon,
		int position )
	{
		JPanel p = new JPanel();
		p.setLayout( new BoxLayout( p, BoxLayout.X_AXIS ) );
		Item item = new Item();
		item.title = title;
		item.object = object;
		item.checkBox = new JCheckBox();
		if ( checkboxTitle != null ) 
			item.checkBox.setText( checkboxTitle );  
			// falls ein String gesetzt wurde, soll er
			// auch dargestellt werden, z.B. fuer die
			// Exportfunktion 
		item.label = new LinkedLabel( title, icon, item );
		item.checkBox.setSelected( false );
		// The listener is on the model rather than the button, which is why actionPerformed
		// matches either one as the event source.
		item.checkBox.getModel().addActionListener( this );
		item.checkBox.setOpaque( false );
		// Checkboxes should not participate in keyboard focus
		item.checkBox.setFocusable( false );
		item.checkBox.setRequestFocusEnabled( false );
		// zum Fokus wechseln beim Anklicken
		item.checkBox.addMouseListener( new MouseAdapter()
		{
			
			// Pressing the check box also marks its row. The label adds its own listener on the
			// same box, which moves focus to the label.
			public void mousePressed( MouseEvent e )
			{
				fireSelection( item );
			}
		} );

		switch ( alignment )
		{
			case CHECKBOX_ON_LEFT:
			{
				p.add( item.checkBox );
				p.add( item.label );
				p.add( Box.createHorizontalGlue() );
				break;
			}
			case CHECKBOX_ON_RIGHT:
			{
				p.add( item.label );
				p.add( Box.createHorizontalGlue() );
				p.add( item.checkBox );
				break;
			}
		}
		p.setOpaque(false);
		if( position >= 0 ) 
		{
			add( p, position );
			items.add( position, item );
		}
		else
		{
			add( p );
			items.add( item );
		}
		// Rows added to a disabled list start disabled, matching setEnabled.
		if( ! isEnabled() ) item.checkBox.setEnabled( false );
		revalidate();
		repaint();
	}


	/**
	 * Removes the row and the item at the same index. If the removed row was selected,
	 * getSelectedPosition then returns -1 because indexOf no longer finds it.
	 */
	public void removeItem( int position )
	{
		remove( position );
		items.remove( position );
		revalidate();
		repaint();
	}


	public String getTitle( int position )
	{
		if( position >= 0 && position < getItemCount() )
		{
			return items.get( position ).title;
		}
		return null;
	}


	public Object getObject( int position )
	{
		if( position >= 0 && position < getItemCount() )
		{
			return items.get( position ).object;
		}
		return null;
	}


	/**
	 * Detaches this list from every check box model before dropping the rows, so the old boxes
	 * stop sending events. The loop counts child components, which equal the item count.
	 */
	public void clear()
	{
		for ( int i = 0; i < getComponentCount(); i++ )
		{
			getCheckBox( i ).getModel().removeActionListener( this );
		}
		removeAll();
		items.clear();
		selection = null;
	}


	public int getItemCount()
	{
		return items.size();
	}


	/**
	 * The title match ignores case and stops at the first hit; an unknown title reports false.
	 */
	public boolean isChecked( String title ) {
		for ( int i = 0; i < getItemCount(); i++ ) {
			if ( getTitle( i ) != null && getTitle( i ).equalsIgnoreCase( title ) ) {
				return isChecked( i );
			}
		}
		return false;
	}


	/**
	 * Matches by equals on the stored object. Items with a null object are skipped, so passing
	 * null finds nothing.
	 */
	public boolean isChecked ( Object object ) {
		for ( int i = 0; i < getItemCount(); i++ ) {
			if ( getObject( i ) != null && getObject( i ).equals( object ) ) {
				return isChecked( i );
			}
		}
		return false;
	}


	public boolean isChecked( int position )
	{
		if( position >= 0 && position < getItemCount() )
		{
			return items.get( position ).checkBox.isSelected();
		}
		return false;
	}


	/**
	 * setSelected changes the state without the model firing an action event, so action listeners
	 * are not told of programmatic changes.
	 */
	public void setChecked ( int position, boolean checked )
	{
		if( position >= 0 && position < getItemCount() )
		{
			items.get( position ).checkBox.setSelected( checked );
		}
	}


	public void setChecked ( String title, boolean checked ) {
		for ( int i = 0; i < getItemCount(); i++ ) {
			if ( getTitle( i ) != null && getTitle( i ).equalsIgnoreCase( title ) ) {
				getCheckBox( i ).setSelected( checked );
				return;
			}
		}
	}


	public void setChecked ( Object object, boolean checked ) {
		for ( int i = 0; i < getItemCount(); i++ ) {
			if ( getObject( i ) != null && getObject( i ).equals( object ) ) {
				getCheckBox( i ).setSelected( checked );
				return;
			}
		}
	}


	/**
	 * Ignored unless graying is enabled. Graying paints the box gray and makes it opaque;
	 * ungraying sets the background back to white but leaves the box opaque.
	 */
	public void setGrayed( int position, boolean grayed )
	{
		if( !grayable ) return;
		if( position >= 0 && position < getItemCount() )
		{
			Item item = items.get( position );
			item.grayed = grayed;
			if( item.grayed )
			{
				item.checkBox.setBackground( Color.gray );
				item.checkBox.setOpaque( true );
			}
			else
			{
				// hoffentlich ist das die richtige Hintergrundfarbe fuer alle LookAndFeels
				item.checkBox.setBackground( Color.white );
			}
		}
	}


	public boolean isGrayed( int position )
	{
		if( !grayable ) return false;
		if( position >= 0 && position < getItemCount() )
		{
			return items.get( position ).grayed;
		}
		return false;
	}


	public String getSelectedTitle()
	{
		return ( ( selection != null ) ? selection.title : null );
	}


	public Object getSelectedObject()
	{
		return ( ( selection != null ) ? selection.object : null );
	}


	public int getSelectedPosition()
	{
		return ( ( selection != null ) ? items.indexOf( selection ) : -1 );
	}


	/**
	 * Clears the toggled row's gray mark when graying is on, then notifies the action listeners.
	 * The event carries the list as source and no command, so listeners must query the list to
	 * learn what changed.
	 */
	public void actionPerformed( ActionEvent e )
	{
		/// check event i regards to graying of items
		if ( grayable )
		{
			Iterator<Item> it = items.iterator();
			while ( it.hasNext() )
			{
				Item item = it.next();
				// The source is compared to both the box and its model because the listener is
				// registered on the model.
				if ( ( item.checkBox == e.getSource() )
					|| ( item.checkBox.getModel() == e.getSource() ) )
				{
					item.grayed = false;
					item.checkBox.setBackground( Color.white );
				}
			}
		}
		// fire event
		ActionEvent evt = new ActionEvent( this, 0, null );
		Iterator<ActionListener> it = listeners.iterator();
		while( it.hasNext() ) 
		{
			(it.next()).actionPerformed( evt );
		}
	}
	
	
	public void addActionListener ( ActionListener listener )
	{
		listeners.add( listener );
	}
	
	
	public void removeActionListener ( ActionListener listener )
	{
		listeners.remove( listener );
	}
	
	
	public void addSelectionListener ( ListSelectionListener listener )
	{
		selectionListeners.add( listener );
	}
	
	
	public void removeSelectionListener ( ListSelectionListener listener )
	{
		selectionListeners.remove( listener );
	}

	
	public void setSelectionPosition( int idx )
	{
		if( idx >= 0 && idx < getItemCount() )
		{
			Item item = items.get( idx );
			item.label.requestFocus();
			fireSelection( item );
		}
	}

// -----------------------------------------------------------------------------
// Implementation of Scrollable ------------------------------------------------
//
	

	public Dimension getPreferredScrollableViewportSize()
	{
		return this.getPreferredSize();
	}
	
	
	/**
	 * Scroll steps are fixed pixel counts: a unit of 22 and a block of three units (66), whatever
	 * the row height.
	 */
	public int getScrollableUnitIncrement(
		Rectangle visibleRect, int orientation, int direction )
	{
		return 22;
	}
	
	
	public int getScrollableBlockIncrement(
		Rectangle visibleRect, int orientation, int direction )
	{
		return 66;
	}
	
	
	public boolean getScrollableTracksViewportWidth()
	{
		return true;
	}
	
	
	public boolean getScrollableTracksViewportHeight()
	{
		return false;
	}
	
	
	protected JCheckBox getCheckBox( int position )
	{
		Item item;
		item = items.get( position );
		return item.checkBox;
	}
	
	
	/**
	 * Selektion markieren.
	 */
	protected void fireSelection( Item item ) {
		
		// Does nothing unless selection mode is on. It restores the previous row's colours,
		// highlights the new row and sends an event with fixed indices 0 to 0, so listeners read
		// the choice from getSelectedPosition or getSelectedObject.
		if ( ! selectable ) return;
		
		if ( selection != null ) {
			selection.label.setBackground( unselBackground );
			selection.label.setForeground( unselForeground );
		}
			
		selection = item;
			
		selection.label.setBackground( selBackground );
		selection.label.setForeground( selForeground );
		// A label's background shows only once it is opaque. The label stays opaque after
		// deselection, which then shows the unselected window colour.
		selection.label.setOpaque(true);
		selection.label.repaint();
		
		// fire event
		ListSelectionEvent evt = new ListSelectionEvent( this, 0, 0, false );
		Iterator<ListSelectionListener> it = selectionListeners.iterator();
		while( it.hasNext() ) (it.next()).valueChanged( evt );
	}
	
	
	
	/**
	 * halt den Lable mit Mausclick-Link fuer Checkbox.
	 */
	protected class LinkedLabel extends JLabel {
		
		
		/**
		 * Ties the label to its row's check box: clicks and the space key drive the box's model,
		 * and focus draws a black border and selects the row.
		 */
		public LinkedLabel( String title, Icon icon, final Item item ) {

			super( title, icon, JLabel.CENTER );
			
			item.checkBox.addMouseListener( new MouseAdapter() {

				public void mousePressed( MouseEvent e ) {
					// Focus goes to the label, not to the non-focusable check box, so keyboard use
					// continues from this row.
					requestFocus();
				}
			});
			
			addMouseListener( new MouseAdapter() {
				
				public void mouseEntered( MouseEvent e ) {
					
					if ( item.checkBox.getModel().isPressed() ) {
						item.checkBox.getModel().setArmed( true );
					}
				}
				
				public void mouseExited( MouseEvent e ) {
					
					item.checkBox.getModel().setArmed( false );
				}
				
				public void mousePressed( MouseEvent e ) {
					
					requestFocus( false );
					
					// Without selection mode, a label press arms and presses the box so that the
					// release toggles it. With selection mode, a label press only selects the row.
					if ( ! selectable ) {
						item.checkBox.getModel().setArmed( true );
						item.checkBox.getModel().setPressed( true );
					}
					
					fireSelection( item );
				}
				
				public void mouseReleased( MouseEvent e ) {
					
					// Clearing pressed while the box is still armed makes the model fire its
					// action and toggle the box; armed is cleared only afterwards.
					item.checkBox.getModel().setPressed( false );
					item.checkBox.getModel().setArmed( false );
				}
			});
			
			addKeyListener( new KeyAdapter() {
			
				public void keyPressed( KeyEvent e ) {
					if ( e.getKeyCode() == KeyEvent.VK_SPACE ) {
						item.checkBox.getModel().setArmed( true );
						item.checkBox.getModel().setPressed( true );
					}
				}
				
				public void keyReleased( KeyEvent e )
				{
					if( e.getKeyCode() == KeyEvent.VK_SPACE )
					{
						item.checkBox.getModel().setPressed( false );
						item.checkBox.getModel().setArmed( false );
					}
				}
			});

			addFocusListener( new FocusListener() {

				public void focusGained( FocusEvent e ) {
					setBorder( 
					BorderFactory.createCompoundBorder(
							BorderFactory.createLineBorder( Color.black, 1 ),
							BorderFactory.createEmptyBorder( 1, 1, 1, 1 ) ) );

					fireSelection( item ); // selection set in fireSelection
				}
				
				public void focusLost( FocusEvent e ) {
					setBorder( BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );
				}
			});
			
			setBorder( BorderFactory.createEmptyBorder( 2, 2, 2, 2 ) );
			setFocusable( true );
			setRequestFocusEnabled( true );
		}
	}
}

package com.raldaro.adk.aardvark.ui.mapping;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

/**
 * This class provides a base for map viewing, and uses a layered model to allow
 * data to be displayed in a modular way, using MapLayer implementations to perform the paint operations.
 */
public class LayeredMapViewer extends JPanel implements Scrollable, MapStatusModel, MouseListener, 
					MouseMotionListener, Runnable, ComponentListener
{
	/**
	 * Selection modes; setFocusObject and updateSelection keep a multi-selection only in
	 * SELECTION_MULTIPLE when multiTrigger is true.
	 */
	static final public int SELECTION_SINGLE = 0;
	static final public int SELECTION_MULTIPLE = 1;

	protected String printTitle;
 
	/**
	 * Kept sorted by ascending depth, so index 0 is painted first and the highest depth ends up on
	 * top.
	 */
	protected List<MapLayer> layers = new ArrayList<MapLayer>(3);
	protected List<InteractableLayer> interactLayers = new ArrayList<InteractableLayer>(2);
	protected Set<Object> selectedList = new HashSet<Object>(11);
	protected List<MapLayerListener> listeners = new ArrayList<MapLayerListener>(1);
	/**
	 * Kept sorted by descending level; a higher level gets each mouse event first.
	 */
	protected List<Interactor> interactors = new ArrayList<Interactor>(3);
	protected Point translation = new Point();
	protected int selectionMode = SELECTION_SINGLE;
	protected Object focusObject;
	/**
	 * Snapshot of selectedList, rebuilt after every change so getSelectedObjects need not copy the
	 * set.
	 */
	protected Object[] selectedArray = new Object[0];

	protected JViewport viewport;
	/**
	 * Synchronized because callers append points on their own thread while scrollThread removes
	 * them.
	 */
	protected List<Point> scrollList = Collections.synchronizedList(new ArrayList<Point>(10));
	/**
	 * Runs this viewer's run(); start() must be called once, since a second Thread.start throws
	 * IllegalThreadStateException.
	 */
	protected Thread scrollThread = new Thread(this);
	protected boolean scrolling = false;

	protected double zoomFactor = 1;
	protected Dimension normalSize = new Dimension();
  
	protected boolean scrollable = false;
	protected boolean handDragMode = false;

	protected int dragX, dragY;
  
	protected boolean printing = false;
	protected boolean showHeaders = true;

	/**
	 * Ascending depth. Collections.sort is stable, so layers of equal depth keep the order they
	 * were added in.
	 */
	public static final Comparator<MapLayer> depthComparator = new Comparator<MapLayer>() {
		public int compare(MapLayer layer1, MapLayer layer2) {
			if (layer1.getDepth() < layer2.getDepth()) {
				return -1;
			} else if (layer1.getDepth() > layer2.getDepth()) {
				return 1;
			} else {
				return 0;
			}
		}
	};

	public static final Comparator<InteractableLayer> interDepthComparator = new Comparator<InteractableLayer>() {
		public int compare(InteractableLayer layer1, InteractableLayer layer2) {
			if (layer1.getInteractableDepth() < layer2.getInteractableDepth()) {
				return -1;
			} else if (layer1.getInteractableDepth() > layer2.getInteractableDepth()) {
				return 1;
			} else {
				return 0;
			}
		}
	};

	/**
	 * Reversed on purpose: higher levels sort first.
	 */
	public static final Comparator<Interactor> levelComparator = new Comparator<Interactor>() {
		public int compare(Interactor inter1, Interactor inter2) {
			if (inter1.getLevel() > inter2.getLevel()) {
				return -1;
			} else if (inter1.getLevel() < inter2.getLevel()) {
				return 1;
			} else {
				return 0;
			}
		}
	};

	/**
	* Constructs a new viewer. 
	*/
	public LayeredMapViewer()
	{
		addMouseListener(this);
		addMouseMotionListener(this);
	}
  
	/**
	* Starts the thread controlling scrolling
	*/
	public void start()
	{
		scrollThread.start();
	}

	/**
	* Sets this maps selection mode to single or multiple
	* @param m	The mode, one of SELECTION_SINGLE or SELECTION_MULTIPLE
	*/
	public void setSelectionMode(int m)
	{
		selectionMode = m;
	}

	/**
	* Returns the current selection mode for this map
	* @return	The current mode
	*/
	public int getSelectionMode()
	{
		return selectionMode;
	}

	/**
	* Enables or disables smooth scrolling mode. With smooth scrolling
	* enabled navigation is much slower, but more visually appealing.
	* @param s	True if scrolling is to be enabled, false for no smooth scrolling
	*/
	public void setScrollable(boolean s)
	{
		scrollable = s;
	}

	/**
	* Returns whether smooth scrolling is enabled
	* @return	True if scrolling is enabled
	*/
	public boolean getScrollable()
	{
		return scrollable;
	}
  
	/**
	* Returns whether scrolling is currently in progress
	* @return	True if scrolling in progress
	*/
	public boolean isScrolling()
	{
		return scrolling;
	}

	/**
	* Adds a layer to this map.
	* @param layer	Layer to add
	*/
	public void addLayer(MapLayer layer)
	{
		layers.add(layer);
		if(layer instanceof InteractableLayer) {
			interactLayers.add((InteractableLayer)layer);
			// Both lists are re-sorted on every add so paint and interaction order stay correct;
			// removal keeps order and needs no sort.
			Collections.sort(interactLayers, interDepthComparator);
		}
		Collections.sort(layers, depthComparator);
	}

	/**
	* Removes the specified layer from the map.
	* @param layer	Layer to remove
	*/
	public void removeLayer(MapLayer layer)
	{
		layers.remove(layer);
		if(layer instanceof InteractableLayer) {
			interactLayers.remove(layer);
		}
	}

	/**
	* Returns the number of layers in this view.
	* @return	The layer count for this view
	*/
	public int getLayerCount()
	{
		return layers.size();
	}

	/**
	* Returns the given layer.
	* @param index	The index to get, between 0 and layer count
	* @return	The layer at the given index
	*/
	public MapLayer getLayer(int index)
	{
		return layers.get(index);
	}

	/**
	* Adds a child listener to this map.
	* @param list	Listener to add
	*/
	public void addMapLayerListener(MapLayerListener list)
	{
		listeners.add(list);
	}

	/**
	* Removes a map listener.
	* @param list	Listener to remove
	*/
	public void removeMapLayerListener(MapLayerListener list)
	{
		listeners.remove(list);
	}

	/**
	* Adds an interactor to the map
	* @param inter	Interactor to add
	*/
	public void addInteractor(Interactor inter)
	{
		interactors.add(inter);
		Collections.sort(interactors, levelComparator);
	}

	/**
	* Removes an interactor from the map.
	* @param inter Interactor to remove
	*/
	public void removeInteractor(Interactor inter)
	{
		interactors.remove(inter);
	}
  
	/**
	* Clears the selection.
	*/
	public void clearSelection()
	{
		selectedList.clear();
		selectedArray = selectedList.toArray();
		focusObject = null;

		// Listeners are called from a copy so one may add or remove listeners while being
		// notified.
		Iterator<MapLayerListener> it = new ArrayList<MapLayerListener>(listeners).iterator();
		while(it.hasNext()) {
			it.next().mapFocusChanged(null);
		}
	}

	/**
	* Sets hand drag mode on or off.
	* @param mode The drag mode
	*/
	public void setHandDragMode(boolean mode)
	{
		handDragMode = mode;
		if(mode) {
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		} else {
			setCursor(Cursor.getDefaultCursor());
		}
	}

	/**
	* Return whether the map is in hand drag mode.
	* @return	Drag mode
	*/
	public boolean getHandDragMode()
	{
		return handDragMode;
	}
 
	public JViewport getViewport()
	{
		return viewport;
	}

	/**
	* Gets the single selected object for this map
	* @return	The single selection
	*/
	public Object getSingleSelectedObject()
	{
		// More than one selection gives null; an empty selection falls back to the focus object.
		if(this.getSelectedObjects().length>1) return null;
		if(this.getSelectedObjects().length>0 && this.getSelectedObjects()[0]!=null) return this.getSelectedObjects()[0];
		else if(focusObject!= null) return focusObject;
		return null;
	}
 
 
	/////////////// Implementation of the methods in MapStatusModel /////////////////

	/**
	* Returns an array of all selected objects in the map.
	* @return	The selected objects
	*/
	public Object[] getSelectedObjects() { return selectedArray; }

	/**
	* Returns the object that last received focus.
	* @return Focus object
	*/
	public Object getFocusObject() { return focusObject; }

	/**
	* Returns if the given object is selected.
	* @param object	The object to check
	* @return True if the object is selected
	*/
	public boolean isSelected(Object object) { return selectedList.contains(object); }
				
	/**
	* Sets the focus object in the map.
	* @param object	The new focus object
	* @param multiTrigger	If this event is coming from an indication that multiple selection is required
	*/
	public void setFocusObject(Object object, boolean multiTrigger) {
		focusObject = object;
    
		// Focusing an unselected object drops the selection unless a multi-trigger arrives in
		// multiple mode; an already selected object keeps the selection as it is.
		if(!isSelected(object) && (selectionMode == SELECTION_SINGLE || !multiTrigger)) {
			selectedList.clear();
			selectedArray = selectedList.toArray();
		}

		Iterator<MapLayerListener> it = new ArrayList<MapLayerListener>(listeners).iterator();
		while(it.hasNext()) it.next().mapFocusChanged(object);
	}
    
    /**
    * Updates the selection for an object in the map.
    * @param object	The selected object
    * @param selected	If the object is selected
    * @param multiTrigger	If this event is coming from an indication that multiple selection is required
    */
	public void updateSelection(Object object, boolean selected, boolean multiTrigger) {
		// Add or remove from set, and update array
    
		if(selectionMode == SELECTION_SINGLE || !multiTrigger) {
			// Without a multi-trigger, deselecting also empties the whole selection, not just this
			// object.
			selectedList.clear();
		}

		if(selected) {
			// Null is never stored, and an object already present is not added again.
			if(object!=null && !selectedList.contains(object)) selectedList.add(object);
		} else {
			selectedList.remove(object);
		}
		selectedArray = selectedList.toArray();

		Iterator<MapLayerListener> it = new ArrayList<MapLayerListener>(listeners).iterator();
		while(it.hasNext()) it.next().mapSelectionChanged(object, selected, multiTrigger);
	}
    
	static int repaintCount = 1;
    
	public void repaint() {
		super.repaint();
	}
 
	/**
	* Forces the display to be refreshed. */
	public void updateDisplay() {
		repaint();
	}
 
	public void setCursor(Cursor c) {
		super.setCursor(c);
	}
    
	public void setFocus(int x, int y) {
		// x and y are map coordinates; scrollCentreTo expects them relative to the translation
		// origin.
		scrollCentreTo(x-translation.x, y-translation.y);	
	}
    
	/**
	* Immediately moves the view to the given x and y coordinates.
	* Instead of scrolling the display, it immediately sets the view
	* to be at the given coordinates.
	*/
	public void setFocusImmediately(int x, int y) {
		boolean scroll = scrollable;
		// Forces a direct jump, then restores the caller's smooth-scroll setting.
		scrollable = false;
		scrollCentreTo(x-translation.x, y-translation.y);
		scrollable = scroll;
	}    

	public boolean isPrinting() {
		return printing;
	}

	public void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D)g;
		// The origin is shifted by the zoomed translation; the viewport clip is shifted the same
		// way into this space. Example: translation x 100 at zoom 2 moves the origin by -200, and
		// a view at x 0 gives a clip at x 200.
		g2.translate(-translation.x*zoomFactor, -translation.y*zoomFactor);
		// Needs the viewer to be inside a JViewport; viewport is set only in addNotify.
		Rectangle clip = new Rectangle(viewport.getViewPosition(), viewport.getExtentSize());
		clip.setLocation( (int)Math.round(clip.x + (translation.x*zoomFactor)), (int)Math.round(clip.y+(translation.y*zoomFactor)));
		g.setColor(getBackground());
		g.setClip(clip);
		g2.fill(clip);

		Iterator<MapLayer> it = layers.iterator();
		while(it.hasNext()) {
			MapLayer layer = it.next();
			if(layer.isVisible()) {
				layer.paintLayer(this, this, g, clip);
			}				
		}
	}
  
	public void setViewRect(int x, int y, int pW, int pH) {
		int w = pW;
		int h = pH;
    
		// Stores the unzoomed size and origin; the component size is that size times zoom but
		// never smaller than the viewport extent. Example: 400x300 at zoom 0.5 is 200x150, which
		// grows to a 500x400 extent.
		normalSize.setSize(w, h);
		translation.setLocation(x, y);
		w = (int)Math.round(w*zoomFactor);
		h = (int)Math.round(h*zoomFactor);
    
		if(viewport!=null) {
			Dimension temp = viewport.getExtentSize();
			if(w < temp.width) w = temp.width;
			if(h < temp.height) h = temp.height;
		}
		setSize(w, h);

		if(viewport!=null) viewport.revalidate();
	}
  
	/**
	 * Clamps target in place and returns the same object. Lower bounds are checked last, so a map
	 * smaller than the viewport gives 0.
	 */
	protected Point restrictViewPoint(Point target) {
		if(target.x>getSize().width- viewport.getExtentSize().width) {
			target.x = getSize().width- viewport.getExtentSize().width;
		} 
		if(target.y>getSize().height- viewport.getExtentSize().height) {
			target.y = getSize().height- viewport.getExtentSize().height;
		}
		
		if(target.x < 0) target.x = 0;
		if(target.y < 0) target.y = 0;
		return target;
	}
  
	public void scrollCentreTo(int xp, int yp) {
		Point currLoc;
		// Equals xp*zoom minus half the extent. Example: xp 1000, zoom 2, extent 800 wide gives
		// 1600.
		Point target = new Point((int)Math.round((xp-viewport.getExtentSize().width/(2*zoomFactor))*zoomFactor), (int)Math.round((yp- viewport.getExtentSize().height/(2*zoomFactor))*zoomFactor));
		restrictViewPoint(target);
    
		if(!scrollable) {
			viewport.setViewPosition(target);
		} else {
			if(scrollList.size() > 0) {
				// Starts from the last queued point so repeated calls chain one path instead of
				// jumping.
				currLoc = scrollList.get(scrollList.size()-1);
			} else {
				currLoc = viewport.getViewPosition();
			}

			// Calculate number of points to add
			double xdif = target.x - currLoc.x;
			double ydif = target.y - currLoc.y;
			double dist = Math.sqrt(xdif*xdif + ydif * ydif);
			// Queues a point every 50 pixels along the straight line, skipping the start. Example:
			// a distance of 120 queues 50, 100, then the target at 120. A zero distance skips the
			// loop, so there is no division by zero.
			double STEP_DIST = 50.00;
			double cdist = 0.00;
      
			Point cp = new Point(currLoc.x, currLoc.y);
			while(cdist < dist) {
				if(cdist != 0.00) scrollList.add(new Point(cp));
				cp.x += (xdif * STEP_DIST) / dist;
				cp.y += (ydif * STEP_DIST) / dist;
				cdist += STEP_DIST; 
			}
			scrollList.add(target);

			if(!scrolling) {
				scrolling = true;
				// Wakes run() from its idle sleep.
				scrollThread.interrupt();
			}
		}
	}  

	public void setZoomFactor(double zoom)
	{
		// Keeps the same map point at the viewport centre. Example: view x 100, extent 400, zoom 1
		// to 2 gives (100+200)*2-200 = 400.
		Point newLoc = new Point((int)Math.round(( viewport.getViewPosition().x+ viewport.getExtentSize().width/2) * zoom/zoomFactor-(viewport.getExtentSize().width/2)), (int)Math.round(( viewport.getViewPosition().y+ viewport.getExtentSize().height/2) *zoom/zoomFactor-(viewport.getExtentSize().height/2)));
		zoomFactor = zoom;
		int w = (int)Math.round(normalSize.width*zoomFactor);
		int h = (int)Math.round(normalSize.height*zoomFactor);
    
		if(viewport!=null) {
			Dimension temp = viewport.getExtentSize();
			if(w < temp.width) w = temp.width;
			if(h < temp.height) h = temp.height;
		}
		setSize(w, h);
		restrictViewPoint(newLoc);
		viewport.setViewPosition(newLoc);

		// Layers are told only after size and view position match the new zoom.
		for(int i=0; i<layers.size(); i++) layers.get(i).updateZoomFactor(this);
		repaint();
	}

	public double getZoomFactor()
	{
		return zoomFactor;
	}
  
	public double getMinZoomFactor()
	{
		// The zoom at which the whole unzoomed map fits the viewport in both directions.
		return Math.min((double)viewport.getSize().width / (double)normalSize.width, (double)viewport.getSize().height /(double)normalSize.height);
	}

	/**
	* Returns the current translation vector for this view.
	* @return	The current translation
	*/
	public Point getTranslation()
	{
		return translation;
	}
  
	// Methods needed for proper scrolling behaviour //   

	// Reimplemented from JComponent to allow us to hook this in
	public void addNotify() {
		super.addNotify();
		// The viewer must be the direct child of a JViewport, for example a JScrollPane view,
		// before any method that uses viewport.
		if(getParent() instanceof JViewport) {
			viewport = (JViewport)getParent();
			viewport.setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
			// Listens to the viewport so a resize keeps the map at least as large as the visible
			// area.
			viewport.addComponentListener(this);
		}
	}

	// Implementation of the methods in ComponentListener
	public void componentMoved(ComponentEvent e) { }
	public void componentShown(ComponentEvent e) { }
	public void componentHidden(ComponentEvent e) { }
	public void componentResized(ComponentEvent e) {
		int w = (int)Math.round(normalSize.width * zoomFactor);
		int h = (int)Math.round(normalSize.height * zoomFactor);
    
		if(viewport!=null) {
			Dimension temp = viewport.getExtentSize();
			if(w < temp.width) w = temp.width;
			if(h < temp.height) h = temp.height;
		}
		setSize(w, h);    
	}
    
	// Implementation of the methods in Scrollable interface
	public Dimension getPreferredSize() { return getSize(); }
	public Dimension getMinimumSize() { return getSize(); }
	public Dimension getPreferredScrollableViewportSize() { return getSize(); }
	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) { return 100; }
	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) { return direction == 1 ? 300 : 400; }
	public boolean getScrollableTracksViewportHeight() { return false; }
	public boolean getScrollableTracksViewportWidth() { return false; }

	// Implementation of the methods in MouseListener and MouseMotionListener    
	public void mousePressed(MouseEvent e) { layerMouseEvent(e); }
	public void mouseClicked(MouseEvent e) { layerMouseEvent(e); }
	public void mouseEntered(MouseEvent e) { layerMouseEvent(e); }
	public void mouseExited(MouseEvent e) { layerMouseEvent(e); }
	public void mouseReleased(MouseEvent e) { layerMouseEvent(e); }
	public void mouseMoved(MouseEvent e) { layerMouseEvent(e); }
	public void mouseDragged(MouseEvent e) { layerMouseEvent(e); }
    
	/**
	* Processes a component mouse event and routes it to the given layers.
	* @param pMouseEvent	Event to process
	*/
	protected void layerMouseEvent(MouseEvent pMouseEvent) {
		MouseEvent e = pMouseEvent;

		// In hand drag mode, events move the view and never reach interactors.
		if(handDragMode) {
			switch(e.getID()) {
				case MouseEvent.MOUSE_PRESSED:
					dragX = e.getX();
					dragY = e.getY();
					break;
				case MouseEvent.MOUSE_DRAGGED:
					// dragX stays fixed because component coordinates shift with the view.
					// Example: pressed at 600 with the view at 500, dragging 30 right gives x 630,
					// so the view moves to 470.
					Point p = restrictViewPoint(new Point(dragX-e.getX()+viewport.getViewPosition().x, dragY-e.getY()+viewport.getViewPosition().y));
					viewport.setViewPosition(p);
					break;
			}
		} else {
			// Turns zoomed component pixels into map coordinates. Example: x 300 at zoom 2 with
			// translation 50 gives 200.
			e = new MouseEvent(this, e.getID(), e.getWhen(), e.getModifiers(), (int)Math.round(e.getX() / zoomFactor + translation.x), (int)Math.round(e.getY() / zoomFactor + translation.y), e.getClickCount(), e.isPopupTrigger());
			Iterator<Interactor> it = interactors.iterator();
			while(it.hasNext()) {
				// An interactor returning false stops delivery to lower levels.
				if(!it.next().handleMouseEvent(this, e, interactLayers)) break;
			}
		}      
	}
        
	/**
	 * Never returns. It moves one queued point at a time at least maxTime ms apart, starting at
	 * 50. A slow step adds 10 ms up to 150, and maxTime resets to 50 when the queue empties.
	 */
	public void run() {
		int maxTime = 50;

		while(true) {
			if(scrolling) {
				while(scrollList.size() > 0) {
					long ct = System.currentTimeMillis();
					final Point np = scrollList.get(0);
					scrollList.remove(0);
					try {
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() { viewport.setViewPosition(np); }
						});
					} catch(Exception e) { }
					ct = System.currentTimeMillis()-ct;
					// Wait for specified duration, if no timeout then slow down the scrolling
					if(ct<maxTime) {
						// Any exception, including an interrupt, just ends the wait early.
						try { Thread.sleep(maxTime - ct); } catch(Exception e) { }
					} else if(maxTime < 150) {
						maxTime += 10; 
					}
				}
				// Loop finished, no more scroll events
				scrolling = false;
			} else {
				//Non scroll routines
				maxTime = 50;
				// Idles until scrollCentreTo interrupts it.
				try { Thread.sleep(Long.MAX_VALUE); } catch(Exception e) { }
			}
		}	
	}
  
	public void setShowHeaders(boolean showHeaders)
	{
		this.showHeaders = showHeaders;
	}
 
	public String getToolTipText(MouseEvent event) {
		String result = null;
		// Same conversion as for mouse events; visible ToolTipLayers are asked in ascending depth,
		// the first non-null text wins, and otherwise the component's own tooltip is used.
		MouseEvent e = new MouseEvent(this, event.getID(), event.getWhen(), event.getModifiers(), (int)Math.round(event.getX() / zoomFactor + translation.x), (int)Math.round(event.getY() / zoomFactor + translation.y), event.getClickCount(), event.isPopupTrigger());

		for(int i=0; i<layers.size(); i++) {
			MapLayer layer = layers.get(i);
			if(layer.isVisible() && (layer instanceof ToolTipLayer)) {
				ToolTipLayer ttl = (ToolTipLayer)layer;
				result = ttl.getTooltipText(this, e);
				if(result != null) break;
			}
		}
    
		return result == null ? super.getToolTipText(event) : result;
	}

}

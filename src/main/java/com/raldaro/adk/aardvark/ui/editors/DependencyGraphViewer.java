/*
 * Shows a package's dependency graph as a draggable, zoomable map of nodes and links. loadProperty
 * only marks the view stale. layoutMap later rebuilds the graph, strips the edge types whose
 * checkboxes are cleared, runs the force-directed layout and fits the view around the result. The
 * resulting node-to-point map is shared by the three anonymous map models, which feed icons, links
 * and labels to the renderer's layers, and by the drag model, which moves those points in place.
 * Layout runs when an ancestor is shown or a checkbox changes, while the zoom buttons only change
 * the renderer's zoom factor.
 */
package com.raldaro.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMObject;
import com.raldaro.adk.aardvark.datamodel.DMPackage;
import com.raldaro.adk.aardvark.datamodel.DependencyGraph;
import com.raldaro.adk.aardvark.digraph.Edge;
import com.raldaro.adk.aardvark.digraph.Node;
import com.raldaro.adk.aardvark.digraph.algorithms.CancelledException;
import com.raldaro.adk.aardvark.digraph.algorithms.ForceDirectedLayout;
import com.raldaro.adk.aardvark.ui.mapping.BasicLinkLayer;
import com.raldaro.adk.aardvark.ui.mapping.BasicNodeLayer;
import com.raldaro.adk.aardvark.ui.mapping.BasicTextLayer;
import com.raldaro.adk.aardvark.ui.mapping.BoxLayerInteractor;
import com.raldaro.adk.aardvark.ui.mapping.DragInteractor;
import com.raldaro.adk.aardvark.ui.mapping.DragModel;
import com.raldaro.adk.aardvark.ui.mapping.LayeredMapViewer;
import com.raldaro.adk.aardvark.ui.mapping.MapLinkModel;
import com.raldaro.adk.aardvark.ui.mapping.MapNodeModel;
import com.raldaro.adk.aardvark.ui.mapping.MapStatusModel;
import com.raldaro.adk.aardvark.ui.mapping.MapTextModel;
import com.raldaro.adk.aardvark.ui.mapping.SelectInteractor;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.aardvark.ui.swing.UIConstants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

/**
 * Visualisation of dependency graphs for packages
 */
public class DependencyGraphViewer extends JPanel implements PropertyEditor, ActionListener {
    /**
     * Every edge gets this same weight when handed to the layout, so all edge types pull alike.
     */
    protected static final Float EDGE_WEIGHT = 0.03f;

    protected DMPackage pkg;
    /**
     * Raised when the package or the visible edge types change; layoutMap runs only while it is
     * true and clears it, so repeated show events do not redo the layout.
     */
    protected boolean updateView = false;
    /**
     * Position of each graph node from the last layout, and null before the first one, after a
     * package change or after a cancelled layout; the models report zero items while it is null.
     */
    protected Map<Node,Point> graphNodes;
    protected DependencyGraph graph;
    protected ForceDirectedLayout layout = new ForceDirectedLayout();
    protected LayeredMapViewer mapRenderer = new LayeredMapViewer();
    protected BasicNodeLayer lyrNodes;
    protected BasicTextLayer lyrText;
    protected BasicLinkLayer lyrLinks;
    /**
     * Zoom divisor kept between 1 and 10: the renderer zoom is 1/cZoom and the label shows 11 -
     * cZoom, so 1 shows x10 and 10 shows x1.
     */
    protected int cZoom = 1;
    protected JButton btnZoomIn = new JButton("[+]");
    protected JButton btnZoomOut = new JButton("[-]");
    protected JLabel lblZoom = new JLabel("x10");
    protected JCheckBox chkConnections = new JCheckBox("Connections");
    protected JCheckBox chkDependencies = new JCheckBox("Dependencies");
    protected JCheckBox chkRules = new JCheckBox("Rules");
    protected JCheckBox chkExecutions = new JCheckBox("Executions");
    protected JScrollPane scroll;

	public DependencyGraphViewer() {
        setBorder(UIConstants.DEFAULT_PANEL_PADDING);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        JPanel p = new JPanel();
        p.setLayout(new BorderLayout());
        scroll = new JScrollPane(mapRenderer);
        mapRenderer.start();
        p.add(scroll);
        scroll.setPreferredSize(new Dimension(0, 0));

		lyrNodes = new BasicNodeLayer();
		lyrText = new BasicTextLayer();
		lyrLinks = new BasicLinkLayer();

		// These models are field initialisers declared further down, but Java runs all field
		// initialisers before the constructor body, so they are already set here.
		lyrNodes.setModel(mdlNodes);
		lyrLinks.setModel(mdlLinks);
		lyrText.setModel(mdlText);

		mapRenderer.setSelectionMode(1);
		mapRenderer.setBackground(Color.white);
		mapRenderer.addLayer(lyrLinks);
		mapRenderer.addLayer(lyrText);
		mapRenderer.addLayer(lyrNodes);
        mapRenderer.setScrollable(true);

		BoxLayerInteractor boxLayer = new BoxLayerInteractor();
        boxLayer.setSelectionHighlight(Color.red);
        boxLayer.setSelectionShadow(Color.blue.darker());
		mapRenderer.addLayer(boxLayer);
		mapRenderer.addInteractor(boxLayer);
		mapRenderer.addInteractor(new SelectInteractor());
		mapRenderer.addInteractor(new DragInteractor(mdlDrag));

        add(p);
        add(Box.createVerticalStrut(5));
        add(SwingUtils.makeHorizontalSeparator());
        add(Box.createVerticalStrut(5));

        // Add buttons to control zoom factor, and also checkboxes for displaying/hiding dependency types
        p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.add(btnZoomIn);
        btnZoomIn.setMargin(new Insets(0,0,0,0));
        p.add(Box.createHorizontalStrut(5));
        p.add(lblZoom);
        p.add(Box.createHorizontalStrut(5));
        p.add(btnZoomOut);
        btnZoomOut.setMargin(new Insets(0,0,0,0));
        p.add(Box.createHorizontalStrut(5));
        p.add(new JLabel(new BoxIcon(Color.lightGray)));
        p.add(chkConnections);
        p.add(Box.createHorizontalStrut(5));
        p.add(new JLabel(new BoxIcon(Color.black)));
        p.add(chkDependencies);
        p.add(Box.createHorizontalStrut(5));
        p.add(new JLabel(new BoxIcon(Color.orange)));
        p.add(chkRules);
        p.add(Box.createHorizontalStrut(5));
        p.add(new JLabel(new BoxIcon(Color.blue)));
        p.add(chkExecutions);

        p.add(Box.createHorizontalGlue());
        // Capping the height stops the vertical BoxLayout from stretching the control row.
        p.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
        chkConnections.setSelected(true);
        chkDependencies.setSelected(true);
        chkRules.setSelected(true);
        chkExecutions.setSelected(true);
        chkConnections.addActionListener(this);
        chkDependencies.addActionListener(this);
        chkRules.addActionListener(this);
        chkExecutions.addActionListener(this);
        // With cZoom starting at 1 the view is already at its largest zoom, so only zooming out is
        // offered at first.
        btnZoomIn.setEnabled(false);
        btnZoomIn.addActionListener(this);
        btnZoomOut.addActionListener(this);
        add(p);
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == chkConnections || e.getSource() == chkRules||
                e.getSource() == chkDependencies || e.getSource() == chkExecutions) {
            // Without raising the flag layoutMap would return at once; any checkbox change
            // rebuilds the graph with the new edge filter.
            updateView = true;
            layoutMap();
        } else {
            if (e.getSource() == btnZoomIn) {
                // Example: at cZoom 3, zooming out makes it 4, sets the zoom to 0.25 and shows x7,
                // leaving both buttons enabled.
                mapRenderer.setZoomFactor(1/(float)(--cZoom));
            } else
            if (e.getSource() == btnZoomOut) {
                mapRenderer.setZoomFactor(1/(float)(++cZoom));
            }
            lblZoom.setText("x" + (11 - cZoom));
            // Disabling each button at its bound keeps cZoom within 1..10, so the zoom factor
            // never becomes 1/0.
            btnZoomOut.setEnabled(cZoom < 10);
            btnZoomIn.setEnabled(cZoom > 1);
        }
    }

    public void addNotify() {
        super.addNotify();
        // Walks four levels up and listens there, so a pending layout runs when that ancestor is
        // shown; this panel must sit at least four containers deep when added.
        getParent().getParent().getParent().getParent().addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {
                layoutMap();
            }
        });
    }

    public void loadProperty(DMObject object) {
		// A different package drops the old graph and positions, so the models report nothing, and
		// shrinks the view to a 1x1 rectangle until the next layout.
		if (object != pkg) {
			graph = null;
			graphNodes = null;
			lyrText.updateZoomFactor(mapRenderer);
			mapRenderer.setViewRect(0, 0, 1, 1);
			mapRenderer.updateDisplay();
		}
		// The cast requires a DMPackage or null; only the flag is set here, so the map is built on
		// the next show or checkbox change.
		pkg = (DMPackage) object;
		updateView = true;
	}

    public boolean saveProperty(DMObject object) {
        // The viewer never writes anything back to the object.
        return false;
    }

    protected void removeEdges(int type) {
        // Matching edges are gathered first and removed after the loop, so the graph is not
        // changed while its edge iterator is still walking it.
        List<DependencyGraph.GraphEdge> toRemove = new ArrayList<DependencyGraph.GraphEdge>(graph.edgeSize());
        for (Iterator<Edge> it = graph.edgeIterator(); it.hasNext();) {
            DependencyGraph.GraphEdge edge = (DependencyGraph.GraphEdge) it.next();
            if (edge.getType() == type)
                toRemove.add(edge);
        }
        for (DependencyGraph.GraphEdge edge : toRemove) {
            graph.disconnect(edge);
            graph.remove(edge);
        }
    }

    protected void layoutMap() {
        // Check if the map actually needs updating
		if (!updateView) return;
		updateView = false;

		// Recreate the dependency graph, then drop the edge types that are hidden
		graph = new DependencyGraph(pkg);
        if (! chkRules.isSelected())
            removeEdges(3);
        if (! chkConnections.isSelected())
            removeEdges(2);
        if (! chkDependencies.isSelected())
            removeEdges(0);
        if (! chkExecutions.isSelected())
            removeEdges(1);

        Map<Edge, Float> edgeWeights = new HashMap<Edge, Float>(graph.edgeSize());
        for (Iterator<Edge> it = graph.edgeIterator(); it.hasNext(); ) {
            edgeWeights.put(it.next(), EDGE_WEIGHT);
        }

		// Layout the graph and fit the view around the resulting node positions
        try {
            graphNodes = layout.layoutNodes(graph, edgeWeights);
    		// Bounding box of all node positions, padded by 100 on each side in x and 50 in y.
    		// Example: nodes spanning x 20..300 and y 40..200 give a view rectangle at (-80, -10)
    		// sized 480 by 260.
    		int minX = Integer.MAX_VALUE;
    		int maxX = 0;
    		int minY = Integer.MAX_VALUE;
    		int maxY = 0;
    		for (Point location : graphNodes.values()) {
    			minX = Math.min(location.x, minX);
    			maxX = Math.max(location.x, maxX);
    			minY = Math.min(location.y, minY);
    			maxY = Math.max(location.y, maxY);
    		}
    		minX = minX-100;
    		minY = minY-50;
            maxY = maxY + 50;
            maxX = maxX + 100;
            lyrText.updateZoomFactor(mapRenderer);
    		mapRenderer.setViewRect(minX, minY, maxX - minX, maxY - minY);
    		mapRenderer.updateDisplay();
        } catch (CancelledException ex) {
            // A cancelled layout leaves no positions, so every model reports zero items, and the
            // display is not refreshed here.
            graphNodes = null;
        }
	}

    /**
     * The dragged objects are graph nodes used as keys into graphNodes, and their Points are moved
     * in place, so every model sees the new positions without another layout.
     */
    protected DragModel mdlDrag = new DragModel() {
        protected Object[] dragObjects;

        public void startDragging(Object[] objects, double zoomFactor) {
            this.dragObjects = objects;
        }

        // Relies on startDragging having stored the array first; endDragging clears it again.
        public void dragObjects(int x_inc, int y_inc) {
            for (int i = 0; i < dragObjects.length; ++i) {
                Point location = graphNodes.get(dragObjects[i]);
                location.x += x_inc;
                location.y += y_inc;
            }
        }

        public void endDragging(int xp, int yp) {
            dragObjects = null;
        }

        public Cursor getDraggingCursor(int xp, int yp) {
            return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
        }
    };

    protected MapNodeModel mdlNodes = new MapNodeModel() {
		// A zero count while either the graph or the positions are missing keeps the renderer away
		// from the getters below, which use both without checks.
		public int getNodeCount() {
			return (graph == null || graphNodes == null ? 0 : graph.nodeSize());
		}

		public Object getNodeObject(int idx) {
			// Indexes follow the graph's node array, the same order the text model uses, so each
			// label pairs with its node.
			return graph.getNodes()[idx];
		}

		public void setZoomFactor(double zf) {
		}

		public Icon getNodeIcon(int idx) {
			return ((DependencyGraph.GraphNode)getNodeObject(idx)).getObject().getIcon();
		}

		public Point getNodeLocation(int idx) {
			return graphNodes.get(getNodeObject(idx));
		}

		public Color getNodeSelectionBackground() {
			return SystemColor.textHighlight;
		}

		public Border getNodeFocusBorder() {
			return BorderFactory.createEtchedBorder(Color.lightGray, Color.darkGray);
		}

		// The zoom passed in is ignored, and node icons keep a factor of 1 at every zoom.
		public double getNodeZoomFactor(double zf) {
			return 1;
		}
	};

    protected MapLinkModel mdlLinks = new MapLinkModel() {
		public int getLinkCount() {
			// Same guard as the node model; link indexes follow the order of graph.getEdges().
			return (graph == null || graphNodes == null? 0 : graph.edgeSize());
		}

		public double getLinkZoomFactor(double zf) {
			return 1;
		}

		public Point getLinkSource(int idx) {
            // Endpoints are looked up in graphNodes, so dragging a node carries its links with it.
            return graphNodes.get(((DependencyGraph.GraphEdge)graph.getEdges()[idx]).getSrc());
		}

		public Point getLinkDestination(int idx) {
			return graphNodes.get(((DependencyGraph.GraphEdge)graph.getEdges()[idx]).getDst());
		}

		public boolean isLinkDirected(int idx) {
			return true;
		}

		public Color getLinkColour(MapStatusModel status, int idx) {
			// Colours match the legend swatches beside the checkboxes; any other type code is
			// drawn pink.
			switch (((DependencyGraph.GraphEdge)graph.getEdges()[idx]).getType()) {
				case 0: return Color.black;
				case 1: return Color.blue;
				case 2: return Color.lightGray;
                case 3: return Color.orange;
				default: return Color.pink;
			}
		}

		public Stroke getLinkStroke(int idx) {
			return null;
		}

		public boolean getLinkEnabled(MapStatusModel status, int idx) {
			return true;
		}
	};

    protected MapTextModel mdlText = new MapTextModel() {
		// Reused by every getTextLocation call, so a returned Point is overwritten by the next
		// call and must not be kept.
		protected Point pointLoc = new Point();
		protected double zoomFactor;

		public int getTextCount() {
			return (graph == null || graphNodes == null ? 0 : graph.nodeSize());
		}

		public Object getTextObject(int idx) {
			return graph.getNodes()[idx];
		}

		public void setTextZoomFactor(double zoomFactor) {
			this.zoomFactor = zoomFactor;
		}

		public boolean isTextVisible(int idx, boolean selected, boolean focussed) {
			return true;
		}

		public String getText(int idx) {
			return ((DependencyGraph.GraphNode)getTextObject(idx)).getObject().getShortText();
		}

		public String[] getAltText(int idx) {
			// The alternate text is just the short text again, as a one-element array.
			return new String[] {getText(idx)};
		}

		public Point getTextLocation(int idx) {
			Point location = graphNodes.get(getTextObject(idx));
			// The label sits 10/zoomFactor map units below its node; at zoomFactor 0.5 the offset
			// is 20.
			pointLoc.setLocation(location.x, location.y + (int)(10/zoomFactor));
			return pointLoc;
		}

		public Dimension getTextBounds(int idx) {
			return new Dimension(100, 32);
		}

		public Color getTextColor(int idx) {
			return Color.black;
		}

		public Font getTextFont(int idx) {
			return new Font("Dialog", Font.PLAIN, 10);
		}

		public Color getTextSelectionBackground() {
			return SystemColor.textHighlight;
		}

		public Color getTextSelectionForeground() {
			return SystemColor.textHighlightText;
		}

		public Color getAltTextBackground() {
			return SystemColor.info;
		}

		public Color getAltTextOutline() {
			return SystemColor.infoText;
		}

		public Border getTextFocusBorder() {
			return BorderFactory.createEtchedBorder(Color.lightGray, Color.darkGray);
		}
	};

    /**
     * A filled 5x5 square in one colour, used as the legend swatch beside each edge-type checkbox.
     */
    protected static class BoxIcon implements Icon {
        protected Color col;

        public BoxIcon(Color colour) {
            this.col = colour;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(col);
            g.fillRect(x, y, 5, 5);
        }

        public int getIconWidth() {
            return 5;
        }

        public int getIconHeight() {
            return 5;
        }
    }

    /**
     * The panel itself is the editing component; the change listener and close hooks below do
     * nothing, as nothing is ever edited.
     */
    public JComponent getPropertyEditor() {
        return this;
    }

    public void setChangeListener(PropertyChangeListener listener) {
    }

    public void close() {
    }
}

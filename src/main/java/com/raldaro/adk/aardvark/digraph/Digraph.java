package com.raldaro.adk.aardvark.digraph;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * A Set whose members are nodes and edges together; size(), iterator(), contains() and equals()
 * all cover both kinds. Membership and wiring are kept apart. add and remove change only the
 * digraph's own node and edge sets. connect and disconnect change only edge endpoints and the
 * nodes' inbound and outbound sets. Removing a node therefore leaves edges still wired to it, and
 * adding an edge leaves it unconnected. To build a graph, add the nodes and the edge, then call
 * connect with objects created for this digraph; connect refuses anything owned elsewhere. destroy
 * disconnects every edge before clearing, so nodes drop their references to the edges.
 */
public interface Digraph extends Set<Object> {
	
	/* CONSTRUCTION **********************************************/
	
	/**
	 * Returns the total number of nodes in the digraph.
	 * <br/>Worst case: O(1)
	 * @return the total number of nodes in the digraph.
	 */
	public int nodeSize ();
	
	/**
	 * Returns the total number of edges in the digraph.
	 * <br/>Worst case: O(1)
	 * @return the total number of edges in the digraph.
	 */
	public int edgeSize ();
	
	/**
	 * Returns the combined number of nodes and edges; use {@link #nodeSize()} or {@link #edgeSize()} for either count.
	 */
	@Override
	public int size ();
	
	
	/**
	 * Returns true if this digraph has a root node.
     * <br/>Worst case: O(1)
	 */	
	public boolean hasRoot ();
	
	/**
	 * Returns the root node for this digraph, or null if there is no root.
     * <br/>Worst case: O(1)
	 */	
	public Node getRoot ();
	
	/**
	 * Returns true if this digraph contains the specified object.
     * <br/>Worst case: O(1)
     * @param obj	the object to check for presence in this digraph.
     * @return true if the supplied object is present as a node or edge.
	 */
	@Override
	public boolean contains (Object obj);
	
	/**
	 * Returns true if this digraph contains all objects in the supplied collection.
     * <br/>Worst case: O(kn)
     * @param col	the collection of objects to check for presence in this digraph.
     * @return true if every supplied object is present as a node or edge.
	 */
	@Override
	public boolean containsAll (Collection<?> col);

	/**
	 * Returns true if the supplied node is within this digraph.
     * <br/>Worst case: O(1)
	 */
	public boolean contains (Node node);
	
	/**
	 * Returns true if the supplied edge is within this digraph. 
     * <br/>Worst case: O(1)
	 */
	public boolean contains (Edge edge);
	
	/**
	 * Compares this digraph with the supplied object for semantic equality of structure.
	 */	
	@Override
	public boolean equals (Object obj);
	
	/**
	 * Returns an iterator over all entities in the digraph.
	 * Iterates over the node collection first, then the edge collection.
     * <br/>Worst case: O(1)
	 */
	@Override
	public Iterator<Object> iterator ();
	
	/**
	 * Returns an iterator over all nodes in the digraph.
	 * The precise order of nodes is undefined.
     * <br/>Worst case: O(1)
	 */
	public Iterator<Node> nodeIterator ();
	
	/**
	 * Returns an iterator over all edges in the digraph.
     * <br/>Worst case: O(1)
	 * The precise order of edges is undefined.
	 */
	public Iterator<Edge> edgeIterator ();
	
	/**
	 * Return an array listing all edges.
     * <br/>Worst case: O(n)
	 * @return an array containing all edge objects.
	 */
	public Edge[] getEdges ();
	
	/**
	 * Return an array listing all nodes.
     * <br/>Worst case: O(n)
	 * @return an array containing all nodes.
	 */
	public Node[] getNodes ();
	

	
	/* MODIFICATION **********************************************/

	/**
	 * Returns an immutable view of this digraph.  Calls to methods which
	 * attempt to modify the view will result in an UnsupportedOperationException.
	 * However, the underlying digraph may still be modified.
     * <br/>Worst case: O(1)
	 */
	public Digraph immutable ();
	
	/**
	 * Sets the root of this digraph.  Enforces no structural guarantees.
	 * Calls to this method with a null root designate there to be no explicit root.
	 * A root is automatically attached to the digraph when it is set.
     * <br/>Worst case: O(1)
	 */
	public void setRoot (Node root);

	/**
	 * Detaches edge from current nodes.
     * <br/>Worst case: O(1)
	 */
	public boolean disconnect (Edge edge);

	/**
	 * Attaches an existing edge to nodes.  Edge and nodes must be owned by this digraph.
	 * Previous connections from edge to nodes are dropped.  Does not create connected nodes.
     * <br/>Worst case: O(1)
	 * @param edge			edge to attach
	 * @param src			new source node for edge
	 * @param dst			new destination node for edge
	 */
	public boolean connect (Edge edge, Node src, Node dst);
	
	/**
	 * Reverses the logical connections of edge.  Does not create connected nodes.
     * <br/>Worst case: O(1)
	 * @param edge			edge to reverse
	 */
	public boolean reverse (Edge edge);

	/**
	 * Add a node or edge to the digraph.
	 * If the object is an edge, the attached nodes are not automatically added, and their
	 * assignments are subject to the requirements of connect().
     * <br/>Worst case: O(1)
	 * <br/><br/><b>set</b> operation
	 */
	@Override
	public boolean add (Object obj);

	/**
	 * Removes a node or edge from the digraph.
	 * <br/><br/><b>set</b> operation
	 */
	@Override
	public boolean remove (Object obj);

	/**
	 * Add all nodes and edges in supplied collection.
	 * <br/>Worst case: O(n)
	 * @see #add(Object)
	 * <br/><br/><b>set</b> operation
	 */
	@Override
	public boolean addAll (Collection<?> col);

	/**
	 * Removes all nodes and edges in supplied collection.
	 * @see #remove(Object)
	 * <br/><br/><b>set</b> operation
	 */
	@Override
	public boolean removeAll (Collection<?> col);

	/**
	 * Adds an edge to the digraph.  Does not add the edge's nodes.
     * <br/>Worst case: O(1)
	 * @see #connect(Edge,Node,Node)
	 */
	public boolean add (Edge edge);

	/**
	 * Removes an edge from the digraph.
     * <br/>Worst case: O(1)
	 * @see #disconnect(Edge)
	 */
	public boolean remove (Edge edge);

	/**
	 * Adds a node to the digraph.
	 * @see #remove(Node)
	 */
	public boolean add (Node node);

	/**
	 * Removes a node from the digraph.
	 * @see #disconnect(Edge)
	 */
	public boolean remove (Node node);

	/**
	 * Removes all nodes from the digraph.
     * <br/>Worst case: O(n)
	 * @see #remove(Node)
	 */
	public void clearNodes ();

	/**
	 * Removes all edges from the digraph.
	 * @see #remove(Edge)
	 */
	public void clearEdges ();

	/**
	 * Removes all nodes and edges from the digraph.
	 * @see #remove(Edge)
	 * @see #remove(Node)
	 * <br/><br/><b>set</b> operation
	 */
	@Override
	public void clear ();

	/**
	 * Disconnects all edges, then removes all nodes and edges from the digraph.
     * <br/>Worst case: O(n + e) for e edges, n nodes
	 */
	public void destroy ();


	/**
	 * For testing. Prints the graph in parent->child format
	 */
	public void print ();
}

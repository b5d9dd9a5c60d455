/*
 * Stores a directed graph as two hash sets, one of nodes and one of edges, and exposes their union
 * as a Set whose size, membership and iteration span both. Membership methods such as add and
 * remove change only these sets. connect, disconnect and reverse change an edge's endpoints and
 * the matching in- and out-edge sets of BasicNode, and work only with BasicEdge and BasicNode
 * objects. An optional root node is kept separately and is added to the node set when assigned.
 */
package com.raldaro.adk.aardvark.digraph;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BasicDigraph extends AbstractSet<Object> implements Digraph {
	protected Set<Node> nodes;
	protected Set<Edge> edges;

	private Node root = null;

	public BasicDigraph () {
		super();
		nodes = new HashSet<Node>(15);
		edges = new HashSet<Edge>(25);
	}

	public BasicDigraph (Collection<? extends Object> col) {
		this();
		addAll(col);
	}

	@Override
	public int nodeSize () {
		return nodes.size();
	}

	@Override
	public int edgeSize () {
		return edges.size();
	}

	@Override
	public int size () {
		// Counts nodes and edges together, so a graph with 3 nodes and 2 edges reports 5.
		return (nodeSize() + edgeSize());
	}

	@Override
	public boolean hasRoot () {
		return (root != null);
	}

	@Override
	public Node getRoot () {
		return root;
	}

	@Override
	public void setRoot (Node newRoot) {
		// A new root is added to the node set if absent; passing null clears the root but removes
		// nothing.
		if (newRoot != null && !contains (newRoot))
			add (newRoot);
		root = newRoot;
	}

	@Override
	public boolean contains (Object obj) {
		// Objects that are neither edge nor node are reported absent instead of rejected, unlike
		// add and remove, which throw.
		if (obj instanceof Edge)
			return edges.contains(obj);
		else if (obj instanceof Node)
			return nodes.contains(obj);
		else
			return false;
	}

	@Override
	public boolean containsAll (Collection<? extends Object> col) {
		boolean allPresent = true;

		// Stops at the first element not found; an empty collection yields true.
		for (Iterator<?> i = col.iterator(); i.hasNext();) {
			if (!contains (i.next ())) {
				allPresent = false;
				break;
			}
		}
		return allPresent;
	}

	@Override
	public boolean contains (Node node) {
		return nodes.contains(node);
	}

	@Override
	public boolean contains (Edge edge) {
		return edges.contains(edge);
	}

	@Override
	public boolean equals (Object obj) {
		if (obj == this)
			return true;
		else if (!(obj instanceof Digraph))
			return false;
		else {
			Digraph graph = (Digraph)obj;

			// Equal counts, plus every element of the other graph being present here, mean both
			// hold the same members. Membership uses the elements' equals, which BasicNode and
			// BasicEdge inherit from Object, so for them this means the same instances. Endpoints
			// and the root are not compared.
			if (edgeSize() == graph.edgeSize() && nodeSize() == graph.nodeSize()) {
				return containsAll (graph);
			}
			else
				return false;
		}
	}

	@Override
	public Iterator<Object> iterator () {
        // Yields all nodes, then all edges, matching what size() counts.
        return new DoubleIterator<Object>(nodeIterator(), edgeIterator());
	}

	@Override
	public Iterator<Node> nodeIterator () {
		// Wraps the set iterator to forbid remove, so nodes leave the graph only through its own
		// methods.
		return new Iterator<Node>() {
			Iterator<Node> i = nodes.iterator ();

			@Override
			public boolean hasNext () {
				return i.hasNext();
			}

			@Override
			public Node next () {
				return i.next();
			}

			@Override
			public void remove () {
				throw new UnsupportedOperationException ("Nodes are immutable except through owning Digraph");
			}
		};
	}

	@Override
	public Iterator<Edge> edgeIterator () {
		return new Iterator<Edge>() {
			Iterator<Edge> i = edges.iterator ();

			@Override
			public boolean hasNext () {
				return i.hasNext();
			}

			@Override
			public Edge next () {
				return i.next();
			}

			@Override
			public void remove () {
				throw new UnsupportedOperationException ("Edges are immutable except through owning Digraph");
			}
		};
	}

	/**
	 * Return an array listing all edges.
	 * @return an array containing all edge objects.
	 */
	@Override
	public Edge[] getEdges () {
		return edges.toArray(new Edge[edges.size()]);
	}
	/**
	 * Return an array listing all nodes.
	 * @return an array containing all node objects.
	 */
	@Override
	public Node[] getNodes () {
		return nodes.toArray(new Node[nodes.size()]);
	}

	@Override
	public Digraph immutable () {
		return new ImmutableDigraph(this);
	}

	@Override
	public boolean disconnect (Edge edge) {
		// Only BasicEdge and BasicNode are supported. Endpoints are read before being cleared; an
		// end that was never connected is skipped.
		BasicEdge e = (BasicEdge) edge;
		BasicNode src = (BasicNode) e.getSrc();
		BasicNode dst = (BasicNode) e.getDst();

		// Edges owned by another graph are left untouched and false is returned.
		if (e.getOwner() == this) {
			e.setSrc (null);
			e.setDst (null);
			if (src != null && !(src.removeOutEdge (edge)))
				throw new IllegalStateException ("Edge not in source node's outbound edges.");
			if (dst != null && !(dst.removeInEdge (edge)))
				throw new IllegalStateException ("Edge not in destination node's inbound edges.");
		}
		else
			return false;
		return true;
	}

	@Override
	public boolean connect (Edge edge, Node src, Node dst) {
		// The casts require BasicEdge and BasicNode arguments. If the edge or either node belongs
		// to another graph, or a node is null, false is returned with nothing changed.
		BasicEdge e = (BasicEdge) edge;
		BasicNode oldSrc = (BasicNode) e.getSrc();
		BasicNode oldDst = (BasicNode) e.getDst();
		BasicNode newSrc = (BasicNode) src;
		BasicNode newDst = (BasicNode) dst;

		//check to make sure both nodes and the edge are owned by this digraph.
		if (e.getOwner() == this && newSrc != null && newDst != null
				&& newSrc.getOwner() == this && newDst.getOwner() == this)
		{
			// Each end is changed only when it differs, so reconnecting an edge to its current
			// nodes changes nothing and still returns true. For an edge A->B, connect(edge, A, C)
			// leaves A alone, removes the edge from B's in-edges and adds it to C's.
			if (oldSrc != newSrc)
			{
				e.setSrc (newSrc);
				
				if (oldSrc != null && !(oldSrc.removeOutEdge (edge)))
					throw new IllegalStateException
						("Edge not in old source node's outbound edges");
				
				// False here means the new source already listed this edge; the edge's source
				// field has already been switched when this is thrown.
				if (!(newSrc.addOutEdge (edge)))
					throw new IllegalStateException
						("Edge already in new source node's outbound edges");
			}
			
			if (oldDst != newDst)
			{
				e.setDst (newDst);
				
				if (oldDst != null && !(oldDst.removeInEdge (edge)))
					throw new IllegalStateException
						("Edge not in old destination node's inbound edges");

				if (!(newDst.addInEdge (edge)))
					throw new IllegalStateException
						("Edge already in new destination node's inbound edges");
			}
			
			return true;
		}
		else
			return false;
	}

	@Override
	public boolean reverse (Edge edge) {
		// Swaps both ends through connect. For A->B both ends differ, so the edge becomes B->A; a
		// self-loop is left as it was.
		return connect (edge, edge.getDst(), edge.getSrc());
	}

	@Override
	public boolean add (Object obj) {
		// Only membership changes here: an added edge keeps its current endpoints, and those nodes
		// are not added.
		if (obj instanceof Edge)
			return edges.add((Edge)obj);
		else if (obj instanceof Node)
			return nodes.add((Node)obj);
		else
			throw new IllegalArgumentException ("Expected a Edge or a Node");
	}

	@Override
	public boolean remove (Object obj) {
		if (obj instanceof Edge)
			return edges.remove(obj);
		else if (obj instanceof Node)
			return nodes.remove(obj);
		else
			throw new IllegalArgumentException ("Expected a Edge or a Node");
	}

	@Override
	public boolean addAll (Collection<? extends Object> col) {
		boolean modified = false;

		for (Iterator<?> i = col.iterator(); i.hasNext();)
			modified |= add (i.next());
		return modified;
	}

	@Override
	public boolean removeAll (Collection<? extends Object> col) {
		boolean modified = false;

		for (Iterator<?> i = col.iterator(); i.hasNext();)
			modified |= remove (i.next());
		return modified;
	}

	@Override
	public boolean add (Edge edge) {
		return edges.add(edge);
	}

	@Override
	public boolean remove (Edge edge) {
		return edges.remove(edge);
	}

	@Override
	public boolean add (Node node) {
		return nodes.add(node);
	}

	@Override
	public boolean remove (Node node) {
		// Only drops the node from the set; edges attached to it keep it as an endpoint.
		return nodes.remove(node);
	}

	@Override
	public void clearNodes () {
		nodes.clear();
	}

	@Override
	public void clearEdges () {
		edges.clear();
	}

	@Override
	public void clear () {
		nodes.clear();
		edges.clear();
	}

	@Override
	public void destroy () {
        // Each edge is disconnected before the sets are emptied, so the nodes' in- and out-edge
        // sets are cleared too. disconnect does not touch the edges set, so this iterator is not
        // disturbed.
        Iterator<Edge> it = edgeIterator();
		while (it.hasNext())
        {
            Edge e = it.next();
			disconnect (e);
        }
		nodes.clear();
		edges.clear();
	}

	@Override
	public void print () {
		if (hasRoot())
		{
			System.out.print("Root: ");
			// Nodes are identified by hash code. Each following line lists a node, then the
			// sources of its in-edges.
			System.out.println(getRoot().hashCode());
		}
		
		for (Iterator<Node> it = nodeIterator (); it.hasNext();) {
			Node n = it.next();
			System.out.print(n.hashCode());
			System.out.print(" <-- ");
			Node.NodeIterator pIt = n.parentNodeIterator ();
			while (pIt.hasNext ()) {
				Node p = pIt.next ();
				System.out.print(p.hashCode());
				System.out.print("  ");
			}
			System.out.println();
		}
		System.out.println();
	}
}

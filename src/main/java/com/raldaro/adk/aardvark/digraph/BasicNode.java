package com.raldaro.adk.aardvark.digraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Holds the inbound and outbound edge sets. BasicDigraph.connect and disconnect keep them in step
 * with each edge's src and dst; the node never changes them itself.
 */
public class BasicNode implements Node {
    private final Digraph owner;

	protected Set<Edge> inEdges;
	protected Set<Edge> outEdges;

	private int hashcode;

	/**
	 * @param owner	the digraph that created this node.
	 */
	public BasicNode (Digraph owner) {
	    this.owner = owner;

		// Same scheme as BasicEdge but with other constants, so node and edge hashes follow
		// separate sequences.
		hashcode = getNextHashCode ();

		inEdges = new HashSet<Edge> (7);
		outEdges = new HashSet<Edge> (7);
    }
	
	Digraph getOwner () {
		return owner;
	}
	

	//Object methods

	@Override
	public int hashCode ()	{
		return hashcode;
	}
	
	
	//Digraph-package methods
	
	public boolean addInEdge (Edge edge) {
		// Returns false if already present; connect treats that as an inconsistent state and
		// throws.
		return inEdges.add(edge);
	}
	
	public boolean removeInEdge (Edge edge) {
		return inEdges.remove(edge);
	}
	
	public boolean addOutEdge (Edge edge) {
		return outEdges.add(edge);
	}
	
	public boolean removeOutEdge (Edge edge) {
		return outEdges.remove(edge);
	}


	//methods to allow access to the parent iterator

    private class ParentNodeIterator implements NodeIterator {
        /**
         * Walks inbound edges and yields each one's source. getEdge returns the edge behind the
         * last next().
         */
        private Iterator<Edge> it;
        private Edge currentEdge;
        
        ParentNodeIterator () {
        	it = inEdges.iterator();
            currentEdge = null;
        }
        
        @Override
        public boolean hasNext () {
            return it.hasNext();
        }
        
        @Override
        public Node next () {
        	currentEdge = it.next();
            // A parent joined by two parallel edges is returned twice, once per edge.
            return currentEdge.getSrc();
        }
        
        @Override
        public Edge getEdge () {
            return currentEdge;
        }
        
        @Override
        public void remove () {
            throw new UnsupportedOperationException ("Nodes must be altered" +
                    " through their owning Digraph.");
        }
    }
    
    private class ChildNodeIterator implements NodeIterator {
        private Iterator<Edge> it;
        private Edge currentEdge;

        ChildNodeIterator () {
        	it = outEdges.iterator();
            currentEdge = null;
        }

        @Override
        public boolean hasNext () {
            return it.hasNext();
        }

        @Override
        public Node next () {
        	currentEdge = it.next();
            // A child joined by parallel edges is returned once per edge.
            return currentEdge.getDst();
        }
        
        @Override
        public Edge getEdge () {
            return currentEdge;
        }
        
        @Override
        public void remove () {
            throw new UnsupportedOperationException ("Nodes must be altered" +
                    " through their owning Digraph.");
        }
    }
    
    @Override
    public NodeIterator parentNodeIterator () {
        return new ParentNodeIterator ();
    }

    @Override
    public Iterator<Edge> parentEdgeIterator () {
        return new Iterator<Edge>() {
        	Iterator<Edge> i = inEdges.iterator();
        	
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
    
    @Override
    public NodeIterator childNodeIterator () {
        return new ChildNodeIterator ();
    }
        
    @Override
    public Iterator<Edge> childEdgeIterator () {
        return new Iterator<Edge>() {
        	Iterator<Edge> i = outEdges.iterator();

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
    
    @Override
    public Iterator<Node> adjacentNodeIterator () {
    	// Parents first, then children, so a node with a self-loop yields itself twice.
    	return new DoubleIterator<Node>(parentNodeIterator(), childNodeIterator());
    }
    
    @Override
    public Iterator<Edge> adjacentEdgeIterator () {
    	return new DoubleIterator<Edge>(parentEdgeIterator(), childEdgeIterator());
    }
    
    @Override
    public int getNumParents () {
        return inEdges.size();
    }

    @Override
    public int getNumChildren () {
        return outEdges.size();
    }
    
    @Override
    public int getNumAdjacent () {
        // Counts edges, not distinct nodes: parallel edges and self-loops are counted more than
        // once.
        return (inEdges.size() + outEdges.size ());
    }

    @Override
    public Edge getChildEdge (Node child) {
        // Identity match; with several edges to the same child, which one is returned depends on
        // set order.
        for (NodeIterator i = childNodeIterator (); i.hasNext();) {
            if (i.next() == child)
                return i.getEdge();
        }

        return null;
    }

    /**
     * Gets all child edges.  Worst-case O(e).
     * @return array containing all child edges of this node.
     */
    @Override
    public Object[] getChildEdges () {
        return outEdges.toArray();
    }

    /**
     * Gets all child edges which link to specified children.  Worst-case O(e).
     * @param child			the destination node for returned edges.
     * 
     * @return	array containing all edges which connect to the specified node.
     */
    @Override
    public Object[] getChildEdges (Node child) {
    	List<Edge> childEdges = new ArrayList<Edge>(4);

        for (NodeIterator i = childNodeIterator (); i.hasNext();) {
            if (i.next () == child)
                childEdges.add (i.getEdge ());
        }

        return childEdges.toArray();
    }

    /**
     * Gets all child edges which link to any nodes in the collection supplied.
     * @param children		list of nodes to check for connections to
     * @return	the list of edges which attach to any of the specified nodes.
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object[] getChildEdges (Collection<Node> children) {
    	// The capacity is only a guess; the list grows as needed.
    	List<Edge> childEdges = new ArrayList<Edge>(2*children.size());
       
        for (NodeIterator i = childNodeIterator (); i.hasNext();) {
        	Node curChild = i.next ();
        	
        	// Cost is children of this node times the collection size. A node listed twice in the
        	// collection adds its edge twice.
        	for (Iterator<?> child = children.iterator (); child.hasNext();) {
        		if (curChild == (Node)child.next ())
        			childEdges.add (i.getEdge ());
        	}
        }

        return childEdges.toArray();
   }

    /**
     * Converse of {@link #getChildEdge(com.raldaro.adk.aardvark.digraph.Node)}
     * @param parent		the source node for the edge requested
     * @return the edge which uses the supplied node as a source and this node as the destination,
     * 			or null if no such edge exists.
     */
    @Override
    public Edge getParentEdge (Node parent) {
         // First identity match in set order; null if the node is not a parent.
         for (NodeIterator i = parentNodeIterator (); i.hasNext();) {
              if (i.next () == parent)
                  return i.getEdge();
         }

         return null;
    }

    /**
     * Converse of {@link #getChildEdges()}
     * @return all parent edges.
     */
    @Override
    public Object[] getParentEdges () {
    	return inEdges.toArray();
    }

    /**
     * Converse of {@link #getChildEdges(com.raldaro.adk.aardvark.digraph.Node)}
     * @param parent the parent node to fetch edges for
     * @return the parent edges to the specified node, empty if no such edge exists.
     */
    @Override
    public Edge[] getParentEdges (Node parent) {
        List<Edge> parentEdges = new ArrayList<Edge>(4);
        for (NodeIterator i = parentNodeIterator (); i.hasNext();) {
            if (i.next () == parent)
                parentEdges.add (i.getEdge ());
        }

        // An empty array, never null, when no edge comes from that parent.
        return parentEdges.toArray(new Edge[0]);
    }

    /*
     * @see com.raldaro.adk.aardvark.digraph.Node#getParentEdges(java.util.Collection)
     */
    @Override
    @SuppressWarnings("unchecked")
    public Object[] getParentEdges (Collection<Node> parents) {
    	List<Edge> parentEdges = new ArrayList<Edge>(2*parents.size());

        for (NodeIterator i = parentNodeIterator (); i.hasNext();) {
        	Node curParent = i.next ();

        	for (Iterator<?> parent = parents.iterator (); parent.hasNext();) {
        		if (curParent == (Node)parent.next ())
        			parentEdges.add (i.getEdge ());
        	}
        }

        return parentEdges.toArray(new Edge[0]);
    }

    //static stuff
    
	//performs the first step of a linear congruential generator for pseudorandom numbers.
	private static int lastHashcode = 9763447;
	/**
	 * Not synchronized; the value depends on how many nodes were created before.
	 */
	private static final int getNextHashCode () {
		lastHashcode = lastHashcode * 921571 + 9973;
		return lastHashcode;
	}
}

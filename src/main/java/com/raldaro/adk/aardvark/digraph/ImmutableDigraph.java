package com.raldaro.adk.aardvark.digraph;

import java.util.Collection;
import java.util.Iterator;

/**
*  The ImmutableDigraph class is a wrapper that should be used to lock a Digraph
*  for read-only status. It can lock changes to both the nodes and the
*  edges of the graph.
*/
public class ImmutableDigraph implements Digraph {

/*
( begin Instance Data )
*/
    protected Digraph graph;

/*
( end Instance Data )
*/

/*
( begin Constructors )
*/
    /**
    *  Deep Constructor.
    *
    *  @param aGraph The digraph that is to be made immutable
    */
    public ImmutableDigraph(Digraph aGraph) {
        // This is a view, not a copy: later changes to aGraph show through every getter. aGraph
        // must not be null, since every method dereferences it.
        graph = aGraph;
    }
/*
( end Constructors )
*/

/*
( begin Getters )
*/
    /**
    *  Get root.
    *
    *  @return root node
    */
    @Override
    public Node getRoot() {
        // All getters delegate directly to the wrapped graph, so results reflect its current
        // state.
        return graph.getRoot();
    }

    /**
    *  True if the graph has a root node.
    *
    *  @return true if graph has a root node
    */
    @Override
    public boolean hasRoot() {
        return graph.hasRoot();
    }

    /**
    *  Returns the number of Nodes in this graph.
    *
    *  @return an int representing the number of Nodes this graph contains
    */
    @Override
    public int nodeSize() {
        return graph.nodeSize();
    }

    /**
    *  Returns the number of Edges in this graph.
    *
    *  @return an int representing the number of Edges this graph contains
    */
    @Override
    public int edgeSize() {
        return graph.edgeSize();
    }

    /**
    *  Returns the number objects in this graph.
    *
    *  @return an int representing the number of objects this graph contains
    */
    @Override
    public int size() {
        return graph.size();
    }

    /**
    *  Returns true if the underlying graph contains the element.
    *
    *  @param  aObj Element whose membership is being checked.
    *  @return true if this collection contains the element; false otherwise
    */
    @Override
    public boolean contains(Object aObj) {
        return graph.contains(aObj);
    }

    /**
    *  Returns true if the underlying graph contains all the elements of a given
    *  Collection.
    *
    *  @param  aCol collection whose elements are being checked
    *  @return true if this collection already contains the elements
    */
    @Override
    public boolean containsAll(Collection<?> aCol) {
        return graph.containsAll(aCol);
    }

    /**
    *  Returns true if this collection contains the node object.
    *
    *  @param  aNode Element whose membership is being checked.
    *  @return <code>true</code> if this collection contains the node; <code>false</code> otherwise
    */
    @Override
    public boolean contains(Node aNode) {
        return graph.contains(aNode);
    }

    /**
    *  Returns true if this collection contains the Edge object.
    *
    *  @param  aEdge Edge whose membership is being checked.
    *  @return <code>true</code> if this collection contains the edge; <code>false</code> otherwise
    */
    @Override
    public boolean contains(Edge aEdge) {
        return graph.contains(aEdge);
    }

    /**
    *  Compares the specified object with this Digraph for equality.
    *  Returns true for the same instance, false for null, and otherwise
    *  the result of the underlying Digraph's equals method.
    *
    *  @param  aObj Object to be compared for equality to this Digraph.
    *  @return true if the specified aObj is equal to this Digraph.
    */
    @Override
    public boolean equals(Object aObj) {

        if (aObj == null)
            return false;
        if (this == aObj)
            return true;
        // Past the identity and null checks, the result is whatever the wrapped graph's equals
        // returns for aObj.
        return graph.equals(aObj);
    }

    /**
    *  Gets the hash code from the underlying Digraph.
    *
    *  @return      The hash code for this Digraph
    */
    @Override
    public int hashCode() {
        // Matches the wrapped graph's hash code, in line with equals delegating to it.
        return graph.hashCode();
    }

    /**
    *  Returns a read-only iterator over the node objects and edge objects
    *  included in this digraph. Its remove method throws
    *  UnsupportedOperationException.
    *
    *  @return An iterator over the elements in this collection.
    */
    @Override
    public Iterator<Object> iterator() {
        return new Iterator<Object>() {
            // The wrapped graph's iterator is taken once, when iterator() is called. Only remove
            // is blocked; iteration order and elements are the wrapped graph's.
            Iterator<?> i = graph.iterator();

            @Override
            public boolean hasNext() {
                return i.hasNext();
            }

            @Override
            public Object next() {
                return i.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Cannot alter immutable Digraphs");
            }
        };
    }

    /**
    *  Returns a read-only iterator over the nodes of the underlying graph.
    *  Its remove method throws UnsupportedOperationException.
    *
    *  @return an iterator over the nodes
    */
    @Override
    public Iterator<Node> nodeIterator() {
        return new Iterator<Node>() {
            // Same pattern as iterator(): node order comes from the wrapped graph and only remove
            // is blocked.
            Iterator<Node> i = graph.nodeIterator();

            @Override
            public boolean hasNext() {
                return i.hasNext();
            }

            @Override
            public Node next() {
                return i.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Cannot alter immutable Digraphs");
            }
        };
    }

    /**
    *  Returns a read-only iterator over the edges of the underlying graph.
    *  Its remove method throws UnsupportedOperationException.
    *
    *  @return an iterator over the edges
    */
    @Override
    public Iterator<Edge> edgeIterator() {
        return new Iterator<Edge>() {
            // Same pattern as iterator(): edge order comes from the wrapped graph and only remove
            // is blocked.
            Iterator<Edge> i = graph.edgeIterator();

            @Override
            public boolean hasNext() {
                return i.hasNext();
            }

            @Override
            public Edge next() {
                return i.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("Cannot alter immutable Digraphs");
            }
        };
    }

    @Override
    public Edge[] getEdges() {
        // Returns the wrapped graph's array as it comes, without wrapping or copying here.
        return graph.getEdges();
    }

    @Override
    public Node[] getNodes() {
        return graph.getNodes();
    }

    /**
    *  Returns true if this set contains no elements.
    *
    *  @return <code>true</code> if this set contains no elements
    */
    @Override
    public boolean isEmpty() {
        return graph.isEmpty();
    }

    /**
    *  Returns an array of all the objects in this Digraph.
    *
    *  @return  an array of all the objects in this Digraph.
    */
    @Override
    public Object[] toArray() {
        return graph.toArray();
    }

    /**
    *  Returns an array of all the objects in this Digraph.
    *
    *  @param  a the array into which the objects of this collection
    *          are to be stored, if it is big enough; otherwise, a new array
    *          of the same runtime type is allocated for this purpose.
    */
    @Override
    public <T> T[] toArray(T[] a) {
        return graph.toArray(a);
    }

    /**
    *  Keep only those elements in this collection that are contained in the
    *  specified Collection. Not supported: always throws UnsupportedOperationException.
    *
    *  @param  a a collection that defines which elements this collection will
    *          retain.
    *  @return true if this collection changed as a result of the call.
    */
    @Override
    public boolean retainAll(Collection<?> a) {
        unsupported();
        return false;
    }

    /**
    *  Returns a Digraph representing a Immutable Digraph.
    *  
    *  @return      A Digraph representing an Immutable Digraph
    */
    @Override
    public Digraph immutable() {
        // Returns this wrapper instead of wrapping again, so repeated calls never nest wrappers.
        return this;
    }

/*
( end Getters )
*/

/*
( begin Setters )
*/
    /**
    *  Always throws, since immutable Digraphs cannot be altered.
    */
    private void unsupported() {
        // Every mutator below routes through here so they all fail with the same message.
        throw new UnsupportedOperationException("Cannot alter immutable Digraphs");
    }

    /**
    *  Not supported: always throws UnsupportedOperationException.
    */
    @Override
    public void setRoot(Node aRoot) {
        unsupported();
    }

    /**
    *  Not supported: always throws UnsupportedOperationException.
    */
    @Override
    public boolean disconnect(Edge aEdge) {
        unsupported();
        // Never reached, because unsupported() always throws; Java still requires a return value.
        return false;
    }

    /**
    *  Not supported: always throws UnsupportedOperationException.
    */
    @Override
    public boolean connect(Edge aEdge, Node aSrc, Node aDst) {
        unsupported();
        return false;
    }

    /**
    *  Not supported: always throws UnsupportedOperationException.
    */
    @Override
    public boolean reverse(Edge aEdge) {
        unsupported();
        return false;
    }

    /**
    *  Not supported: always throws UnsupportedOperationException.
    */
    @Override
    public boolean add(Object aObj) {
        unsupported();
        return false;
    }

    /**
    *  Not supported: always throws UnsupportedOperationException.
    */
    @Override
    public boolean remove(Object aObj) {
        unsupported();
        return false;
    }

    /**
    *  Not supported: always throws UnsupportedOperationException.
    */
    @Override
    public boolean addAll(Collection<?> aCol) {
        unsupported();
        return false;
    }

    /**
    *  Not supported: always throws UnsupportedOperationException.
    */
    @Override
    public boolean removeAll(Collection<?> aCol) {
        unsupported();
        return false;
    }

    /**
    *  Not supported: always throws UnsupportedOperationException.
    */
    @Override
    public boolean add(Edge aEdge) {
        unsupported();
        return false;
    }

    /**
    *  Not supported: always throws UnsupportedOperationException.
    */
    @Override
    public boolean remove(Edge aEdge) {
        unsupported();
        return false;
    }

    /**
    *  Not supported: always throws UnsupportedOperationException.
    */
    @Override
    public boolean add(Node aNode) {
        unsupported();
        return false;
    }

    /**
    *  Not supported: always throws UnsupportedOperationException.
    */
    @Override
    public boolean remove(Node aNode) {
        unsupported();
        return false;
    }

    /**
    *  Not supported: always throws UnsupportedOperationException.
    */
    @Override
    public void clearNodes() {
        unsupported();
    }

    /**
    *  Not supported: always throws UnsupportedOperationException.
    */
    @Override
    public void clearEdges() {
        unsupported();
    }

    /**
    *  Not supported: always throws UnsupportedOperationException.
    */
    @Override
    public void clear() {
        unsupported();
    }

    /**
    *  Not supported: always throws UnsupportedOperationException.
    */
    @Override
    public void destroy() {
        unsupported();
    }

    /*
    (end Setters)
    */

/*
( begin Utilities )
*/
    /**
    *  Print the contents of the graph.
    */
    @Override
    public void print() {
        graph.print();
    }
}

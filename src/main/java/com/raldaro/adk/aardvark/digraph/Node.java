package com.raldaro.adk.aardvark.digraph;

import java.util.Collection;
import java.util.Iterator;

/**
*  This abstract interface should be defined to be each object contained in a graph.
*  The Node interface is important because the Digraph can contain
*  individual node objects that are not part of a graph: heterogenous
*  objects can still be part of a graph because the edges connecting
*  various objects to other type of objects can be of the same type. These
*  disconnected objects can later be made part of a graph
*  (disconnected object can be dropped into heterogeneous graph
*  and are considered as "root" objects). Each node acts as both a set of
*  Edges as well as a Node Object.
*/
public interface Node {

/**
*  The NodeIterator interface extends the iterator to include a getEdge()
*  method. Edges are bidirectional and are considered a clear end and an
*  arrow end, but iterating over the objects that are connected to a Node
*  can result in an iteration over the other end of an Edge that is connected
*  to the other end of the parent Node.
*  Therefore, to be useful when edge-node relationships shouldn't be ignored,
*  the NodeIterators need to be Edge-aware. getEdge() Gets the edge that
*  was used to acquire the Node returned by next()
*  The Edge Object returned (if not null) will have a parent and child that
*  correspond to the Edge used to acquire the returned next Node. The Edge is 
*  as it is used internal to the uniquely hashed graph storage map and
*  specific node objects. This can be used e.g. to acquire Edge data generated
*  by the Edge implementation.
*/
public interface NodeIterator extends Iterator<Node> {
    /**
     * Refers to the node most recently returned by next(), so call it only after next(). The
     * result may be null. When present, its src and dst match the direction of the link that was
     * followed, which lets callers tell a parent step from a child step and read data carried by
     * the edge.
     */
    Edge getEdge();
}



    /**
    *  Gets the iterator of nodes that are parents of this node.
    *
    *  @return      An iterator witht he parent nodes
    */
    NodeIterator parentNodeIterator();

    /**
    *  Gets an iterator of all of the edges that have this node as a child.
    *
    *  @return      An iterator with the parent edges
    */
    Iterator<Edge> parentEdgeIterator();

    /**
    *  Gets the iterator of nodes that are children of this node.
    *
    *  @return      An Iterator witht he children nodes
    */
    NodeIterator childNodeIterator();

    /**
    *  Gets an iterator of all of the edges that have this node as a parent.
    *
    *  @return      An iterator with the child edges
    */
    Iterator<Edge> childEdgeIterator();

    /**
    *  Gets the iterator of nodes that are both parents and children of this node.
    *
    *  @return      An iterator witht he parent and child nodes
    */
    Iterator<Node> adjacentNodeIterator();

    /**
    *  Gets an iterator of all of the edges that have this node as a parent or a child.
    *
    *  @return      An iterator with the parent and child edges
    */
    Iterator<Edge> adjacentEdgeIterator();

    /**
    *  Get the number of nodes that are parents of this node.
    *
    *  @return      An int representing the number of parent nodes
    */
    int getNumParents();

    /**
    *  Get the number of nodes that are children of this node.
    *
    *  @return      An int representing the number of child nodes
    */
    int getNumChildren();

    /**
    *  Get the number of nodes that are adjacent to this node, both as parents and as children.
    *
    *  @return      An int representing the number of adjacent nodes
    */
    int getNumAdjacent();

    /**
    *  Gets the child object that matches the object parameter. Note that Edge
    *  storage implies unidirectional use for speed, even though edge objects
    *  are the same in both directions. This means that as you implement your
    *  hashcode method(s) for your own objects, realise they will be used only
    *  for the hashcode of the parent Nodes and the hashcode of the child nodes.
    *  An edge is defined as a connection between two nodes based on which
    *  hashcode is which; the order is important: A->B != B->A.
    *  Remember that getChildEdge() == 0 can indicate that the parent-child
    *  connection does not exist: you can't have an edge that has a hashcode
    *  of 0. Alternatively you can use the Object.equals(Object) or
    *  Collection.contains(Edge) method which isn't restricted by hashcode
    *  value implementation details.
    *
    *  @return (Edge)aObj An Edge connecting the parent node to the supplied aObj as a child
    */
    Edge getChildEdge(Node aNode);

    /**
    *  Get the child edges as a {@link Digraph#Collection Collection}
    *  that is a subcollection of the parent Collection.
    *
    *  Deep method with no parameters returns all of this object's edges connecting to its children.
    *
    *  @return an array of child objects Object[]
    */
    Object[] getChildEdges();

    /**
    *  Get the child edges as a {@link Digraph#Collection Collection}
    *  that is a subcollection of the parent Collection.
    *
    *  Deep method above returns all of this node's child Edges
    *  while this method returns all of this object's edges connecting
    *  to a specific child.
    *
    *  @return an array of child objects Object[]
    */
    Object[] getChildEdges(Node aNode);

    /**
    *  Get any child edges as a {@link Digraph#Collection Collection}
    *  that connect to any Nodes in the specified collection.
    *
    *  @return an array of child objects Object[]
    */
    Object[] getChildEdges(Collection<Node> coll);

    /**
    *  Gets the parent object that matches the object parameter.
    *  Remember that getParentEdge() == 0 can indicate that the parent-child
    *  connection does not exist: you can't have an edge that has a hashcode
    *  of 0. Alternatively you can use the Object.equals(Object) or
    *  Collection.contains(Edge) method which isn't restricted by hashcode
    *  value implementation details.
    *
    *  @return (Edge)aObj An Edge connecting the parent node to the supplied aObj as a child
    */
    Edge getParentEdge(Node aNode);

    /**
    *  Get the parent edges as a {@link Digraph#Collection Collection}
    *  that is a subcollection of the parent Collection.
    *
    *  Deep method with no parameters returns all of this object's edges connecting to its parents.
    *
    *  @return an array of parent objects Object[]
    */
    Object[] getParentEdges();

    /**
    *  Get the specified parent edge, if any as a {@link Digraph#Collection Collection}
    *  that is a subcollection of the parent Collection.
    *
    *  Deep method above returns all of this node's Parent Edges
    *  while this method returns this object's edge connecting
    *  to a specific parent. The returned collection can have an size>1
    *  if a parent object has been disconnected and re-connected using 
    *  different Edge objects.
    *
    *  @return an array of parent objects Object[]
    */
    Object[] getParentEdges(Node aNode);

    /**
    *  Get any parent edges as a {@link Digraph#Collection Collection}
    *  that connect to any Nodes in the specified collection.
    *
    *  @return an array of parent objects Object[]
    */
    Object[] getParentEdges(Collection<Node> coll);

    /**
    *  For efficient storage of a Edge in hash maps, The hashCode method should be implemented to
    *  return (for efficiency) a value based on the hashCode of this object as a child or parent. Note
    *  that hashCode()==0 must also be true for the child/parent object to be considered parentless and childless. To
    *  define two Edge objects as Equal, neither the parent nor the child nodes must be equal. Equality in a 
    *  directed graph is defined by both the parent and child nodes being the same (so their links must be
    *  in the same direction--A->B != B->A, they must have the same hashcode to be considered the same node).
    *
    *  @return An int representing the hashcode that uniquely identifies this object (hashCode()==0
    *          if the object has no parent or child). Note that child/parent objects with hascode==0 means
    *          the connected Edge.hashCode() is also zero, and would not have a uniquely hashed
    *          childEdge and parentEdge, and would therefore "disappear" from the perspective of the hashed map.
    */
    @Override
    int hashCode();

} // end Node interface definition

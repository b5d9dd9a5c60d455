package com.raldaro.adk.aardvark.digraph;

/**
*  This abstract interface should be defined to be each link/edge connecting 
*  two nodes in a UI tree structure. It must define a "src" (or parent) Object and a
*  "dst" (or child) Object. It is
*  merely an abstract container class providing access to other these two objects and
*  allowing them to exist as separate constructs rather than enforcing them
*  to be children "in" their parent objects.
*/
public interface Edge {
/*
( begin getters & setters )
*/
    /**
    *  Return the source (parent) Object for this edge.
    *
    *  @return The Node object that is the source (parent or "clear" end) of this edge
    */
    Node getSrc();

    /**
    *  Return the destination (child) Object for this edge.
    *
    *  @return The Node object that is the destination (child or "arrow" end) of this edge
    */
    Node getDst();

    /**
    *  Return the other Node for a parent or child on this edge.
    *
    *  @return The Node object at the opposite end of this edge from aNode
    *  @param aNode Either the parent or child destination node
    */
    Node getOtherEnd(Node aNode);

/*
( end getters & setters )
*/
    /**
    *  For efficient storage of an Edge in hash maps, the hashCode method should be implemented to
    *  return (for efficiency) a value based on the hashCodes of the parent and source Nodes. Note
    *  that hashCode()==0 must also be true for the Edge to be considered parentless and childless. To
    *  define two Edge objects as Equal, both the parent and child nodes must be equal. Equality in a 
    *  directed graph is defined by both the parent and child nodes being the same (so their links must be
    *  in the same direction--A->B != B->A).
    *
    *  @return An int representing the hashcode that uniquely identifies this edge (hashCode()==0
    *          if the edge has no parent or child). Note that child/parent objects with hascode==0 means
    *          Edge.hashCode() is also zero.
    */
    @Override
    int hashCode();


} // end Edge interface definition

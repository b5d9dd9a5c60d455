/*
 * A directed edge holding one source and one destination node, both null until set through
 * package-private setters. The owning digraph calls those setters and also keeps the nodes' edge
 * sets in step.
 */
package com.raldaro.adk.aardvark.digraph;

public class BasicEdge implements Edge {
    private final Digraph owner;
	private int hashcode;

	private Node src;
	private Node dst;

	/**
	  @param owner				the digraph that owns this object
	 */
	public BasicEdge (Digraph owner) {
        this.owner = owner;
		hashcode = getNextHashCode ();
		src = null;
		dst = null;
	}

	Digraph getOwner () {
		return owner;
	}

	@Override
	public int hashCode ()	{
		return hashcode;
	}

	@Override
	public Node getSrc () {
		return src;
	}

	void setSrc (Node src) {
		this.src = src;
	}

	@Override
	public Node getDst () {
		return dst;
	}

	void setDst (Node dst) {
		this.dst = dst;
	}

	@Override
	public Node getOtherEnd (Node end) {
		// Ends are compared by identity; for a self-loop where src and dst are the same node, the
		// destination is returned.
		if (end == src)
			return dst;
		else if (end == dst)
			return src;
		else
			throw new IllegalArgumentException ("Specified node is neither source nor destination of edge.");
	}

	//performs the first step of a linear congruential generator for pseudorandom numbers.
	private static int lastHashcode = 8960467;
	private static final int getNextHashCode () {
		// The seed is shared by all edges and advances on each construction, so hash codes depend
		// on creation order; the int arithmetic wraps on overflow.
		lastHashcode = lastHashcode * 1299721 + 99991;
		return lastHashcode;
	}
}

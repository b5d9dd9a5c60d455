package com.raldaro.adk.aardvark.digraph.algorithms;

import com.raldaro.adk.aardvark.digraph.Digraph;
import com.raldaro.adk.aardvark.digraph.Edge;
import com.raldaro.adk.aardvark.digraph.Node;

import java.awt.Dimension;
import java.awt.Point;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * This class is used to lay out node points on a pane using a force-directed
 * algorithm, with flexible spring strength settings for differing edges.
 */
public class ForceDirectedLayout  {
    /** Seeds the random generator with the current time. */
    public ForceDirectedLayout() {
        // Each instance lays out differently by default. Call setRandomSeed for a repeatable
        // layout.
        long seed = System.currentTimeMillis();
        rand.setSeed(seed);
    }

    /**
     * Shares the coordinate arrays during layoutNodes, so painting it shows the points moving.
     */
    protected LayoutIcon layoutIcon = new LayoutIcon();
    /** An optional snapshot view of the current layout. */
    public LayoutIcon getLayoutIcon() { return layoutIcon; }
    
    private boolean stop;
    /** Reset the stop flag before computing a layout */
    public void startProcessing() { stop = false; }
    /** Cleanly stop the computation of layout points */
    public void stopProcessing() { stop = true; }
    
    protected Random rand=new Random();  //random class
    /** Set a particular random sequence of points to be used. */
    public void setRandomSeed(long seed){ rand.setSeed(seed); }
    
    protected Dimension size=new Dimension(4000,4000);
    /** Relative working size of the canvas onto which the final points are scaled.
     *  This is not related to any actual display component size. The default is
     *  4000 by 4000 units. */
    public Dimension getSize(){ return new Dimension(size); }
    /** Set working size of the canvas. Default is 4000 by 4000 units. */
    public void setSize(Dimension d) { size.setSize(d); }
    
    protected int maxIterations=15000; 
    /** Returns the maximum number of iterations elapsed before convergence is considered failed. */
    public int getMaxIterations(){ return maxIterations; }
    /** Sets the maximum number of iterations used in the algorithm. */
    public void setMaxIterations(int its){ maxIterations=its; }
    
    protected float originConst=0.0001f;
    /** Constant used to have the graph points gravitate towards the origin.
     * Recomputed from springConst by layoutNodes. */
    public float getOriginConst(){ return originConst; }
    /** Constant used to have the graph points gravitate towards the origin.
     * Recomputed from springConst by layoutNodes. */
    public void setOriginConst(float val){ originConst=val; }
    
    protected float dampeningConst=0.0075f;    
    /** Constant damping the velocity of each point. */
    public float getDampeningConst(){ return dampeningConst; }
    /** Constant damping the velocity of each point. It is increased during the
     * computation. */
    public void setDampeningConst(float val){ dampeningConst=val; }
    
    protected float springConst=0.0005f;
    /** Constant scaling the repulsion between points and the strength of the edge springs.
     * Recomputed by layoutNodes. */
    public float getSpringConst(){ return springConst; }
    /** Constant scaling the repulsion between points and the strength of the edge springs.
     * Recomputed by layoutNodes. */
    public void setSpringConst(float val){ springConst=val; }
    
    protected float springConnectivityFactor=0.25f;
    /** Affects the strength of the spring pulling connected vertices together. The
     *  number of vertices adjacent to both ends of an edge is multiplied by this factor,
     *  and the edge's spring is divided by the result (when larger than 1). Larger values
     *  weaken the springs of highly connected vertices more.  Default is 0.25. */
    public float getSpringConnectivityFactor(){ return springConnectivityFactor; }
    /** Affects the strength of the spring pulling connected vertices together. The
     *  number of vertices adjacent to both ends of an edge is multiplied by this factor,
     *  and the edge's spring is divided by the result (when larger than 1). Larger values
     *  weaken the springs of highly connected vertices more.  Default is 0.25. */
    public void setSpringConnectivityFactor(float val){ springConnectivityFactor=val; }
    
    protected float totalSpringFactor=1.5f;
    /** Controls the total strength of all springs pulling connected vertices together.
     *  Default is 1.5.  This is for the complete set of edge springs, not
     *  .. each one having this strength.
     */
    public float getTotalSpringFactor(){ return totalSpringFactor; }
    /** Controls the total strength of all springs pulling connected vertices together.
     *  Default is 1.5.  This is for the complete set of edge springs, not
     *  .. each one having this strength. These springs are considered in the context of all
     *  edges in the set to create a total strength, suitably weighted based on the vertex degree
     *  of both ends of each edge.
     */
    public void setTotalSpringFactor(float val){ totalSpringFactor=val; }
    
    protected float minEnergyPerNode=0.0001f;
    /** Get the minimum energy per node that must be met to terminate the loop.
     * Energy is computed as the sum of the squares of the velocities for each node. */
    public float getMinEnergyPerNode() { return minEnergyPerNode; }
    /** Set the minimum energy per node that must be met to terminate the loop.
     * Energy is computed as the sum of the squares of the velocities for each node. */
    public void setMinEnergyPerNode(float min) { minEnergyPerNode=min; }
    
    protected float timeStep=1.0f;
    /** Get the coefficient applied to time step applied to force calculations for
     * the graph algorithm. */
    public float getTimeStep() { return timeStep; }
    /** Set the coefficient applied to time step applied to force calculations for
     * the graph algorithm. */
    public void setCoolingFactor(float step) { timeStep=step; }
    
    protected ProgressListener progressListener=null;
    protected float[] x;
    protected float[] y;
    public void setProgressListener(ProgressListener listener){ progressListener=listener; }
    
    /** Performs the main layout computation. 
     *  
     *  @param graph The graph to layout all points for. The graph may not be modified,
     *    but points not in the graph will not be in the result set.
     *  @param springMap A non-null map that contains spring strengths for the associated 
     *    Edges, applied to the spring strength constant  springConst.
     *  @throws CancelledException Thrown if processing of the graph layout is interrupted by
     *    an external call to stopProcessing();
     */
    public Map<Node, Point> layoutNodes(Digraph graph, Map<Edge,Float> springMap) throws CancelledException {
        // An empty graph returns at once; the listener and the icon are not touched.
        if (graph.nodeSize()==0) return new HashMap<Node,Point>();
        Node[] node = graph.getNodes();
        Edge[] edgeList = graph.getEdges();
        Map<Node, Integer> nodeMap = new HashMap<Node, Integer>(1439);
        
        //move the nodes with 0 edges to the last slots
        int end=node.length;
        
        // i is not advanced after a swap, so the node swapped in is checked as well. Afterwards
        // nodes with adjacent nodes occupy 0..end-1 and isolated ones occupy end..length-1.
        for(int i=0;i<end;) {
            
            if (node[i].getNumAdjacent()==0) {
                Node temp=node[i];
                node[i]=node[--end];  //cheap swap, but changes order
                node[end]=temp;
            } else {
                i++;
            }
        }//connected nodes are now in 0 to end
        float[] Vx = new float[node.length];
        float[] Vy = new float[node.length];
        float[] Fx = new float[node.length];
        float[] Fy = new float[node.length];
        float[] edgeSpring=new float[edgeList.length];// spring strength of each edge
        
        // The stopping threshold grows with the number of connected nodes. Example: 0.0001 per
        // node times 200 nodes gives 0.02.
        float minEnergy=(minEnergyPerNode*end);//max delta we want at the end
        // Starting above the threshold guarantees at least one step when maxIterations is
        // positive.
        float energy=minEnergy+1;//default energy
        int progress=0;
        if (progressListener!=null) progressListener.setProgress(this, progress);
        float totalSpring=0;
        for(int e=0;e<edgeList.length;e++){
            Edge edge=edgeList[e];
            Node src=edge.getSrc();
            Node dst=edge.getDst();
            // Floored at 1 so a sparsely connected edge's spring is never amplified. Example: ends
            // with 3 and 5 adjacent nodes give 0.25*8 = 2.
            float numAdj=Math.max(1,springConnectivityFactor*(src.getNumAdjacent()+dst.getNumAdjacent()));
            // Every edge needs a map entry; a missing one unboxes null and throws
            // NullPointerException.
            edgeSpring[e]=springMap.get(edge);
            // The spring becomes s*s/numAdj. Example: s=2 and numAdj=2 give 2.
            edgeSpring[e]*=edgeSpring[e]/numAdj;
            totalSpring+=edgeSpring[e];
        }
        if (end>0) {
            // Normalises the springs so they sum to totalSpringFactor*min(100,end)/100. Example:
            // totalSpring 3, end 50 gives springConst 0.25 and a sum of 0.75.
            springConst=( totalSpringFactor/totalSpring )*Math.min(100,end)/100f ;
        } else {
            springConst=( totalSpringFactor/100f) ;  // arbitrary magic number for a graph with only disconnected points.
        }
        // Overwrites any value set through setOriginConst.
        originConst = springConst / 1000;
        for(int e=0;e<edgeList.length;e++) edgeSpring[e]*=springConst;
        x=new float[node.length];
        y=new float[node.length];
        for(int k=0;k<end;k++)
        {
            //create the points with random positions
            x[k]=(rand.nextFloat()-0.5f)*4;
            y[k]=(rand.nextFloat()-0.5f)*4;
            
            Fy[k]=0f;//set fy to 0
            Fx[k]=0f;//set fx to 0
            Vx[k]=0f;
            Vy[k]=0f;
            // Only connected nodes are indexed, so every edge endpoint looked up below must lie
            // below end.
            nodeMap.put(node[k],k);
        }
        
        if (progressListener!=null) progressListener.setProgress(this, progress);
        
        layoutIcon.setPointArrays(x, y, end);
        // Example: a 600 by 600 icon gives a scale of 3 pixels per layout unit.
        layoutIcon.setScale( Math.min( layoutIcon.getIconWidth(), layoutIcon.getIconHeight() ) *0.005f);
        
        // Floored at 1 to avoid a modulo by zero when maxIterations is below 4. With 15000
        // iterations the damping rises by a third of its base at steps 3750, 7500 and 11250.
        int increaseDampeningStep=Math.max(1, maxIterations/4);
        
        float localDampeningConst=dampeningConst;
        for (int step = 0; step < maxIterations && energy>minEnergy; step++)
        {
            energy=0.0f; //reset energy
            for (int  k = 0; k < end; k++)
            {
                // Each pair is visited once (j below k) and both nodes receive equal and opposite
                // forces.
                for (int j = 0; j < k; j++)
                {
                    float xDist = x[j] - x[k];
                    float yDist = y[j] - y[k];
                    // Force magnitude is springConst divided by distance, so repulsion fades with
                    // separation.
                    float factor = springConst / (xDist * xDist + yDist * yDist);
                    float xForce = xDist * factor;
                    float yForce = yDist * factor;
                    Fx[k] -= xForce;
                    Fy[k] -= yForce;
                    Fx[j] += xForce;
                    Fy[j] += yForce;
                }
                // The pull toward the origin grows linearly with distance and keeps disconnected
                // clusters from drifting apart.
                float xDist =-x[k];
                float yDist =-y[k];
                Fx[k]+=originConst*xDist;
                Fy[k]+=originConst*yDist;
                // Damping opposes the current velocity so the system can settle.
                Fx[k]-=localDampeningConst*Vx[k];
                Fy[k]-=localDampeningConst*Vy[k];
            }
            
            for(int p=0;p<edgeList.length;p++)
            {
                Edge edge=edgeList[p];
                int src=nodeMap.get(edge.getSrc()).intValue();
                int dst=nodeMap.get(edge.getDst()).intValue();
                // Spring pull is proportional to the displacement between the two ends.
                float xForce=edgeSpring[p]*(x[dst]-x[src]);
                float yForce=edgeSpring[p]*(y[dst]-y[src]);
                Fx[src]+=xForce;
                Fy[src]+=yForce;
                Fx[dst]-=xForce;
                Fy[dst]-=yForce;
            }
            
            // Perform the Euler step
            energy=0f;
            for (int k = 0; k < end; k++)
            {
                Vx[k] += Fx[k] * timeStep;
                Vy[k] += Fy[k] * timeStep;
                x[k]+=Vx[k]*timeStep;
                y[k]+=Vy[k]*timeStep;
                // Energy is the sum of squared velocities; the loop ends once it drops to
                // minEnergy.
                energy+=(Vx[k]*Vx[k]+Vy[k]*Vy[k]);//calculate the energy used
                // Forces are cleared here so the next step accumulates from zero.
                Fx[k]=0f;//reset the force
                Fy[k]=0f;//reset the force
            }
            
            if ((step%increaseDampeningStep)==0 && step>0) localDampeningConst+=(dampeningConst/3);
            // Reports at most every 100 steps, always below 100; 100 is sent only after a full
            // run.
            if (progressListener!=null && step%100==0 && step>0) progressListener.setProgress(this, (100*step)/maxIterations);
            // Checked once per completed step.
            if (stop) {
                nodeMap.clear();
                throw new CancelledException();
            }
        }
        
        //scale the points to fit on the panel.
        float maxx=0f,minx=0f,maxy=0f,miny=0f;
        // Isolated nodes still sit at 0,0 here, so the origin always lies inside this box.
        if (node.length>0) {
            maxx=minx=x[0];
            maxy=miny=y[0];
            for(int k=1;k<node.length;k++)
            {
                minx=Math.min(minx,x[k]);
                maxx=Math.max(maxx,x[k]);
                miny=Math.min(miny,y[k]);
                maxy=Math.max(maxy,y[k]);
            }
        }
        
        // Adds a margin of 5% of the larger span on each side.
        float adjustment = 0.05f*Math.max(maxx-minx,maxy-miny);
        minx -= adjustment;
        maxx += adjustment;
        
        miny -= adjustment;
        maxy += adjustment;
        if (edgeList.length>0) {
            float maxProp=0.1f;  // our longest spring is at most a tenth of the graph's side
            int maxEdgeIndex=0;
            for(int e=0;e<edgeList.length;e++) 
                if (edgeSpring[e]>edgeSpring[maxEdgeIndex]) maxEdgeIndex=e;
            
            Edge edge=edgeList[maxEdgeIndex];
            int src=nodeMap.get(edge.getSrc()).intValue();
            int dst=nodeMap.get(edge.getDst()).intValue();
            float dx=x[src]-x[dst];
            float dy=y[src]-y[dst];
            float dist=(float)Math.sqrt(dx*dx+dy*dy);
            float prop=dist/Math.max(maxx-minx,maxy-miny);
            // Grows the box so the strongest spring spans at most a tenth of it. Example: distance
            // 30 over a span of 100 gives a scale of 3, so the box triples and the ratio becomes
            // 0.1.
            if (prop>maxProp) {
                float scale=prop/maxProp;
                dx=(scale-1)*(maxx-minx);
                dy=(scale-1)*(maxy-miny);
                minx-=0.5f*dx;
                maxx+=0.5f*dx;
                miny-=0.5f*dy;
                maxy+=0.5f*dy;
            }
        }
        
        // Build a grid system...
        int numFree=node.length-end;  // points that aren't edged
        // Example: 3 isolated and 10 connected nodes give 0.03, clamped to 0.05. When end is 0 the
        // float division gives infinity and the result clamps to 0.1.
        float border=Math.max(0.05f,Math.min(0.1f,0.1f*numFree/end ));
        
        float xSize=maxx-minx;
        float ySize=maxy-miny;
        float largestSide=Math.max(xSize,ySize);
        
        // A zero span, as with a single node, falls back to a side of 1. The occupied square is
        // centred inside the larger square.
        float side=(largestSide>0) ? largestSide*(1+2*border) : 1;
        float xStart=minx - 0.5f*(side-xSize);
        float yStart=miny - 0.5f*(side-ySize);
        minx=xStart + 0.5f*(side-largestSide);
        maxx=minx+largestSide;
        xSize=largestSide;
        miny=yStart + 0.5f*(side-largestSide);
        maxy=miny+largestSide;
        ySize=largestSide;
        
        // Create a grid for placement of orphaned points
        float gridWidth =(float)Math.sqrt((side*side-xSize*ySize)/(2.0*Math.sqrt(3)*numFree));
        float gridHeight=gridWidth*(float)Math.sqrt(3);
        
        float[] gridX=new float[2*numFree+2];
        float[] gridY=new float[2*numFree+2];
        int g=0; // num grid points
        // Each pass rebuilds the lattice from scratch at 5% tighter spacing until it has at least
        // numFree points; g then holds the count.
        while (g<numFree) {
            float xx=xStart+gridWidth;
            float yy=yStart;
            float offset=gridWidth;
            
            // probably an easier way to build this grid using the dimensions of the square,
            //   if I spent the time to do it, but this works too.
            // populate the gridX and gridY tables with free points, following a triangle-type grid
            //   if we are inside.
            for(g=0;yy<=yStart+side;) { // g incremented positively
                gridX[g]=xx;
                gridY[g]=yy;
                
                xx+=gridWidth+gridWidth;  // double each time to get rows of full width
                
                if (yy>miny && yy<maxy && xx>minx && xx<maxx)  { // we are in the occupied area
                    // Jumps past the occupied square to the first lattice column right of it.
                    // 0.5*(side+xSize) is the square's right edge measured from xStart.
                    xx=xStart + offset + 2*gridWidth*(float)Math.ceil( (0.5*(side+xSize)-offset)/(2*gridWidth) ); // offset as late as possible and aligned with grid
                } else if (xx>xStart+side) {  // at the end of one row only: crude
                    // Alternate rows shift by half a period, giving a triangular lattice.
                    offset=gridWidth-offset;
                    xx=xStart+offset;
                    yy+=gridHeight;
                }
                // Doubles both arrays before the last slot is filled, so the write at the next
                // index stays in bounds.
                if (g==gridX.length-1) { // increase grid sizes
                    float[] newGrid=new float[gridX.length*2];
                    System.arraycopy(gridX,0,newGrid,0,gridX.length);
                    gridX=newGrid;
                    
                    newGrid=new float[gridY.length*2];
                    System.arraycopy(gridY,0,newGrid,0,gridY.length);
                    gridY=newGrid;
                }
                g++;
            }
            
            gridWidth*=0.95f;
        }
        // place orphaned nodes onto a triangular grid system so that they don't overlap an area
        //  too highly.
        for(int k=end;k<node.length;k++) {
            // Picks one of the g unused points, then moves the last one into its slot, so no
            // lattice point is used twice. Jitter is at most a quarter of gridWidth either way.
            int j=rand.nextInt(g--);
            x[k]=gridX[j]+(rand.nextFloat()-0.5f)*gridWidth*0.5f;
            y[k]=gridY[j]+(rand.nextFloat()-0.5f)*gridWidth*0.5f;
            gridX[j]=gridX[g];
            gridY[j]=gridY[g];
            
            minx=Math.min(minx,x[k]);
            maxx=Math.max(maxx,x[k]);
            miny=Math.min(miny,y[k]);
            maxy=Math.max(maxy,y[k]);
            
        }
        layoutIcon.setPointArrays( x, y, node.length );
        // Compute the section of real estate we will allot for this algorithm...
        if (node.length==1) {
            minx=x[0]-0.1f; maxx=x[0]+0.1f;
            miny=y[0]-0.1f; maxy=y[0]+0.1f;
        }
        // A border of about one lattice spacing relative to the spread.
        border=gridWidth/Math.max(maxx-minx,maxy-miny);  // number of empty grid system spots applied as our border
        border=Math.min(border,0.075f); // but no larger than 7.5% of the possible region
        
        float xScale,xTranslate,yScale,yTranslate;
        // Both axes are divided by the larger span and the shorter axis is centred. Example: size
        // 4000, border 0.05 and span 200 give a scale of 18 and an offset of 200.
        if (maxx-minx>maxy-miny) {
            xScale=(1-2*border)*size.width/(maxx-minx);
            xTranslate=border*size.width;
            yScale=(1-2*border)*size.height/(maxx-minx);
            yTranslate=border*size.height + 0.5f*yScale*((maxx-minx)-(maxy-miny));
        } else {
            xScale=(1-2*border)*size.width/(maxy-miny);
            xTranslate=border*size.width + 0.5f*xScale*((maxy-miny)-(maxx-minx));
            yScale=(1-2*border)*size.height/(maxy-miny);
            yTranslate=border*size.height;
        }
        
        nodeMap.clear();
        
        Map<Node,Point> locationMap=new HashMap<Node,Point>(nodeMap.size());
        for(int k=0;k<node.length;k++){
            locationMap.put( node[k],
                    new Point( (int)(xTranslate+(x[k]-minx)*xScale), (int)(yTranslate+(y[k]-miny)*yScale) ) );
        }
        if (progressListener!=null) progressListener.setProgress(this, 100);
        
        // The icon still holds these arrays from the call above and keeps showing the final
        // layout.
        x=y=null;
        return locationMap;
    }
    
}

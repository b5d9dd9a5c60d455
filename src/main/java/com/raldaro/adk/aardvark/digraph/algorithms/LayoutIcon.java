package com.raldaro.adk.aardvark.digraph.algorithms;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** Visualization of a movement plot of a center-force directed graph layout.
 *  The icon can be refreshed using the paintIcon() method. Getting a reference
 *  to this icon gives you an object that can be used to show movement/repositioning of
 *  the nodes of a graph for visualization as a timed/animated history/action. Results are projected
 *  onto the original bounds of the LayoutIcon, which may likely need to change as graph results
 *  use the icon's specified width/height as the upper and lower bounds of possible grid resolution values.
 *
*/
public class LayoutIcon implements Icon {
    private float[] x=null;
    private float[] y=null;
    private int size=0;
    private float scale=4f; // guess at initial graph scale
    private int width=600;
    private int height=600;
    
    // note: return the same array location each time as a map between nodes and 
    //   the relevant points on the screen.
    void setPointArrays(float[] x, float[] y, int size) {
        this.x=x; this.y=y; this.size=size;
    }
    
    /** Clear the array of points represented. */
    public void clear() { x=y=null; size=0; }
    /** Set scale of the layout icon */
    public void setScale(float scale) { this.scale=scale; }
    /** Set size of the layout icon */
    public void setSize(int width, int height) { this.width=width; this.height=height; }
    
    /** Set icon width */
    public void setIconWidth(int width) { this.width=width; }
    /** return icon width */
    @Override
    public int getIconWidth() { return width; }
    /** Set icon height */
    public void setIconHeight(int height) { this.height=height; }
    /** return icon height */
    @Override
    public int getIconHeight() { return height; }
    
    /** paint icon at the specified offsets and fine tuned based on the internal offsets */
    @Override
    public void paintIcon(Component c, Graphics g, int xval, int yval) {
        g.translate(xval,yval);
        g.setColor(Color.white);
        g.fillRect(0, 0, width, height);
        g.setColor(c.getForeground());
        g.drawRect(0, 0, width, height);
        
        // Only the first size entries are read; the arrays are shared with the layout and change
        // while it runs.
        if (x!=null && y!=null && size>0) {
            int max=-1000000;
            int min=1000000;
            for(int index=0;index<size;index++) {
                // Layout origin maps to the icon centre. Example: scale 3, x 50 and width 600 give
                // pixel 450.
                int i=(int)(x[index]*scale+(width>>1));
                int j=(int)(y[index]*scale+(height>>1));
                max=Math.max(max,(i>j)?i:j);
                min=Math.min(min,(i<j)?i:j);
                // Points outside the icon are skipped rather than clipped.
                if (i>=0 && i<width && j>=0 && j<height) g.drawRect(i,j,1,1);
            }
            // Zooms out 10% when any point falls outside, and in when all lie within the central
            // 10% to 90%, so the view converges over repaints.
            if (max>Math.max(width,height) || min<0) {
                scale*=0.9f;
            } else if (max<0.9f*Math.max(width,height) && min>0.1f*Math.max(width,height)) {
                scale/=0.9f;
            }
        }
        
        // Undoes the translation so the caller's Graphics origin is unchanged.
        g.translate(-xval,-yval);
    }
}

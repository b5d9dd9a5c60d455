package com.raldaro.adk.aardvark.ui.mapping;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.HashSet;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JComponent;

public class BasicNodeLayer
        extends AbstractMapLayer
        implements InteractableLayer {

    public BasicNodeLayer() {
        // Depth 3.0 is above BasicLinkLayer's 1.0.
        depth = (float) 3.0;
        visible = true;
    }

    /**
     * Smallest hit box, in unzoomed map units, for each node in getObjectAt.
     */
    static int MIN_CLICK_ITEM_SIZE = 36;

    protected MapNodeModel model;

    /* Set the node model for the instance of this layer
    */
    public void setModel(MapNodeModel m) {
        model = m;
    }

    public MapNodeModel getModel() {
        return model;
    }

    protected Icon icon;
    protected double nodeZoom;
    protected double cw;
    protected double ch;

    // Painting state kept at class level so it is reused on every pass
    protected Rectangle2D rect = new Rectangle2D.Double();
    protected boolean selected;
    protected Graphics2D g2;
    protected Composite oldCompo;
    /**
     * Half-transparent overlay drawn over selected icons.
     */
    protected Composite selCompo = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5F);
    protected AffineTransform oldTran;
    protected AffineTransform newTran;

    public void paintLayer(MapStatusModel status, JComponent comp, Graphics g, Rectangle viewport) {
        // Pass the current zoom factor back to the model to
        // instruct it to correctly translate its locations
        model.setZoomFactor(status.getZoomFactor());

        g2 = (Graphics2D) g;
        oldCompo = g2.getComposite();
        nodeZoom = model.getNodeZoomFactor(status.getZoomFactor());

        // Draw the node icons
        oldTran = g2.getTransform();
        // Copies the current transform and adds the node zoom. Icons are then drawn at rect
        // divided by nodeZoom, so after scaling they land on rect: x 100 at nodeZoom 2 is drawn at
        // 50.
        newTran = new AffineTransform(oldTran);
        newTran.scale(nodeZoom, nodeZoom);

        int i = 0;
        boolean done = false;
        // With no nodes the loop never runs.
        while (i < model.getNodeCount()) {
            icon = model.getNodeIcon(i);
            // Center the node to the MapNode location
            cw = (icon.getIconWidth() * (nodeZoom));
            ch = (icon.getIconHeight() * (nodeZoom));
            rect.setFrame((model.getNodeLocation(i).x * status.getZoomFactor()) - (cw / 2),
                    (model.getNodeLocation(i).y * status.getZoomFactor()) - (ch / 2), cw, ch);
            // Intersect the viewport with the node to determine whether to draw it
            if (viewport.intersects(rect)) {
                // Draw the graphic
                // Check if node is selected ->in selection model status
                selected = status.isSelected(model.getNodeObject(i));
                if (selected) {
                    g2.setColor(model.getNodeSelectionBackground());
                    g2.fill(rect);
                }

                // Only an exact 1.0 skips the transform.
                if (nodeZoom == 1D) {
                    // Paint the icon at its normal size without any transform
                    icon.paintIcon(comp, g, (int) rect.getX(), (int) rect.getY());
                } else {
                    // Set the graphic size to the right zoom factor
                    g2.setTransform(newTran);
                    icon.paintIcon(comp, g, (int) (rect.getX() / nodeZoom), (int) (rect.getY() / nodeZoom));
                    g2.setTransform(oldTran);
                }

                // The overlay is skipped when printing; the background fill above still happens.
                if (selected && (!status.isPrinting())) {

                    g2.setComposite(selCompo);

                    g2.setColor(model.getNodeSelectionBackground());
                    // Grows the box by 1 pixel on each side for the overlay, then shrinks it back
                    // so the focus border below uses the icon box.
                    rect.setFrame(rect.getX() - 1, rect.getY() - 1, rect.getWidth() + 2, rect.getHeight() + 2);
                    g2.fill(rect);

                    rect.setFrame(rect.getX() + 1, rect.getY() + 1, rect.getWidth() - 2, rect.getHeight() - 2);

                    g2.setComposite(oldCompo);

                }
                // In case the model has automatically set focus to an object within it
                // still paint the focus
                // Check if we should draw the focus border
                if (status.getFocusObject() == model.getNodeObject(i)) {
                    // The border sits 2 pixels outside the icon on every side.
                    model.getNodeFocusBorder().paintBorder(
                            comp, g, (int) Math.round(rect.getX() - 2), (int) Math.round(
                            rect.getY() - 2),
                            (int) Math.round(cw + 4), (int) Math.round(ch + 4));
                }
            }
            // Trick to double loop effect:
            // after the full pass, paint the focus object once more so it ends up on top
            i++;
            // After the extra pass has painted its one node, this forces the loop to end.
            if (done) {
                i = model.getNodeCount();
            }
            // At the end of the first pass, i jumps to the focus node so that it is painted again,
            // on top of all the others. With no focus object, or one not in the model, i stays at
            // the count and the loop ends.
            if ((i == model.getNodeCount()) && (!done)) {
                // if there is a focusobject,
                // find it and set the second pass to its position
                if (status.getFocusObject() != null) {
                    for (int j = 0; j < model.getNodeCount(); j++) {
                        // If the focus object appears more than once, the last match wins.
                        if (status.getFocusObject() == model.getNodeObject(j)) {
                            i = j;
                        }
                    }
                }
                done = true;
            }
        }
    }

    // To say which object is at int, int
    // Null is empty
    // Null basically also implies that a selection rubberband os being used.

    public Object getObjectAt(MapStatusModel status, int xp, int yp) {
        // Pass the current zoom factor back to the model to
        // instruct it to correctly translate its locations
        model.setZoomFactor(status.getZoomFactor());

        // Test all the node objects' bounds against the mouse location
        Rectangle test = new Rectangle();

        for (int i = 0; i < model.getNodeCount(); i++) {
            // Icon size is converted back to map units to compare with the map location: a
            // 16-pixel icon at node zoom 1 and map zoom 2 gives 8, which is raised to
            // MIN_CLICK_ITEM_SIZE.
            int iw = (int) Math.round(
                    model.getNodeIcon(i).getIconWidth() * model.getNodeZoomFactor(status.getZoomFactor()) / status.getZoomFactor());
            int ih = (int) Math.round(
                    model.getNodeIcon(i).getIconHeight() * model.getNodeZoomFactor(status.getZoomFactor()) / status.getZoomFactor());
            // If the item width or height is less than MIN_CLICK_ITEM_SIZE expand to MIN_CLICK_ITEM_SIZE
            if (iw < MIN_CLICK_ITEM_SIZE) {
                iw = MIN_CLICK_ITEM_SIZE;
            }
            if (ih < MIN_CLICK_ITEM_SIZE) {
                ih = MIN_CLICK_ITEM_SIZE;
            }
            test.setBounds(
                    model.getNodeLocation(i).x - (iw / 2), model.getNodeLocation(i).y
                    - (ih / 2), iw,
                    ih);

            // If it DOES contain the mapnode location, return that object
            if (test.contains(xp, yp)) {
                // The first node in model order whose box contains the point wins, even when boxes
                // overlap.
                return model.getNodeObject(i);
            }
        }

        // If nothing was selected, return null
        return null;
    }

    /**
     * Reused for every call: the returned set is cleared by the next call, so callers must copy it
     * to keep it.
     */
    Set<Object> inList = new HashSet<Object>(11);

    public Set<Object> getObjectsIn(MapStatusModel status, Shape bounds) {
        // Pass the current zoom factor back to the model to
        // instruct it to correctly translate its locations
        model.setZoomFactor(status.getZoomFactor());

        inList.clear();
        Rectangle test = new Rectangle();
        for (int i = 0; i < model.getNodeCount(); i++) {
            // Unlike getObjectAt, no minimum size is applied here, so the box is the converted
            // icon size only.
            int iw = (int) Math.round(
                    model.getNodeIcon(i).getIconWidth() * model.getNodeZoomFactor(status.getZoomFactor()) / status.getZoomFactor());
            int ih = (int) Math.round(
                    model.getNodeIcon(i).getIconHeight() * model.getNodeZoomFactor(status.getZoomFactor()) / status.getZoomFactor());

            test.setBounds(
                    model.getNodeLocation(i).x - (iw / 2), model.getNodeLocation(i).y
                    - (ih / 2), iw,
                    ih);
            if (bounds.intersects(test)) {
                inList.add(model.getNodeObject(i));
            }
        }
        return inList;
    }

    public int getInteractableDepth() {
        return 5;
    }
}

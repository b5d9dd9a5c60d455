/*
 * Draws the links of a MapLinkModel in two passes. First, every enabled link whose scaled segment
 * crosses the viewport is stroked as a line. Then, for directed links, the same test is repeated
 * and an arrowhead is filled at the midpoint, so arrows sit on top of lines. Model coordinates are
 * multiplied by the status zoom factor, while the arrow size follows the model's own link zoom
 * factor. Geometry objects and the Graphics are kept in fields and reused for every link, and
 * linkModel must be set before painting.
 */
package com.raldaro.adk.aardvark.ui.mapping;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

import javax.swing.JComponent;

public class BasicLinkLayer
        extends AbstractMapLayer {

    /**
     * Arrowhead outline built once in the static block and shared by all instances. It spans x
     * from -5 to 5 and y from -3 to 3 around the origin, with its tip at (5,0), so it points along
     * +x until rotated.
     */
    private static final GeneralPath gpArrow = new GeneralPath();

    public BasicLinkLayer() {
        depth = (float) 1.0;
        visible = true;
    }

    // Attached Link model
    protected MapLinkModel linkModel;

    /* Set the link model for the instance of this layer
    */
    public void setModel(MapLinkModel mlm) {
        linkModel = mlm;
    }

    public MapLinkModel getModel() {
        return linkModel;
    }

    protected Point src;
    protected Point dst;

    protected Line2D line = new Line2D.Double();
    protected Graphics2D g2;
    protected AffineTransform arrowTran = new AffineTransform();
    protected double angle;
    protected double xd;
    protected double yd;
    protected double arrowZoom;

    static {
        // Initialisation
        gpArrow.moveTo(-5F, -3F);
        gpArrow.lineTo(0F, 0F);
        gpArrow.lineTo(0F, -3F);
        gpArrow.lineTo(5F, 0F);
        gpArrow.lineTo(0F, 3F);
        gpArrow.lineTo(0F, 0F);
        gpArrow.lineTo(-5F, 3F);
        gpArrow.closePath();
    }

    public void paintLayer(MapStatusModel status, JComponent comp, Graphics g, Rectangle viewport) {

        // Draw all the lines first, then the arrows so that the arrows are painted over lines

        g2 = (Graphics2D) g;
        Stroke lineStroke = null;

        Stroke oldStroke = g2.getStroke();

        // Arrow scale is taken once per paint from the model instead of using the map zoom
        // directly.
        arrowZoom = linkModel.getLinkZoomFactor(status.getZoomFactor());

        // Draw all the lines based on the size
        for (int i = 0; i < linkModel.getLinkCount(); i++) {
            if (linkModel.getLinkEnabled(status, i)) {
                src = linkModel.getLinkSource(i);
                dst = linkModel.getLinkDestination(i);
                line.setLine(src.x * status.getZoomFactor(), src.y * status.getZoomFactor(),
                        dst.x * status.getZoomFactor(), dst.y * status.getZoomFactor());
                // The test is made after scaling, so links wholly outside the visible area are
                // skipped.
                if (line.intersects(viewport)) {
                    g2.setColor(linkModel.getLinkColour(status, i));

                    lineStroke = linkModel.getLinkStroke(i);
                    // A null stroke keeps the current one. A custom stroke is undone right after
                    // drawing so it does not carry over to the next link.
                    if (lineStroke != null) {
                        g2.setStroke(lineStroke);
                    }
                    g2.draw(line);

                    if (lineStroke != null) {
                        g2.setStroke(oldStroke);
                    }
                }
            }
        }

        // Draw arrows if required
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

        for (int i = 0; i < linkModel.getLinkCount(); i++) {
            if (linkModel.getLinkEnabled(status, i)) {
                src = linkModel.getLinkSource(i);
                dst = linkModel.getLinkDestination(i);

                line.setLine(src.x * status.getZoomFactor(), src.y * status.getZoomFactor(),
                        dst.x * status.getZoomFactor(), dst.y * status.getZoomFactor());
                if (line.intersects(viewport)) {
                    if (linkModel.isLinkDirected(i)) {
                        g2.setColor(linkModel.getLinkColour(status, i));
                        // Deltas are in unscaled model units; zoom scales both axes equally, so
                        // the angle does not change.
                        xd = dst.x - src.x;
                        yd = dst.y - src.y;

                        // This is a quadrant-corrected arctangent. For src (0,0) and dst (10,10),
                        // xd=10 and yd=10 give atan(1)=π/4. For src (10,0) and dst (0,0), xd=-10
                        // gives π + atan(0)=π, which turns the +x arrow to face left.
                        if (xd > 0.0) {
                            angle = Math.atan(yd / xd);
                        } else if (xd < 0.0) {
                            angle = Math.PI + Math.atan(yd / xd);
                        } else { // xd == 0.0
                            if (yd > 0.0) {
                                angle = Math.PI / 2D;
                            } else {
                                angle = -Math.PI / 2D; // also true if yd == 0.0, i.e., link has no size
                            }
                        }

                        // The order matters: translate to the scaled midpoint, then rotate, then
                        // scale, so the arrow is sized and turned about its own centre before
                        // being placed.
                        arrowTran.setToTranslation((src.x + xd / 2) * status.getZoomFactor(),
                                (src.y + yd / 2) * status.getZoomFactor());
                        arrowTran.rotate(angle);
                        arrowTran.scale(arrowZoom, arrowZoom);

                        g2.fill(gpArrow.createTransformedShape(arrowTran));
                    }
                }
            }
        }
        // Reset painting hint
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    }
}

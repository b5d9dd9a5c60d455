/*
 * BasicTextLayer draws the text items of a MapTextModel, wrapping each string into lines in
 * updateZoomFactor and then, in paintLayer, painting the lines centred under each item's anchor
 * point, with selection and focus backgrounds and borders. It also answers hit tests for a point
 * and for a shape. paintLayer, getObjectAt and getObjectsIn all index the per-text arrays that
 * updateZoomFactor builds, so it has to run first and run again whenever the text count changes.
 * paintLayer and getObjectsIn share the protected scratch fields, which each call overwrites.
 */
package com.raldaro.adk.aardvark.ui.mapping;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

/**
 * A simple layer to draw text by supplying a {@link MapTextModel}. Implements
 * {@link InteractableLayer} to support selection/movement of text items.
 * 
 */
public class BasicTextLayer extends AbstractMapLayer implements InteractableLayer {

	/**
	 * Creates a new BasicTextLayer.
	 */
	public BasicTextLayer() {
		depth = 5;
		visible = true;
	}

	protected MapTextModel model;

	/**
	 * Sets the associated {@link MapTextModel}.
	 * 
	 * @param m
	 *            the MapTextModel to display
	 */
	public void setModel(MapTextModel m) {
		model = m;
	}

	/**
	 * Gets the associated {@link MapTextModel}.
	 * 
	 * @return the MapTextModel to display
	 */
	public MapTextModel getModel() {
		return model;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getInteractableDepth() {
		return 3;
	}

	// repeated-use variables to save on GC
	protected static final Font detailFont = new Font("Dialog", Font.PLAIN, 9);
	/**
	 * Scratch values reused by paintLayer and getObjectsIn; they hold nothing meaningful between
	 * calls.
	 */
	protected Dimension size;
	protected Point loc;
	protected int cy, cx, i, cline, lineFit;
	protected String s;
	protected Rectangle2D rect = new Rectangle2D.Double();
	protected boolean done, selected, focussed;

	/**
	 * Per-text arrays indexed by text index: brokenText[i] holds the wrapped lines,
	 * textWidth[i][j] holds the pixel width of line j, and textHeight and textAscent come from
	 * text i's font.
	 */
	protected String[][] brokenText;
	protected int[][] textWidth;
	protected int[] textHeight, textAscent;

	/**
	 * {@inheritDoc}
	 */
	public void updateZoomFactor(MapStatusModel status) {
		// The zoom is handed to the model before any bounds or fonts are read from it.
		model.setTextZoomFactor(status.getZoomFactor());

		// A 1x1 off-screen image supplies a Graphics, and so FontMetrics, without needing a
		// displayed component.
		BufferedImage fmSource = new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR);

		brokenText = new String[model.getTextCount()][];
		textWidth = new int[model.getTextCount()][];
		textHeight = new int[model.getTextCount()];
		textAscent = new int[model.getTextCount()];

		/*
		 * Pre-break words to available space for later rendering and store
		 * widths for centering of lines.
		 */
		for (int i = 0; i < model.getTextCount(); i++) {
			// Calculate line breaking from available width
			FontMetrics fm = fmSource.getGraphics().getFontMetrics(model.getTextFont(i));
			String s = model.getText(i);
			List<String> broken = new ArrayList<String>(5);
			Dimension size = model.getTextBounds(i);
			textHeight[i] = fm.getHeight();
			textAscent[i] = fm.getAscent();
			int pos = 0;
			int lastPos = 0;
			// Each line starts with 8 pixels already counted against the available width.
			int cwidth = 8;
			while (pos < s.length()) {
				cwidth += fm.charWidth(s.charAt(pos));
				// On overflow, the line is cut at the last space since lastPos. With no space,
				// npos stays at pos and the word is cut just before the overflowing character. For
				// example, in "ab cd", overflowing at 'd' (pos 4) finds the space at 2, emits "ab"
				// and resumes at 3; the tail "cd" is added after the loop.
				if (cwidth > size.width) {
					// find nearest break
					int npos = pos;
					for (int j = lastPos; j < pos; j++) {
						if (s.charAt(j) == ' ') {
							npos = j;
						}
					}
					broken.add(s.substring(lastPos, npos));
					pos = npos;
					if (s.charAt(npos) == ' ') {
						pos++;
					}
					lastPos = pos;
					cwidth = 8;
				}
				pos++;
			}
			// Adds the remainder after the last break; an empty string yields no lines.
			if (lastPos < pos) {
				broken.add(s.substring(lastPos));
			}
			brokenText[i] = new String[broken.size()];
			broken.toArray(brokenText[i]);
			// store widths
			textWidth[i] = new int[broken.size()];
			for (int j = 0; j < textWidth[i].length; j++) {
				// Stored widths let paintLayer centre each line at cx minus half its width.
				textWidth[i][j] = fm.stringWidth(brokenText[i][j]);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void paintLayer(MapStatusModel status, JComponent comp, Graphics g, Rectangle viewport) {
		model.setTextZoomFactor(status.getZoomFactor());
		// Loop until all in currently-visible range have been drawn
		i = 0;
		done = false;
		while (i < model.getTextCount()) {
			selected = status.isSelected(model.getTextObject(i));
			focussed = (status.getFocusObject() == model.getTextObject(i));
			if (model.isTextVisible(i, selected, focussed)) {
				loc = model.getTextLocation(i);
				size = model.getTextBounds(i);
				// Screen rectangle: the anchor is scaled by zoom and shifted left by half the
				// bounds width to centre it, while the bounds size is used unscaled.
				rect.setFrame(loc.x * status.getZoomFactor() - size.width / 2, loc.y * status.getZoomFactor(), size.width, size.height);
				if (viewport.intersects(rect)) {
					// If we're outside the rectangle, don't bother rendering
					cy = (int) rect.getY();
					cx = (int) Math.round(loc.x * status.getZoomFactor());
					g.setFont(model.getTextFont(i));
					// Draw em... first draw selection/focus background if
					// needed
					cline = 0;

					// Focused text shows every line; otherwise only whole lines that fit the
					// bounds height are shown, e.g. height 40 with line height 12 gives 3.
					if (focussed) {
						lineFit = brokenText[i].length;
					} else if (textHeight[i] != 0) {
						lineFit = Math.min(brokenText[i].length, (int) Math.floor(size.height / textHeight[i]));
					}
					// Draw alternative text size maybe
					String altText;
					int altTextWidth;
					// When focused, the first alt text replaces the wrapped lines as a single
					// line, measured with the font just set.
					if (focussed) {
						altText = model.getAltText(i)[0];
						altTextWidth = altText != null ? g.getFontMetrics().stringWidth(altText) : 0;
					} else {
						altText = null;
						altTextWidth = 0;
					}
					if (selected || focussed) {
						// Selection uses the model's background; focus alone uses white.
						g.setColor(selected ? model.getTextSelectionBackground() : Color.white);
						if (focussed && altText != null) {
							g.fillRect(cx - altTextWidth / 2 - 3, cy, altTextWidth + 4, textHeight[i]);
						} else {
							g.fillRect(cx - size.width / 2 - 3, cy, size.width + 4, textHeight[i] * lineFit);
						}
					}
					// Now draw border if required
					if (focussed) {
						if (altText != null) {
							// The border sits 1 pixel above the background box and is 2 pixels
							// taller.
							model.getTextFocusBorder().paintBorder(comp, g, cx - altTextWidth / 2 - 3, cy - 1, altTextWidth + 4, textHeight[i] + 2);
						} else {
							model.getTextFocusBorder().paintBorder(comp, g, cx - size.width / 2 - 3, cy - 1, size.width + 4, textHeight[i] * lineFit + 2);
						}
					}
					// Set text colour according to selection/focus
					if (selected && model.getTextSelectionForeground() != null) {
						g.setColor(model.getTextSelectionForeground());
					} else {
						g.setColor(model.getTextColor(i));
					}
					// Then paint text
					if (focussed && altText != null) {
						// The baseline is the line top plus the ascent; each line advances by the
						// font height.
						g.drawString(altText, cx - altTextWidth / 2 - 1, cy + textAscent[i]);
						cy += textHeight[i];
					} else {
						while (cline < lineFit) {
							g.drawString(brokenText[i][cline], cx - textWidth[i][cline] / 2 - 1, cy + textAscent[i]);
							cy += textHeight[i];
							cline++;
						}
					}
				}
			}
			// Example with 4 texts and the focus at 1: indices 0 to 3 are drawn, then i becomes 1
			// and done is set. After text 1 is drawn, done forces i to 4 and the loop ends. With
			// no focus object, i stays at the count and the loop exits.
			i++;
			if (done)
				i = model.getTextCount();
			if (i == model.getTextCount() && !done) {
				// we need to catch the focus object after all others
				if (status.getFocusObject() != null) {
					for (int j = 0; j < model.getTextCount(); j++) {
						if (status.getFocusObject() == model.getTextObject(j)) {
							i = j;
						}
					}
				}
				done = true;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getObjectAt(MapStatusModel status, int xp, int yp) {
		if (!visible)
			return null;
		Point2D loc = new Point2D.Double();
		Rectangle rect = new Rectangle();
		model.setTextZoomFactor(status.getZoomFactor());
		for (int i = 0; i < model.getTextCount(); i++) {
			if (model.isTextVisible(i, false, false)) {
				Dimension size = model.getTextBounds(i);
				loc.setLocation(model.getTextLocation(i));
				double cy = loc.getY();
				int cx = (int) loc.getX();
				// Line boxes are built in unscaled map units: the anchor is not scaled, and pixel
				// widths and heights are divided by zoom. For example, at zoom 2 a 40-pixel line
				// with 4 padding gives cw = 22.
				int hgt = (int) Math.round(textHeight[i] / status.getZoomFactor());
				int cline = 0, cw;
				// Stops after the last line or once cy passes the bounds height below the anchor.
				while (cline < brokenText[i].length && cy < loc.getY() + size.height) {
					cw = (int) Math.round((textWidth[i][cline] + 4) / status.getZoomFactor());
					rect.setBounds(cx - cw / 2, (int) cy, cw, hgt);
					if (rect.contains(xp, yp)) {
						return model.getTextObject(i);
					}
					cy += hgt;
					cline++;
				}
			}
		}
		return null;
	}

	/**
	 * A single set is cleared and returned on every call, so a caller sees its contents replaced
	 * by the next call.
	 */
	Set<Object> inList = new HashSet<Object>(10);

	/**
	 * {@inheritDoc}
	 */
	public Set<Object> getObjectsIn(MapStatusModel status, Shape bounds) {
		inList.clear();
		if (!visible)
			return inList;
		model.setTextZoomFactor(status.getZoomFactor());
		for (int i = 0; i < model.getTextCount(); i++) {
			if (model.isTextVisible(i, false, false)) {
				// If text would be displayed, add to list if necessary
				size = model.getTextBounds(i);
				loc = model.getTextLocation(i);
				// The height covers only the lines paintLayer would show when the item is
				// unfocused.
				rect.setFrame((int) loc.getX() - size.width / 2, (int) loc.getY(), size.width, textHeight[i] * Math.min(brokenText[i].length, (int) Math.floor(size.height / textHeight[i])));
				if (bounds.intersects(rect)) {
					inList.add(model.getTextObject(i));
				}
			}
		}
		return inList;
	}

}

package com.raldaro.adk.aardvark.ui.swing.rule;

import java.awt.Graphics;

/**
 * A HyperEditor that can also paint its own value and report its width, for the JRule passed as
 * invoker.
 */
public interface RenderableHyperEditor extends HyperEditor {

	/**
	 * Render the value of this editor in the specified graphics context
	 * 
	 * @param offset
	 *            the pixel offset from the ruler origin. Should be rendered
	 *            into the offset pixel column
	 */
	public void render(Graphics graphics, int offset, JRule invoker,
			boolean showHighlight);

	/**
	 * Return the width in pixels for rendering this editor in its current state
	 */
	public int getRenderWidth(JRule invoker);
}

/*
 * Metal look-and-feel tree UI that hooks one shared drag-gesture recognizer into each tree it is
 * installed on, as both mouse and mouse-motion listener. It is added before the standard Metal
 * listeners and removed again on uninstall.
 */
package com.raldaro.adk.aardvark.ui.dnd;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalTreeUI;

public class DndMetalTreeUI extends MetalTreeUI {

	/**
	 * Static, so every tree using this UI class shares the same recognizer instance.
	 */
	private static final TreeDragGestureRecognizer defaultDragRecognizer = new TreeDragGestureRecognizer();
	
	
	public static ComponentUI createUI(JComponent x) {
		return new DndMetalTreeUI();
	}
	
	@Override
	protected void installListeners() {
		tree.addMouseListener(defaultDragRecognizer);
		tree.addMouseMotionListener(defaultDragRecognizer);
		super.installListeners();
	}

	@Override
	protected void uninstallListeners() {
		tree.removeMouseListener(defaultDragRecognizer);
		tree.removeMouseMotionListener(defaultDragRecognizer);
		super.uninstallListeners();
	}
}

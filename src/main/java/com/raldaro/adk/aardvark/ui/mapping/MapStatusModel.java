package com.raldaro.adk.aardvark.ui.mapping;

import java.awt.Cursor;

/**
 * Defines some methods which provide context information for a map layer, such
 * as what objects are selected, the current zoom factor, and the like.
 *
 */
public interface MapStatusModel
{
  /**
   * LayeredMapViewer implements this and passes itself to layers, which read selection, focus and
   * zoom through it.
   */
  Object[] getSelectedObjects();
  Object getFocusObject();
  double getZoomFactor();
  void setZoomFactor(double pZoom);
  boolean isSelected(Object pObject);
  void updateSelection(Object pObject, boolean pSelected, boolean pMultiTrigger);
  void setFocusObject(Object pObject, boolean pMultiTrigger);
  void updateDisplay();
  void setCursor(Cursor pCursor);
  void setFocus(int x, int y);
  boolean isPrinting();
}

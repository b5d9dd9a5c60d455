package com.raldaro.adk.aardvark.ui.swing.rule;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;

public class Utils {
  /**
   * Ensures that the given rectangle is contained within the screen bounds.
   * If needed, will reposition or resize the rectangle. Preference is given
   * to size. i.e. If possible, rec will be repositioned and the width and
   * height preserved. If the width and height of rec are larger than the
   * screen bounds, the width/height will be decreased to fit on the screen.
   * @param rec the rectangle to act upon.
   * @param minWidth the minimum width that is kept on screen when repositioning.
   * @param minHeight the minimum height that is kept on screen when repositioning.
   * @return the original rectange modified to fit within the screen bounds.
   */
  public static Rectangle restrictToScreenBounds(Rectangle rec, int minWidth, int minHeight) {
    // The whole toolkit screen size is used with origin 0,0, so task bars are not subtracted.
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();

    if (rec.x < 0) {
      rec.x = 0;
    }

    // If the rectangle goes past the right side of the screen,
    // move it back so that at least minWidth of it is on screen.
    if (rec.x + minWidth > dim.width) {
      // If minWidth exceeds the screen width, x ends up negative; the same holds for y below.
      rec.x = dim.width - minWidth;
    }

    if (rec.y < 0) {
      rec.y = 0;
    }

    if (rec.y + minHeight > dim.height) {
      rec.y = dim.height - minHeight;
    }

    // Size is trimmed only after position is settled. For example, with screen width 1024, x 900,
    // width 300 and minWidth 50, x stays 900 and width becomes 124.
    if (rec.x + rec.width > dim.width) {
      rec.width = dim.width - rec.x;
    }

    if (rec.y + rec.height > dim.height) {
      rec.height = dim.height - rec.y;
    }

    return rec;
  }


  /**
   * Ensures that "bounds" resides completely within the area specified by
   * "boundary".
   * @param bounds the rectangle to act on
   * @param boundary the boundary.
   * @return a rectangle that is within the boundary area
   */
  public static Rectangle restrictWithin(Rectangle bounds, Rectangle boundary) {
    if (bounds.x < boundary.x) {
      bounds.x = boundary.x;
    }
    if (bounds.y < boundary.y) {
      bounds.y = boundary.y;
    }

    // This runs after the left clamp and wins, so boundary x 0, width 100 with bounds width 150
    // gives x -50. Size never changes.
    if (bounds.x + bounds.width > boundary.x + boundary.width) {
      bounds.x = (boundary.x + boundary.width) - bounds.width;
    }
    if (bounds.y + bounds.height > boundary.y + boundary.height) {
      bounds.y = (boundary.y + boundary.height) - bounds.height;
    }

    return bounds;
  }


  /**
   * Enables or disables all sub components of the passed in Container, recursively.
   */
  public static void setEnabled(Container c, boolean enabled) {
    // Only descendants change; c keeps its own state.
    for (int i = c.getComponentCount() - 1; i >= 0; i--) {
      Component child = c.getComponent(i);
      child.setEnabled(enabled);
      if (child instanceof Container)
      // Get any sub components
      setEnabled((Container) child, enabled);
    }
  }
}

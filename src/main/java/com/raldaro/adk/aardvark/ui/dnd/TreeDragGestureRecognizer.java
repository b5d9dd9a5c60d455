/*
 * Mouse listener that starts drag-and-drop from a JTree. A qualifying press is stored as armed, a
 * release disarms it, and a drag far enough from the press hands the press event to the tree's
 * TransferHandler, choosing copy or move from Shift and the handler's offered actions. The stored
 * press is the only state and is cleared as soon as a drag starts, so one gesture starts at most
 * one drag.
 */
package com.raldaro.adk.aardvark.ui.dnd;

import java.awt.dnd.DragSource;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.MouseInputAdapter;

/**
 * Starts a drag from a drag-enabled tree once the mouse, pressed with the left button, has moved
 * beyond the platform drag threshold. The tree's TransferHandler is given the press event, so the
 * drag starts from where the mouse went down. One instance serves every tree, as only one mouse
 * gesture happens at a time.
 */
public class TreeDragGestureRecognizer extends MouseInputAdapter {

    /**
     * The press that may start a drag, or null when none is pending.
     */
    private MouseEvent armedEvent;

    @Override
    public void mousePressed(MouseEvent e) {
        JTree tree = (JTree) e.getSource();
        // Arms only for a left-button press on a row of a drag-enabled tree with a handler; any
        // other press clears an earlier one.
        armedEvent = SwingUtilities.isLeftMouseButton(e) && tree.getDragEnabled() && tree.getTransferHandler() != null
                && tree.getPathForLocation(e.getX(), e.getY()) != null ? e : null;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        armedEvent = null;
    }

    @Override
    public void mouseDragged(MouseEvent e) {
        // A drag whose source is not the tree of the stored press is ignored.
        if (armedEvent == null || armedEvent.getSource() != e.getSource()) {
            return;
        }
        int threshold = DragSource.getDragThreshold();
        // Either axis is enough: with a threshold of 5, moving 6 pixels right and none down starts
        // the drag.
        if (Math.abs(e.getX() - armedEvent.getX()) > threshold || Math.abs(e.getY() - armedEvent.getY()) > threshold) {
            JTree tree = (JTree) e.getSource();
            TransferHandler handler = tree.getTransferHandler();
            // Copy unless the handler only offers move, or the user holds Shift to ask for a move.
            int actions = handler.getSourceActions(tree);
            int action = (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0 || (actions & TransferHandler.COPY) == 0
                    ? TransferHandler.MOVE : TransferHandler.COPY;
            MouseEvent press = armedEvent;
            // Cleared before exporting, so later drag events of the same gesture do not start it
            // again.
            armedEvent = null;
            // Consumed so the tree's own drag support does not start a second drag.
            e.consume();
            // The chosen action is masked by the offered ones, so an action the handler does not
            // offer is never requested.
            handler.exportAsDrag(tree, press, action & actions);
        }
    }
}

/*
 * Adds editing conveniences to Swing text components: undo and redo keys, and a right-click menu
 * with cut, copy, paste, select all and case-insensitive find. enableUndoSupport and
 * addToolsPopupMenu are applied per component. The menu and its actions are single static
 * instances, built in the static initializer and shared by every component. When the popup opens
 * it records its component in mainTextComponent. The actions take their target from the event
 * source first, then that field, then the focused component. Find Next and Find Previous search
 * for the current selection, starting from the caret, through findWord.
 */
package com.raldaro.adk.aardvark.ui.swing;

import com.raldaro.adk.aardvark.ui.images.ImageFinder;

import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;
import javax.swing.undo.UndoManager;

public class TextEnhancements {

    protected static final Action cutAction;
    protected static final Action copyAction;
    protected static final Action pasteAction;
    protected static final Action selectAction;

    protected static final Action findAction;
    protected static final Action findNextAction;
    protected static final Action findPreviousAction;

    /**
     * Creates one undo manager per component that keeps at most 100 edits, and binds Ctrl+Z to
     * undo and Ctrl+Shift+Z to redo. Both keys fire on key release, because the last argument is
     * true. The manager is returned so callers can query or reset it.
     */
    public static UndoManager enableUndoSupport(JTextComponent comp) {
        UndoManager mgr = new UndoManager();
        mgr.setLimit(100);

        // The manager listens to the current document only; a document set on the component later
        // is not tracked.
        comp.getDocument().addUndoableEditListener(mgr);

        comp.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK, true), "Undo");
        comp.getActionMap().put("Undo", new UndoAction(mgr, true));

        comp.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK, true), "Redo");
        comp.getActionMap().put("Redo", new UndoAction(mgr, false));

        return mgr;
    }

    /**
     * One class serves both directions: doUndo picks undo or redo, and the action does nothing
     * when the manager has nothing to undo or redo.
     */
    public static class UndoAction extends AbstractAction {
        protected UndoManager mgr;
        protected boolean doUndo;

        public UndoAction(UndoManager um, boolean undo) {
            mgr = um;
            doUndo = undo;
        }

        public void actionPerformed(ActionEvent e) {
            if (doUndo) {
                if (mgr.canUndo())
                    mgr.undo();
            } else {
                if (mgr.canRedo())
                    mgr.redo();
            }
        }
    }

    /**
     * Base for the shared menu actions, which find their target through findTextComponent instead
     * of TextAction.getTextComponent.
     */
    protected static abstract class StaticTextAction extends TextAction {
        public StaticTextAction(String name) {
            super(name);
        }

        /** Falls back to the component the popup was last shown for when the event has no text source. */
        protected JTextComponent findTextComponent(ActionEvent e) {
            // A key binding's source is its text component. mainTextComponent covers events from
            // the popup menu items; TextAction's focused component is the last resort.
            JTextComponent comp = e.getSource() instanceof JTextComponent ? (JTextComponent) e.getSource() : mainTextComponent;
            if (comp == null)
                comp = super.getTextComponent(e);

            return comp;
        }
    }

    /******************** Popup menu Code *******************************/
    protected static final JPopupMenu capPopup = new JPopupMenu();
    /**
     * The key strokes are kept so that addToolsPopupMenu can bind the same keys the menu shows as
     * accelerators.
     */
    protected static final KeyStroke findKeyStroke;
    protected static final KeyStroke findNextKeyStroke;
    protected static final KeyStroke findPreviousKeyStroke;
    /**
     * Set each time the popup opens and read by findTextComponent for events that come from menu
     * items.
     */
    protected static JTextComponent mainTextComponent;

    static {

        cutAction = new StaticTextAction("Cut") {
            public void actionPerformed(ActionEvent e) {
                JTextComponent target = findTextComponent(e);
                if (target != null)
                    target.cut();
            }
        };

        // Icons are loaded through ImageFinder by file name when the class loads.
        cutAction.putValue(Action.SMALL_ICON, ImageFinder.getImage("cut_18.gif"));

        copyAction = new StaticTextAction("Copy") {
            public void actionPerformed(ActionEvent e) {
                JTextComponent target = findTextComponent(e);
                if (target != null)
                    target.copy();
            }
        };
        copyAction.putValue(Action.SMALL_ICON, ImageFinder.getImage("copy_16.gif"));

        pasteAction = new StaticTextAction("Paste") {
            public void actionPerformed(ActionEvent e) {
                JTextComponent target = findTextComponent(e);
                if (target != null)
                    target.paste();
            }
        };
        pasteAction.putValue(Action.SMALL_ICON, ImageFinder.getImage("paste_16.gif"));

        selectAction = new StaticTextAction("Select All") {
            public void actionPerformed(ActionEvent e) {
                JTextComponent target = findTextComponent(e);
                if (target != null) {
                    // Select All takes focus first, then selects the whole text.
                    target.requestFocus();
                    target.selectAll();
                }
            }
        };

        capPopup.add(cutAction);
        capPopup.add(copyAction);
        capPopup.add(pasteAction);
        capPopup.add(selectAction);
        capPopup.addSeparator();

        // Find asks for the text in an edit dialog, does nothing when the dialog returns null, and
        // otherwise searches forward from the caret.
        findAction = new StaticTextAction("Find") {
            public void actionPerformed(ActionEvent e) {
                JTextComponent comp = findTextComponent(e);
                if (comp != null) {
                    comp.requestFocus();
                    String text = Dialogs.showEditDialog(comp, "text to find", "");
                    if (text != null)
                        findWord(comp, text, 1);
                }
            }
        };
        // Ctrl+F fires on key press, because the last argument is false.
        findKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_MASK, false);
        findAction.putValue(Action.ACCELERATOR_KEY, findKeyStroke);

        findNextAction = new StaticTextAction("Find Next") {
            public void actionPerformed(ActionEvent e) {
                JTextComponent comp = findTextComponent(e);
                if (comp != null) {
                    String text;
                    // Find Next searches for the selected text, so it does nothing when nothing is
                    // selected.
                    if (comp.getSelectionEnd() <= comp.getSelectionStart())
                        return;
                    try {
                        // The old start is kept so that a failed search restores the original
                        // selection. The caret moves to the selection end so the current match is
                        // not found again: a selection at 4..6 starts the search at 6.
                        int lastPos = comp.getSelectionStart();
                        text = comp.getText(comp.getSelectionStart(), comp.getSelectionEnd() - comp.getSelectionStart());
                        comp.setCaretPosition(comp.getSelectionEnd());
                        if (!findWord(comp, text, 1)) {
                            comp.setCaretPosition(lastPos);
                            comp.setSelectionStart(lastPos);
                            comp.setSelectionEnd(lastPos + text.length());
                        }
                    } catch (BadLocationException e1) {
                    }
                }
            }
        };
        // F3 and Shift+F3 both fire on key press.
        findNextKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0, false);
        findNextAction.putValue(Action.ACCELERATOR_KEY, findNextKeyStroke);

        findPreviousAction = new StaticTextAction("Find Previous") {
            public void actionPerformed(ActionEvent e) {
                JTextComponent comp = findTextComponent(e);
                if (comp != null) {
                    String text;
                    if (comp.getSelectionEnd() <= comp.getSelectionStart())
                        return;
                    try {
                        int lastPos = comp.getSelectionStart();
                        text = comp.getText(comp.getSelectionStart(), comp.getSelectionEnd() - comp.getSelectionStart());
                        // The backward search starts from the selection start, and findWord steps
                        // back one place before comparing, so the current match is skipped.
                        comp.setCaretPosition(comp.getSelectionStart());
                        if (!findWord(comp, text, -1)) {
                            comp.setCaretPosition(lastPos);
                            comp.setSelectionStart(lastPos);
                            comp.setSelectionEnd(lastPos + text.length());
                        }
                    } catch (BadLocationException e1) {
                    }
                }
            }
        };
        findPreviousKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_MASK, false);
        findPreviousAction.putValue(Action.ACCELERATOR_KEY, findPreviousKeyStroke);

        capPopup.add(findAction);
        capPopup.add(findNextAction);
        capPopup.add(findPreviousAction);

        // The find keys of every component use these shared actions, so the state set when the
        // popup opens must not outlast it.
        capPopup.addPopupMenuListener(new PopupMenuListener() {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                findNextAction.setEnabled(true);
                findPreviousAction.setEnabled(true);
            }

            public void popupMenuCanceled(PopupMenuEvent e) {
            }
        });

    }

    /**
     * Compares the text at each position with searchWord, ignoring case, starting near the caret
     * and stepping one character in direction dir (1 forward, -1 backward). On a match it selects
     * the text and scrolls it into view, then returns true. With no match or an empty word it
     * returns false and leaves the selection as it was. An exception is printed and also gives
     * false.
     */
    protected static boolean findWord(JTextComponent editor, String searchWord, int dir) {
        if (searchWord.length() == 0) {
            return false;
        }
        try {
            boolean found = false;
            int pos = editor.getCaretPosition();
            // A backward search begins one place before the caret and is clamped to the last start
            // where the word still fits. For example, with document length 10, word length 3 and
            // caret 10, pos 9 becomes 7, and the scan then runs 6, 5 and on down to 0.
            if (dir < 0)
                pos += dir;
            if (dir < 0 && pos > editor.getDocument().getLength() - searchWord.length())
                pos = editor.getDocument().getLength() - searchWord.length();
            // These bounds keep every getText call inside the document.
            while (!found && pos >= 0 && pos <= (editor.getDocument().getLength() - searchWord.length())) {
                if (editor.getText(pos, searchWord.length()).equalsIgnoreCase(searchWord)) {
                    editor.setCaretPosition(pos);
                    editor.setSelectionStart(pos);
                    editor.setSelectionEnd(pos + searchWord.length());
                    pos = -10;
                    found = true;
                }
                pos += dir;
            }
            if (!found)
                return false;
            // scroll the selection into view
            Rectangle rect = editor.modelToView(editor.getSelectionStart());
            // The scroll rectangle spans the match horizontally and has a fixed height of 18
            // pixels.
            rect.height = 18;
            rect.width = editor.modelToView(editor.getSelectionEnd()).x - rect.x;
            editor.scrollRectToVisible(rect);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Connects one component to the shared popup and find keys. The listener handles press,
     * release and click because platforms differ in which event reports the popup trigger. It is
     * also added to the parent present at this call, so a trigger on the parent opens the menu for
     * this component.
     */
    public static void addToolsPopupMenu(JTextComponent comp) {
        MouseListener listener = new MouseAdapter() {
            public void mousePressed(MouseEvent e) {
                doPopup(e);
            }

            public void mouseReleased(MouseEvent e) {
                doPopup(e);
            }

            public void mouseClicked(MouseEvent e) {
                doPopup(e);
            }

            protected void doPopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    mainTextComponent = comp;
                    // Cut, copy, Find Next and Find Previous need a selection. Paste, Select All
                    // and Find stay enabled. The actions are shared, so Find Next and Find
                    // Previous are enabled again when the popup closes, for the key bindings.
                    boolean hasSelection = comp.getSelectionStart() != comp.getSelectionEnd();
                    cutAction.setEnabled(hasSelection);
                    copyAction.setEnabled(hasSelection);
                    findNextAction.setEnabled(hasSelection);
                    findPreviousAction.setEnabled(hasSelection);

                    capPopup.show(comp, e.getX(), e.getY());
                }
            }
        };

        comp.addMouseListener(listener);
        if (comp.getParent() != null)
            comp.getParent().addMouseListener(listener);

        // The bindings go in the component's focused input map, so the find keys act only while
        // that component has focus.
        comp.getInputMap().put(findKeyStroke, "Find");
        comp.getActionMap().put("Find", findAction);

        comp.getInputMap().put(findNextKeyStroke, "FindNext");
        comp.getActionMap().put("FindNext", findNextAction);

        comp.getInputMap().put(findPreviousKeyStroke, "FindPrevious");
        comp.getActionMap().put("FindPrevious", findPreviousAction);
    }
}

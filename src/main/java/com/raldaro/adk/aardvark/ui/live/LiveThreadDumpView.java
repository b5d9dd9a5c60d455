/*
 * Shows a list of thread information as read-only HTML in a maximised frame and lets the user
 * refresh or close it. The constructor builds the menu, toolbar and editor pane first and only
 * then renders the supplied threads. Refresh later replaces the text with a freshly generated
 * dump, and Exit disposes the frame. Both actions are field initialisers, so they exist before
 * initUI wires them into the menu and toolbar.
 */
package com.raldaro.adk.aardvark.ui.live;

import com.raldaro.adk.aardvark.ui.ActionToolbar;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.SwingUtils;
import com.raldaro.adk.util.ADKThreadInfo;
import com.raldaro.adk.util.ThreadDumpGenerator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.html.HTMLEditorKit;

/**
 * This class is used for displaying a Thread Dump
 */
public class LiveThreadDumpView
        extends JFrame {

    private final JMenu menuActions = new JMenu("Action");
    private final ActionToolbar toolBar = new ActionToolbar();
    /**
     * Bound to F1 with mnemonic E, and reachable only from the Action menu, not the toolbar.
     */
    private Action exitAction = new AbstractAction() {

        // Initialisation
        {
            putValue(SHORT_DESCRIPTION, "Exit");
            putValue(SMALL_ICON, ImageFinder.getImage("close_16.gif"));
            putValue(MNEMONIC_KEY, KeyEvent.VK_E);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("F1"));
        }

        public void actionPerformed(ActionEvent e) {
            dispose();
        }

    };
    /**
     * Bound to F5; each use takes a new dump rather than reusing the list passed to the
     * constructor.
     */
    private Action refreshAction = new AbstractAction() {

        // Initialisation
        {
            putValue(SHORT_DESCRIPTION, "Refresh");
            putValue(SMALL_ICON, ImageFinder.getImage("refresh_16.gif"));
            putValue(MNEMONIC_KEY, KeyEvent.VK_R);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke("F5"));
        }

        public void actionPerformed(ActionEvent e) {
            setThreads(ThreadDumpGenerator.getThreadDump());
        }

    };
    private JEditorPane editorPane;

    public LiveThreadDumpView(List<ADKThreadInfo> threads) {
        initUI();
        setThreads(threads);
    }

    /**
     * Guards against a call made before initUI has created the pane, in which case the threads are
     * dropped without rendering.
     */
    private void setThreads(List<ADKThreadInfo> threads) {
        if (editorPane == null) {
            return;
        }
        editorPane.setText(ADKThreadInfo.toHTML(threads, true));
    }

    private void initUI() {
        setExtendedState(JFrame.MAXIMIZED_BOTH);
        setMinimumSize(new Dimension(800, 600));

        setTitle("Thread Dump View");
        JMenuBar menuBar = new JMenuBar();
        // Only the refresh action goes on the toolbar; the anonymous ArrayList subclass fills
        // itself in its instance initialiser.
        toolBar.setActionList(new ArrayList<Action>() {

            {
                add(refreshAction);
            }
        });
        menuBar.add(menuActions);

        setJMenuBar(menuBar);
        // Create the Menu
        JMenuItem item = new JMenuItem(refreshAction);
        // Neither action sets a NAME value, so the menu item would have no label from the action;
        // the short description supplies it.
        item.setText(refreshAction.getValue(Action.SHORT_DESCRIPTION).toString());
        // Applied only when the action holds a value under this key, and that value must be an
        // Integer or the cast fails.
        Integer idx = (Integer) refreshAction.getValue("MnemonicIndex");
        if (idx != null) {
            item.setDisplayedMnemonicIndex(idx.intValue());
        }
        menuActions.add(item);
        item = new JMenuItem(exitAction);
        item.setText(exitAction.getValue(Action.SHORT_DESCRIPTION).toString());
        idx = (Integer) exitAction.getValue("MnemonicIndex");
        if (idx != null) {
            item.setDisplayedMnemonicIndex(idx.intValue());
        }
        menuActions.add(item);

        //create an editor pane
        editorPane = new JEditorPane();
        editorPane.setEditable(false);
        editorPane.setEditorKit(new HTMLEditorKit());
        JScrollPane editorScrollPane = new JScrollPane(editorPane);
        editorScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

        add(SwingUtils.makePanel(1, false, new Component[]{toolBar, editorScrollPane}));
    }

}

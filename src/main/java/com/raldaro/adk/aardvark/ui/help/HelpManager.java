/*
 * Maps help context IDs to topic names loaded once from a properties resource, then opens the
 * matching topic in an external help viewer. enableContextualHelp binds F1 in a root pane to a
 * HelpLauncher. The launcher picks a context ID by walking from the focused component up to its
 * window, first through HelpEnabledControl IDs and then through class names. launchHelpForID skips
 * the walk and looks up a given ID directly. Both paths end in launchHelp, which builds a command
 * line from a fixed prefix, the help file path resolved at class load, and the topic name.
 */
package com.raldaro.adk.aardvark.ui.help;

import com.raldaro.adk.aardvark.ui.swing.Dialogs;
import com.raldaro.adk.util.FileUtils;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class HelpManager {
    /**
     * Keys are context IDs or component class names, and values are topic names inside the help
     * file; the map stays empty if the resource is missing.
     */
    protected static final Properties helpContext;
    private static String chmFilePath;

    static {
        helpContext = new Properties();
        chmFilePath=null;
        try {
            // The relative resource name resolves against this class's package; a load failure is
            // only printed, so lookups then fail with the error dialog.
            InputStream helpStream = HelpManager.class.getResourceAsStream(HelpConstants.HELP_PROPERTIES_FILE_NAME);
            if (helpStream != null) {
                helpContext.load(helpStream);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            chmFilePath = FileUtils.findDevToolPath("help")+File.separator+HelpConstants.CHM_HELP_FILE;
        } catch (FileNotFoundException ex) {
            // If the tool path lookup fails, the bare file name is passed to the viewer instead.
            chmFilePath = HelpConstants.CHM_HELP_FILE;
        }
    }

    protected static class HelpLauncher implements ActionListener {

        protected String defaultHelpID;

        public HelpLauncher(String defaultContextID) {
            defaultHelpID = defaultContextID;
        }

        public void actionPerformed(ActionEvent e) {
            Component focus = FocusManager.getCurrentManager().getFocusOwner();
            // first see if the semantic id is local to the object
            // by walking up the tree until we hit a control that
            // knows how to help itself or the top window
            Component current = focus;
            String contextID = defaultHelpID;
            String helpFile = helpContext.getProperty(contextID);
            // Counts the levels climbed before a control ID with a mapping is found, or before the
            // window is reached; the second walk compares against it.
            int depth = 0;
            while (current != null && current.getParent() != current) {
                if (current instanceof HelpEnabledControl) {
                    // An ID with no mapping still stays in contextID while the walk continues
                    // upward.
                    contextID = ((HelpEnabledControl) current).getHelpContextID();
                    helpFile = helpContext.getProperty(contextID);
                    if (helpFile != null)
                        break;
                }
                current = current.getParent();
                if (current instanceof Window)
                    break;
                depth++;
            }
            // if we didn't find a control-specific context id, try
            // based on the class name
            current = focus;
            while (current != null && current.getParent() != current) {
                String cid = current.getClass().getName();
                helpFile = helpContext.getProperty(cid);
                if (helpFile == null) {
                    // try without the package name
                    cid = cid.substring(cid.lastIndexOf('.') + 1);
                    helpFile = helpContext.getProperty(cid);
                }
                if (helpFile != null) {
                    // only replace the context id if we found a hit at
                    // a higher level than where we found a control-specific one
                    if (depth > 0)
                        contextID = cid;
                    break;
                }
                current = current.getParent();
                if (current instanceof Window)
                    break;
                // Example: a control match two levels up leaves depth 2; a class hit on the focus
                // owner's parent arrives with depth 1 and replaces the ID, while one two levels up
                // arrives with 0 and does not.
                depth--;
            }
            // Re-read because the class-name walk leaves helpFile holding its last lookup, not the
            // chosen ID's topic.
            helpFile = helpContext.getProperty(contextID);
            if (helpFile == null) {
                Dialogs.showErrorDialog(focus, "Failed to find context help location for " + contextID,
                        "Help invokation error");
            } else {
                launchHelp(focus, helpFile);
            }
        }

    }

    public static void enableContextualHelp(JRootPane root, String defaultContextID) {
        // Passing true binds the key release rather than the press, and WHEN_IN_FOCUSED_WINDOW
        // fires whichever descendant of the window has focus.
        root.registerKeyboardAction(new HelpLauncher(defaultContextID), KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0,
            true), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    protected static final String HH_LAUNCHER_PREFIX = "HH mk:@MSITStore:";

    public static void launchHelpForID(Component parent, String contextID) {
        String fileName = helpContext.getProperty(contextID);
        if (fileName == null) {
            Dialogs.showErrorDialog(parent, "Failed to file context help location for " + contextID,
                    "Help invokation error");
        } else {
            launchHelp(parent, fileName);
        }
    }

    protected static void launchHelp(Component parent, String fileName) {
        try {
            String[] launcher = HH_LAUNCHER_PREFIX.split(" ", 2);
            // The prefix splits at its first space into the program and an argument prefix; a
            // topic "intro.htm" yields that argument prefix, then chmFilePath, then
            // "::/intro.htm", while a blank topic opens the file with no suffix.
            Runtime.getRuntime().exec(new String[] {launcher[0], launcher[1] + chmFilePath + (fileName.trim().length()>0 ? "::/"+fileName:"")});
        } catch (Exception ex) {
            Dialogs.showErrorDialog(parent, "Failed to launch file : " + fileName, ex, "Help invokation error");
        }
    }
}

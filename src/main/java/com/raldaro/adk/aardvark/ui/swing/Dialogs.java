/*
 * Static helpers behind all of the application's dialogs. Errors are logged, then shown as a
 * message with an optional Details button whose text is a stack trace or an agent response's error
 * fields. One waiting dialog at a time is tracked in a volatile field: creating a new one hides
 * the old, and show, hide and the task runner compare that field with their own dialog so that a
 * late or stale call neither shows nor hides the wrong one. The file filters and FileView are
 * shared constants for the application's file choosers.
 */
package com.raldaro.adk.aardvark.ui.swing;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.aardvark.ui.WorkArea;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.comm.Message;
import com.raldaro.adk.constants.PropertyNames;
import com.raldaro.adk.util.log.Log;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog.ModalityType;
import java.awt.Window;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.filechooser.FileView;

/**
 * The application's standard dialogs: error, information, warning, question and input dialogs,
 * the one waiting dialog shown during long operations, and the file chooser filters and icons.
 * A dialog given no parent is placed over the main component. Error dialogs are also logged, and
 * those with details (a stack trace or the agent's error details) offer them behind a button.
 */
public class Dialogs {

    /**
     * Every error dialog's message, and its details or exception, is logged here before it is
     * shown.
     */
    private static final Log log = new Log(Dialogs.class);

    /**
     * Told when the user cancels a waiting dialog; the listener decides whether to hide it.
     */
    public interface CancelListener {
        void waitingCancelled();
    }

    /**
     * FileNameExtensionFilter compares extensions ignoring case, so ".XML" files are shown too.
     */
    public static final FileFilter XML_FILE_FILTER = new FileNameExtensionFilter("XML files (*.xml)", "xml");
    public static final FileFilter ZIP_FILE_FILTER = new FileNameExtensionFilter("Zip files (*.zip)", "zip");

    /**
     * An agent configuration is a directory, so only directories are shown.
     */
    public static final FileFilter AGENT_DIR_FILTER = new FileFilter() {
        @Override
        public boolean accept(File f) {
            // Files are never shown, only directories.
            return f.isDirectory();
        }

        @Override
        public String getDescription() {
            return "Agent configuration directories";
        }
    };

    /**
     * Gives XML, zip and log files the application's icons; others keep the look and feel's.
     */
    public static final FileView FILE_VIEW = new FileView() {
        @Override
        public Icon getIcon(File f) {
            // Lower-cased first, so "REPORT.XML" also gets the XML icon.
            String name = f.getName().toLowerCase();
            if (f.isDirectory()) {
                // null lets the chooser use the look and feel's icon.
                return null;
            }
            if (name.endsWith(".xml")) {
                return ImageFinder.getImage(ImageFinder.XML_FILE_ICON);
            }
            if (name.endsWith(".zip")) {
                return ImageFinder.getImage(ImageFinder.ZIP_FILE_ICON);
            }
            return isLogFileName(name) ? ImageFinder.getImage(ImageFinder.TXT_FILE_ICON) : null;
        }
    };

    /**
     * Owner for dialogs given no parent; while it is unset, JOptionPane falls back to its default
     * frame.
     */
    private static Component mainComponent;
    /**
     * Volatile because worker threads and the event thread both read and replace it; it holds the
     * waiting dialog that should be on screen, or null.
     */
    private static volatile JDialog waitingDialog;

    public static void setMainComponent(Component component) {
        mainComponent = component;
    }

    /**
     * The window to put dialogs over for the work area, also when called away from any component
     * (for instance from a message listener).
     */
    public static Component getMainDialog(WorkArea workArea) {
        // Without a work area, the main component set at start-up is used.
        return workArea != null ? workArea.getDialogParent() : mainComponent;
    }

    private static Component owner(Component parent) {
        // Every dialog method goes through this, so a null parent always means the main component.
        return parent != null ? parent : mainComponent;
    }

    /**
     * Log files such as "adk.log", "notes.txt" or a rolled-over "adk.log.3".
     */
    public static boolean isLogFileName(String name) {
        // Lower-cased, so "ADK.LOG" matches too; "adk.log.old" and "notes.txt.bak" do not, as only
        // digits may follow the extension.
        return name.toLowerCase().matches(".*\\.(log|txt)(\\.\\d+)?");
    }

    public static JDialog getDialog(Component comp, String title, boolean modal) {
        // A Window is used as it is, any other component gives its window ancestor, and null gives
        // a dialog with no owner.
        Window window = comp instanceof Window ? (Window) comp : comp == null ? null : SwingUtilities.getWindowAncestor(comp);
        // Modal here means APPLICATION_MODAL, which blocks input to every window of the
        // application.
        return new JDialog(window, title, modal ? ModalityType.APPLICATION_MODAL : ModalityType.MODELESS);
    }

    // ---------------------------------------------------------------- errors

    public static void showErrorDialog(String message) {
        // The cast picks the String overload; a bare null would match both the String and the
        // Throwable form.
        showErrorDialog(null, message, (String) null, "Error");
    }

    public static void showErrorDialog(String message, Throwable ex) {
        showErrorDialog(null, message, ex, "Error");
    }

    public static void showErrorDialog(Component parent, String message, String title) {
        showErrorDialog(parent, message, (String) null, title);
    }

    /**
     * The exception's message is added to the text; its stack trace is the details.
     */
    public static void showErrorDialog(Component parent, String message, Throwable ex, String title) {
        log.error(message, ex);
        // The user-friendly text of the exception follows the message after a blank line.
        String text = ex == null ? message : message + "\n\n" + ADKException.getUserFriendlyMessage(ex);
        showError(parent, text, ex == null ? null : stackTrace(ex), title);
    }

    public static void showErrorDialog(Component parent, String message, String details, String title) {
        // Message and details are logged together, as one entry.
        log.error(details == null || details.isEmpty() ? message : message + "\n" + details);
        showError(parent, message, details, title);
    }

    /**
     * Shows an error response from the agent: its error information as the text, its error
     * details and stack trace as the details.
     */
    public static void showErrorDialog(Component parent, Message response, String title) {
        String details = "";
        for (String property : new String[] { PropertyNames.ERROR_DETAILS, PropertyNames.ERROR_STACKTRACE }) {
            String value = response.getProperty(property);
            // Non-empty values are joined by a blank line: only error details gives "d"; details
            // and trace give "d", a blank line, then "trace"; neither gives "", which shows no
            // Details button.
            details += value == null || value.isEmpty() ? "" : (details.isEmpty() ? "" : "\n\n") + value;
        }
        String message = response.getProperty(PropertyNames.ERROR_MESSAGE);
        // An error response without a message still gets a text.
        showErrorDialog(parent, message != null ? message : "Error response from the agent", details, title);
    }

    /**
     * An error message only, neither logged nor with details.
     */
    public static void showSimpleErrorDialog(Component parent, String message, String title) {
        JOptionPane.showMessageDialog(owner(parent), message, title, JOptionPane.ERROR_MESSAGE);
    }

    private static void showError(Component parent, String message, String details, String title) {
        // Without details there is nothing behind a button, so the plain dialog is used.
        if (details == null || details.isEmpty()) {
            showSimpleErrorDialog(parent, message, title);
            return;
        }
        Object[] options = { "OK", "Details" };
        // Index 1 is the Details button; OK gives 0 and closing the window gives -1, which both
        // just end.
        if (JOptionPane.showOptionDialog(owner(parent), message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE,
                null, options, options[0]) == 1) {
            // 20 rows by 80 columns; the caret at 0 keeps the view at the top of a long stack
            // trace.
            JTextArea text = new JTextArea(details, 20, 80);
            text.setEditable(false);
            text.setCaretPosition(0);
            JOptionPane.showMessageDialog(owner(parent), new JScrollPane(text), title, JOptionPane.ERROR_MESSAGE);
        }
    }

    private static String stackTrace(Throwable ex) {
        StringWriter writer = new StringWriter();
        // The full trace, causes included, as printStackTrace writes it.
        ex.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    // ---------------------------------------------------------------- other messages and questions

    public static void showInfoDialog(Component parent, String message, String title) {
        JOptionPane.showMessageDialog(owner(parent), message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showWarningDialog(Component parent, String message, String title) {
        JOptionPane.showMessageDialog(owner(parent), message, title, JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Shows the panel with an OK button.
     */
    public static void showPanelDialog(Component parent, String title, JComponent panel) {
        JOptionPane.showMessageDialog(owner(parent), panel, title, JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * @return true if the user answered Yes
     */
    public static boolean showQuestionDialog(Component parent, String question, String title) {
        // Closing the dialog counts as No.
        return JOptionPane.showConfirmDialog(owner(parent), question, title, JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
    }

    /**
     * Unlike the three-argument form, the title comes before the question; defaultYes chooses
     * which button Enter presses.
     * 
     * @return true if the user answered Yes
     */
    public static boolean showQuestionDialog(Component parent, String title, String question, boolean defaultYes) {
        Object[] options = { "Yes", "No" };
        // 0 is the Yes button; No and closing the window both give false.
        return JOptionPane.showOptionDialog(owner(parent), question, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                null, options, options[defaultYes ? 0 : 1]) == 0;
    }

    /**
     * @return the text entered, or null if the user cancelled
     */
    public static String showEditDialog(Component parent, String prompt, String initialText) {
        return JOptionPane.showInputDialog(owner(parent), prompt, initialText);
    }

    // ---------------------------------------------------------------- the waiting dialog

    public static void showWaitingDialog(WorkArea workArea, String message) {
        showWaitingDialog(workArea, message, null);
    }

    /**
     * Shows a modal waiting dialog, with a Cancel button when a listener is given, and returns at
     * once; hideWaitingDialog closes it. It replaces any waiting dialog already shown. Safe to call
     * from any thread.
     */
    public static void showWaitingDialog(WorkArea workArea, String message, CancelListener listener) {
        // The dialog is created at once but shown later on the event thread, so this returns
        // without blocking.
        showWaitingDialog(createWaitingDialog(workArea, message, listener));
    }

    /**
     * Closes the waiting dialog, if one is shown. Safe to call from any thread.
     */
    public static void hideWaitingDialog() {
        // Cleared first, so a show still queued for this dialog finds it no longer current and
        // skips it.
        final JDialog dialog = waitingDialog;
        waitingDialog = null;
        if (dialog != null) {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // dispose runs on the event thread, and it also ends a modal setVisible
                    // blocked on this dialog.
                    dialog.dispose();
                }
            });
        }
    }

    /**
     * Runs the task on its own thread behind a waiting dialog showing the message, and returns
     * once the task has ended or hideWaitingDialog was called. Called away from the event thread,
     * the task runs on the calling thread.
     */
    public static void executeWithWaitingDialog(final Runnable task, WorkArea workArea, String message) {
        final JDialog dialog = createWaitingDialog(workArea, message, null);
        final Runnable runAndHide = new Runnable() {
            public void run() {
                try {
                    task.run();
                } finally {
                    // Hides only its own dialog; a newer waiting dialog shown meanwhile stays up.
                    if (waitingDialog == dialog) {
                        hideWaitingDialog();
                    }
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            // The thread is named after the message; a task that ends before the dialog opens has
            // already queued the dispose, which then runs inside the modal loop and closes it.
            new Thread(runAndHide, message).start();
            // Modal, so this returns only when the dialog is disposed.
            dialog.setVisible(true);
        } else {
            // Off the event thread, the show is queued and the task runs right here, so this
            // returns when the task ends.
            showWaitingDialog(dialog);
            runAndHide.run();
        }
    }

    private static void showWaitingDialog(final JDialog dialog) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Not shown if it was hidden or replaced before its turn came.
                if (waitingDialog == dialog) {
                    dialog.setVisible(true);
                }
            }
        });
    }

    private static JDialog createWaitingDialog(WorkArea workArea, String message, final CancelListener listener) {
        // Hides any earlier waiting dialog first, so at most one is ever current.
        hideWaitingDialog();
        Component parent = getMainDialog(workArea);
        JDialog dialog = getDialog(parent, "Please wait", true);
        // The window's close button does nothing; only hideWaitingDialog, or a listener calling
        // it, closes the dialog.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        JProgressBar progress = new JProgressBar();
        progress.setIndeterminate(true);
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(new JLabel(message), BorderLayout.NORTH);
        panel.add(progress, BorderLayout.CENTER);
        if (listener != null) {
            JButton cancel = new JButton("Cancel");
            // The listener runs on the event thread; the dialog stays open unless the listener
            // hides it.
            cancel.addActionListener(e -> listener.waitingCancelled());
            panel.add(SwingUtils.makeButtonPanel(null, 5, cancel), BorderLayout.SOUTH);
        }
        dialog.setContentPane(panel);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        // Recorded as current before any show is queued, so the checks against waitingDialog find
        // it.
        waitingDialog = dialog;
        return dialog;
    }
}

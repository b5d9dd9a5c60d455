/*
 * Wraps one text component and checks its content after a pause in editing. Each insert or remove
 * restarts a one-shot timer. When the timer fires, validateText clears the old highlights and
 * tooltip, asks the current provider for errors, and marks each error span. The provider may be
 * set or replaced at any time, and with none set no error is ever shown. Style-only changes reach
 * changedUpdate and do not start a check.
 */
package com.raldaro.adk.aardvark.ui.swing;

import com.raldaro.adk.aardvark.ui.swing.ExpressionValidationProvider.ValidationError;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/**
 * Expression text field, one line or several, checked by its validation provider shortly after
 * each edit: the text of every error is highlighted and the messages become the tooltip.
 */
public class JExpressionEditor extends JPanel implements DocumentListener {

    /**
     * One light red painter shared by every editor instance and used only for error spans.
     */
    protected static final Highlighter.HighlightPainter ERROR_PAINTER = new DefaultHighlighter.DefaultHighlightPainter(new Color(255, 190, 190));

    protected final JTextComponent field;
    protected ExpressionValidationProvider validationProvider;
    /**
     * Validation waits until typing pauses for 300 ms.
     */
    protected final Timer validationTimer = new Timer(300, e -> validateText());

    public JExpressionEditor() {
        this(false);
    }

    public JExpressionEditor(boolean multiLine) {
        super(new BorderLayout());
        if (multiLine) {
            JTextArea area = new JTextArea();
            area.setLineWrap(true);
            area.setWrapStyleWord(true);
            field = area;
        } else {
            field = new JTextField();
        }
        // One-shot, so a burst of keystrokes gives a single check 300 ms after the last one,
        // because each restart pushes it back.
        validationTimer.setRepeats(false);
        field.getDocument().addDocumentListener(this);
        add(field, BorderLayout.CENTER);
    }

    public JTextComponent getEditorField() {
        return field;
    }

    public void setValidationProvider(ExpressionValidationProvider provider) {
        validationProvider = provider;
    }

    public String getText() {
        return field.getText();
    }

    public void setText(String text) {
        field.setText(text);
    }

    /**
     * Offsets past the end of the text are cut back to it.
     */
    protected void validateText() {
        Highlighter highlighter = field.getHighlighter();
        highlighter.removeAllHighlights();
        field.setToolTipText(null);
        // A null or empty result means the text is valid, and the highlights and tooltip were
        // already cleared above.
        ValidationError[] errors = validationProvider == null ? null : validationProvider.validateText(getText());
        if (errors == null || errors.length == 0) {
            return;
        }
        StringBuilder tip = new StringBuilder();
        int end = field.getDocument().getLength();
        for (ValidationError error : errors) {
            try {
                // Example: with text of length 5, an error at offset 7 with length 0 gives start 5
                // and end min(5, 6) = 5, an empty mark. An error at 2 with length 0 still marks
                // one character, 2 to 3.
                int start = Math.max(0, Math.min(error.startOffset, end));
                highlighter.addHighlight(start, Math.min(end, start + Math.max(1, error.length)), ERROR_PAINTER);
            } catch (BadLocationException ex) {
                // Cannot happen with the offsets cut back to the text.
            }
            // Messages are joined with "; " between them and no leading separator.
            tip.append(tip.length() == 0 ? "" : "; ").append(error.errorMessage);
        }
        field.setToolTipText(tip.toString());
    }

    public void insertUpdate(DocumentEvent e) {
        validationTimer.restart();
    }

    public void removeUpdate(DocumentEvent e) {
        validationTimer.restart();
    }

    public void changedUpdate(DocumentEvent e) {
    }
}

/*
 * Provides a scrollable plain-text editor with an optional title header, row:column tooltips and
 * undo support. Each character can be coloured from a per-character byte map. Document edits and
 * typed keys push the editor onto a shared static queue. A single low-priority daemon thread
 * drains that queue every 100 ms, rebuilds each queued editor's map through applyTextAttributes
 * and repaints the visible ones. The custom PlainView reads colorMap at paint time, and
 * highlightLine overwrites one line's entries with the highlight tag until clearHighlight rebuilds
 * the map from scratch.
 */
package com.raldaro.adk.aardvark.ui.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.CharArrayWriter;
import java.io.Reader;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.ToolTipManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.PlainView;
import javax.swing.text.Segment;
import javax.swing.text.Utilities;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.undo.UndoManager;

public class SyntaxHighlightingEditor extends JScrollPane implements DocumentListener, KeyListener {

    // number of spaces a tab character will expand to
    private static final int TAB_WIDTH_IN_CHARS = 4;

    // pre-defined colours
    protected static final int HIGHLIGHTED_COLOUR = -1;
    /**
     * Tag that the map is reset to before setTextColours runs; getTaggedColour paints it, like any
     * tag other than -1, in black.
     */
    protected static final int DEFAULT_COLOUR = 0;
    /**
     * One thread is shared by every instance, because it is created once in the static
     * initializer.
     */
    private static final Thread paintThread;

    /**
     * Shared by every editor; one editor may be queued many times between polls, and the paint
     * thread collapses the duplicates.
     */
    protected static final BlockingQueue<SyntaxHighlightingEditor> paintQueue = new LinkedBlockingQueue<SyntaxHighlightingEditor>();

    /**
     * One tag per byte of the document text, built by applyTextAttributes; while null, the view
     * draws all text in the component's foreground colour.
     */
    protected byte[] colorMap;
    /**
     * Set by insert and remove events, but not by attribute changes; callers reset it with
     * clearDocumentChanged, for example after saving.
     */
    protected boolean documentChanged = false;
    /**
     * Tells clearHighlight whether the map must be rebuilt to drop the red line.
     */
    protected boolean hasHighlight = false;
    protected String title = null;

    protected UndoManager undoManager;
    protected JLabel header;
    protected JEditorPane editor;

    public JEditorPane getEditor() {
        return editor;
    }


    static {
        // The loop never ends; it exits only with the JVM, since the thread is a daemon.
        paintThread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(100);
                    } catch (Exception ex) {
                    }
                    SyntaxHighlightingEditor syntaxHighlightingEditor = paintQueue.poll();
                    if (syntaxHighlightingEditor == null) {
                        continue;
                    }
                    // Draining the queue into a set means an editor queued by both a key event and
                    // a document event is re-highlighted once per pass.
                    Set<SyntaxHighlightingEditor> editorSet = new HashSet<SyntaxHighlightingEditor>();
                    do {
                        editorSet.add(syntaxHighlightingEditor);
                        syntaxHighlightingEditor = paintQueue.poll();
                    } while (syntaxHighlightingEditor != null);

                    for (SyntaxHighlightingEditor editorToPaint : editorSet) {
                        try {
                            editorToPaint.applyTextAttributes();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                        // The map is rebuilt even for hidden editors; only the repaint is skipped.
                        if (editorToPaint.isVisible()) {
                            editorToPaint.repaint();
                        }
                    }
                }
            }
        });
        paintThread.setDaemon(true);
        paintThread.setPriority(Thread.MIN_PRIORITY);
        paintThread.start();
    }

    /**
     * non-syntax highlighting colour map constructor
     */
    public SyntaxHighlightingEditor() {
        // colorMap only set by highlighter
        header = new JLabel() {
            // Pins the title header at 16 pixels tall, whatever the label's font would ask for.
            public Dimension getPreferredSize() {
                Dimension dim = super.getPreferredSize();
                return new Dimension(dim.width, 16);
            }
        };

        editor = new JEditorPane() {
            // Returning false stops lines from wrapping to the viewport; long lines scroll
            // horizontally, using the width that the view computes in calcWidth.
            public boolean getScrollableTracksViewportWidth() {
                return false;
            }

            // Maps the mouse point to a document offset and reports it 1-based, so the first
            // character of the third line shows "3:1".
            public String getToolTipText(MouseEvent e) {
                int pos = editor.viewToModel(new Point(e.getX(), e.getY()));
                int row = editor.getDocument().getDefaultRootElement().getElementIndex(pos);
                int col = pos - editor.getDocument().getDefaultRootElement().getElement(row).getStartOffset();
                return (row + 1) + ":" + (col + 1);
            }
        };

        getViewport().setBackground(Color.white);
        header.setBorder(BorderFactory.createEtchedBorder());
        header.setHorizontalAlignment(SwingConstants.CENTER);
        editor.setEditorKit(new DefaultEditorKit() {
            ViewFactory viewFactory = new ViewFactory() {
                public View create(Element elt) {
                    return new PlainView(elt) {

                        // Computed lazily on first use, because the font metrics are only known
                        // once the view paints.
                        protected int tabWidthInPoints = -1;
                        protected int width = 10;

                        protected int drawUnselectedText(Graphics g, int x, int y, int p0, int p1) throws BadLocationException {
                            return drawAnyText(g, x, y, p0, p1);
                        }

                        // Tab stops fall every four 'm' widths: if 'm' is 7 points wide, a tab
                        // starting at x=30 jumps to floor(30/28)+1 = 2 stops, so it ends at 56.
                        public float nextTabStop(float x, int tabOffset) {
                            if (tabWidthInPoints < 0) {
                                tabWidthInPoints = TAB_WIDTH_IN_CHARS * metrics.charWidth('m');
                            }
                            double tabs = Math.floor(x / tabWidthInPoints);
                            return (float) ((tabs + 1) * tabWidthInPoints);
                        }

                        // Splits the span into runs of equal tags and draws each run in one call,
                        // so [0,0,-1,-1,0] over offsets 0-5 draws 0-2 black, 2-4 red and 4-5
                        // black; x moves forward across runs.
                        protected int drawAnyText(Graphics g, int startX, int y, int p0, int endPos) throws BadLocationException {
                            int p1 = endPos;
                            int x = startX;
                            Document doc = getDocument();

                            if (colorMap == null) {
                                g.setColor(SyntaxHighlightingEditor.this.getForeground());
                                doc.getText(p0, p1 - p0, getLineBuffer());
                                x = Utilities.drawTabbedText(getLineBuffer(), x, y, g, this, p0);
                            } else {
                                // Drawing stops at the end of the map, so text past
                                // colorMap.length is not drawn until the map is rebuilt.
                                if (p0 >= colorMap.length) {
                                    return x;
                                }
                                if (p1 > colorMap.length) {
                                    p1 = colorMap.length;
                                }
                                int pos = p0;
                                int firstPos = pos;
                                for (; pos < p1; pos++) {
                                    if (colorMap[pos] != colorMap[firstPos]) {
                                        g.setColor(getTaggedColour(colorMap[firstPos]));
                                        doc.getText(firstPos, pos - firstPos, getLineBuffer());
                                        x = Utilities.drawTabbedText(getLineBuffer(), x, y, g, this, firstPos);
                                        firstPos = pos;
                                    }
                                }
                                // Draws the final run, which the loop leaves pending because there
                                // is no tag change after it.
                                g.setColor(getTaggedColour(colorMap[firstPos]));
                                doc.getText(firstPos, pos - firstPos, getLineBuffer());
                                x = Utilities.drawTabbedText(getLineBuffer(), x, y, g, this, firstPos);
                            }
                            return x;
                        }

                        // adjusts view dimensions on edits
                        public void insertUpdate(DocumentEvent changes, Shape a, ViewFactory f) {
                            super.insertUpdate(changes, a, f);
                            calcWidth();
                        }

                        public void removeUpdate(DocumentEvent changes, Shape a, ViewFactory f) {
                            super.removeUpdate(changes, a, f);
                            calcWidth();
                        }

                        // recalculate the preferred width from the widest line
                        protected void calcWidth() {
                            Element lines = getElement();
                            // Resets the width to a 10-point minimum, so that deleting the widest
                            // line lets the preferred width shrink.
                            width = 10;
                            for (int i = 0; i < lines.getElementCount(); i++) {
                                Element line = lines.getElement(i);
                                int w = getLineWidth(line);
                                if (w > width)
                                    width = w;
                            }
                        }

                        // Measures the whole line, including its newline, from x=0, using the same
                        // tab rules that nextTabStop applies.
                        protected int getLineWidth(Element line) {
                            int w;
                            int p0 = line.getStartOffset();
                            int p1 = line.getEndOffset();
                            Segment lineBuffer = new Segment();
                            try {
                                line.getDocument().getText(p0, p1 - p0, lineBuffer);
                                w = Utilities.getTabbedTextWidth(lineBuffer, metrics, 0, this, p0);
                            } catch (BadLocationException ble) {
                                w = 0;
                            }
                            return w;
                        }

                        // Only the horizontal span is replaced; height still comes from
                        // PlainView's line count.
                        public float getPreferredSpan(int axis) {
                            switch (axis) {
                                case View.X_AXIS:
                                    return width;
                                default:
                                    return super.getPreferredSpan(axis);
                            }
                        }

                    };
                }
            };


            public ViewFactory getViewFactory() {
                return viewFactory;
            }

            /**
             * Insert content from the given stream.
             */

            public void read(Reader in, Document doc, int pos) {
                // The whole stream is buffered first, so line endings can be normalised across the
                // full text before one insertString call.
                CharArrayWriter writer = new CharArrayWriter(4096);
                // The end-of-line property is recorded only when loading into an empty document; a
                // "\r\n" found first keeps it from being overwritten by "\r".
                boolean wasEmpty = doc.getLength() == 0;
                try {
                    int ch;
                    while ((ch = in.read()) >= 0) {
                        writer.write(ch);
                    }
                    String str = writer.toString();
                    // Handles CRLF before lone CR; otherwise each "\r\n" would turn into two
                    // newlines.
                    if (str.indexOf("\r\n") >= 0) {
                        str = str.replace("\r\n", "\n");
                        if (wasEmpty) {
                            doc.putProperty("__EndOfLine__", "\r\n");
                            wasEmpty = false;
                        }
                    }
                    // Any carriage returns still left here stand alone and become single newlines.
                    if (str.indexOf((int) '\r') >= 0) {
                        str = str.replace('\r', '\n');
                        if (wasEmpty) {
                            doc.putProperty("__EndOfLine__", "\r");
                            wasEmpty = false;
                        }
                    }
                    if (wasEmpty) {
                        doc.putProperty("__EndOfLine__", "\n");
                    }
                    doc.insertString(pos, str, null);
                } catch (Exception ex) {
                }
            }

        });
        editor.setContentType("text/plain");
        editor.setFont(UIConstants.MONOSPACED_FONT);
        editor.addKeyListener(this);
        setViewportView(editor);
        // Clicking empty viewport space below the text still gives the editor focus.
        getViewport().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                editor.requestFocus();
            }
        });
        ToolTipManager.sharedInstance().registerComponent(editor);
        // The returned manager is kept so that setText can clear the history; loading new text
        // should not be undoable.
        undoManager = TextEnhancements.enableUndoSupport(editor);
        TextEnhancements.addToolsPopupMenu(editor);
    }


    public void setText(String s) {
        if (editor.getDocument() != null) {
            // Detaches this listener so that loading text neither marks the document changed nor
            // queues a repaint; it is attached again at the end, possibly to a new document.
            editor.getDocument().removeDocumentListener(this);
        }
        // Strips carriage returns, so CRLF input becomes LF and lone CRs are dropped.
        editor.setText(s.replace("\r", ""));
        undoManager.discardAllEdits();
        try {
            applyTextAttributes();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        editor.getDocument().addDocumentListener(this);
    }


    public String getText() {
        return editor.getText();
    }

    // -- DocumentListener methods --------------------------------------------------------

    public boolean hasDocumentChanged() {
        return documentChanged;
    }

    public void clearDocumentChanged() {
        documentChanged = false;
    }

    public void setDocumentChanged() {
        documentChanged = true;
    }


    // queue this editor for re-highlighting on the paint thread
    protected void notifyPaint() {
        // LinkedBlockingQueue is unbounded, so add does not block the calling event thread.
        paintQueue.add(this);
    }

    public void insertUpdate(DocumentEvent evt) {
        documentChanged = true;
        notifyPaint();
    }

    public void removeUpdate(DocumentEvent evt) {
        documentChanged = true;
        notifyPaint();
    }

    /**
     * Attribute changes trigger a re-highlight but are not counted as edits.
     */
    public void changedUpdate(DocumentEvent evt) {
        notifyPaint();
    }


    // -- KeyListener methods -------------------------------------------------------------

    public void keyPressed(KeyEvent evt) {
    }

    public void keyReleased(KeyEvent evt) {
    }

    public void keyTyped(KeyEvent evt) {
        // Typed keys queue a repaint as well as the document events, and the paint thread merges
        // these duplicates.
        notifyPaint();
    }


    // -- Syntax Highlighting -------------------------------------------------------------

    // return the colour corresponding to the specified colour type/tag.

    protected Color getTaggedColour(byte colourTag) {
        // Only the highlight tag has its own colour here; every other tag, including
        // DEFAULT_COLOUR, draws black.
        if (colourTag == -1) { // HIGHLIGHTED
            return Color.red;
        } else {
            return Color.black;
        }
    }

    public void applyTextAttributes() throws Exception {

        // entry point for syntax highlighting: rebuilds the colour map
        // for the whole document text

        Document doc = editor.getDocument();
        // The map is indexed by the bytes of the text in the platform's default charset, and
        // drawAnyText reads it by document offset.
        byte[] bytes = doc.getText(0, doc.getLength()).getBytes();

        // setup the colour map
        if (colorMap == null || bytes.length > colorMap.length) {
            // Over-allocates by 20% so that small insertions reuse the array: 100 bytes gives 120
            // entries, and the text may grow to 120 bytes before the array is reallocated.
            colorMap = new byte[(int) (bytes.length * 1.2f)];
        } else {
            // Only the first bytes.length entries are reset; the tail beyond the text keeps its
            // old tags.
            for (int i = 0; i < bytes.length; i++) {
                colorMap[i] = DEFAULT_COLOUR;
            }
        }

        // highlight syntax on the map.
        setTextColours(bytes);
    }

    /**
     * Hook for filling colorMap from the text bytes; it is empty here, so every entry stays
     * DEFAULT_COLOUR.
     */
    protected void setTextColours(byte[] textData) {

    }


    // -- Highlight methods -------------------------------------------------------------

    /**
     * highlight the specified line and scroll to show it.
     */
    public void highlightLine(int lineNumber) {
        int line = lineNumber;

        boolean nored = false;
        if (line == 0) {
            line = 1;
            nored = true;
        }

        Element root = editor.getDocument().getDefaultRootElement();
        Element lineElem = root.getElement(line - 1);
        editor.setCaretPosition(lineElem.getStartOffset());

        int errorLineStart = lineElem.getStartOffset();
        int errorLineEnd = lineElem.getEndOffset();

        hasHighlight = true;
        // highlight this line only
        if (!nored) {
            // Overwrites this line's tags with the highlight tag, including its newline, limited
            // to the map's length; the next applyTextAttributes run resets them.
            for (int i = errorLineStart; i < errorLineEnd && i < colorMap.length; i++) {
                colorMap[i] = HIGHLIGHTED_COLOUR;
            }
            repaint();
        }
        // try and centre in the view port
        try {
            // Widens the caret rectangle to the viewport height and lifts it by about half a view:
            // with a 400-pixel view, y moves up by (400-18)/2 = 191, so the caret line lands near
            // the middle.
            Rectangle rect = editor.modelToView(editor.getCaretPosition());
            int viewHeight = getViewport().getExtentSize().height;
            rect.height = viewHeight;
            rect.y -= (viewHeight - 18) / 2;
            if (rect.y < 0)
                rect.y = 0;
            editor.scrollRectToVisible(rect);
        } catch (Exception ex) {
        }
    }

    /**
     * clear out the highlighted error
     */
    public void clearHighlight() {
        if (hasHighlight) {
            hasHighlight = false;
            try {
                // Rebuilding the map is what clears the red tags; failures are ignored and the
                // display is repainted anyway.
                applyTextAttributes();
            } catch (Exception ex) {
            }
            repaint();
        }
    }


    /**
     * is there any highlight set?
     */
    public boolean hasAnyHighlight() {
        return hasHighlight;
    }

    public String getSelectedText() throws BadLocationException {
        // Selection offsets come from the editor, and the length is end minus start, so it is
        // empty when nothing is selected.
        return editor.getText(editor.getSelectionStart(), editor.getSelectionEnd() - editor.getSelectionStart());
    }

    public boolean hasSelectedText() {
        return editor.getSelectionStart() != editor.getSelectionEnd();
    }

    public void replaceSelection(String text) {
        editor.replaceSelection(text);
    }


    public void setEditable(boolean b) {
        editor.setEditable(b);
    }

    public void setTitle(String text) {
        title = text;
        // A null title removes the header row entirely instead of showing an empty label.
        if (title != null) {
            header.setText(title);
            setColumnHeaderView(header);
        } else {
            setColumnHeaderView(null);
        }
    }

    public String getTitle() {
        return title;
    }


}

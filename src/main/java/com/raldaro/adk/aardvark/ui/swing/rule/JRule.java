package com.raldaro.adk.aardvark.ui.swing.rule;

import com.raldaro.adk.configuration.component.schedule.ScheduleConfiguration;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.LayoutFocusTraversalPolicy;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A component that displays a rule with dynamic elements. Each such dynamic
 * element is represented by a HyperCharacter, which may be modified by clicking
 * on it.
 *
 * Modification instructions follow the general ADK style. If a string
 * "=+semails" should be edited, it can be set by calling jr = new JRule();
 * jr.setHyperRule("=+&semails:(Mail Alert)&:all items");
 *
 */
@SuppressWarnings("serial")
public class JRule extends JComponent implements ComponentListener, MouseListener, MouseMotionListener, FocusListener, KeyListener {

    protected class ActivateAction extends AbstractAction {
        @Override
        public void actionPerformed(final ActionEvent e) {
            // focussedRule is -1 until an element has been focussed, hence the range check. Any
            // open editor is closed and committed before the new one opens.
            if (hasFocus() && focussedRule >= 0 && focussedRule < valueCount) {
                hideCurrentEditor();
                currentEditor = focussedRule;
                editors[currentEditor].addHEFocusListener(JRule.this);
                editors[currentEditor].setValue(values[currentEditor]);
                editors[currentEditor].showEditor(JRule.this, editRect[currentEditor]);
                repaint();
            }
        }
    }

    /**
     * Show entry if not empty
     */
    protected final static String OPTION_SHOW = "shown";
    /**
     * Hide element if not empty.
     */
    protected final static String OPTION_HIDE = "hidden";

    public final static Color UNSELECTED_HYPERCOLOR = Color.blue;
    public final static Color SELECTED_HYPERCOLOR = new Color(150, 150, 255);
    protected Color hyperColor = UNSELECTED_HYPERCOLOR;

    /**
     * How many values have been specified?
     */
    protected int valueCount;

    /**
     * Value settings for each rule element
     */
    protected Object[] values;

    /**
     * Rule editor elements
     */
    protected HyperEditor editors[];
    /**
     * The editor that is currently shown (-1, if none)
     */
    protected int currentEditor = -1;

    /**
     * The hyperelement that is focussed right now. If the rule has an element,
     * attribute or section focus, this is focussed by default.
     */
    protected int focussedRule = -1;

    /**
     * The persistent display text. First within the rule, then after the first
     * value, then between the second and third, etc.
     */
    protected String[] displayText;

    /**
     * Clickable rectangle for each text
     */
    protected Rectangle[] editRect;

    /**
     * Optional information regarding showing of elements
     */
    protected String[] optionalDisplay;
    /**
     * Are optional elements determined to be shown?
     */
    protected boolean[] shouldDisplay;

    /**
     * List of change listeners
     */
    protected List<ChangeListener> listeners = new CopyOnWriteArrayList<ChangeListener>();

    protected boolean editable = true;

    /**
     * Construct a new JRule with nothing special
     *
     */
    public JRule() {
        super();
        addComponentListener(this);
        addMouseMotionListener(this);
        addMouseListener(this);
        addKeyListener(this);
        addFocusListener(this);
        setFocusable(true);

        // Register key shortcuts
        final String SELECT = "ActivateItem";
        // The keystrokes fire on key release (the true argument), activating the focussed
        // element's editor.
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), SELECT);
        getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0, true), SELECT);
        getActionMap().put(SELECT, keyActivation);
    }

    /**
     * Field initializers run before the constructor body, so this is already set when the
     * constructor puts it in the action map.
     */
    protected ActivateAction keyActivation = new ActivateAction();

    /**
     * Calculate how many rules elements are in the string. For backwards
     * compatibility, this ignores ampersand protected '%'.
     *
     * @param s
     *            the string
     * @return the number of entries in the string
     */
    protected static int countDynamicEntries(final String s) {
        // Counts closed pairs of '%', skipping any '%' directly preceded by '&'. For "a%x%b&%c%d"
        // the escaped '%' is ignored and the unpaired final '%' opens a pair that never closes, so
        // the count is 1. setHyperRule sizes every array from this, so both must treat '&' and '%'
        // the same way.
        int dynCount = 0;
        boolean inDyn = false;
        boolean lastAP = false;
        for (int i = 0; i < s.length(); i++)
            switch (s.charAt(i)) {
                case '%':
                    if (!lastAP)
                        if (inDyn) {
                            dynCount++;
                            inDyn = false;
                        } else
                            inDyn = true;
                    lastAP = false;
                    break;
                case '&':
                    lastAP = true;
                    break;
                default:
                    lastAP = false;
            }
        return dynCount;
    }

    /**
     * Set the string specifying the contents of the rule element.
     *
     * @param rule
     *            the rule string containing all editors
     */
    public void setHyperRule(final String rule) {
        valueCount = countDynamicEntries(rule);
        values = new Object[valueCount];
        editors = new HyperEditor[valueCount];
        displayText = new String[valueCount + 1];
        editRect = new Rectangle[valueCount];
        optionalDisplay = new String[valueCount];
        shouldDisplay = new boolean[valueCount];

        for (int i = 0; i < displayText.length; i++)
            displayText[i] = "";

        int pos = 0;
        String hyperChar = "";
        boolean inText = true;
        boolean lastAP = false;

        // Splits the rule into the text before, between and after the '%' pairs. For "Send %mail%
        // to &%all" displayText becomes {"Send ", " to %all"} and one editor is built from "mail".
        // A '&' before any other character is kept literally.
        for (int i = 0; i < rule.length(); i++) {
            switch (rule.charAt(i)) {
                case '%':
                    if (lastAP) {
                        if (inText)
                            displayText[pos] += '%';
                        else
                            hyperChar += '%';
                        lastAP = false;
                    } else if (inText) {
                        inText = false;
                        hyperChar = "";
                    } else {
                        editors[pos] = HyperCharManager.getEditor(hyperChar);
                        editors[pos].setValue(editors[pos].getDefaultValue());
                        values[pos] = editors[pos].getDefaultValue();
                        optionalDisplay[pos] = HyperCharManager.getOptionalDisplayString(hyperChar);

                        hyperChar = "";
                        inText = true;
                        // Only a closing '%' advances pos, so an unclosed trailing segment
                        // collects into hyperChar and is then dropped, matching the count above.
                        pos++;
                    }
                    break;

                case '&':
                    lastAP = true;
                    break;

                default:
                    if (lastAP) {
                        if (inText)
                            displayText[pos] += '&';
                        else
                            hyperChar += '&';
                        lastAP = false;
                    }
                    if (inText)
                        displayText[pos] += rule.charAt(i);
                    else
                        hyperChar += rule.charAt(i);
                    break;
            }
        }

        // A '&' at the very end of the text has no following character to flush it, so it is
        // appended here.
        if (lastAP && inText)
            displayText[pos] += '&';

        // Visibility must be computed before bounds, because calculateBounds reads shouldDisplay.
        // Bounds need font metrics, so they are only computed when a parent exists; otherwise
        // addNotify does it.
        calculateDisplay();

        if (getParent() != null)
            calculateBounds();
    }

    /**
     * Share the hyper rule data from one JRule with another one without
     * allocating an extra structure.
     *
     * @param shared
     *            the source rule
     */
    public void shareHyperRule(final JRule shared) {
        // Editors and displayText become the same arrays as in the source rule, so
        // setDisplayString on either rule affects both. Values, optional display strings and
        // visibility are copied per rule. editRect starts empty and is filled by calculateBounds.
        this.valueCount = shared.valueCount;
        values = new Object[valueCount];
        System.arraycopy(shared.values, 0, values, 0, valueCount);
        editors = shared.editors;
        displayText = shared.displayText;
        editRect = new Rectangle[valueCount];
        optionalDisplay = new String[valueCount];
        System.arraycopy(shared.optionalDisplay, 0, optionalDisplay, 0, valueCount);

        shouldDisplay = new boolean[valueCount];
        System.arraycopy(shared.shouldDisplay, 0, shouldDisplay, 0, valueCount);
        preferredWidth = shared.preferredWidth;
        if (getParent() != null)
            calculateBounds();
    }

    /**
     * Keep a cached preferred width so the size is retrieved quickly. This
     * cache is updated whenever calculateBounds is called.
     */
    protected int preferredWidth = 0;

    /**
     * Get the preferred size of this component - it has just the width needed to
     * accomodate all elements.
     */
    @Override
    public Dimension getPreferredSize() {
        // Only the width adapts to the content; the height is fixed at 25.
        return new Dimension(preferredWidth, 25);
    }

    /**
     * Get the underlying editor. This may occasionally be useful if custom
     * editors are used.
     *
     * @param pos
     *            the position, 0..ValueCount
     * @return the editor
     */
    public HyperEditor getEditor(final int pos) {
        if (pos >= valueCount || pos < 0)
            throw new IllegalArgumentException("Valid range: 0 - " + valueCount);
        return editors[pos];
    }

    /**
     * Get the current displayed string for the given position. Position 0
     * represents the first element, whereas position ValueCount denotes the
     * last element (ranging until the right insets).
     *
     * @param pos
     *            the position, 0..ValueCount
     * @return the element
     */
    public String getDisplayString(final int pos) {
        if (pos >= displayText.length || pos < 0)
            throw new IllegalArgumentException("Valid range: 0 - " + (displayText.length - 1));

        return displayText[pos];
    }

    /**
     * Return the number of display elements within this rule.
     */
    public int getDisplayStringCount() {
        return displayText.length;
    }

    /**
     * Set the current displayed string for the given position.
     *
     * @param pos
     *            the position, 0..ValueCount
     * @param s
     *            the new string
     */
    public void setDisplayString(final int pos, final String s) {
        if (pos >= displayText.length || pos < 0)
            throw new IllegalArgumentException("Valid range: 0 - " + (displayText.length - 1));

        displayText[pos] = s;
        calculateDisplay();
        calculateBounds();
        repaint();
    }

    /**
     * Set the color for the text elements
     *
     * @param cc
     *            the color
     */

    public void setHyperColor(final Color cc) {
        hyperColor = cc;
    }

    /**
     * Return the color used for the text elements
     *
     * @return the color used or default color if none has been set
     */
    public Color getHyperColor() {
        return hyperColor;
    }

    /** Set whether or not the rule is selected */
    public void setSelected(final boolean selected) {
        // Only the hyper colour changes; the next repaint shows it.
        setHyperColor(selected ? SELECTED_HYPERCOLOR : UNSELECTED_HYPERCOLOR);
    }

    /** Set whether or not the rule is editable */
    public void setEditable(final boolean b) {
        editable = b;
        keyActivation.setEnabled(b);
        setRequestFocusEnabled(b);
        setFocusable(b);
        repaint();
    }

    /** Return true if the rule is editable */
    public boolean isEditable() {
        return editable;
    }

    /** A rule only has a focus if it's editable. */
    @Override
    public boolean isFocusable() {
        return editable;
    }

    /**
     * Return the number of variables in the rule
     */
    public int getValueCount() {
        return valueCount;
    }

    /**
     * Returns the array of values held in the rule.
     */
    public Object[] getValues() {
        // This is the internal array itself; writing into it skips the display and bounds
        // recalculation.
        return values;
    }

    /**
     * Return the value at pos
     *
     * @param pos
     *            from 0 to ValueCount-1
     * @return the new value for this position
     */
    public <T> T getValue(final int pos) {
        if (pos >= valueCount || pos < 0)
            throw new IllegalArgumentException("Valid range: 0 - " + (valueCount - 1));
        // The cast is unchecked, so a mismatched T fails only where the caller uses the result.
        return (T) values[pos];
    }

    /**
     * Return the value at pos as an integer. Throws IllegalArgument if the pos
     * is out of range or if the value at the position is not an Integer.
     *
     * @param pos
     *            from 0 to ValueCount-1
     * @return the new value for this position
     */
    public int getIntValue(final int pos) {
        if (pos >= valueCount || pos < 0)
            throw new IllegalArgumentException("Valid range: 0 - " + (valueCount - 1));
        if (!(values[pos] instanceof Integer))
            throw new IllegalArgumentException("Value " + pos + " is not integer-type");
        return ((Integer) values[pos]).intValue();
    }

    /**
     * Return the value at pos as a schedule configuration. Throws
     * IllegalArgument if the pos is out of range or if the value at the
     * position is not a ScheduleConfiguration.
     *
     * @param pos
     *            from 0 to ValueCount-1
     * @return the new value for this position
     */
    public ScheduleConfiguration getSchedule(final int pos) {
        if (pos >= valueCount || pos < 0)
            throw new IllegalArgumentException("Valid range: 0 - " + (valueCount - 1));
        if (!(values[pos] instanceof ScheduleConfiguration))
            throw new IllegalArgumentException("Value " + pos + " is not integer-type");
        return (ScheduleConfiguration) values[pos];
    }

    /**
     * Return the value at pos as a string.
     *
     * @param pos
     *            from 0 to ValueCount-1
     * @return the string value at this position
     */
    public String getStringValue(final int pos) {
        if (pos >= valueCount || pos < 0)
            throw new IllegalArgumentException("Valid range: 0 - " + (valueCount - 1));
        // The value at pos must not be null.
        return values[pos].toString();
    }

    /**
     * Set all values at once
     *
     * @param vals
     *            the values to be set. It is assumed that an integer-type value
     *            is an Integer object.
     */
    public void setValues(final Object[] vals) {
        if (vals.length != valueCount)
            throw new IllegalArgumentException("Invalid number of parameters");

        for (int i = 0; i < valueCount; i++)
            values[i] = vals[i];

        calculateDisplay();
        if (getParent() != null)
            calculateBounds();
    }

    /**
     * Set the value at pos
     *
     * @param pos
     *            from 0 to ValueCount-1
     * @param val
     *            the new value for this position
     */
    public void setValue(final int pos, final Object val) {
        if (pos >= valueCount || pos < 0)
            throw new IllegalArgumentException("Valid range: 0 - " + valueCount);
        // Programmatic value changes recalculate layout but do not notify change listeners; only
        // committing an editor does.
        values[pos] = val;
        calculateDisplay();
        if (getParent() != null)
            calculateBounds();
    }

    /**
     * Set the displayed values in this rule. The rule will never be set to a
     * hidden value.
     *
     * @param vals
     *            the values to set. It is assumed that integer-type values
     *            contain an Integer object. It is verified that vals has at
     *            least as many entries as are visible.
     */
    public void setVisibleValues(final Object[] vals) {
        // Values are assigned in order to the positions that are currently visible, judged by the
        // values held before this call. For example, with three elements where element 1 is
        // hidden, a two-entry array goes to positions 0 and 2. The array length must match the
        // visible count exactly.
        if (vals.length > valueCount || vals.length <= 0)
            throw new IllegalArgumentException("Invalid number of parameters");
        int idx = 0;

        for (int i = 0; i < valueCount; i++)
            if (testOptionalDisplay(i)) {
                // this is a visible value: set it
                if (idx >= vals.length)
                    throw new IllegalArgumentException("There are more visible editors than passed in values");
                values[i] = vals[idx];
                idx++;
            }

        if (idx != vals.length)
            throw new IllegalArgumentException("More values were set than visible editors");

        // set values
        calculateDisplay();
        if (getParent() != null)
            calculateBounds();
    }

    /**
     * Get all values at once.
     *
     * Only items that are showing are included.
     *
     * @return vals all values
     */
    public Object[] getVisibleValues() {

        // Uses the shouldDisplay cache from the last calculateDisplay, not a fresh test.
        List<Object> ret = new ArrayList<Object>(valueCount);
        for (int i = 0; i < valueCount; i++) {
            if (shouldDisplay[i])
                ret.add(values[i]);
        }
        Object[] arr = new Object[ret.size()];
        ret.toArray(arr);
        return arr;
    }

    @Override
    public void setFont(final Font f) {
        // The font is set before measuring, so the bounds use the new metrics.
        super.setFont(f);
        calculateBounds();
        repaint();
    }

    // ******************************************************************************
    //
    // Event handlers
    //
    // ******************************************************************************
    @Override
    public void keyPressed(final KeyEvent e) {
        forwardKeyEvent(e);
    }

    @Override
    public void keyTyped(final KeyEvent e) {
        forwardKeyEvent(e);
    }

    @Override
    public void keyReleased(final KeyEvent e) {
        forwardKeyEvent(e);
    }

    protected void forwardKeyEvent(final KeyEvent e) {
        // Editors that accept typed keys can open straight from a keystroke and show that key as
        // their first input.
        if (hasFocus() && focussedRule >= 0 && focussedRule < valueCount)
            if (editors[focussedRule] instanceof KeyAcceptingHyperEditor)
                if (((KeyAcceptingHyperEditor) editors[focussedRule]).acceptKeyPress(e)) {
                    hideCurrentEditor();
                    currentEditor = focussedRule;
                    editors[currentEditor].addHEFocusListener(this);
                    editors[currentEditor].setValue(values[currentEditor]);
                    ((KeyAcceptingHyperEditor) editors[currentEditor]).displayKeyPressValue(e);
                    editors[currentEditor].showEditor(this, editRect[currentEditor]);
                    repaint();
                }
    }

    @Override
    public void componentHidden(final ComponentEvent e) {}

    @Override
    public void componentShown(final ComponentEvent e) {}

    @Override
    public void componentMoved(final ComponentEvent e) {}

    @Override
    public void componentResized(final ComponentEvent e) {
        calculateBounds();
    }

    @Override
    public void mouseExited(final MouseEvent e) {}

    @Override
    public void mousePressed(final MouseEvent e) {}

    @Override
    public void mouseReleased(final MouseEvent e) {}

    @Override
    public void mouseClicked(final MouseEvent e) {
        // A click inside an element's box opens its editor and focuses it. A click elsewhere
        // closes any open editor and, if nothing is focussed yet, focuses the first visible
        // element.
        if (!editable)
            return;
        for (int i = 0; i < valueCount; i++) {
            if (editRect[i].contains(e.getX(), e.getY())) {
                requestFocus();
                hideCurrentEditor();
                currentEditor = i;
                focussedRule = i;
                editors[currentEditor].addHEFocusListener(this);
                editors[currentEditor].setValue(values[currentEditor]);
                editors[currentEditor].showEditor(this, editRect[i]);
                repaint();
                return;
            }
        }
        hideCurrentEditor();
        if (focussedRule < 0)
            for (int i = 0; i < valueCount; i++)
                if (testOptionalDisplay(i)) {
                    focussedRule = i;
                    break;
                }
        requestFocus();
    }

    @Override
    public void mouseEntered(final MouseEvent e) {
        checkMouseCursor(e.getX(), e.getY());
    }

    @Override
    public void mouseDragged(final MouseEvent e) {}

    @Override
    public void mouseMoved(final MouseEvent e) {
        checkMouseCursor(e.getX(), e.getY());
    }

    @Override
    public void focusGained(final FocusEvent e) {
        // Only this component's own focus events count here; editor focus events also arrive
        // through this listener.
        if (e.getSource() == this) {
            if (editable && focussedRule < 0)
                focussedRule = 0;
            repaint();
        }
    }

    @Override
    public void focusLost(final FocusEvent e) {
        // Temporary focus changes are ignored. A loss on this component only repaints to drop the
        // focus border. Losses reported by an editor, whose listener is registered as this
        // component, close that editor. A null event does the same and then pulls focus back here.
        if (e == null || !e.isTemporary()) {
            if (e != null && e.getSource() == this)
                repaint();
            else {
                hideCurrentEditor();
                if (e == null)
                    requestFocus();
            }
        }
    }

    @Override
    public void addNotify() {
        super.addNotify();

        // Initialize the rule display bounds once the component is attached.
        calculateBounds();
    }

    // ******************************************************************************
    //
    // Element focussing
    //
    // ******************************************************************************

    /**
     * Requests the next element in the rule to gain focus
     *
     * @return True if the focus was transferred.
     */
    public boolean focusNextItem() {
        // Only visible elements take focus. The result is false when none remain in that
        // direction, so the caller can move on to the next component.
        for (int i = focussedRule + 1; i < valueCount; i++)
            if (shouldDisplay[i]) {
                focussedRule = i;
                repaint();
                return true;
            }
        return false;
    }

    /**
     * Requests the previous element in the rule to gain focus
     *
     * @return True if the focus was transferred.
     */
    public boolean focusPreviousItem() {
        for (int i = focussedRule - 1; i >= 0; i--)
            if (shouldDisplay[i]) {
                focussedRule = i;
                repaint();
                return true;
            }
        return false;
    }

    /**
     * Set default focus to first rule
     *
     * @return True if the focus was transferred.
     */
    public boolean focusFirstItem() {
        for (int i = 0; i < valueCount; i++)
            if (shouldDisplay[i]) {
                focussedRule = i;
                repaint();
                return true;
            }
        return false;
    }

    /**
     * Set focus to last rule
     *
     * @return True if the focus was transferred.
     */
    public boolean focusLastItem() {
        for (int i = valueCount - 1; i >= 0; i--)
            if (shouldDisplay[i]) {
                focussedRule = i;
                repaint();
                return true;
            }
        return false;
    }

    /** Get a traversal policy that enables rule-based focus traversal. */
    public static FocusTraversalPolicy getRuleFriendlyFocusTraversalPolicy() {
        // Tab and shift-tab first move between visible elements inside a rule, and only leave the
        // component once its last or first element is passed. A rule entered from before starts at
        // its first element, and one entered from after starts at its last.
        return new LayoutFocusTraversalPolicy() {
            @Override
            public Component getComponentAfter(final Container focusCycleRoot, final Component aComponent) {
                if (aComponent instanceof JRule)
                    if (((JRule) aComponent).focusNextItem())
                        return aComponent;
                final Component ret = super.getComponentAfter(focusCycleRoot, aComponent);
                if (ret instanceof JRule)
                    ((JRule) ret).focusFirstItem();
                return ret;
            }

            @Override
            public Component getComponentBefore(final Container focusCycleRoot, final Component aComponent) {
                if (aComponent instanceof JRule)
                    if (((JRule) aComponent).focusPreviousItem())
                        return aComponent;
                final Component ret = super.getComponentBefore(focusCycleRoot, aComponent);
                if (ret instanceof JRule)
                    ((JRule) ret).focusLastItem();
                return ret;
            }

            @Override
            public Component getDefaultComponent(final Container focusCycleRoot) {
                final Component ret = super.getDefaultComponent(focusCycleRoot);
                if (ret instanceof JRule)
                    ((JRule) ret).focusFirstItem();
                return ret;
            }

            @Override
            public Component getFirstComponent(final Container focusCycleRoot) {
                final Component ret = super.getFirstComponent(focusCycleRoot);
                if (ret instanceof JRule)
                    ((JRule) ret).focusFirstItem();
                return ret;
            }

            @Override
            public Component getLastComponent(final Container focusCycleRoot) {
                final Component ret = super.getLastComponent(focusCycleRoot);
                if (ret instanceof JRule)
                    ((JRule) ret).focusLastItem();
                return ret;
            }
        };
    }

    /**
     * Add a change listener that gets notified whenever any rule elements
     * change.
     *
     * @param list
     *            the listener
     */
    public void addChangeListener(final ChangeListener list) {
        listeners.add(list);
    }

    /**
     * Remove a change listener from the list.
     */
    public void removeChangeListener(final ChangeListener list) {
        listeners.remove(list);
    }

    /**
     * Generate a stateChanged notification to all listeners
     */
    protected void fireChangeEvent() {
        final ChangeEvent evt = new ChangeEvent(this);
        // The copy-on-write list lets listeners add or remove themselves while being notified.
        for (final ChangeListener list : listeners)
            list.stateChanged(evt);
    }

    // ******************************************************************************
    //
    // Internal helper methods
    //
    // ******************************************************************************

    /**
     * Test whether to show an element with optional text. The syntax is simply
     * number":"string, where string is either the name of an editor, or the
     * special option "shown" or "hidden". Note that this is strictly different
     * from an editor who has a specific text (like "all items")
     *
     * If the string is a nested expression, encased in ()s, then special
     * processting of each passed in expression is done. An expression may use
     * either only |s or only +s. The nested ()s each must have the same format.
     *
     * @param pos
     *            the position
     * @return the value of the optional display text
     */
    protected boolean testOptionalDisplay(final int pos) {
        if (optionalDisplay[pos] == null)
            return true;
        if (optionalDisplay[pos].indexOf("(") == 0) {
            // With a leading "(", the text is a list of bracketed groups joined by "|" or "+".
            // Splitting on ")" gives tokens like "(0:shown+1:x" and "|(2:hidden", and each is cut
            // after its "(". For "(0:shown+1:x)|(2:hidden)" the groups are OR-ed, so the result is
            // true when either inner expression holds.
            boolean andMode = optionalDisplay[pos].indexOf(")|") > 0 ? false : true;
            final StringTokenizer tok = new StringTokenizer(optionalDisplay[pos], ")");
            while (tok.hasMoreElements()) {
                String text = tok.nextToken();
                text = text.substring(text.indexOf("(") + 1, text.length());
                final boolean test = testString(text);
                if (test && !andMode)
                    return true;
                if (andMode && !test)
                    return false;
            }
            return andMode;
        }
        return testString(optionalDisplay[pos]);
    }

    /**
     * Evaluates one "index:text" expression joined by "+" (all must hold) or "|" (any may hold).
     * The separator is "|" only if one appears after the first character. For example
     * "1:shown|2:hidden" is true when element 1 is shown or element 2 is hidden. An empty text has
     * no tokens and yields true.
     */
    protected boolean testString(final String text) {
        boolean andMode = true;
        String tChar = "+";
        if (text.indexOf('|') > 0) {
            andMode = false;
            tChar = "|";
        }
        final StringTokenizer tok = new StringTokenizer(text, tChar);
        while (tok.hasMoreElements()) {
            final String option = tok.nextToken();
            // Every option needs a ":" preceded by a parsable index that is in range for editors
            // and values. Otherwise parseInt, substring or the array access throws.
            final int ti = option.indexOf(":");
            final int idx = Integer.parseInt(option.substring(0, ti));
            final String editorText = option.substring(ti + 1);
            boolean test = false;
            // "shown" and "hidden" recurse into testOptionalDisplay for another position. Those
            // references must not lead back to the position being tested, or the recursion does
            // not end.
            if (editorText.equalsIgnoreCase(OPTION_SHOW))
                test = testOptionalDisplay(idx);
            else if (editorText.equalsIgnoreCase(OPTION_HIDE))
                test = !testOptionalDisplay(idx);
            else {
                // The editor is loaded with this rule's value first, because editor instances can
                // be shared between rules by shareHyperRule.
                editors[idx].setValue(values[idx]);
                test = editors[idx].testOptionString(editorText);
            }
            if (test && !andMode)
                return true;
            if (andMode && !test)
                return false;
        }
        return andMode;
    }

    /**
     * Hide the currently displayed editor, if any
     */
    protected void hideCurrentEditor() {
        // Closing an editor keeps keyboard focus on that element. A committed value may change
        // which other elements are visible, so display and bounds are recalculated. currentEditor
        // is reset before listeners are told, so they never see an open editor. A cancelled edit
        // leaves the value unchanged and fires nothing.
        if (currentEditor >= 0) {
            editors[currentEditor].hideEditor();
            editors[currentEditor].removeHEFocusListener(this);
            focussedRule = currentEditor;

            if (!editors[currentEditor].lastCancelled()) {
                values[currentEditor] = editors[currentEditor].getValue();
                calculateDisplay();
                calculateBounds();
                repaint();
                currentEditor = -1;
                fireChangeEvent();
            } else {
                repaint();
                currentEditor = -1;
            }
        }
    }

    /**
     * Show a hand cursor while the mouse is over an editable element
     */
    protected void checkMouseCursor(final int xp, final int yp) {
        if (!editable)
            return;
        for (int i = 0; i < valueCount; i++)
            if (editRect[i].contains(xp, yp)) {
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                return;
            }
        setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Calculate the optional display elements.
     */
    protected void calculateDisplay() {
        for (int i = 0; i < valueCount; i++) {
            shouldDisplay[i] = testOptionalDisplay(i);
        }
    }

    /**
     * Calculate the component bounds.
     */
    protected void calculateBounds() {
        final FontMetrics fm = getFontMetrics(getFont());
        int x = getInsets().left;

        // Lays elements out left to right from the left inset, text then editor. Hidden editors
        // get an empty rectangle at the origin, which contains no point, and add no width. With a
        // height of 25 and a font height of 15, the clickable box is at y 3 and 17 pixels high.
        for (int i = 0; i < valueCount + 1; i++) {
            x += stringWidth(fm, displayText[i]);

            if (i < valueCount) {
                // set the bounds for this editor
                editors[i].setValue(values[i]);

                int w;
                if (editors[i] instanceof RenderableHyperEditor)
                    w = ((RenderableHyperEditor) editors[i]).getRenderWidth(this);
                else
                    w = stringWidth(fm, editors[i].getDisplayValue());

                if (shouldDisplay[i]) {
                    editRect[i] = new Rectangle(x, (getSize().height - fm.getHeight()) / 2 - 2, w, fm.getHeight() + 2);
                    x += w;
                } else
                    editRect[i] = new Rectangle(0, 0, 0, 0);
            }
        }
        // This is the only place preferredWidth is updated, so getPreferredSize reflects the last
        // call here.
        preferredWidth = x + getInsets().right;
    }

    /**
     * Null or empty text measures as zero width instead of being passed to the font metrics.
     */
    private int stringWidth(final FontMetrics fontMetrics, final String string) {
        if (string == null || string.length() == 0)
            return 0;
        else
            return fontMetrics.stringWidth(string);
    }

    // Set dot size
    protected int dotSize = 1;

    /**
     * Draw a horizontal dotted line and return the offset
     *
     * @param g
     *            the graphics object
     * @param offset
     *            the offset (0 for start, blankspace otherwise)
     * @param pX1
     *            the start xpos
     * @param x2
     *            the end xpos
     * @param y
     *            the ypos
     * @return the offset
     */
    protected int drawHDotted(final Graphics g, final int offset, final int pX1, final int x2, final int y) {
        int x1 = pX1;
        if (offset <= 0)
            x1 += dotSize + offset;
        if (offset > 0) {
            g.drawLine(x1, y, x1 + offset, y);
            x1 = x1 + dotSize + offset;
        }
        // Draws dots of dotSize pixels with equal gaps. The return value is the phase that lets
        // the next side continue the pattern around a corner. With dotSize 1, x1 0, x2 10 and
        // offset 0, dots land on 1, 3, 5, 7 and 9, and 0 is returned.
        for (; x1 < x2; x1 += dotSize * 2)
            g.drawLine(x1, y, x1 + dotSize - 1 < x2 ? x1 + dotSize - 1 : x2, y);
        return x1 - x2 - dotSize;
    }

    /**
     * Draw a vertical dotted line and return the offset
     *
     * @param g
     *            the graphics object
     * @param offset
     *            the offset (0 for start, blankspace otherwise)
     * @param pY1
     *            the start ypos
     * @param y2
     *            the end ypos
     * @param x
     *            the xpos
     * @return the offset
     */
    protected int drawVDotted(final Graphics g, final int offset, final int pY1, final int y2, final int x) {
        int y1 = pY1;

        if (offset <= 0)
            y1 += dotSize + offset;

        if (offset > 0) {
            g.drawLine(x, y1, x, y1 + offset);
            y1 = y1 + dotSize + offset;
        }
        for (; y1 < y2; y1 += dotSize * 2)
            g.drawLine(x, y1, x, y1 + dotSize - 1 < y2 ? y1 + dotSize - 1 : y2);
        return y1 - y2 - dotSize;
    }

    /**
     * Convenience routine to paint the underline indicating an editable entry
     * for a given range.
     *
     * @param g
     *            the base graphics context
     * @param x
     *            the x position
     * @param y
     *            the y position
     * @param w
     *            the width to paint
     */
    public void paintUnderline(final Graphics g, final int x, final int y, final int w) {
        // Draws a long line from x+7 to the end, plus a small downward triangle marker under x to
        // x+4. The three pixels between them are left open.
        g.drawLine(x + 7, y, x + w - 1, y);
        g.drawLine(x, y, x + 4, y);
        g.drawLine(x + 1, y + 1, x + 3, y + 1);
        g.drawLine(x + 2, y + 2, x + 2, y + 2);
    }

    /**
     * Used to paint the border for an entire focussed rule field
     */
    public void paintFocusBorder(final Graphics g, final int left, final int top, final int right, final int bottom) {
        // The four sides are drawn so each side's returned phase feeds the side that meets it at a
        // corner.
        int off = drawHDotted(g, -dotSize, left, right, top);
        drawVDotted(g, off, top, bottom, right);
        off = drawVDotted(g, 0, top, bottom, left);
        drawHDotted(g, off, left, right, bottom);
    }

    @Override
    public void paintComponent(final Graphics g) {
        super.paintComponent(g);

        final int height = getSize().height - getInsets().top - getInsets().bottom;

        if (isOpaque()) {
            g.setColor(getBackground());
            g.fillRect(0, 0, getSize().width, getSize().height);
        }
        g.setFont(getFont());
        int x = getInsets().left;

        for (int i = 0; i < valueCount + 1; i++) {
            g.setColor(getForeground());

            String str = displayText[i];
            // The text baseline is centred vertically and lifted 2 pixels, the same offset
            // calculateBounds uses for the clickable boxes.
            g.drawString(str, x, getInsets().top + (height - g.getFontMetrics().getHeight()) / 2 + g.getFontMetrics().getAscent() - 2);

            x += stringWidth(g.getFontMetrics(), str);

            if (i < valueCount && shouldDisplay[i]) {
                editors[i].setValue(values[i]);

                if (editors[i] instanceof RenderableHyperEditor) {
                    ((RenderableHyperEditor) editors[i]).render(g, x, this, hasFocus() && focussedRule == i);
                    x += ((RenderableHyperEditor) editors[i]).getRenderWidth(this);
                } else {
                    // In a read-only rule, values are drawn in the foreground colour and without
                    // an underline.
                    if (editable)
                        g.setColor(getHyperColor());

                    str = editors[i].getDisplayValue();

                    if (str == null)
                        str = "";

                    // The underline sits at the baseline plus the descent, below any letter
                    // descenders.
                    final int y = getInsets().top + (height - g.getFontMetrics().getHeight()) / 2 + g.getFontMetrics().getAscent()
                            + g.getFontMetrics().getDescent() - 2;

                    final int w = stringWidth(g.getFontMetrics(), str);
                    g.drawString(str, x, getInsets().top + (height - g.getFontMetrics().getHeight()) / 2 + g.getFontMetrics().getAscent() - 2);

                    if (editable)
                        paintUnderline(g, x, y, w);

                    // The dotted focus border is only drawn while the component itself has focus.
                    if (hasFocus() && focussedRule == i) {
                        g.setColor(getForeground());

                        paintFocusBorder(g, x > 0 ? x - 1 : x, y - g.getFontMetrics().getMaxAscent() - 1, x + w, y + 4);
                    }
                    x += w;
                }
            }
        }
    }

} // class JRule

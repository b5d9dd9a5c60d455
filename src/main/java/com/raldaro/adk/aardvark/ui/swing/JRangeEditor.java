/*
 * Keeps a list of ranges and rebuilds the whole row of child components from it after every
 * change, so the components are only a view of that list. Bound fields write typed values back
 * into the list, rebuild, then notify the listeners, and popup removal does the same. Ranges are
 * neither sorted nor checked for overlap, and neighbours are found by index, so the order of
 * addRange calls is the order on screen. The row keeps a fixed height of ROW_HEIGHT pixels.
 */
package com.raldaro.adk.aardvark.ui.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A bar of coloured ranges laid out in the order added, each carrying an argument for the caller.
 * The outer bounds are shown as text; the inner bounds are fields, one shared by two ranges that
 * meet, and a value typed there (Enter or leaving the field) moves those bounds if it stays within
 * the neighbouring ranges. With range removal allowed, a right click on a range offers to remove it.
 * Every change is reported to the change listeners.
 */
public class JRangeEditor extends JPanel {

    /**
     * Height of the whole row in pixels. Segments are drawn 6 pixels shorter.
     */
    protected static final int ROW_HEIGHT = 26;

    /**
     * One entry of the bar. The bound fields change min and max in place, while colour and
     * argument stay fixed.
     */
    protected static class Range {
        double min;
        double max;
        final Color color;
        final Object argument;

        Range(double min, double max, Color color, Object argument) {
            this.min = min;
            this.max = max;
            this.color = color;
            this.argument = argument;
        }
    }

    protected final List<Range> ranges = new ArrayList<Range>();
    /**
     * Decimal places shown for every bound. A bound typed with more digits is stored exactly but
     * displayed rounded.
     */
    protected int precision = 2;
    protected boolean editable = true;
    protected boolean canRemoveRanges = true;

    public JRangeEditor() {
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
    }

    public void addChangeListener(ChangeListener l) {
        listenerList.add(ChangeListener.class, l);
    }

    public void setPrecision(int digits) {
        precision = digits;
        rebuild();
    }

    public void setEditable(boolean b) {
        editable = b;
        rebuild();
    }

    public void setCanRemoveRanges(boolean b) {
        canRemoveRanges = b;
    }

    public void clear() {
        ranges.clear();
        rebuild();
    }

    public void addRange(double min, double max, Color color, Object argument) {
        ranges.add(new Range(min, max, color, argument));
        rebuild();
    }

    public int getRangeCount() {
        return ranges.size();
    }

    public Object getRangeArgument(int index) {
        // An index past the end returns null instead of throwing, but a negative index still
        // reaches the list and throws.
        return index < ranges.size() ? ranges.get(index).argument : null;
    }

    public double getRangeElementMinimum(int index) {
        return ranges.get(index).min;
    }

    public double getRangeElementMaximum(int index) {
        return ranges.get(index).max;
    }

    /**
     * For ranges A then B, lays out a label with A.min, A's segment, then one shared field when
     * A.max equals B.min or two separate fields across the gap, then B's segment and a label with
     * B.max. With no ranges, only the strut is left.
     */
    protected void rebuild() {
        removeAll();
        for (int i = 0; i < ranges.size(); i++) {
            if (i == 0) {
                add(new JLabel(format(ranges.get(0).min)));
            } else if (ranges.get(i - 1).max == ranges.get(i).min) {
                add(createBoundField(i - 1, i));
            } else {
                add(createBoundField(i - 1, -1));
                add(createBoundField(-1, i));
            }
            add(createSegment(ranges.get(i)));
        }
        if (!ranges.isEmpty()) {
            add(new JLabel(format(ranges.get(ranges.size() - 1).max)));
        }
        add(Box.createHorizontalStrut(2));
        revalidate();
        repaint();
    }

    protected JLabel createSegment(final Range range) {
        JLabel segment = new JLabel();
        segment.setOpaque(true);
        segment.setBackground(range.color);
        segment.setBorder(BorderFactory.createLineBorder(Color.gray));
        segment.setMinimumSize(new Dimension(10, ROW_HEIGHT - 6));
        segment.setPreferredSize(new Dimension(60, ROW_HEIGHT - 6));
        segment.setMaximumSize(new Dimension(Integer.MAX_VALUE, ROW_HEIGHT - 6));
        segment.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                maybeRemove(e, range);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                maybeRemove(e, range);
            }
        });
        return segment;
    }

    protected void maybeRemove(MouseEvent e, final Range range) {
        // Some platforms report the popup trigger on press and others on release, which is why
        // both mouse handlers call this.
        if (!e.isPopupTrigger() || !editable || !canRemoveRanges) {
            return;
        }
        JPopupMenu menu = new JPopupMenu();
        menu.add(new AbstractAction("Remove range") {
            public void actionPerformed(ActionEvent ae) {
                // Removal leaves the neighbours' bounds unchanged, so a gap can appear where two
                // ranges met.
                ranges.remove(range);
                rebuild();
                fireStateChanged();
            }
        });
        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * A field for the maximum of range "below" and/or the minimum of range "above" (-1 for none).
     */
    protected JTextField createBoundField(final int below, final int above) {
        // The bound as it was when the field was made. Later text is compared against this value.
        final double value = below >= 0 ? ranges.get(below).max : ranges.get(above).min;
        final JTextField field = new JTextField(format(value), 6);
        field.setHorizontalAlignment(SwingConstants.RIGHT);
        field.setEditable(editable);
        field.setMaximumSize(field.getPreferredSize());
        final Runnable commit = new Runnable() {
            public void run() {
                // Untouched text is left alone, so rounding for display never changes a bound.
                if (field.getText().trim().equals(format(value))) {
                    return;
                }
                // The allowed interval reaches to the far ends of the neighbours. For a shared
                // field between [0,5] and [5,10], typing 7 sets both bounds to 7, while 12 lies
                // outside [0,10] and the text reverts to 5.00. A lone field for a range's max is
                // limited by that range's own min and the next range's min.
                double low = below >= 0 ? ranges.get(below).min : ranges.get(above - 1).max;
                double high = above >= 0 ? ranges.get(above).max : ranges.get(below + 1).min;
                try {
                    double typed = Double.parseDouble(field.getText().trim());
                    // Typing the current value counts as no change and only reformats the text.
                    if (typed != value && typed >= low && typed <= high) {
                        if (below >= 0) {
                            ranges.get(below).max = typed;
                        }
                        if (above >= 0) {
                            ranges.get(above).min = typed;
                        }
                        rebuild();
                        fireStateChanged();
                        return;
                    }
                } catch (NumberFormatException ex) {
                    // Rejected like an out-of-range value.
                }
                field.setText(format(value));
            }
        };
        field.addActionListener(e -> commit.run());
        field.addFocusListener(new FocusAdapter() {
            @Override
            public void focusLost(FocusEvent e) {
                // The field is dropped by rebuild after a commit, so a late focus loss is ignored.
                if (field.getParent() == JRangeEditor.this) {
                    commit.run();
                }
            }
        });
        return field;
    }

    protected String format(double value) {
        // Bounds at or beyond the largest finite double, infinities included, print as infinity
        // signs. Other values always use a dot as the decimal separator, whatever the default
        // locale, which Double.parseDouble can read back.
        if (value <= -Double.MAX_VALUE) {
            return "-\u221e";
        }
        if (value >= Double.MAX_VALUE) {
            return "\u221e";
        }
        return String.format(Locale.ROOT, "%." + precision + "f", value);
    }

    protected void fireStateChanged() {
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listenerList.getListeners(ChangeListener.class)) {
            l.stateChanged(e);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        // Only the width follows the children; the height is pinned to ROW_HEIGHT.
        return new Dimension(super.getPreferredSize().width, ROW_HEIGHT);
    }

    @Override
    public Dimension getMinimumSize() {
        return new Dimension(super.getMinimumSize().width, ROW_HEIGHT);
    }

    @Override
    public Dimension getMaximumSize() {
        return new Dimension(Integer.MAX_VALUE, ROW_HEIGHT);
    }
}

/*
 * Mutable GridBagConstraints used as a fluent cursor while filling a GridBagLayout: callers add a
 * component, move with nextX or nextY, and pick a preset such as constrainLabel or
 * constrainFillBoth, each returning this so calls chain. Insets given at construction are
 * remembered, and every preset and move restores them, so a setInsets override lasts only until
 * the next such call. Because one object is reused across add calls, fields changed by the plain
 * setters stay in effect until something overwrites them.
 */
package com.raldaro.adk.aardvark.ui.swing;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public class
ExtendedGridBagConstraints
    extends GridBagConstraints
{
    public static final Insets ZERO_INSETS = new Insets(0,0,0,0);

    /**
     * Field initializers run after the superclass constructor, so this captures the insets each
     * constructor passed up: 2 on every side by default, or the caller's pInsets.
     */
    private Insets originalInsets = insets;

    public
    ExtendedGridBagConstraints()
    {
        // Starts at cell 0,0 spanning one cell with weights 1, anchored top-left, no fill and no
        // internal padding.
        super(0, 0, 1, 1, 1.0, 1.0,
            NORTHWEST,
            NONE,
            new Insets(2,2,2,2), 0, 0);
    }

    public
    ExtendedGridBagConstraints(Insets pInsets)
    {
        super(0, 0, 1, 1, 1.0, 1.0,
            NORTHWEST,
            NONE,
            pInsets, 0, 0);
    }

    public ExtendedGridBagConstraints
    nextX()
    {
        insets = originalInsets;

        gridx++;

        return this;
    }

    public ExtendedGridBagConstraints
    nextY()
    {
        insets = originalInsets;

        // Returns to the first column before advancing the row, e.g. from cell 3,1 to 0,2.
        gridx = 0;
        gridy++;
        return this;
    }

    public ExtendedGridBagConstraints
    constrainLabel()
    {
        insets = originalInsets;

        anchor = GridBagConstraints.WEST;
        fill = GridBagConstraints.NONE;
        weightx = 1.0;
        weighty = 1.0;
        gridwidth = 1;
        gridheight = 1;

        return this;
    }

    public ExtendedGridBagConstraints
    constrainLabelTop()
    {
        constrainLabel();
        anchor = GridBagConstraints.NORTHWEST;
        return this;
    }

    public ExtendedGridBagConstraints
    constrainLabelRight()
    {
        insets = originalInsets;

        anchor = GridBagConstraints.EAST;
        fill = GridBagConstraints.NONE;
        weightx = 1.0;
        weighty = 1.0;
        gridwidth = 1;
        gridheight = 1;

        return this;
    }

    public ExtendedGridBagConstraints
    constrainCompHoriz()
    {
        insets = originalInsets;

        anchor = GridBagConstraints.WEST;
        fill = GridBagConstraints.HORIZONTAL;
        // GridBagLayout shares extra width by column weight, so a column at 100 beside label
        // columns at 1 takes about 100/101 of the surplus; the fill presets at 1000 outweigh it in
        // turn.
        weightx = 100.0;
        weighty = 1.0;
        gridwidth = 1;
        gridheight = 1;

        return this;
    }

    public ExtendedGridBagConstraints
    constrainFillHoriz()
    {
        insets = originalInsets;

        anchor = GridBagConstraints.WEST;
        fill = GridBagConstraints.HORIZONTAL;
        weightx = 1000.0;
        weighty = 1.0;
        gridwidth = 1;
        gridheight = 1;

        return this;
    }

    public ExtendedGridBagConstraints
    constrainFillBoth()
    {
        insets = originalInsets;

        anchor = GridBagConstraints.NORTHWEST;
        fill = GridBagConstraints.BOTH;
        weightx = 1000.0;
        weighty = 1000.0;
        gridwidth = 1;
        gridheight = 1;

        return this;
    }

    public ExtendedGridBagConstraints
    setAnchorWest()
    {
        anchor = GridBagConstraints.WEST;
        return this;
    }

    public ExtendedGridBagConstraints
    setGridwidth(int pGridwidth)
    {
        gridwidth = pGridwidth;
        return this;
    }

    public ExtendedGridBagConstraints
    setGridheight(int pGridheight)
    {
        gridheight = pGridheight;
        return this;
    }

    /**
     * The int is widened to double; unlike the presets, these setters leave insets and the other
     * fields unchanged.
     */
    public ExtendedGridBagConstraints
    setWeightx(int pWeightx)
    {
        weightx = pWeightx;
        return this;
    }

    public ExtendedGridBagConstraints
    setWeighty(int pWeighty)
    {
        weighty = pWeighty;
        return this;
    }

    public ExtendedGridBagConstraints
    setAnchor(int pAnchor)
    {
        anchor = pAnchor;
        return this;
    }

    /**
     * The new insets hold only until the next preset or move restores the remembered ones.
     */
    public ExtendedGridBagConstraints
    setInsets(int value)
    {
        insets = new Insets(value, value, value, value);
        return this;
    }

    public ExtendedGridBagConstraints
    setInsets(int top, int left, int bottom, int right)
    {
        insets = new Insets(top, left, bottom, right);
        return this;
    }
}

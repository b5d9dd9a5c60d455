/*
 * Fluent GridBagConstraints builder. The overrides only change the return type, so a chain such as
 * nextX().constrainLabel().setInsets(...) can reach the methods added here. setInsets parses a
 * short side=value text into a fresh Insets, and the two filler methods set every layout field
 * themselves before adding a glue component, so earlier settings never leak into the filler.
 */
package com.raldaro.adk.aardvark.ui.swing;

import java.awt.Container;
import java.awt.Insets;

import javax.swing.Box;

/**
 * ExtendedGridBagConstraints whose chained calls keep this type, adding insets given as text and
 * filler cells that soak up spare space.
 */
public class ADKGridBagConstraints extends ExtendedGridBagConstraints
{
    public ADKGridBagConstraints()
    {
        super();
    }

    public ADKGridBagConstraints(Insets pInsets)
    {
        super(pInsets);
    }

    /**
     * Each override calls the inherited method for its effect and returns this typed as
     * ADKGridBagConstraints.
     */
    @Override public ADKGridBagConstraints nextX() { super.nextX(); return this; }
    @Override public ADKGridBagConstraints nextY() { super.nextY(); return this; }
    @Override public ADKGridBagConstraints constrainLabel() { super.constrainLabel(); return this; }
    @Override public ADKGridBagConstraints constrainLabelTop() { super.constrainLabelTop(); return this; }
    @Override public ADKGridBagConstraints constrainCompHoriz() { super.constrainCompHoriz(); return this; }
    @Override public ADKGridBagConstraints constrainFillBoth() { super.constrainFillBoth(); return this; }
    @Override public ADKGridBagConstraints setGridwidth(int pGridwidth) { super.setGridwidth(pGridwidth); return this; }

    /**
     * Sets the sides named in text such as "T=10, L=4, R=2" (T, L, B and R); sides not named keep
     * the current insets, which next* and constrain* have reset to the constructor's.
     */
    public ADKGridBagConstraints
    setInsets(String pInsets)
    {
        // A copy is changed and then assigned, so the Insets object held before is never altered.
        Insets newInsets = (Insets) insets.clone();
        for (String part : pInsets.split(","))
        {
            // "T=10" splits into "T" and "10"; a part without '=' throws
            // ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException.
            String[] pair = part.split("=");
            int value = Integer.parseInt(pair[1].trim());
            // Only the first letter counts and case is ignored, so "top=3" sets the top side too.
            switch (Character.toUpperCase(pair[0].trim().charAt(0)))
            {
                case 'T': newInsets.top = value; break;
                case 'L': newInsets.left = value; break;
                case 'B': newInsets.bottom = value; break;
                case 'R': newInsets.right = value; break;
                default: throw new IllegalArgumentException("Unknown inset side in " + pInsets);
            }
        }
        // A later part for the same side wins: "T=1,T=5" gives a top of 5.
        insets = newInsets;
        return this;
    }

    /**
     * Ends the current row with an empty cell taking a little of the spare width.
     */
    public ADKGridBagConstraints
    addXFiller(Container pContainer)
    {
        nextX();
        // Every field is set after nextX, overriding whatever it left.
        anchor = WEST;
        fill = HORIZONTAL;
        // A non-zero weightx makes the glue take spare horizontal space; weighty 0 gives it no
        // spare height.
        weightx = 1.0;
        weighty = 0.0;
        gridwidth = 1;
        gridheight = 1;
        pContainer.add(Box.createGlue(), this);
        return this;
    }

    /**
     * Adds a new row holding one empty cell over pGridwidth columns that takes spare width and
     * height.
     */
    public ADKGridBagConstraints
    addXYFiller(Container pContainer, int pGridwidth)
    {
        nextY();
        anchor = NORTHWEST;
        fill = BOTH;
        weightx = 1.0;
        weighty = 1.0;
        // Spans the given number of columns, so the filler can lie under the whole form.
        gridwidth = pGridwidth;
        gridheight = 1;
        pContainer.add(Box.createGlue(), this);
        return this;
    }
}

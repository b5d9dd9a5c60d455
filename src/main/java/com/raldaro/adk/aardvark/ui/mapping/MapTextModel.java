/*
 * Describes the text labels a map view draws, each reached by index. For each label it gives the
 * string, alternate text, location, bounds, colour and font. It also gives shared colours and a
 * border for selection, alternate text and focus.
 */
package com.raldaro.adk.aardvark.ui.mapping;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;

import javax.swing.border.Border;

public interface MapTextModel
{
	int getTextCount();
	Object getTextObject( int idx );
	void setTextZoomFactor( double pZoom );
	/**
	 * Visibility depends on the label and on whether the caller has hints and alternate text
	 * switched on.
	 */
	boolean isTextVisible( int idx, boolean hintsOn, boolean showAltText );
	String getText( int idx );
	String[] getAltText( int idx );
	Point getTextLocation( int idx );
	Dimension getTextBounds( int idx );
	Color getTextColor( int idx );
	Font getTextFont( int idx );
	
	Color getTextSelectionBackground();
	Color getTextSelectionForeground();
	
	Color getAltTextBackground();
	Color getAltTextOutline();
	
	Border getTextFocusBorder();
}

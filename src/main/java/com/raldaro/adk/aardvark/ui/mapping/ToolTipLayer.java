/*
 * Lets a map layer supply tooltip text for a mouse event.
 */
package com.raldaro.adk.aardvark.ui.mapping;

import java.awt.event.MouseEvent;

public interface ToolTipLayer
{
	String getTooltipText( MapStatusModel status, MouseEvent e );
}

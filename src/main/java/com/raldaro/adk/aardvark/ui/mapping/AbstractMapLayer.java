package com.raldaro.adk.aardvark.ui.mapping;

/**
 * Defaults are hidden and depth 0 until a subclass or caller sets them.
 */
public abstract class AbstractMapLayer
        implements MapLayer {


    protected float depth;
    protected boolean visible = false;
    protected MapLegend legend;

    /**
     * @return float - the depth of the layer
     */
    public float getDepth() {
        return depth;
    }

    public void setDepth(float depth) {
        this.depth = depth;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        // Only the field changes; no listener is notified and nothing is repainted.
        if (visible != this.visible) {
            this.visible = visible;
        }
    }

    public void setLegend(MapLegend legend) {
        this.legend = legend;
    }

    /**
     * Does nothing by default; layers that react to zoom override it.
     */
    public void updateZoomFactor(MapStatusModel status) {
    }

    /**
     * Returns text with more stats about the given item, or null if there is none.
     *
     * @param object The MapNode object specified
     * @return String The return string which can contain line breaks using <tt>\n</tt>
     */
    public String getSelectedItemStatistic(Object object) {
        // By default no layer adds statistics.
        return null;
    }
}

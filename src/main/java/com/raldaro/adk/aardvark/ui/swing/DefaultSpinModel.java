/*
 * Bounded int model for a spinner. All value changes go through setValue, which clamps into
 * minimum..maximum and fires a ChangeEvent when the value changed, was clamped, or bounds were
 * updated; increment and decrement step by one and, with wrap on, jump to the opposite bound.
 * Changing a bound re-clamps the current value.
 */
package com.raldaro.adk.aardvark.ui.swing;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

/**
 * SpinModel holding an int within inclusive bounds. Values set from outside are clamped into the
 * bounds; with wrap on, stepping past one bound continues from the other.
 */
public class DefaultSpinModel implements SpinModel {

    /**
     * Holds the ChangeListeners told by fireStateChanged.
     */
    protected EventListenerList listeners = new EventListenerList();
    protected int value;
    protected int minimum;
    protected int maximum;
    protected boolean wrap;

    public DefaultSpinModel(int value, int min, int max, boolean wrap) {
        this.minimum = min;
        this.maximum = max;
        this.wrap = wrap;
        // Clamped like setValue: with bounds 0 to 10, an initial 15 becomes 10.
        this.value = Math.max(min, Math.min(max, value));
    }

    public void addChangeListener(ChangeListener l) {
        listeners.add(ChangeListener.class, l);
    }

    public void removeChangeListener(ChangeListener l) {
        listeners.remove(ChangeListener.class, l);
    }

    /**
     * The value is clamped into the bounds. Listeners are told when it changed or was clamped, and
     * always when updateBounds is true, so views showing text the model rejected are refreshed.
     */
    public void setValue(int newValue, boolean updateBounds) {
        int old = value;
        value = Math.max(minimum, Math.min(maximum, newValue));
        // newValue != value catches clamping: at 10 with maximum 10, setValue(12) leaves the value
        // unchanged but still fires, so a field showing 12 is reset.
        if (updateBounds || old != value || newValue != value) {
            fireStateChanged();
        }
    }

    public void setValue(int newValue) {
        setValue(newValue, false);
    }

    public int getValue() {
        return value;
    }

    public int getMinimum() {
        return minimum;
    }

    public int getMaximum() {
        return maximum;
    }

    public void setMinimum(int min) {
        minimum = min;
        // Re-clamps and always fires; if the new minimum is above the maximum, the clamp yields
        // the minimum.
        setValue(value, true);
    }

    public void setMaximum(int max) {
        maximum = max;
        setValue(value, true);
    }

    public void increment() {
        // With bounds 0 to 10 and wrap, 10 steps to 0; without wrap, 11 is clamped back to 10 and
        // listeners are still told.
        setValue(wrap && value >= maximum ? minimum : value + 1);
    }

    public void decrement() {
        // Mirrors increment: at 0 with wrap the value jumps to 10.
        setValue(wrap && value <= minimum ? maximum : value - 1);
    }

    /**
     * A wrapping model never reaches a bound, so its arrows stay enabled.
     */
    public boolean reachMax() {
        return !wrap && value >= maximum;
    }

    public boolean reachMin() {
        // Like reachMax, always false for a wrapping model.
        return !wrap && value <= minimum;
    }

    public void setWrap(boolean b) {
        // Only changes future steps; no event is fired and the value is not touched.
        wrap = b;
    }

    public boolean isWrap() {
        return wrap;
    }

    protected void fireStateChanged() {
        // One event object is shared by every listener of this round.
        ChangeEvent e = new ChangeEvent(this);
        for (ChangeListener l : listeners.getListeners(ChangeListener.class)) {
            l.stateChanged(e);
        }
    }
}

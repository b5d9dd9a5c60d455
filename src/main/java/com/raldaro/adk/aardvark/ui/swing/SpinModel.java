/*
 * An integer value held between a minimum and a maximum, with optional wrap, that views register
 * with to hear of changes; SpinButtons and SpinField can share one instance.
 */
package com.raldaro.adk.aardvark.ui.swing;

import javax.swing.event.ChangeListener;

public interface SpinModel {

    void addChangeListener(ChangeListener l);

    void removeChangeListener(ChangeListener l);

    void setValue(int value, boolean updateBounds);

    void setValue(int value);

    int getValue();

    int getMinimum();

    int getMaximum();

    void setMinimum(int min);

    void setMaximum(int max);

    void increment();

    void decrement();

    boolean reachMax();

    boolean reachMin();

    void setWrap(boolean b);

    boolean isWrap();

}

/*
 * Immutable pairing of an optional Alarm with a required State. The one-argument constructor
 * leaves the alarm null, while a null state fails the constructor's assertion when assertions are
 * enabled.
 */
package com.raldaro.adk.data.alarm;

import com.raldaro.adk.runtime.me.State;

public class AlarmAndState {

  private final Alarm alarm;
  private final State state;

  public AlarmAndState(Alarm alarm, State state) {
    assert state != null : "state is a required argument";
    this.alarm = alarm;
    this.state = state;
  }

  public AlarmAndState(State state) {
    this(null, state);
  }

  public Alarm getAlarm() {
    return alarm;
  }

  public State getState() {
    return state;
  }

  public String toString() {
    return "AlarmAndState(" + alarm + ", " + state + ")";
  }
}

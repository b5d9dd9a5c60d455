/*
 * Hamcrest matcher that accepts an Alarm whose rule runtime definition path, pretty key, severity
 * and error text agree with those of a stored expected alarm.
 */
package test.quest.adk.runtime.rule;

import com.raldaro.adk.data.alarm.Alarm;
import com.raldaro.adk.util.ObjectUtil;
import com.raldaro.adk.util.Strings;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

public class AlarmMatcher extends TypeSafeMatcher<Alarm> {
  private Alarm alarmToMatch;
  
  public AlarmMatcher(Alarm pAlarm) {
    alarmToMatch = pAlarm;
  }

  @Override
  public boolean matchesSafely(Alarm alarm) {
    // A null actual alarm is rejected before any getter runs; the path is read from the expected
    // alarm and the severity from the actual one, so those must be non-null.
    return alarm != null &&
         alarmToMatch.getRuleRuntimeDefnPath().equals(alarm.getRuleRuntimeDefnPath()) &&
         ObjectUtil.equal(alarm.getPrettyKey(), alarmToMatch.getPrettyKey()) &&
         alarm.getSeverity().equals(alarmToMatch.getSeverity()) &&
         Strings.isSame(alarm.getErrorText(), alarmToMatch.getErrorText());
  }

  /**
   * Appends nothing, so mismatch reports carry no text for the expected alarm.
   */
  @Override
  public void describeTo(Description pDescription) {
  }

}

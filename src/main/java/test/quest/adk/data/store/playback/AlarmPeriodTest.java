/*
 * Checks AlarmPeriod equality. Two periods built from the same definition with identical
 * constructor arguments must be equal. A difference only in the KeyPair argument, whether null
 * against a key or one key against another, must make them unequal.
 */
package test.quest.adk.data.store.playback;

import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.data.alarm.AlarmPeriod;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.data.alarm.KeyPair;
import com.raldaro.adk.runtime.rule.Severity;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class AlarmPeriodTest extends MockBaseClass {

	@Test
	public void testEquals() {
		PersistentDefinition defn1 = new PersistentDefinition(new DefinitionPath("/AGENT/PACKAGE=pkg1/RULE=rule1"));
		// All five periods share every argument except the eleventh, the KeyPair, so each
		// assertion tests that one field alone.
		AlarmPeriod alarmPeriod1 = new AlarmPeriod(defn1, 0, Severity.NORMAL, null, null, null, AlarmType.ALARM, false, null, 0, null, false, false, null, 0,
				null, 0);
		AlarmPeriod alarmPeriod2 = new AlarmPeriod(defn1, 0, Severity.NORMAL, null, null, null, AlarmType.ALARM, false, null, 0, null, false, false, null, 0,
				null, 0);
		assertEquals("Equals failed: ", alarmPeriod1, alarmPeriod2);

		AlarmPeriod alarmPeriod3 = new AlarmPeriod(defn1, 0, Severity.NORMAL, null, null, null, AlarmType.ALARM, false, null, 0, new KeyPair("key1"), false,
				false, null, 0, null, 0);
		// A key on one side and null on the other must break equality.
		assertFalse("Equals didn't fail: ", alarmPeriod1.equals(alarmPeriod3));

		AlarmPeriod alarmPeriod4 = new AlarmPeriod(defn1, 0, Severity.NORMAL, null, null, null, AlarmType.ALARM, false, null, 0, new KeyPair("key2"), false,
				false, null, 0, null, 0);
		assertFalse("Equals didn't fail: ", alarmPeriod3.equals(alarmPeriod4));

		AlarmPeriod alarmPeriod5 = new AlarmPeriod(defn1, 0, Severity.NORMAL, null, null, null, AlarmType.ALARM, false, null, 0, new KeyPair("key2"), false,
				false, null, 0, null, 0);
		// Separate KeyPair instances built from the same string must compare equal, so the check
		// requires KeyPairs to be compared by value, not by identity.
		assertEquals("Equals failed: ", alarmPeriod4, alarmPeriod5);
		assertFalse("Equals didn't fail: ", alarmPeriod3.equals(alarmPeriod5));
	}

}

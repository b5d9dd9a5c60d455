/*
 * Checks that every OperationalRuleType builds its rule name for each technology in the test
 * accessor's prefix table, matching both getRuleName and the precomputed per-technology name map.
 */
package test.quest.adk.configuration;

import com.raldaro.adk.runtime.rule.OperationalRuleType;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class OperationalRuleTypeTest extends MockBaseClass {
    /**
     * Filled in before(), which asserts that each is non-null so that a missing accessor or table
     * fails there instead of with a NullPointerException in testValues.
     */
    private OperationalRuleType.TestAccessor testAccessor;
    private Map<String, Map<OperationalRuleType, String>> ruleNames;
    private String[][] techPrefixes;

    @Before
    public void before() {
        testAccessor = OperationalRuleType.getTestAccessor();
        assertNotNull("OperationalRuleType.TestAccessor was null", testAccessor);

        ruleNames = testAccessor.getRuleNames();
        assertNotNull("ruleNames was null", ruleNames);

        techPrefixes = testAccessor.getTechPrefixes();
        assertNotNull("techPrefixes was null", techPrefixes);
    }

    @Test
    public void testValues() {
        for (OperationalRuleType ruleType : OperationalRuleType.values()) {
            assertNotNull("ruleType was null", ruleType);
            
            // Each row pairs a technology key at index 0 with a name prefix at index 1. The
            // expected name is that prefix followed by the rule type's base name, and looking the
            // key up in upper case must give the same name.
            for (String[] prefixes : techPrefixes) {
                String ruleName = prefixes[1] + testAccessor.getRuleName(ruleType);

                assertEquals("Invalid rule name: ", ruleName, ruleType.getRuleName(prefixes[0]));
                assertEquals("Invalid rule name: ", ruleName, ruleType.getRuleName(prefixes[0].toUpperCase()));

                Map<OperationalRuleType, String> techMap = ruleNames.get(prefixes[0]);
                assertNotNull("techMap was null for: " + prefixes[0], techMap);
                assertTrue("techMap doesn't contain " + ruleType, techMap.containsKey(ruleType));
                assertEquals("Invalid rule name: ", ruleName, techMap.get(ruleType));
            }
        }
    }

}

/*
 * Declares a test class on the shared mock base with no test methods.
 */
package test.quest.adk.configuration.alarmaction;

import test.quest.adk.MockBaseClass;

public class WriteToEventLogOperationTest extends MockBaseClass
{
}

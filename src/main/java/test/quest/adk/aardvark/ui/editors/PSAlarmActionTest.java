/*
 * Tests the alarm-action property sheet through its SNMP trap editor. Each test loads
 * DMAlarmAction objects with loadObject and finds the SnmpActionEditor in the sheet's component
 * tree. It then reads or edits the JRule inside that editor and calls propertyChanged to save the
 * row back into the loaded action.
 */
package test.quest.adk.aardvark.ui.editors;

import com.raldaro.adk.aardvark.datamodel.DMAgent;
import com.raldaro.adk.aardvark.datamodel.DMAlarmAction;
import com.raldaro.adk.aardvark.datamodel.DataModel;
import com.raldaro.adk.aardvark.ui.editors.HyperRuleEditor;
import com.raldaro.adk.aardvark.ui.editors.PSAlarmAction;
import com.raldaro.adk.aardvark.ui.swing.rule.HEString;
import com.raldaro.adk.aardvark.ui.swing.rule.HyperEditor;
import com.raldaro.adk.aardvark.ui.swing.rule.JRule;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;

import javax.swing.JTextField;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class PSAlarmActionTest extends MockBaseClass
{
	@Test
	public void testTrapWithoutHostLoadsBlankAfterTrapWithHost()
	{
		DataModel dataModel = new DataModel();
		dataModel.setAgent(new DMAgent());
		PSAlarmAction sheet = new PSAlarmAction(null, dataModel);
		DMAlarmAction a = new DMAlarmAction();
		a.setSendTrap(true);
		a.setHost("a.example");
		a.setPort(162);
		DMAlarmAction b = new DMAlarmAction();
		b.setSendTrap(true);
		// Loading a, which has a host and port, before b means any value left over from a would
		// show up in b's row.
		sheet.loadObject(a);
		sheet.loadObject(b);

		HyperRuleEditor snmp = findEditor(sheet, "SnmpActionEditor");
		// Index 0 of the rule is the host and index 1 the port, as the assertions below read them.
		JRule rule = (JRule) snmp.getComponent(0);
		assertEquals("Host shown for B", "", rule.getValue(0));
		assertEquals("Port shown for B", "", rule.getValue(1));
		// The user gives B a port; the sheet saves the whole row into B.
		rule.setValue(1, "163");
		sheet.propertyChanged(snmp, false);
		assertEquals("Host saved into B", "", b.getHost());
		assertEquals("Port saved into B", 163, b.getPort());
	}

	@Test
	public void testLettersTypedIntoTrapPortDoNotStopTheSave() throws Exception
	{
		DataModel dataModel = new DataModel();
		dataModel.setAgent(new DMAgent());
		PSAlarmAction sheet = new PSAlarmAction(null, dataModel);
		DMAlarmAction a = new DMAlarmAction();
		a.setSendTrap(true);
		sheet.loadObject(a);
		HyperRuleEditor snmp = findEditor(sheet, "SnmpActionEditor");
		JRule rule = (JRule) snmp.getComponent(0);
		rule.setValue(0, "h.example");
		// The user types letters into the port field and closes it.
		HyperEditor port = rule.getEditor(1);
		// The editor is hidden both before and after its text is set. The value read back
		// afterwards is what gets written to the port.
		port.hideEditor();
		// The text field is private to HEString, so reflection with setAccessible is how the test
		// types letters into it.
		Field field = HEString.class.getDeclaredField("editor");
		field.setAccessible(true);
		((JTextField) field.get(port)).setText("abc");
		port.hideEditor();
		rule.setValue(1, port.getValue());
		sheet.propertyChanged(snmp, false);
		// Only the host is checked; the port value after the letters is not asserted.
		assertEquals("Host saved", "h.example", a.getHost());
	}

	/**
	 * Depth-first search by simple class name. It returns the first match in component order, or
	 * null when no descendant matches, and the cast assumes the match is a HyperRuleEditor.
	 */
	private static HyperRuleEditor findEditor(Container container, String simpleName)
	{
		for (Component child : container.getComponents())
		{
			if (child.getClass().getSimpleName().equals(simpleName))
				return (HyperRuleEditor) child;
			HyperRuleEditor found = child instanceof Container ? findEditor((Container) child, simpleName) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}

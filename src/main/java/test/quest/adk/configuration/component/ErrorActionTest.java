/*
 * Checks that an ErrorAction built in before with code 99 and flow control IGNORE reports both
 * values through its getters; after clears the field between tests.
 */
package test.quest.adk.configuration.component;

import com.raldaro.adk.configuration.component.ActionFlowControl;
import com.raldaro.adk.configuration.component.ErrorAction;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class ErrorActionTest extends MockBaseClass {
	private ErrorAction action;
	
	@Before
	public void before() {
		action = new ErrorAction(99, ActionFlowControl.IGNORE);		
	}
	
	@After
	public void after() {
		action = null;
	}
	
	@Test
	public void testGetters() {
		assertEquals(99, action.getCode());
		assertEquals(ActionFlowControl.IGNORE, action.getFlowControl());
	}	
}

/*
 * Tests that LucyProcedureComponent reports LUCY_PROCEDURE as its type and that its constructor
 * flags can be read back through getters. It also tests that isContentSame treats the editable
 * flag, the name and both trailing flags as content. Each comparison uses a freshly built pair
 * that differs in at most one argument, so each false result pins the difference to one field.
 */
package test.quest.adk.configuration.component;

import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.LucyProcedureComponent;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class LucyProcedureComponentTest extends MockBaseClass {
	@Test
	public final void testGetComponentType() {
		assertEquals ("getComponentType failed", ComponentType.LUCY_PROCEDURE, new LucyProcedureComponent().getComponentType());
	}

	@Test
	public final void testIsContentSameImpl() {
		LucyProcedureComponent c1;
		LucyProcedureComponent c2;

		// compare name, default for boolean items
		c1 = new LucyProcedureComponent (true, "one", false, false);
		c2 = new LucyProcedureComponent (true, "one", false, false);
		assertTrue ("isContentSameImpl failed", c1.isContentSame(c2));

		// handle null for name
		c1 = new LucyProcedureComponent (true, null, false, false);
		c2 = new LucyProcedureComponent (true, null, false, false);
		// Two null names must compare as equal. The later cases require a null name against a
		// non-null one, in either order, to compare as different.
		assertTrue ("isContentSameImpl failed", c1.isContentSame(c2));

		// handle empty string for name
		c1 = new LucyProcedureComponent (true, "", false, false);
		c2 = new LucyProcedureComponent (true, "", false, false);
		// Two empty names are expected to match; no case compares an empty name with null.
		assertTrue ("isContentSameImpl failed", c1.isContentSame(c2));

		c1 = new LucyProcedureComponent (true, "soot", false, false);
		c2 = new LucyProcedureComponent (false, "soot", false, false);
		// Only the first argument differs, in both orders across this case and the next, so the
		// editable flag counts as content.
		assertFalse ("isContentSameImpl failed", c1.isContentSame(c2));

		c1 = new LucyProcedureComponent (false, "dog", false, false);
		c2 = new LucyProcedureComponent (true, "dog", false, false);
		assertFalse ("isContentSameImpl failed", c1.isContentSame(c2));

		// handle null for name
		c1 = new LucyProcedureComponent (true, "one", false, false);
		c2 = new LucyProcedureComponent (true, null, false, false);
		assertFalse ("isContentSameImpl failed", c1.isContentSame(c2));

		c1 = new LucyProcedureComponent (true, null, false, false);
		c2 = new LucyProcedureComponent (true, "two", false, false);
		assertFalse ("isContentSameImpl failed", c1.isContentSame(c2));

		// compare different names
		c1 = new LucyProcedureComponent (true, "one", false, false);
		c2 = new LucyProcedureComponent (true, "two", false, false);
		assertFalse ("isContentSameImpl failed", c1.isContentSame(c2));

		// compare onlyCollectedIfSSRNotCollected, default name
		c1 = new LucyProcedureComponent (true, "one", false, false);
		c2 = new LucyProcedureComponent (true, "one", true, false);
		assertFalse ("isContentSameImpl failed", c1.isContentSame(c2));

		c1 = new LucyProcedureComponent (true, "one", false, false);
		c2 = new LucyProcedureComponent (true, "one", false, true);
		// Here the fourth argument alone differs, so it is compared as well.
		assertFalse ("isContentSameImpl failed", c1.isContentSame(c2));
	}

	@Test public final void testProcedureLucyComponent() {
		LucyProcedureComponent procedureLucyComponent = new LucyProcedureComponent (true, "test", true, true);
		// With all three flags true, this checks only that each getter reports true;
		// testIsEditable isolates the first argument.
		assertTrue ("constructor failed to set field", procedureLucyComponent.isEditable ());
		assertTrue ("constructor failed to set field", procedureLucyComponent.isOnlyCollectedIfSSRNotCollected ());
		assertTrue ("constructor failed to set field", procedureLucyComponent.isCollectorWritingXML ());
	}

	@Test public final void testIsEditable() {
		LucyProcedureComponent procedureLucyComponent = new LucyProcedureComponent (true, "test", false, false);
		assertTrue ("isEditable returned wrong value", procedureLucyComponent.isEditable ());

		// Flipping only the first argument flips isEditable, which ties that getter to the first
		// constructor position.
		procedureLucyComponent = new LucyProcedureComponent (false, "test", false, false);
		assertFalse ("isEditable returned wrong value", procedureLucyComponent.isEditable ());
	}
}

/*
 * Checks how Role constants are found by name through CollectionUtils.findEnum, how they order
 * under compareTo, and what their names are. Lookup ignores case. Empty, null or unknown names
 * give null, or the default when the three-argument form supplies one.
 */
package test.quest.adk.util.security;

import com.raldaro.adk.util.collection.CollectionUtils;
import com.raldaro.adk.util.security.Role;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class RoleTest extends MockBaseClass {

	@Test
	public void testGetRole() {
		// enum should be accessible by either case of original string
		assertEquals(Role.ADMIN, CollectionUtils.findEnum(Role.class, "admin"));
		// Lower-case and upper-case spellings must both resolve to the same constant, so the
		// lookup matches names without regard to case.
		assertEquals(Role.ADMIN, CollectionUtils.findEnum(Role.class, "ADMIN"));
		assertEquals(Role.USER, CollectionUtils.findEnum(Role.class, "user"));
		assertEquals(Role.USER, CollectionUtils.findEnum(Role.class, "USER"));
		assertEquals(Role.NONE, CollectionUtils.findEnum(Role.class, "none"));
		assertEquals(Role.NONE, CollectionUtils.findEnum(Role.class, "NONE"));
		
		// empty, null or unknown names give null, or the default when one is given
		assertNull(CollectionUtils.findEnum(Role.class, ""));
		// With a default of NONE, the empty string returns NONE where the two-argument form
		// returned null.
		assertEquals(Role.NONE, CollectionUtils.findEnum(Role.class, "", Role.NONE));
		assertNull(CollectionUtils.findEnum(Role.class, null));
		assertEquals(Role.NONE, CollectionUtils.findEnum(Role.class, null, Role.NONE));
		assertNull(CollectionUtils.findEnum(Role.class, "nonsense"));
		assertEquals(Role.NONE, CollectionUtils.findEnum(Role.class, "nonsense", Role.NONE));
	}
	
	@Test
	public void testCompareTo() {
		// compare everything to NONE
		assertTrue(Role.ADMIN.compareTo(Role.NONE) > 0);
		// Enum compareTo follows declaration order, so these checks require NONE to be declared
		// before USER and USER before ADMIN; reordering the constants breaks them.
		assertTrue(Role.USER.compareTo(Role.NONE) > 0);
		assertTrue(Role.NONE.compareTo(Role.NONE) == 0);
		
		// compare everything to USER
		assertTrue(Role.ADMIN.compareTo(Role.USER) > 0);
		assertTrue(Role.USER.compareTo(Role.USER) == 0);
		assertTrue(Role.NONE.compareTo(Role.USER) < 0);

		// compare everything to ADMIN
		assertTrue(Role.ADMIN.compareTo(Role.ADMIN) == 0);
		assertTrue(Role.USER.compareTo(Role.ADMIN) < 0);
		assertTrue(Role.NONE.compareTo(Role.ADMIN) < 0);		
	}

	@Test
	public void testToString() {
		// name() gives the declared identifier and cannot be overridden the way toString can, so
		// this pins the exact upper-case spellings.
		assertEquals("ADMIN", Role.ADMIN.name());
		assertEquals("USER", Role.USER.name());
		assertEquals("NONE", Role.NONE.name());
	}
}

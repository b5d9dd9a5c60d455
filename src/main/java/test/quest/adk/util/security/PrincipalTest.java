/*
 * Checks Principal.hasLessPrivilegesThan across the roles NONE, USER and ADMIN. A principal
 * reports fewer privileges only when the given role ranks strictly above its own; an equal or
 * lower role gives false.
 */
package test.quest.adk.util.security;

import com.raldaro.adk.util.security.Principal;
import com.raldaro.adk.util.security.Role;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class PrincipalTest extends MockBaseClass {

	@Test
	public void testHasLessPrivilegesThan(){
		Principal none = new Principal(Role.NONE, "none");
		Principal user = new Principal(Role.USER, "user");
		Principal admin = new Principal(Role.ADMIN, "admin");
		// admin2 repeats admin's role and name, so the equal-role case is tested on a separate
		// instance.
		Principal admin2 = new Principal(Role.ADMIN, "admin");

		assertTrue("none should have less privileges than user", none.hasLessPrivilegesThan(Role.USER));
		assertTrue("none should have less privileges than admin", none.hasLessPrivilegesThan(Role.ADMIN));
		assertTrue("user should have less privileges than admin", user.hasLessPrivilegesThan(Role.ADMIN));
		
		assertFalse("admin should not have less privileges than another admin", admin2.hasLessPrivilegesThan(Role.ADMIN));
		assertFalse("admin should not have less privileges than user", admin.hasLessPrivilegesThan(Role.USER));
		assertFalse("admin should not have less privileges than none", admin.hasLessPrivilegesThan(Role.NONE));
	}
}

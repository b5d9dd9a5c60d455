/*
 * Pairs a Role with an optional origin string and compares privilege by the Role enum's
 * declaration order.
 */
package com.raldaro.adk.util.security;

/**
 * A container for identifying the role and optional origin of a security principal.
 * 
 */
public class Principal
{
    private Role role;
    private String origin;

    // **********************************************************************************************
    public Principal(Role role, String origin) {
        this.role = role;
        this.origin = origin;
    }

    // **********************************************************************************************
    public Role getRole() {
        return role;
    }

    // **********************************************************************************************
    public boolean hasLessPrivilegesThan(Role role) {
        // Uses the enum order NONE < READ_ONLY < USER < ADMIN < MIGRATING_USER. So a USER
        // principal has fewer privileges than ADMIN, but not fewer than READ_ONLY.
        return (getRole().compareTo(role) < 0);
    }

    // **********************************************************************************************
    public String getOrigin() {
        return origin;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + role + ", " + origin + "]";
    }
}

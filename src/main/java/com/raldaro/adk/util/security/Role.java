/*
 * Declaration order defines privilege for Principal.hasLessPrivilegesThan. userName is mutable
 * state on each constant, shared by every use of that constant.
 */
package com.raldaro.adk.util.security;

/**
 * Represents a set of operations that can be performed by an actor who is entitled to that role. An instance of a role
 * is used as a key to the appropriate file of configuration preferences.
 * 
 */
public enum Role
{
    NONE,
    READ_ONLY,
    USER,
    ADMIN,
    MIGRATING_USER;

    private String userName;

    public void setUserName(String user) {
        this.userName = user;
    }

    public String getUserName() {
        return userName;
    }
}

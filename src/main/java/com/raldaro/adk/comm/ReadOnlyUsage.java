package com.raldaro.adk.comm;

/**
 * Controls how ReadOnly objects access is handled when client is in read-only
 * mode.
 */
public enum ReadOnlyUsage
{
    /**
     * ALLOWED permits ReadOnly object access in read-only mode, and PROHIBITED refuses it.
     */
    ALLOWED, PROHIBITED
}

package com.raldaro.adk.runtime.service.event;

import com.raldaro.adk.ADKException;

/**
 * When a ADKEventHandler fails to properly handle an event.
 */
public class ADKEventException extends ADKException {}

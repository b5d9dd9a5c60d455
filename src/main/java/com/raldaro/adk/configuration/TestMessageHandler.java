package com.raldaro.adk.configuration;

import com.raldaro.adk.ServerMessageListener;

import org.picocontainer.Startable;

/**
 * The Test Message handler is used only during testing.
 */
public interface TestMessageHandler extends Startable, ServerMessageListener {
}

/*
 * Callbacks through which the HTTP client reports retries, deleted uploads and cleanups to its
 * owner and reaches the owner's agent.
 */
package com.raldaro.adk.util.web;

import com.raldaro.adk.runtime.agent.Agent;

import java.io.File;

public interface HttpClientOwner {
boolean retryFinishedHttpInterchange(HttpInterchange pHttpInterchange);

void uploadedFileDeleted(File pFile);

void interchangesCleanedUp(String pMessage);

Agent getAgent();
}

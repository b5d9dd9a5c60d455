package com.raldaro.adk.util.web;

import com.raldaro.adk.runtime.agent.Agent;

import java.io.File;

/**
 * HttpClientOwner that does nothing: it never retries a finished interchange, ignores
 * upload-deletion and cleanup notifications, and has no agent.
 */
class NullHttpClientOwner implements HttpClientOwner {

    @Override
    public boolean retryFinishedHttpInterchange(HttpInterchange interchange) {
	return false;
    }

    @Override
    public void uploadedFileDeleted(File uploadFile) {

    }

    @Override
    public void interchangesCleanedUp(String string) {

    }

    @Override
    public Agent getAgent() {
	return null;
    }

}

/*
 * Generic visitor over jobs, whose default visit returns null unless overridden.
 */
package com.raldaro.adk.runtime.service.concurrency.visitor;

import com.raldaro.adk.runtime.service.concurrency.Job;

public interface JobVisitor<R> {
	
	/**
	 * Callers must expect null when an implementer leaves this method as is.
	 */
	default R visit(Job job) {
		return null;
	}
}

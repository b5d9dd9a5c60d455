/*
 * Contract for components that handle one servlet request and write its response.
 */
package com.raldaro.adk.runtime.service.web;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public interface WebService {

	public void serviceHttpRequest(ServletRequest pServletRequest, ServletResponse pServletResponse);

}

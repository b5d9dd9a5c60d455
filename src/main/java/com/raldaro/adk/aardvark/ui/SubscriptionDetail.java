/*
 * Lazily created shared holder for a single in-progress request element, kept in a map under one
 * fixed key. putTemp stores the element, and getTemp removes it as it returns it, so each stored
 * element is handed out once.
 */
package com.raldaro.adk.aardvark.ui;

import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class SubscriptionDetail
{

    private static final String REQUEST_IN_PROGRESS = "ADK REQUEST IN PROGRESS";
    private static SubscriptionDetail instance;

    public static SubscriptionDetail getInstance()
    {
	if (instance == null)
	{
	    instance = new SubscriptionDetail();
	}
	return instance;
    }

    private final Map<String, Element> subjects = new HashMap<String, Element>();

    public void putTemp(Element requestElement)
    {
	subjects.put(REQUEST_IN_PROGRESS, requestElement);
    }

    public Element getTemp()
    {
	// Returns null when nothing is stored or the element has already been taken.
	return subjects.remove(REQUEST_IN_PROGRESS);
    }

    public void clear()
    {
	subjects.clear();
    }

}

/*
 * Interface for getting a string by its name, where the lookup may fail with ADKException.
 */
package com.raldaro.adk.data.store.playback;

import com.raldaro.adk.ADKException;

public interface NormalisedStringFinder
{
    String getNormalisedString(String stringName) throws ADKException;
}

/*
 * Declares an empty public class with no members.
 */
package com.raldaro.adk.util;

public class SpotlightEssentialsUtils {
}

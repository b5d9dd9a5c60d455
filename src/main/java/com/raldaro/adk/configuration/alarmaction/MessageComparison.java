/*
 * Lists how a message criterion combines its phrase matches: any of them, all of them, or none.
 */
package com.raldaro.adk.configuration.alarmaction;

public enum MessageComparison
  {
  /**
   * True if any of the contain phrases is matched
   */
  ANY,
  /**
   * True if all of the contain phrases are matched
   */
  ALL,
  /**
   * True if no phrases are matched
   */
  NONE
  }

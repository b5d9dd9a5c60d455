package com.raldaro.adk;

/**
 * Contains the information about the framework build.
 */
public class Build {
  /**
   * Full version of the framework build.
   */
  public static final String DS_VERSION = "23.1.0.369";

  public static String getBuildVersion() {
    return DS_VERSION.substring(0, DS_VERSION.lastIndexOf('.'));
  }

  public static int getBuildNumber() {
    // Throws NumberFormatException if the part after the last dot is not an integer.
    return Integer.parseInt(DS_VERSION.substring(DS_VERSION.lastIndexOf('.') + 1));
  }

  public static String getBuildDate() {
    return "Apr 07 2018 17:35";
  }

  public static String getFullBuildVersion() {
    return DS_VERSION;
  }

  /**
   * Schema version of the Spotlight Statistics Repository this build expects. FactWriter upgrades
   * repositories from version 52 (its minimum) up to this one.
   */
  public static String getSSRVersion() {
    return "53";
  }

  /**
   * Schema version of the playback database this build expects: the alarm tables version
   * (PlaybackConnectionPool.ALARM_TABLES_VERSION), up to which databases from version 3 upgrade.
   */
  public static int getPlaybackVersion() {
    return 7;
  }

  /**
   * for development - debug method - prints build information to the console
   *
   * @param args main arguments
   */
  public static void main(String[] args){
    System.out.println("Build version = " + getBuildVersion());
    System.out.println("Build number = " + getBuildNumber());
    System.out.println("Build date = " + getBuildDate());
    System.out.println("SSR version = " + getSSRVersion());
    System.out.println("Playback version = " + getPlaybackVersion());
  }
}

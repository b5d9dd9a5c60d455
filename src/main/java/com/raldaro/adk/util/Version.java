package com.raldaro.adk.util;

import java.util.Arrays;

/**
 * Holds the version of a component as up to four numeric parts separated by dots, e.g. "1.2.3.4". Missing or non-numeric
 * parts are treated as 0.<br>
 * 
 * {@link #compareTo(Version)} and {@link #equals(Object)} consider only the first three parts; {@link #compareToAll(Version)}
 * considers all four.
 */
public class Version implements Comparable<Version> {
    private static final int MAJOR_VERSION_INDEX = 0;
    private static final int MINOR_VERSION_INDEX = 1;
    private static final int LENGTH_OF_VERSION = 4;
    private static final int VERSION_DEFAULT_VALUE = 0;
    /*
     * Version parts in order: major version number (before the first dot), minor version number, and two further parts.
     */
    private int[] versionArray = new int[4];
    private static final String VERSION_SPLIT_REGEX = "\\.";

    public Version(final String version) {
        if (version == null || version.trim().equals(""))
            return;

        String[] tempVersionArray = version.split(VERSION_SPLIT_REGEX);

        // Parts beyond the fourth are dropped, so "1.2.3.4.5" keeps 1, 2, 3 and 4.
        for (int counter = 0; counter < tempVersionArray.length && counter < LENGTH_OF_VERSION; counter++) {
            versionArray[counter] = NumberUtils.parseInt(tempVersionArray[counter], 0);
        }

    }

    @Override
    public int compareTo(final Version other) {
        if (this == other)
            return 0;
        // Returning -1 for null places a non-null version before null.
        if (other == null)
            return -1;

        for (int counter = 0; counter < LENGTH_OF_VERSION - 1; counter++) {
            if (this.versionArray[counter] != other.versionArray[counter]) {
                return NumberUtils.compare(this.versionArray[counter], other.versionArray[counter]);
            }
        }
        return 0;
    }

    public int compareToAll(final Version other) {
        if (this == other)
            return 0;
        if (other == null)
            return -1;

        for (int counter = 0; counter < LENGTH_OF_VERSION; counter++) {
            if (this.versionArray[counter] != other.versionArray[counter]) {
                return NumberUtils.compare(this.versionArray[counter], other.versionArray[counter]);
            }
        }
        return 0;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Hashing only the first three parts keeps hashCode consistent with equals, which goes
        // through compareTo.
        result = prime * result + Arrays.hashCode(Arrays.copyOf(this.versionArray, LENGTH_OF_VERSION - 1));
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (this.getClass() != obj.getClass())
            return false;
        final Version other = (Version) obj;
        if (this.compareTo(other) == 0)
            return true;
        return false;
    }

    @Override
    public String toString() {
        return versionArray[MAJOR_VERSION_INDEX] + "." + versionArray[MINOR_VERSION_INDEX] + "." + versionArray[2] + "." + versionArray[3];
    }

    public boolean isSameMajorVersion(final Version other) {
        // The other version must not be null, or this throws NullPointerException.
        return versionArray[MAJOR_VERSION_INDEX] == other.versionArray[MAJOR_VERSION_INDEX];
    }

    public boolean isSameMinorVersion(final Version other) {
        // Only the minor parts are compared, so "1.2" and "3.2" give true.
        return versionArray[MINOR_VERSION_INDEX] == other.versionArray[MINOR_VERSION_INDEX];
    }

}

package com.raldaro.adk.util;

/**
 * A lower-cased type with a version, where "*" stands for any type or any version and a version ending in "+" stands for
 * that version or any later one.
 */
public class VersionedType implements Comparable<VersionedType> {
    protected static final String EXTENSION = "+";

    protected String type, version;

    protected ParsedVersion parsedVersion;

    public VersionedType(final String type, final String version) {
        // Null, empty and "*" all become "*"; any other type is lower-cased, so types of different
        // case are equal.
        if (Strings.isNullOrEmpty(type) || "*".equals(type))
            this.type = "*";
        else
            this.type = type.toLowerCase();

        if (Strings.isNullOrEmpty(version) || "*".equals(version))
            this.version = "*";
        else
            this.version = version.toLowerCase();

        // For "2.1+" the parsed version holds "2.1" without the "+". For other versions it stays
        // null until getParsedVersion builds it.
        if (this.version.endsWith(EXTENSION))
            parsedVersion = new ParsedVersion(this.version.substring(0, this.version.length() - 1));
    }

    @Override
    public int compareTo(VersionedType other) {
        if (this == other)
            return 0;
        if (other == null)
            return -1;

        int x;

        // the type is ordered first; a wild type comes last
        if (isTypeWild() && !other.isTypeWild()) {
            x = 1;
        } else if (other.isTypeWild() && !isTypeWild()) {
            x = -1;
        } else {
            // if one type starts with the other, the most specific one comes first
            if (type.length() != other.type.length()) {
                // A type that is a prefix of the other sorts after it, so "dbx" comes before "db".
                if (type.startsWith(other.type)) {
                    x = -1;
                } else if (other.type.startsWith(type)) {
                    x = 1;
                } else
                    x = type.compareTo(other.type);
            } else {
                x = type.compareTo(other.type);
            }
            // if same type, compare version
            if (x == 0) {
                if (isVersionWild() && other.isVersionWild())
                    x = 0;
                else if (isVersionWild())
                    x = 1;
                else if (other.isVersionWild())
                    x = -1;
                // higher versions come first; for the same version an extended one comes after a plain one
                else if (isVersionExtended()) {
                    // parsedVersion is set here because the constructor parsed every version
                    // ending in "+".
                    x = -this.parsedVersion.compareTo(other.getParsedVersion());
                    if (x == 0 && !other.isVersionExtended()) {
                        x = 1;
                    }
                } else if (other.isVersionExtended()) {
                    x = -getParsedVersion().compareTo(other.getParsedVersion());
                    if (x == 0) {
                        x = -1;
                    }
                } else {
                    x = -getParsedVersion().compareTo(other.getParsedVersion());
                    if (x == 0)
                        x = -version.compareTo(other.version);
                }
            }
        }

        return x;
    }

    /**
     * Built lazily for versions without "+". For extended versions it already holds the value
     * without the "+".
     */
    protected ParsedVersion getParsedVersion() {
        if (parsedVersion == null)
            parsedVersion = new ParsedVersion(version);

        return parsedVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof VersionedType))
            return false;
        VersionedType other = (VersionedType) o;
        // Compares the lower-cased strings as they are, so "1.0" and "1.0.0" are not equal.
        return type.equals(other.type) && version.equals(other.version);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = result * 37 + (type == null ? 0 : type.hashCode());
        result = result * 37 + (version == null ? 0 : version.hashCode());
        return result;
    }

    /**
     * True when either side includes the other, so the result is the same in both directions.
     */
    public boolean compatible(VersionedType other) {
        return includes(other) || other.includes(this);
    }

    /**
     * Both type and version match by string prefix. Type "db" with version "1.2" includes "dbx"
     * with version "1.20"; "1.2+" includes "1.3".
     */
    public boolean includes(VersionedType other) {
        // check if the other type matches
        if (!isTypeWild() && !other.type.startsWith(type)) {
            return false;
        }
        // the version matches if it is wild, a prefix of the other version, or extended and not above the other version
        return isVersionWild() || (other.version.startsWith(version)) || (isVersionExtended() && parsedVersion.compareTo(other.getParsedVersion()) <= 0);
    }

    public String getType() {
        return type;
    }

    public boolean isTypeWild() {
        return "*".equals(type);
    }

    public boolean isVersionWild() {
        return "*".equals(version);
    }

    public boolean isVersionExtended() {
        return version.endsWith("+");
    }

    public String getVersion() {
        return version;
    }

    @Override
    public String toString() {
        // A wild version is left out, so ("x", "*") prints as "x".
        return type + (isVersionWild() ? "" : " " + version);
    }
}

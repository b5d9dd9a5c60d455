/*
 * Records a snooze state (a key, whether it is snoozed, who snoozed it and a snoozedUntil number)
 * that Simple XML reads and writes as attributes of one element, where only snoozed must be
 * present. Instances are filled once, by the constructor or by deserialization, and are only read
 * after that; equals and hashCode both cover all four fields.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.util.Strings;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root
public class Snooze {
    @Attribute(required = false)
    private String key;
    @Attribute
    private boolean snoozed;
    @Attribute(required = false)
    private String snoozedBy;
    @Attribute(required = false)
    private long snoozedUntil;

    public Snooze() {
    }

    public Snooze(String key, boolean snoozed, String snoozedBy, long snoozedUntil) {
        this.key = key;
        this.snoozed = snoozed;
        this.snoozedBy = snoozedBy;
        this.snoozedUntil = snoozedUntil;
    }

    public String getKey() {
        return key;
    }

    public boolean isSnoozed() {
        return snoozed;
    }

    public String getSnoozedBy() {
        return snoozedBy;
    }

    public long getSnoozedUntil() {
        return snoozedUntil;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + key + ", " + snoozed + ", " + snoozedBy + ", " + snoozedUntil + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Snooze)) {
            return false;
        }
        Snooze other = (Snooze) obj;
        return snoozed == other.snoozed
                && snoozedUntil == other.snoozedUntil
                && Strings.isSame(key, other.key, false)
                && Strings.isSame(snoozedBy, other.snoozedBy, false);
    }

    @Override
    public int hashCode() {
        int result = (key == null) ? 0 : key.hashCode();
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = 31 * result + (snoozed ? 1231 : 1237);
        result = 31 * result + (snoozedBy == null ? 0 : snoozedBy.hashCode());
        // Folds the 64-bit snoozedUntil into an int by XORing its upper 32 bits into the lower
        // ones, as Long.hashCode does.
        return 31 * result + (int) (snoozedUntil ^ (snoozedUntil >>> 32));
    }
}

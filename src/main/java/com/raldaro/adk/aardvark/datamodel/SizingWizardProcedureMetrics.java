/*
 * Holds one procedure's name, runs per day, retention days and column count as fixed values; both
 * its text form and its ordering use only the name.
 */
package com.raldaro.adk.aardvark.datamodel;

public class SizingWizardProcedureMetrics implements Comparable<SizingWizardProcedureMetrics> {
    private final String name;
    private final int timesPerDay;
    private final int retentionDays;
    private final int columnCount;

    public SizingWizardProcedureMetrics(String name, int timesPerDay, int retentionDays, int columnCount) {
        this.name = name;
        this.timesPerDay = timesPerDay;
        this.retentionDays = retentionDays;
        this.columnCount = columnCount;
    }

    public String getName() { return name; }
    public int getTimesPerDay() { return timesPerDay; }
    public int getRetentionDays() { return retentionDays; }
    public int getColumnCount() { return columnCount; }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(SizingWizardProcedureMetrics o) {
        // Orders by case-sensitive String comparison of names, so equal names compare as 0 and
        // uppercase names sort before lowercase ones.
        return name.compareTo(o.name);
    }
}

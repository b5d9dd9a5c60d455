/*
 * Enumerates procedure statistic kinds, each carrying a display description.
 */
package com.raldaro.adk.runtime.procedure;

public enum ProcedureStatisticType {
    BACKGROUND("Background"), LUCY("Lucy"), SSR("SSR"), MOBILE_MONITORING("MobileMonitoring");
    
    private final String description;
    
    ProcedureStatisticType(String description) {
        this.description = description;
    }
    
    /**
     * ProcedureStatistic.addRuntimeStatistics embeds this text, between bullet separators, in
     * every statistic key.
     */
    public String getDescription() {
        return description;
    }
}

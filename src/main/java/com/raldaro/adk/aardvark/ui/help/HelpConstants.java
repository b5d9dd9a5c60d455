/*
 * Names the help resources and the context IDs used as keys into the help properties that
 * HelpManager loads. Each CTXID value is the key string itself, so it must match an entry in that
 * file.
 */
package com.raldaro.adk.aardvark.ui.help;

public class HelpConstants {
    public static final String HELP_PROPERTIES_FILE_NAME="help.properties";

    public static final String CHM_HELP_FILE = "ADK1000.chm";

    public static final String CTXID_EXPRESSION_EDITOR="ExpressionEditor";
    public static final String CTXID_HISTORICAL_BROWSER="HistoricalBrowserPanel";
    public static final String CTXID_MAIN_DIALOG="MainDialog";
    public static final String CTXID_PROC_EXEC_PANEL="ProcedureExecutionPanel";
    public static final String CTXID_RESULTS_TAB="Results";
    public static final String CTXID_SCHEDULE_EDITOR="ScheduleEditor";
    public static final String CTXID_SUBSCRIPTION_PANEL="SubscriptionPanel";
    public static final String CTXID_TECHNOLOGY_EDITOR="TypesEditor";
}

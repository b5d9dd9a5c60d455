/*
 * Builds a random upgrade report tree and, when run through main, writes it as HTML into a new
 * timestamped directory in the working directory. main fills an AgentReport with CO reports; each
 * CO gets package reports, and each package gets connection, procedure and rule item reports.
 * Every report is finished only after its children are added. The JUnit method is empty, so a test
 * run exercises none of this.
 */
package test.quest.adk.upgrade;

import com.raldaro.adk.upgrade.AgentReport;
import com.raldaro.adk.upgrade.ItemUpgradeReport;
import com.raldaro.adk.upgrade.MEorTemplateUpgradeReport;
import com.raldaro.adk.upgrade.PackageUpgradeReport;
import com.raldaro.adk.upgrade.ReportType;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.junit.Test;

public class TestUpgradeReport {

    /**
     * Each limit is an exclusive bound for Random.nextInt, so CO counts fall in 0 to 49 and any
     * level of the tree can end up empty.
     */
    private static final int MAX_CO_COUNT = 50;
    private static final int MAX_PKG_COUNT = 3;
    private static final int MAX_CONN_COUNT = 3;
    private static final int MAX_PROC_COUNT = 100;
    private static final int MAX_RULE_COUNT = 20;
    /**
     * Seeded from the clock, so each run produces a different tree.
     */
    private static Random rand = new Random(System.currentTimeMillis());

    public static void main( String[] args ) {
        AgentReport agentReport = new AgentReport();
        createCOReports(agentReport);
        // The agent report is finished only after every CO report under it has been filled and
        // finished.
        agentReport.finish(true);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // The name carries a yyyyMMdd_HHmmss stamp, so two runs within the same second write into
        // the same directory.
        File reportDir = new File("Upgrade_Report_" + format.format(new Date()));
        reportDir.mkdirs();
        agentReport.printHTMLReport(reportDir);
    }

    private static void createCOReports(AgentReport agentReport) {
        int cnt = rand.nextInt(MAX_CO_COUNT);
        for(int i = 0; i < cnt; i++) {
            String name = "CO" + i;
            // Names run CO0, CO1 and so on, so each find-or-create call gets a new name and
            // creates a report rather than finding one.
            MEorTemplateUpgradeReport coReport = agentReport.findOrCreateMEReport(name);
            createPackageReports(coReport);
            coReport.finish(true);
        }
    }

    private static void createPackageReports(MEorTemplateUpgradeReport coReport) {
        int cnt = rand.nextInt(MAX_PKG_COUNT);
        for(int i = 0; i < cnt; i++){
            String name = "Package" + i;
            PackageUpgradeReport pkgReport = coReport.findOrCreatePackageReport(name);
            createConnectionReports(pkgReport);
            createProcedureReports(pkgReport);
            createRuleReports(pkgReport);
            pkgReport.finish(true);
        }
    }

    private static void createConnectionReports( PackageUpgradeReport pkgReport ) {
        int cnt = rand.nextInt(MAX_CONN_COUNT);
        for(int i = 0; i < cnt; i++) {
            String name = "Connection" + i;
            // All three item kinds use the same find-or-create call and differ only by ReportType
            // and name prefix; each item gets a success comment and is finished with true.
            ItemUpgradeReport itemUpgradeReport = pkgReport.findOrCreateReport(name, ReportType.CONNECTION);
            itemUpgradeReport.setComments("Connection upgraded succesfully");
            itemUpgradeReport.finish(true);
        }
    }

    private static void createProcedureReports( PackageUpgradeReport pkgReport ) {
        int cnt = rand.nextInt(MAX_PROC_COUNT);
        for(int i = 0; i < cnt; i++){
            String name = "Procedure" + i;
            ItemUpgradeReport itemUpgradeReport = pkgReport.findOrCreateReport(name, ReportType.PROCEDURE);
            itemUpgradeReport.setComments("Procedure upgraded succesfully");
            itemUpgradeReport.finish(true);
        }
    }


    private static void createRuleReports( PackageUpgradeReport pkgReport ) {
        int cnt = rand.nextInt(MAX_RULE_COUNT);
        for(int i = 0; i < cnt; i++){
            String name = "Rule" + i;
            ItemUpgradeReport itemUpgradeReport = pkgReport.findOrCreateReport(name, ReportType.RULE);
            itemUpgradeReport.setComments("Rule upgraded succesfully");
            itemUpgradeReport.finish(true);
        }
    }

    @Test
    public void testNothing() {

    }

}

/*
 * Switches off SQL analysis on the SQL Server template. If the template's properties component has
 * sqlanalysisenabled set to true, ignoring case, the component is replaced by a copy with that
 * property set to false. The template is then saved, and a comment is added to its SQL Server
 * package report. Any other value, a missing property or a missing properties component leaves
 * both the template and the report unchanged. Monitored entities are not visited.
 */
package com.raldaro.adk.upgrade;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.component.ComponentType;
import com.raldaro.adk.configuration.component.PropertiesComponent;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.util.log.Log;

public class Upgrader90To91 extends Upgrader
{
    private static final Log log = new Log(Upgrader90To91.class);

    public Upgrader90To91(final AgentReport agentReport, final ConfigurationStore configurationStore)
    {
        super(agentReport, configurationStore);
    }

    @Override
    protected void doUpgradeAfterConfigLoaded() throws ADKException
    {
        disableSQLAnalysisGlobally();
    }
    
    private void disableSQLAnalysisGlobally() throws ADKException
    {
        if (log.isDebug())
        {
            log.debug(this + ".disableSQLAnalysisGlobally()");
        }

        // first, upgrade the sqlserver template
        final PersistentDefinition sqlServerTemplateDefinition = getCfgStore().findDefinitionByPath(DefinitionPathConstants.DATABASE_SQLSERVER_TEMPLATE);
        assert sqlServerTemplateDefinition != null : "Missing template: "+DefinitionPathConstants.DATABASE_SQLSERVER_TEMPLATE;
        final PropertiesComponent propertiesComponent = (PropertiesComponent) sqlServerTemplateDefinition.getComponent(ComponentType.PROPERTIES);

        if (propertiesComponent != null)
        {
            final Property property = propertiesComponent.getProperty("sqlanalysisenabled");

            // Because the match ignores case, TRUE or True also count; any other value is left as
            // it is.
            if (property != null && property.getValue().equalsIgnoreCase("true"))
            {
                // The copy keeps the existing properties with this one set to false. Saving comes
                // before reporting, so the report comment is added only after updateDefinition
                // returns.
                sqlServerTemplateDefinition.setComponent(new PropertiesComponent(propertiesComponent, new Property("sqlanalysisenabled", "false")));
                getCfgStore().updateDefinition(sqlServerTemplateDefinition);
                final MEorTemplateUpgradeReport report = findOrCreateTemplateReport(sqlServerTemplateDefinition.getDisplayName());
                final PackageUpgradeReport packageUpgradeReport = report.findOrCreatePackageReport("SQL Server");
                packageUpgradeReport.addComments("SQL Analysis disabled; it can no longer be enabled at the default level");
            }
        }
    }
    
    ////// Test Accessor stuff below
    
    public TestAccessor getTestAccessor()
    {
        return new TestAccessor();
    }

    /**
     * An inner class that gives tests access to the protected upgrade entry point of this
     * instance.
     */
    public class TestAccessor
    {
        public void doUpgrade() throws ADKException
        {
            doUpgradeAfterConfigLoaded();
        }
    }

}

/*
 * Holds the TECHNOLOGY_CONTENT facts of a technology definition: its level in
 * TechnologyDefinitionType, a numeric version and, optionally, the technology it hosts.
 * TechnologyComponent reads the level and version from it after finding the definition in the
 * store. version stays 0.0 when its attribute is absent or when only the level is given, and
 * hostTechnology then stays null.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.util.Strings;

import org.simpleframework.xml.Attribute;

public class TechnologyContentComponent extends Component {
    @Attribute(required = false) private double version;
    @Attribute private TechnologyDefinitionType technologyDefinitionType;
    /**
     * Used to indicate what technology this technology hosts.  For example,
     * cluster for sqlcluster/windows/2008 or database for sqlserver/windows/2008
     * Expected values are either be a full technology path or just the hosted technology name.
     * For example: database/sqlcluster/windows/2008 or 
     * 		database/sqlserver/windows/2008 or 
     * 		service/sql/2008 
     * Or simply 'database' or 'cluster'.  
     */
    @Attribute(required = false) private String hostTechnology;


	public TechnologyContentComponent() { }

    public TechnologyContentComponent(TechnologyDefinitionType technologyDefinitionType, double version, String pHostTechnology) {
        assert technologyDefinitionType != null : "pTechnologyDefinitionType must not be null";
        this.technologyDefinitionType = technologyDefinitionType;
        this.version = version;
        this.hostTechnology = pHostTechnology;
    }

        public TechnologyContentComponent(TechnologyDefinitionType technologyDefinitionType) {
        assert technologyDefinitionType != null : "pTechnologyDefinitionType must not be null";
        this.technologyDefinitionType = technologyDefinitionType;
    }

    @Override
    public ComponentType getComponentType() {
        return ComponentType.TECHNOLOGY_CONTENT;
    }

    public double getVersion() {
        return version;
    }

    public TechnologyDefinitionType getTechnologyDefinitionType() {
        return technologyDefinitionType;
    }

    public String getHostTechnology() {
        return hostTechnology;
    }

    /**
     * Turns the host technology text into a path with toDefinitionPath, so a bare name such as
     * database becomes /AGENT/TECHNOLOGY=database; with no host technology the result is null
     * rather than an empty path.
     */
    public DefinitionPath getHostTechnologyPath() {
        if (hostTechnology == null) { return null; }
        return TechnologyComponent.toDefinitionPath(hostTechnology);
    }

    @Override
    protected boolean isContentSameImpl(Component other) {
        TechnologyContentComponent otherComponent = (TechnologyContentComponent) other;
        // Matches when the level is the same constant, the versions are exactly equal as doubles,
        // and Strings.isSame judges the host technology texts the same.
        return technologyDefinitionType == otherComponent.technologyDefinitionType &&
                version == otherComponent.version &&
                Strings.isSame(hostTechnology, otherComponent.hostTechnology);
    }

}

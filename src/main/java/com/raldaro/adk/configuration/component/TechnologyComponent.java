/*
 * Points at a technology definition by DefinitionPath, such as
 * /AGENT/TECHNOLOGY=os/BRAND=windows/VERSION=..., and answers questions about it in two ways. Name
 * getters read fragments of the path by position through TechnologyDefinitionType. The type,
 * version and property methods look the definition up in a ConfigurationStore and read its
 * TECHNOLOGY_CONTENT or PROPERTIES component, whose presence is checked only by assertions. Static
 * helpers convert between slash-separated technology strings and DefinitionPaths, and the nested
 * comparator orders components by level and then version.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.configuration.ConfigurationStore;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionPathFragment;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.configuration.definition.PersistentDefinition;
import com.raldaro.adk.util.ObjectUtil;

import java.util.Comparator;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class TechnologyComponent extends Component {
    /**
     * path is a required child element; extendedVersion is an optional attribute that stays false
     * when absent.
     */
    @Element private DefinitionPath path;
	@Attribute(required = false) private boolean extendedVersion = false;

	public TechnologyComponent() { }

    public TechnologyComponent(DefinitionPath path) {
        // Checked only when assertions are on; otherwise a null path is stored and fails with
        // NullPointerException once it is read.
        assert path != null : "path is a required parameter";
        this.path = path;
    }

	public TechnologyComponent(DefinitionPath path, boolean extendedVersion) {
        assert path != null : "path is a required parameter";
		this.path = path;
		this.extendedVersion = extendedVersion;
	}

    /**
     * Looks the path up in the store and reads the level from its TECHNOLOGY_CONTENT component;
     * with assertions off, a missing definition or component fails with NullPointerException
     * instead.
     */
    public TechnologyDefinitionType getTechnologyDefinitionType(ConfigurationStore configStore) {
        PersistentDefinition defn = configStore.findDefinitionByPath(path);
        assert defn != null : "Must have a PersistentDefinition in the store for technology " + this;
        TechnologyContentComponent tcc = (TechnologyContentComponent) defn.getComponent(ComponentType.TECHNOLOGY_CONTENT);
        assert tcc != null : "Technology PersistentDefinition " + this + " must have a TechnologyContentComponent";
        return tcc.getTechnologyDefinitionType();
    }

    /**
     * Same lookup as getTechnologyDefinitionType, returning the version number held by the content
     * component.
     */
    public double getVersion(ConfigurationStore configStore) {
        PersistentDefinition defn = configStore.findDefinitionByPath(path);
        assert defn != null : "Must have a PersistentDefinition in the store for technology " + this;
        TechnologyContentComponent tcc = (TechnologyContentComponent) defn.getComponent(ComponentType.TECHNOLOGY_CONTENT);
        assert tcc != null : "Technology PersistentDefinition " + this + " must have a TechnologyContentComponent";
        return tcc.getVersion();
    }

    public boolean isRestartedByRelationshipChange(ConfigurationStore configStore) {
        return isProperySet(configStore, "RestartedByRelationshipChange", false);
    }

    /**
     * Reads the named property from the overlaid properties of the definition's PROPERTIES
     * component, passing the default as the text true or false; Boolean.parseBoolean yields true
     * only for true in any letter case, so any other stored text counts as false.
     */
    private boolean isProperySet(ConfigurationStore configStore, String propertyName, boolean defaultValue) {
        PersistentDefinition defn = configStore.findDefinitionByPath(path);
        assert defn != null : "Must have a PersistentDefinition in the store for technology " + this;
        PropertiesComponent pc = (PropertiesComponent) defn.getComponent(ComponentType.PROPERTIES);
        assert pc != null : "Technology PersistentDefinition " + this + " must have a PropertiesComponent";
        pc = pc.getOverlaidProperties(configStore);
        return Boolean.parseBoolean(pc.getPropertyValue(propertyName, Boolean.toString(defaultValue)));
    }

    public boolean isExtendedVersion() {
		return extendedVersion;
	}

	public DefinitionPath getPath() {
		return this.path;
	}

	@Override
    public ComponentType getComponentType() {
		return ComponentType.TECHNOLOGY;
	}

    @Override
    protected boolean isContentSameImpl(Component comp) {
        TechnologyComponent other = (TechnologyComponent) comp;
        // Same content means equal paths, compared through ObjectUtil.equal, and the same
        // extendedVersion flag.
        return ObjectUtil.equal(path, other.path) && extendedVersion == other.extendedVersion;
    }

	/**
	 * The brand fragment is lowercased and matched by prefix, so a brand of SQLServer yields CSSA;
	 * a path too short to hold a brand, or a brand matching none of the prefixes, yields an empty
	 * string.
	 */
	public String getProduct() {
        String brand = TechnologyDefinitionType.BRAND.extractNameForTypeFromPath(getPath());
		if (brand != null) {
            brand = brand.toLowerCase();
			if (brand.startsWith("windows")) return "CWA"; 
			else if (brand.startsWith("sql")) return "CSSA"; 
			else if (brand.startsWith("analysisservices")) return "CASA"; 
		}
		return "";
	}

	public String getTechnology() {
        return TechnologyDefinitionType.TECHNOLOGY.extractNameForTypeFromPath(getPath());
	}

    public String getBrand() {
        return TechnologyDefinitionType.BRAND.extractNameForTypeFromPath(getPath());
    }

    public String getVersionName() {
        return TechnologyDefinitionType.VERSION.extractNameForTypeFromPath(getPath());
    }

    public String getTechnologyAndBrand() {
        // A missing technology or brand fragment comes out as the text null, as string
        // concatenation does with null.
        return TechnologyDefinitionType.TECHNOLOGY.extractNameForTypeFromPath(getPath()) + "/" + TechnologyDefinitionType.BRAND.extractNameForTypeFromPath(getPath());
    }

	public String getTechnologyDisplayName() {
		// Unlike getProduct, the brand is matched exactly and case-sensitively, unknown brands are
		// returned unchanged, and a path with no brand fragment makes the switch throw
		// NullPointerException.
		String brand = getBrand();
		switch(brand) {
        case "analysisservices":
            return "Analysis Services";
        case "sqlserver":
            return "SQL Server";
        case "windows":
            return "Windows";
        case "replication":
            return "Replication";
        case "vmware":
            return "VMware";
        case "highavailability":
            return "Availability Groups";
        case "sqlazure":
            return "SQL Azure";
        case "hyperv":
            return "Hyper-V";
        case "ds":
            return "Diagnostic Server";
        default:
            return brand;
		}
	}

	public boolean isWindows() {
        String brand = TechnologyDefinitionType.BRAND.extractNameForTypeFromPath(getPath());
		// Guards against a missing brand fragment before the lowercase prefix test.
		return brand != null && brand.toLowerCase().startsWith("windows");
	}

	@Override
	public String toString() {
		// A trailing + marks an extended version.
		return super.toString() + " path = " + path + (extendedVersion ? "+" : "");
	}

    public String toTechnologyPath() {
        return toTechnologyPath(path);
    }

    /**
     * Converts a string that looks like technology/brand/version to a DefinitionPath of TECHNOLOGY fragments under /AGENT.
     * @param technologyPath  A string of technology names separated by '/'
     * @return The converted DefinitionPath.
     */
    public static DefinitionPath toDefinitionPath(String technologyPath) {
        assert technologyPath != null : "technologyPath is a required parameter";
        // Each part becomes a TECHNOLOGY fragment under /AGENT whatever its level:
        // database/sqlserver/2000SP4 gives
        // /AGENT/TECHNOLOGY=database/TECHNOLOGY=sqlserver/TECHNOLOGY=2000.
        String definitionPath = "/AGENT";
        // String.split drops trailing empty parts, so a/b/ gives two parts, while an empty string
        // still gives one empty part and so /AGENT/TECHNOLOGY=.
        String[] parts = technologyPath.split("/");
        for (int i = 0; i < parts.length; i++) {
            String text = parts[i];
            // Hack to workaround equivalence between 2000SP3 and 2000SP4.
            if ("2000SP3".equalsIgnoreCase(text) || "2000SP4".equalsIgnoreCase(text)) {
                text = "2000";
            }
            definitionPath += "/" + ComponentType.TECHNOLOGY.name() + "=" + text;

        }
        return new DefinitionPath(definitionPath);
    }

    /**
     * Converts a path of type TECHNOLOGY to a string that looks like technology/version/...
     * @param definitionPath  A DefinitionPath that may include a TECHNOLOGY path
     * @return The converted string or an empty string if no technology.
     */
    public static String toTechnologyPath(DefinitionPath definitionPath) {
        assert definitionPath != null : "definitionPath is a required parameter";
        List<DefinitionPathFragment> childFragments = definitionPath.getFragments();
        // Only fragments typed TECHNOLOGY are kept, joined by / in path order; a path with none
        // gives an empty string.
        StringBuilder technologyPath = new StringBuilder(200);
        for (DefinitionPathFragment definitionPathFragment : childFragments) {
			if (definitionPathFragment.getType() == DefinitionType.TECHNOLOGY) {
                if (technologyPath.length() > 0) {
                    technologyPath.append("/");
                }
                technologyPath.append(definitionPathFragment.getName());
			}
		}
        return technologyPath.toString();
    }

    /**
     * Orders technology components by level in TechnologyDefinitionType declaration order
     * (TECHNOLOGY, BRAND, VERSION), then by version number. Each comparison looks both components
     * up in the held configStore, with the same assertion-only checks as the component methods.
     */
    public static class TechnologyVersionComparator implements Comparator<TechnologyComponent>  {

        private ConfigurationStore configStore;

        public TechnologyVersionComparator(ConfigurationStore configStore) {
            this.configStore = configStore;
        }

        @Override
        public int compare(TechnologyComponent tc1, TechnologyComponent tc2) {
            int result = tc1.getTechnologyDefinitionType(configStore).compareTo(tc2.getTechnologyDefinitionType(configStore));
            if (result == 0) {
                // Double.compare gives a total order, placing NaN above every other value and -0.0
                // below 0.0, where == would not.
                result = Double.compare(tc1.getVersion(configStore), tc2.getVersion(configStore));
            }
            return result;
        }

        public double getVersion(TechnologyComponent tc) {
            return tc.getVersion(configStore);
        }

        /**
         * True when the component's definition sits at the BRAND level.
         */
        public boolean isBrand(TechnologyComponent tc) {
            return tc.getTechnologyDefinitionType(configStore) == TechnologyDefinitionType.BRAND;
        }

    }


}

/*
 * Names the levels of a technology path and reads each level's name from a DefinitionPath purely
 * by position, at ordinal plus one, because the /AGENT fragment comes first. Only TECHNOLOGY is
 * marked as a persistence root. The static predicates compare technology and brand names without
 * regard to case.
 */
package com.raldaro.adk.configuration.component;

import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionPathFragment;
import com.raldaro.adk.configuration.definition.DefinitionType;

import java.util.List;

/**
 * This is an enum that lists the technology types in the persistent configuration hierarchy.
 * A complete example path: /AGENT/TECHNOLOGY=os/BRAND=vmware/VERSION=2.5
 */
public enum TechnologyDefinitionType {
    TECHNOLOGY(true),
    BRAND(false),
    VERSION(false);

    private boolean persistenceRoot;

    public static boolean isWindowsPath(DefinitionPath technologyPath) {
        return isTechnologyAndBrand(technologyPath, "os", "windows");
    }

    public static boolean isDatabasePath(DefinitionPath technologyPath) {
        // Checks only the technology name, with no assertion on the path type.
        return "database".equalsIgnoreCase(TECHNOLOGY.extractNameForTypeFromPath(technologyPath));
    }

    public static boolean isVMWarePath(DefinitionPath technologyPath) {
        return isTechnologyAndBrand(technologyPath, "os", "vmware");
    }


    public static boolean isHyperVPath(DefinitionPath technologyPath) {
        return isTechnologyAndBrand(technologyPath, "os", "hyperv");
    }

    private static boolean isTechnologyAndBrand(DefinitionPath technologyPath, String technology, String brand) {
        assert technologyPath != null : "technologyPath is a required parameter";
        assert technology != null : "technology is a required parameter";
        assert brand != null : "brand is a required parameter";
        assert technologyPath.getDefinitionType() == DefinitionType.TECHNOLOGY : "path must be a technology path";
        // equalsIgnoreCase returns false for a null name, so a path too short to hold the
        // technology or brand never matches.
        return technology.equalsIgnoreCase(TECHNOLOGY.extractNameForTypeFromPath(technologyPath))
                && brand.equalsIgnoreCase(BRAND.extractNameForTypeFromPath(technologyPath));
    }

    TechnologyDefinitionType(boolean persistenceRoot) {
        this.persistenceRoot = persistenceRoot;
    }

    public boolean isPersistenceRoot() {
        return this.persistenceRoot;
    }

    public String extractNameForTypeFromPath(DefinitionPath path) {
        assert path != null : "Path is a required parameter";
        // For /AGENT/TECHNOLOGY=os/BRAND=vmware/VERSION=2.5, BRAND has ordinal 1 and reads
        // fragment 2, vmware. Fragment types are not checked, so the order of the constants must
        // match the order of levels in a path.
        int positionOfType = ordinal() + 1;
		List<DefinitionPathFragment> fragments = path.getFragments();
		// A path too short for this level gives null, as BRAND does on /AGENT/TECHNOLOGY=os, which
		// has only two fragments.
		if (positionOfType >= fragments.size()) {
            return null;
        }
		return fragments.get(positionOfType).getName();
	}




}

/*
 * Maps each edition to a product id string and a display description, looks an edition up by
 * product id, and decides which packages and procedures an edition includes. Enterprise includes
 * every package, while each other edition is limited to one fixed set of package names.
 */
package com.raldaro.adk.runtime.service.license;

import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;

public enum Edition {

    SSMS("2000", "SSMS Plug-in"),
    SOSS("176", "SoSS"),
    ENTERPRISE("44", "Enterprise"),
    SOO("1111", "SoO"),
    TSS("2500", "TSS");

    private final String productId;
    private final String description;

    Edition(String pProductId, String pDescription) {
        this.productId = pProductId;
        this.description = pDescription;
    }

    public String getProductId() {
        return productId;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Checks the constants in declaration order, ignoring case. It returns null when no product id
     * matches, which includes a null argument, because equalsIgnoreCase(null) is false.
     */
    public static Edition findEdition(String productId) {
        for (Edition edition : Edition.values()) {
            if (edition.getProductId().equalsIgnoreCase(productId)) {
                return edition;
            }
        }
        return null;
    }

    /**
     * Returns true if the package is supported by this edition.
     * 
     * @param packagePath
     *            path to the package; must not be null and must be a package path.
     */
    public boolean isPackageSupported(DefinitionPath packagePath) {
        // Both assertions run only when the JVM has assertions enabled; otherwise a wrong path
        // reaches the name switch unchecked.
        assert packagePath != null : "packagePath is a required argument";
        assert packagePath.getDefinitionType() == DefinitionType.PACKAGE : "Expected a package path but got " + packagePath;

        if (this == Edition.ENTERPRISE) {
            // Enterprise has all packages.
            return true;
        }

        String packageName = packagePath.getDefinitionName();
        // A switch on a null name throws NullPointerException. For example, "windows" is supported
        // by every edition, while any unlisted name is supported only by Enterprise.
        switch (packageName) {
            case "analysisservices_spotlight" :
            case "diagnosticserver" :
            case "sqlserver_spotlight" :
            case "oracle_spotlight" :
            case "vmwarevirtualization" :
            case "windows" :
                return true;
            default :
                return false;
        }
    }

    /**
     * Only Enterprise reports true; every other edition reports false.
     */
    public boolean isSSROnlyProcedureIncluded() {
        return this == Edition.ENTERPRISE;
    }
}

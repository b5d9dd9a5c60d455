/*
 * Represents one procedure dependency in the data model. It holds a procedure name, which may
 * carry a package qualifier or a wildcard, and a recency in seconds kept as text that is only
 * checked during validation. The constructor builds the name from a ProcedureDependency, and
 * doValidate checks the name and recency before searching the agent's packages for a matching
 * procedure. getDefinitionPath turns the name back into a path. Equality and hashing both use the
 * name and the recency text, so two dependencies match only when both fields match exactly.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.configuration.component.ProcedureDependency;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.configuration.definition.DefinitionType;
import com.raldaro.adk.constants.DefinitionPathConstants;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.util.Strings;

public class DMDependency extends DMObject {
    
    /** Procedure name, optionally qualified by its package name */
    protected String name;
    
    /** The recency in seconds */
    protected String recency = "0";
    
    /**
     * Construct an empty dependency.
     */
    public DMDependency() {}
    
    /**
     * Construct a dependency from the given definition object.
     * 
     * @param procedureDependency the definition to load from
     * @param packageName the package of the procedure that holds this dependency
     */
    public DMDependency(ProcedureDependency procedureDependency, String packageName) {
        // A procedure in another package keeps it, as <package>$<procedure>.
        name = procedureDependency.getProcedurePath().getDefinitionName();
        // Package of the referenced procedure; when it is null the bare procedure name is kept.
        String procedurePackage = procedureDependency.getProcedurePath().getDefinitionNameForType(DefinitionType.PACKAGE);
        if (procedurePackage != null && !procedurePackage.equalsIgnoreCase(packageName)) {
            // Example: with packageName "Sales" and a procedure path in package "Billing", the
            // name becomes "Billing", the delimiter, then the procedure name; a path in package
            // "sales" keeps the bare name, because the comparison ignores case.
            name = procedurePackage + Identifier.PACKAGE_DELIMITER + name;
        }
        // The recency is stored as the decimal text of the seconds value, the same form the editor
        // sets through setRecency.
        recency = Long.toString(procedureDependency.getRecencyOfExecutionSeconds());
    }
    
    @Override
    public String getShortText() {
        return getName();
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    /* (non-Javadoc)
     * @see com.raldaro.adk.aardvark.datamodel.DMObject#setName(java.lang.String)
     */
    @Override
    public void setName(String newName) throws ValidationException {
        super.setName(newName);
        name = newName;
    }
    
    public String getRecency() {
        return recency;
    }
    
    public void setRecency(String recency) {
        this.recency = recency;
    }
    
    /**
     * Validate the dependency.
     * 
     * @throws ValidationException when the dependency is not valid
     */
    @Override
    protected void doValidate() throws ValidationException {
        if (Strings.isNullOrEmpty(name)) {
            throw new ValidationException(this, "Dependency procedure name must be defined");
        }
        
        // A null or blank recency is accepted unchecked. Otherwise the untrimmed text must parse
        // as a long that is not negative, so " 30", "abc" and "-5" are all rejected.
        if (recency != null && recency.trim().length() > 0) {
            try {
                long x = Long.parseLong(recency);
                
                if (x < 0) {
                    throw new ValidationException(this, "Dependency [" + name + "]: invalid recency: " + recency);
                }
            } catch (NumberFormatException nfe) {
                throw new ValidationException(this, "Dependency [" + name + "]: invalid recency: " + recency);
            }
        }
        
        DMAgent agent = (DMAgent) getRoot();
        
        // The assertion only runs when assertions are enabled, and the cast above already requires
        // the root to be a DMAgent.
        assert agent != null : "agent is unexpectedly null";
        
        // The format of the name varies.
        // It might be of the format <package-name>.<procedure-name>
        // or just the <procedure-name>.
        // The procedure-name might be a wildcard "*".
        // Make it a FixedIdentifier to deal with this.
        boolean found = false;
        
        // FixedIdentifier splits the name into a package part and a procedure part, and the
        // procedure part is read through getTableName.
        Identifier id = new FixedIdentifier(name);
        
        for (DMPackage pkg : agent.getPackages()) {
            if (id.isPackageWild() || id.getPackageName().equalsIgnoreCase(pkg.getName())) {
                // Check if there is a procedure with the name
                for (DMProcedure proc : pkg.getProcedures()) {
                    // When the procedure part is "*", the first procedure of the first matching
                    // package is taken. Only that one procedure is checked for required arguments
                    // before the search stops.
                    if ("*".equals(id.getTableName()) || proc.getName().equalsIgnoreCase(id.getTableName())) {
                        if (proc.hasRequiredArguments()) {
                            throw new ValidationException(this, "Dependency [" + name + "]: procedure with required arguments can not be used as a dependency");
                        }
                        
                        found = true;
                        break;
                    }
                }
            }
            
            // Ends the outer package loop once the inner loop has found a procedure.
            if (found) {
                break;
            }
        }
        
        // Reached when no package and procedure pair matched, including when the agent has no
        // packages.
        if (!found) {
            throw new ValidationException(this, "Dependent procedure " + name + " not found");
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // XOR of the two field hashes, which agrees with equals because both use the exact name
        // and recency text; "5" and "05" therefore count as different.
        return (name == null ? 0 : name.hashCode()) ^
        (recency == null ? 0 : recency.hashCode());
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (o == this) {
            return true;
        } else if (!(o instanceof DMDependency)) {
            return false;
        } else {
            DMDependency other = (DMDependency) o;
            
            return (recency == null ? other.recency == null : recency.equals(other.recency)) &&
                other.name.equals(name);
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.raldaro.adk.aardvark.datamodel.DMObject#copy()
     */
    @Override
    public DMDependency copy() throws DataModelException {
        // The copy has only the two fields set and no parent until it is attached somewhere.
        DMDependency copy = new DMDependency();
        
        copy.name = name;
        copy.recency = recency;
        
        return copy;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.raldaro.adk.aardvark.datamodel.DMObject#getDefinitionPath()
     */
    @Override
    public DefinitionPath getDefinitionPath() throws DataModelException {
        Identifier id = new FixedIdentifier(getName());
        String packageName = id.getPackageName();
        
        // With no package part, or a package part of "*", the procedure is resolved in the package
        // found by cutting the grandparent's path back to its PACKAGE level.
        if (Strings.isNullOrEmpty(packageName) || packageName.equals("*")) {
            DefinitionPath packagePath = null;
            
            try {
                // A failure while truncating the path is rethrown as a DataModelException that
                // names the identifier.
                packagePath = getParent().getParent().getDefinitionPath().toPathEndingAtType(DefinitionType.PACKAGE);
            } catch (ADKException e) {
                throw new DataModelException(this, "failed to find package for procedure dependency: " + id, e);
            }
            
            return new DefinitionPath(packagePath, DefinitionType.PROCEDURE, id.getTableName());
        }
        
        // Otherwise the path is absolute from the agent root: AGENT, then PACKAGE packageName,
        // then PROCEDURE with the procedure part.
        return new DefinitionPath(new DefinitionPath(DefinitionPathConstants.AGENT, DefinitionType.PACKAGE, packageName), DefinitionType.PROCEDURE, id.getTableName());
    }
}

package com.raldaro.adk.runtime.rule;

import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.runtime.procedure.ProcedureOrRuleOwner;
import com.raldaro.adk.runtime.procedure.ProcedureResult;

import java.util.List;

/**
 * An owner of rules.
 */
public interface RuleOwner extends ProcedureOrRuleOwner
{
	/**
	 * @return the DefinitionPath of the MonitoredEntity
	 */
	DefinitionPath getMEDefinitionPath();

	/**
	 * @return the identifier for this type of monitored entity
	 */
	Identifier getTableIdentifier();

	/**
	 * @return the latest collected ProcedureResults of all procedures associated with this rule owner.
	 */
	List<ProcedureResult> getLatestProcedureResults();
	
	/**
	 * @return the key column name for this rule owner
	 */
	String getKeyColumnName();
	
	/**
	 * @return returns the table identifier pretty key column name
	 */
	String getPrettyKeyColumnName();

    /**
     * returns the procedures display name
     * @param procedureName the name of the procedure
     * @return the display name of the procedure
     */
    String getProcedureDisplayName(String procedureName);

}

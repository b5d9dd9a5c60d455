/*
 * Provides a QueryOwner that has no procedure, entity or connection behind it, so code that needs
 * an owner can still run without one. It has no fields and no shared state, so the methods can be
 * called in any order. Each call returns a fixed value or does nothing, whatever arguments it is
 * given.
 */
package com.raldaro.adk.runtime.procedure;

import com.raldaro.adk.configuration.component.ProcedureColumn;
import com.raldaro.adk.configuration.component.ProcedureDependency;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.runtime.RuntimeObject;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.connection.Connection;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A QueryOwner that does nothing. Most getters return null, false or 0. Collection getters return
 * empty collections, except getDependencies, which returns null, so callers must handle null
 * there.
 */
public class NullQueryOwner implements QueryOwner
{

	/**
	 * Disabling has no effect, and later calls behave exactly as before.
	 */
	public void disableProcedure() {}

	/**
	 * Nothing is executed. The result is always null and no ProcedureException is ever thrown.
	 */
	public ProcedureResult executeProcedure(DefinitionPath definitionPath, long overridingFinishTime, Arguments arguments, Failure failure, RateReExecution rateReExecution) throws ProcedureException  { return null; }

	/**
	 * No path ever resolves to a runtime object, null included.
	 */
	public RuntimeObject findRuntimeObject(DefinitionPath path) {return null; }

	public Argument getArgument(String name) { return null; }

	/**
	 * The empty map from Collections is immutable, so trying to add arguments through it throws
	 * UnsupportedOperationException.
	 */
	public Map<String, Argument> getArguments(){ return Collections.emptyMap(); }

	public ColumnHistory getColumnHistory(Identifier columnIdentifier,	Arguments args) { return null; }

	public DefinitionPath getDefinitionPath() { return null; }

	public List<ProcedureDependency> getDependencies() { return null; }

	public String getMonitoredEntityName() { return null; }

	public String getPackageName() { return null; }

	public ProcedureColumn getProcedureColumn(String baseName) { return null; }

	/**
	 * The empty list is immutable too, so adding columns through it throws rather than registering
	 * anything.
	 */
	public Collection<ProcedureColumn> getProcedureColumns() { return Collections.emptyList(); }

	public String getProcedureName() { return null; }

	public String getProperty(String propertyName) { return null; }

	public Identifier getTableIdentifier() { return null; }

	/**
	 * Returns false, which matches the empty map from getArguments.
	 */
	public boolean hasArguments() { return false; }

	public boolean isSavedToPlayback() { return false; }

	public String getQualifiedKeyColumnName() { return null; }

	public Object getPackageProperty(String propertyName) { return null; }

	public String getKeyColumnName() { return null; }

	public String getDisplayName() { return null; }

	public String getTechnologyProperty(String propertyName) { return null; }

	public String resolveFileVersion(String packageName, String fileName) { return null; }

	/**
	 * No SQL is read or decrypted; the result is null for any package and file name.
	 */
	public String resolveAndDecryptedSql(String packageName, String fileName) { return null; }

	public String getValueForCombiningMap(String key) { return null; }

	/**
	 * Returns zero as the text limit, not a default size.
	 */
	public int getSSRTextLimit() { return 0; }

	public boolean isColumnCreationEnabled() { return false; }

	/**
	 * Column creation is ignored, consistent with isColumnCreationEnabled returning false.
	 */
	public void createColumn(String name, DataType type) { }

	public String getCollectorWritingXMLInfo() { return null; }

	public Connection getAuxiliaryConnection() { return null; }

	/**
	 * No result is ever stored, so the latest result is null for any arguments.
	 */
	public ProcedureResult getLatestProcedureResult(Map<String, Argument> arguments) { return null; }

}

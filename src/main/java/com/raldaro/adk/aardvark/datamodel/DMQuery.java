/*
 * Models one editable query of a procedure. It is loaded from a QueryConfiguration and written
 * back by save(). The query owns four child collections: dependencies, result expressions, error
 * actions and command output columns. Every child added through the constructor, the add methods
 * or copy() gets this query as its parent, and getChildren() exposes all four to the tree.
 * doValidate() checks the whole query, stopping at the first rule it breaks, and needs the parent
 * to be a DMProcedure and the root to be a DMAgent. getDisplayName() caches a label, and each
 * setter that changes that label clears the cache.
 */
package com.raldaro.adk.aardvark.datamodel;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.aardvark.ui.images.ImageFinder;
import com.raldaro.adk.aardvark.ui.swing.ExpressionValidationProvider;
import com.raldaro.adk.configuration.component.ColumnDataType;
import com.raldaro.adk.configuration.component.ColumnExpression;
import com.raldaro.adk.configuration.component.ErrorAction;
import com.raldaro.adk.configuration.component.ProcedureDependency;
import com.raldaro.adk.configuration.component.Property;
import com.raldaro.adk.configuration.component.QueryConfiguration;
import com.raldaro.adk.configuration.component.TechnologyComponent;
import com.raldaro.adk.configuration.definition.DefinitionPath;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.ColumnAccessor;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.column.MutableColumnImpl;
import com.raldaro.adk.data.expression.ExpressionUtils;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.collection.CaseInsensitiveHashSet;
import com.raldaro.adk.util.collection.CaseInsensitiveLinkedHashMap;
import com.raldaro.adk.util.xml.XMLHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.swing.Icon;

import org.jdom.Element;

/**
 * Implements ColumnAccessor so expression code can resolve names against this query through
 * getColumn, getTableIdentifier and getKeyColumnName.
 */
public class DMQuery extends DMPropertiesObject implements ColumnAccessor
{
	/**
	 * Matches an optional non-word character, then rate or delta, then any word characters, then
	 * "(". So "ratePerSec(" matches, but "rate (" with a space does not. isValidKeyColumn uses
	 * this pattern.
	 */
	private static final Pattern	isRateOrDelta	= Pattern.compile("\\W?(rate|delta)\\w*\\(", Pattern.CASE_INSENSITIVE);
	/**
	 * Finds a newline with non-whitespace right on both sides. "FROM\nWin32" matches, while "FROM
	 * \nWin32" does not.
	 */
	private static final Pattern WMI_NEWLINE_ANTIPATTERN = Pattern.compile("\\S\\n\\S");
	/**
	 * Needs a word boundary before rate or delta and allows whitespace before "(". So "rate (x)"
	 * matches and "ratex(" does not, which is the reverse of isRateOrDelta.
	 */
	private static final Pattern RATE_DELTA_PATTERN = Pattern.compile("\\b(rate|delta)\\s*\\(", Pattern.CASE_INSENSITIVE);

	/**
	 * Defaults to 10 * 1000 = 10000. doValidate rejects only negative values.
	 */
	private long minimumExecutionInterval = 10 * 1000;
	private String connectionName = "";
	/**
	 * Stays null until the constructor, setParent or setTechnology fills it. getName,
	 * getDisplayName and copy all allow for null.
	 */
	private DefinitionPath technology;
	private boolean extendedVersion = false;
	private boolean isScript = false;
	private String callableName = "";

	/**
	 * Insertion-ordered, so getChildren and save list dependencies in the order they were added.
	 */
	private final Set<DMDependency> dependencies = new LinkedHashSet<DMDependency>();
	private final List<DMResultExpression> procedureColumnExpressions = new ArrayList<DMResultExpression>();
	private final List<DMErrorAction> errorActions = new ArrayList<DMErrorAction>();
	/**
	 * The constructor, addMissingColumnDefinitions and createColumn key entries by the name as
	 * given. addCommandOutputColumn lower-cases the key first.
	 */
	private final Map<String, DMOutputColumn> commandOutputColumns = new CaseInsensitiveLinkedHashMap();

	/**
	 * Holds the raw command, or XML carrying a text attribute for WMIWQL connections. clearCommand
	 * sets it to null, and doValidate rejects both null and empty.
	 */
	private String massagedCommandText = "";
	private String guardExpression = "";
	private ExpressionValidator validator;
	/**
	 * Lazily built label. It is reset to null whenever the technology, extended flag, connection
	 * or callable name changes.
	 */
	private transient String displayName = null;

	public DMQuery()
	{
	}

	/**
	 * Copies the scalar settings, then wraps each configuration child in its DM counterpart with
	 * this query as parent. Procedure column expressions and output column types may be null and
	 * are then skipped.
	 */
	public DMQuery(QueryConfiguration query, String packageName)
	{
		callableName = query.getCallableName();
		connectionName = query.getConnectionName();
		isScript = query.isScript();
		minimumExecutionInterval = query.getMinimumRefreshInterval();
		technology = query.getTechnology().getPath();
		extendedVersion = query.getTechnology().isExtendedVersion();
		guardExpression = query.getGuardExpressionText();
		massagedCommandText = query.getCommandText();

		for (ErrorAction errorAction : query.getErrorActions().values())
		{
			DMErrorAction newErrorAction = new DMErrorAction(errorAction);
			errorActions.add(newErrorAction);
			newErrorAction.setParent(this);
		}

		for (ProcedureDependency dependency : query.getDependencies())
		{
			DMDependency dmDependency = new DMDependency(dependency, packageName);
			dmDependency.setParent(this);
			dependencies.add(dmDependency);
		}

		if ( query.getProcedureColumnExpressions() != null )
		{
			for (ColumnExpression expression : query.getProcedureColumnExpressions())
			{
				DMResultExpression resExp = new DMResultExpression();
				resExp.setNameWithoutException(expression.getColumnName());
				resExp.setExpression(expression.getExpression());
				procedureColumnExpressions.add(resExp);
				resExp.setParent(this);
			}
		}

		if ( query.getOutputColumnDataTypes() != null )
		{
			for (ColumnDataType col : query.getOutputColumnDataTypes())
			{
				DMOutputColumn dmcol = new DMOutputColumn();
				dmcol.setNameWithoutException(col.getColumnName());
				dmcol.setDataType(col.getDataType());
				dmcol.setParent(this);
				commandOutputColumns.put(dmcol.getName(), dmcol);
			}
		}

		for (Property property : query.getProperties())
		{
			addProperty(new DMProperty(property));
		}

	}

	@Override
	public Icon getNewInstanceIcon()
	{
		return ImageFinder.getImage("adk-icn-new-query.gif");
	}

	@Override
	public Icon getIcon()
	{
		if ( isCallable() )
		{
			return ImageFinder.getImage("adk-icn-proc-query-callable.gif");

		}

		return ImageFinder.getImage("adk-icn-proc-query.gif");
	}

	@Override
	public String getShortText()
	{
		return getDisplayName();
	}

	@Override
	public char getCategoryMnemonic()
	{
		return 'q';
	}

	@Override
	public String getCategory()
	{
		return "query";
	}

	/**
	 * When technology was not supplied, as after the no-argument constructor, the query inherits
	 * it from its grandparent. That grandparent must be a DMPackage, or the cast fails.
	 */
	@Override
	public void setParent(DMObject parent)
	{
		super.setParent(parent);

		if ( technology == null )
		{
			// we're being set for the first time, get technology from parent

			DMPackage parentPackage = (DMPackage) parent.getParent();
			technology = parentPackage.getTechnology();
		}
	}

	/**
	 * Returns the name of the Query.
	 */
	@Override
	public String getName()
	{
		// For connection "db1" and callable "getStats", a detached query is named
		// "???;db1-getStats". Once a technology is set, the name is the technology path, plus "+"
		// if extended, then ";db1-getStats".
		if ( technology == null )
		{
			// we haven't been added to our parent yet
			return "???;" + connectionName + "-" + callableName;
		}

		return TechnologyComponent.toTechnologyPath(technology) + (extendedVersion ? "+" : "") + ";" + connectionName + "-" + callableName;
	}

	/**
	 * Scans output column names without regard to case. A null name is never a column.
	 */
	private boolean hasColumn(String colName)
	{
		if ( colName == null )
			return false;
		for (DMOutputColumn column : commandOutputColumns.values())
		{
			if ( column.getName().equalsIgnoreCase(colName) )
				return true;
		}
		return false;
	}

	public ColumnAccessor getColumnAccessor()
	{
		return this;
	}

	/**
	 * Returns true when no result expression uses rate or delta. Otherwise the key column's result
	 * expression must be exactly an output column name. For example, key "id" mapped to "ID" with
	 * output column "id" gives true, but mapped to "id + 1" it gives false.
	 */
	public boolean isValidKeyColumn(String keyColumnName)
	{
		boolean hasRateOrDelta = false;
		for (DMResultExpression expression : procedureColumnExpressions)
		{
			hasRateOrDelta = hasRateOrDelta || isRateOrDelta.matcher(expression.getExpression()).find();
		}
		DMResultExpression keyExpression = findResultExpression(keyColumnName);
		return !hasRateOrDelta || (keyExpression != null && hasColumn(keyExpression.getExpression()));
	}

	public void setTechnology(DefinitionPath definitionPath)
	{
		technology = definitionPath;
		displayName = null;
	}

	public DefinitionPath getTechnology()
	{
		return technology;
	}

	public void setExtendedVersion(boolean extendedVersion)
	{
		this.extendedVersion = extendedVersion;
		displayName = null;
	}

	public boolean isExtendedVersion()
	{
		return extendedVersion;
	}

	/**
	 * The int argument is widened to the long field.
	 */
	public void setMinimumExecutionInterval(int interval)
	{
		minimumExecutionInterval = interval;
	}

	public long getMinimumExecutionInterval()
	{
		return minimumExecutionInterval;
	}

	public void setConnectionName(String name)
	{
		connectionName = name;
		displayName = null;
	}

	public String getConnectionName()
	{
		return connectionName;
	}

	public boolean isScript()
	{
		return isScript;
	}

	/**
	 * A command counts as an external file when it contains the "{{versioned_file:" marker
	 * anywhere.
	 */
	public boolean isExternalFile()
	{
		String text = getCommandText();
		return !Strings.isNullOrEmpty(text) && text.contains("{{versioned_file:");

	}

	/**
	 * Returns the text between the marker and the first "}}". For example,
	 * "{{versioned_file:scripts/a.sh}}" yields "scripts/a.sh". Without a marker or without "}}" it
	 * returns "".
	 */
	public String getExternalFileName()
	{
		if ( !isExternalFile() )
		{
			return "";
		}
		String text = getCommandText();
		if ( text.indexOf("}}") < 0 )
			return "";
		return text.substring(text.indexOf("{{versioned_file:") + "{{versioned_file:".length(), text.indexOf("}}"));
	}

	public void setScript(boolean isScript)
	{
		this.isScript = isScript;
	}

	public String getGuardExpression()
	{
		return guardExpression;
	}

	public void setGuardExpression(String expression)
	{
		guardExpression = expression;
	}

	/**
	 * Callers receive a read-only view, so changes must go through addDependency and
	 * removeDependency, where parents are assigned.
	 */
	public Collection<DMDependency> getDependencies()
	{
		return Collections.unmodifiableCollection(dependencies);
	}

	public void addDependency(DMDependency dep)
	{
		dependencies.add(dep);
		dep.setParent(this);
	}

	public void removeDependency(DMDependency dep)
	{
		dependencies.remove(dep);
	}

	public Collection<DMResultExpression> getResultExpressions()
	{
		return Collections.unmodifiableCollection(procedureColumnExpressions);
	}

	public void addResultExpression(DMResultExpression e)
	{
		procedureColumnExpressions.add(e);
		e.setParent(this);
	}

	public void removeResultExpression(DMResultExpression e)
	{
		procedureColumnExpressions.remove(e);
	}

	public void clearResultExpressions()
	{
		procedureColumnExpressions.clear();
	}

	public void addErrorAction(DMErrorAction copy)
	{
		errorActions.add(copy);
		copy.setParent(this);
	}

	public void removeErrorAction(DMErrorAction e)
	{
		errorActions.remove(e);
	}

	/**
	 * Returns the first expression whose name matches without regard to case, or null if none
	 * does, including for a null name.
	 */
	public DMResultExpression findResultExpression(String name)
	{
		for (DMResultExpression res : procedureColumnExpressions)
		{
			if ( res.getName().equalsIgnoreCase(name) )
			{
				return res;
			}
		}

		return null;
	}

	/**
	 * Checks run in this order: interval, command, script or connection, the one-to-one mapping of
	 * result expressions to procedure columns, guard, column references, key column versus rate or
	 * delta, error codes, script spacing or WMI text, and finally the children.
	 */
	@Override
	protected void doValidate() throws ValidationException
	{
		super.doValidate();

		// The validator is built once, scoped to this query, and reused on later validations until
		// resetExpressionValidator resets it.
		if ( validator == null )
		{
			DMAgent agent = (DMAgent) getRoot();
			validator = new ExpressionValidator(agent.getDataModel());
			validator.setScope(this);
		}

		if ( minimumExecutionInterval < 0 )
			throw new ValidationException(this, "Query must have min refresh time >= 0");
		if ( Strings.isNullOrEmpty(massagedCommandText) )
			throw new ValidationException(this, "Query must have a command");

		// Exactly one of the script flag and a connection name must be present. These two checks
		// reject the other two combinations.
		if ( isScript() && !Strings.isNullOrEmpty(getConnectionName()) )
			throw new ValidationException(this, "No connection is required for script query");
		if ( Strings.isNullOrEmpty(getConnectionName()) && !isScript() )
			throw new ValidationException(this, "Query must be marked as script if no connection is specified");

		// Validate query's result expressions against procedure's result columns
		DMProcedure proc = (DMProcedure) getParent();
		if ( proc != null )
		{
			// Procedure column names are lower-cased so that each result expression can remove its
			// own match. A second expression with the same name then fails as unmatched. With
			// columns {A,B} and only expression "a", the leftover "b" is reported.
			Set<String> columns = new HashSet<String>();
			for (DMColumn col : proc.getResultColumns())
			{
				columns.add(col.getText().toLowerCase());
			}

			for (DMResultExpression re : procedureColumnExpressions)
			{
				// check the result expressions
				ExpressionValidationProvider.ValidationError[] errors = validator.validateText(re.getExpression());

				// Only the first validator error appears in the message.
				if ( errors != null && errors.length > 0 )
				{
					String error = errors[0].errorMessage;

					throw new ValidationException(this, "Invalid mapping for column " + re.getName() + " : " + error);
				}
				else if ( !columns.remove(re.getName().toLowerCase()) )
				{
					throw new ValidationException(this, "Query's result expression " + re.getName() + " does not match a column in the containing procedure");
				}
			}

			if ( columns.size() > 0 )
			{
				throw new ValidationException(this, "Query does not have a result expression for the containing procedure column " + columns.iterator().next());
			}
		}

		if ( !Strings.isNullOrEmpty(guardExpression) )
		{
			ExpressionValidationProvider.ValidationError[] errors = validator.validateText(guardExpression);

			if ( errors != null && errors.length > 0 )
			{
				String error = errors[0].errorMessage;

				throw new ValidationException(this, "Query has invalid guard expression: " + error);
			}
		}

		// Both helpers cast getParent() to DMProcedure without a null check, so they need the
		// query to be attached.
		validateResultColumns();
		validateKeyColumnForRatesAndDeltas();

		// Check for duplicate error action codes
		for (int ei = 0; ei < errorActions.size(); ei++)
		{
			DMErrorAction errorAction = errorActions.get(ei);
			for (int ei2 = ei + 1; ei2 < errorActions.size(); ei2++)
			{
				DMErrorAction errorAction2 = errorActions.get(ei2);
				if ( errorAction.getCodeAsInteger().equals(errorAction2.getCodeAsInteger()) )
				{
					throw new ValidationException(this, "Error action codes must be unique: duplicate is " + errorAction.getCode());
				}
			}
		}

		// Check script command text
		if ( isScript() )
		{
			// Reading lines from a StringReader, each line is checked for two consecutive spaces.
			// The position is reported 1-based, so a third line "a  b" gives [3:2].
			int row = 0;
			int col = 0;
			BufferedReader br = new BufferedReader(new StringReader(massagedCommandText));
			try
			{
				String line = null;
				while ((line = br.readLine()) != null)
				{
					row++;
					if ( (col = line.indexOf("  ")) >= 0 )
						throw new ValidationException(this, "Multiple subsequent spaces found at " + "[" + row + ":" + (col + 1) + "]. " + "Tabs should be used for indentention");
				}
			}
			catch (IOException ignore)
			{
			}
			finally
			{
				try
				{
					br.close();
				}
				catch (IOException ignore)
				{
				}
			}
		}
		else
		{

			// For WMIWQL connections, command text starting with "<" is parsed as XML and its text
			// attribute holds the query. Any other text is the query itself. A parse failure
			// becomes a ValidationException.
			String connName = getConnectionName();
			if ( connName != null && connName.contains("WMIWQL") )
			{
				String queryText;
				if ( massagedCommandText.startsWith("<") )
				{
					try
					{
						Element elmQuery = XMLHelper.parse(massagedCommandText);
						queryText = elmQuery.getAttributeValue("text");
					}
					catch (Exception e)
					{
						throw new ValidationException(this, "Command text invalid: " + e.getMessage());
					}
				}
				else
				{
					queryText = massagedCommandText;
				}
				if ( Strings.isNullOrEmpty(queryText) )
					throw new ValidationException(this, "WMI query text must be defined");
				if ( WMI_NEWLINE_ANTIPATTERN.matcher(queryText).find() )
					throw new ValidationException(this, "Newline character must be accompanied by space");
			}
		}
		validateChildren();
	}
	
	/**
	 * Returns true as soon as any result expression matches RATE_DELTA_PATTERN.
	 */
	public boolean isCollectionUseRateAndDelta()
	{
		for (DMResultExpression resExpr: procedureColumnExpressions)
		{
			if (RATE_DELTA_PATTERN.matcher(resExpr.getExpression()).find())
				return true;
		}
		return false;
	}
	

	/**
	 * The functions rate() and delta() will not work correctly if the key column name was changed
	 * 
	 * @throws ValidationException
	 */
	private void validateKeyColumnForRatesAndDeltas() throws ValidationException
	{
		// The check passes when the procedure has no key column, or when the key's result
		// expression is just its own name ignoring case, such as "id" mapped to "id". Otherwise
		// any rate or delta use anywhere fails. For example, "id" mapped to "host_id" together
		// with "rate(bytes)" fails, and the error is attached to the key's expression.
		DMProcedure proc = (DMProcedure) getParent();
		String keyColumn = proc.getKeyColumnName();
		if ( Strings.isNullOrEmpty(keyColumn) )
			return;

		DMResultExpression keyResExpr = null;
		for (DMResultExpression resExpr:procedureColumnExpressions)
		{
			if ( !keyColumn.equalsIgnoreCase(resExpr.getName()) )
				continue;
			if ( resExpr.getName().equalsIgnoreCase(resExpr.getExpression()) )
				return;
			keyResExpr = resExpr;
			break;
		}
		for (DMResultExpression resExpr: procedureColumnExpressions)
		{
			if ( RATE_DELTA_PATTERN.matcher(resExpr.getExpression()).find() )
			{
				throw new ValidationException(keyResExpr,
						"Functions rate() and delta() will not work correctly if key column name was changed");
			}
		}
	}

	/*
	 * Helper function to check query's result expressions for bad column references.
	 * 
	 * We check to make sure that each column reference in each expression is qualified or matches a
	 * result column name in the procedure or the query (i.e. command output columns).
	 */
	private void validateResultColumns() throws ValidationException
	{

		// One set is reused for every expression and cleared before each extraction, which fills
		// it with the names referenced in the expression.
		Set<String> columns = new HashSet<String>(3);
		String procName = getParent().getName();

		// Grab the procedure's result columns
		Set<String> mainCols = new CaseInsensitiveHashSet();
		for (DMColumn col : ((DMProcedure) getParent()).getResultColumns())
		{
			mainCols.add(col.getText());
		}
		// Go through expressions
		for (DMResultExpression resExp : procedureColumnExpressions)
		{
			// Use a cached var to save alloc'ing
			columns.clear();
			// The procedure name is passed as context for the extraction.
			ExpressionUtils.extractColumns(resExp.getExpression(), columns, procName);

			for (String column : columns)
			{
				// Qualified references are skipped; unqualified ones must match a known column
				if ( (column.indexOf(".") == -1) && !mainCols.contains(column) && !commandOutputColumns.containsKey(column) )
				{
					throw new ValidationException(resExp, "Column reference [" + column + "] not found");
				}
			}
		}
	}

	/**
	 * Builds a new list on each call: inherited children first, then dependencies, result
	 * expressions, error actions and output columns.
	 */
	@Override
	public List<DMObject> getChildren()
	{
		List<DMObject> ret = new ArrayList<DMObject>();

		ret.addAll(super.getChildren());

		ret.addAll(dependencies);
		ret.addAll(procedureColumnExpressions);
		ret.addAll(errorActions);
		ret.addAll(commandOutputColumns.values());

		return ret;
	}

	/**
	 * Copies children deeply through the add methods, so each copy is parented to the new query.
	 * The display name and validator are not copied and are rebuilt lazily.
	 */
	@Override
	public DMQuery copy() throws DataModelException
	{
		DMQuery copy = new DMQuery();

		if ( technology != null )
			copy.technology = new DefinitionPath(technology);
		copy.extendedVersion = extendedVersion;
		copy.callableName = callableName;
		copy.connectionName = connectionName;
		copy.minimumExecutionInterval = minimumExecutionInterval;
		copy.isScript = isScript;
		copy.guardExpression = guardExpression;
		copy.massagedCommandText = massagedCommandText;

		for (DMDependency dmo : dependencies)
		{
			copy.addDependency(dmo.copy());
		}
		for (DMResultExpression dmo : procedureColumnExpressions)
		{
			copy.addResultExpression(dmo.copy());
		}
		for (DMErrorAction dmo : errorActions)
		{
			copy.addErrorAction(dmo.copy());
		}
		for (DMOutputColumn dmo : commandOutputColumns.values())
		{
			copy.addCommandOutputColumn(dmo.copy());
		}

		copyProperties(copy);

		return copy;
	}

	/**
	 * Replaces any column already held under the same lower-cased key.
	 */
	public void addCommandOutputColumn(DMOutputColumn column)
	{
		commandOutputColumns.put(column.getName().toLowerCase(), column);
		column.setParent(this);
	}

	public String getCallableName()
	{
		return callableName;
	}

	public boolean isCallable()
	{
		return !Strings.isNullOrEmpty(callableName);
	}

	public void setCallableName(String callableName)
	{
		this.callableName = callableName;
		displayName = null;
	}

	/**
	 * Leaves getCommandText returning null. isExternalFile and doValidate both treat null as
	 * empty.
	 */
	public void clearCommand()
	{
		massagedCommandText = null;
		commandOutputColumns.clear();
	}

	public String getCommandText()
	{
		return massagedCommandText;
	}

	public void clearOutputColumns()
	{
		commandOutputColumns.clear();
	}

	public Collection<DMOutputColumn> getCommandOutputColumns()
	{
		return commandOutputColumns.values();
	}

	public void setCommandText(String text)
	{
		massagedCommandText = text;
	}

	public Collection<DMErrorAction> getErrorActions()
	{
		return Collections.unmodifiableCollection(errorActions);
	}

	/**
	 * Error codes are parsed as integers, so a non-numeric code throws NumberFormatException.
	 * Equal codes keep only the last action in the map. Dependency recency is parsed with
	 * Long.parseLong and can fail the same way.
	 */
	public QueryConfiguration save() throws NumberFormatException, DataModelException
	{

		Map<Integer, ErrorAction> newErrorActions = new HashMap<Integer, ErrorAction>();
		for (DMErrorAction dmErrorAction : errorActions)
		{
			ErrorAction errorAction = new ErrorAction(Integer.parseInt(dmErrorAction.getCode()), dmErrorAction.getFlowControl());
			newErrorActions.put(errorAction.getCode(), errorAction);
		}

		List<ColumnDataType> newColumnDataTypes = new ArrayList<ColumnDataType>();
		for (DMOutputColumn outputColumn : commandOutputColumns.values())
		{
			newColumnDataTypes.add(new ColumnDataType(outputColumn.getName(), outputColumn.getDataType()));
		}

		List<ColumnExpression> newColumnExpressions = new ArrayList<ColumnExpression>();
		for (DMResultExpression dmResultExpression : procedureColumnExpressions)
		{
			newColumnExpressions.add(new ColumnExpression(dmResultExpression.getName(), dmResultExpression.getExpression()));
		}

		List<ProcedureDependency> newDependencies = new ArrayList<ProcedureDependency>();
		for (DMDependency dependency : dependencies)
		{
			newDependencies.add(new ProcedureDependency(dependency.getDefinitionPath(), Long.parseLong(dependency.getRecency())));
		}
		return new QueryConfiguration(connectionName, isScript, minimumExecutionInterval, callableName, guardExpression, massagedCommandText, new TechnologyComponent(technology,
				extendedVersion), newDependencies, newErrorActions, newColumnExpressions, newColumnDataTypes, toPropertiesComponent().getProperties());
	}

	/**
	 * For callable "getStats", technology path P, extended, and no connection, the label is
	 * "getStats : P+ [No Connection]".
	 */
	public String getDisplayName()
	{

		if ( displayName == null )
		{
			StringBuilder sb = new StringBuilder(64);
			if ( isCallable() )
			{
				sb.append(callableName).append(" : ");
			}
			if ( technology != null )
			{
				sb.append(TechnologyComponent.toTechnologyPath(technology));
				if ( extendedVersion )
					sb.append("+");

				sb.append(" ");
			}
			sb.append("[").append(Strings.isNullOrEmpty(connectionName) ? "No Connection" : connectionName).append("]");

			displayName = sb.toString();
		}
		return displayName;
	}

	/**
	 * Builds like the display name but without "+", the connection part or caching. With no
	 * callable and no technology it returns "".
	 */
	public String getCallableNameAndTechnology()
	{
		StringBuilder sb = new StringBuilder(64);
		if ( isCallable() )
		{
			sb.append(callableName).append(" : ");
		}
		if ( technology != null )
		{
			sb.append(TechnologyComponent.toTechnologyPath(technology));
		}
		return sb.toString();
	}

	public void resetExpressionValidator()
	{
		if ( validator != null )
			validator.reset();
	}

	/**
	 * Renames only on a case-insensitive match, and only then clears the label and notifies the
	 * model.
	 */
	public void connectionRenamed(String originalName, String newName, DataModel model)
	{
		if ( connectionName != null && connectionName.equalsIgnoreCase(originalName) )
		{
			connectionName = newName;
			displayName = null;
			model.fireDataModelPropertiesChange(this);
		}

	}

	/**
	 * Uses "test" as the first part, with the package and procedure names, or "unknown" twice when
	 * the query is detached.
	 */
	public Identifier getTableIdentifier()
	{
		DMProcedure proc = (DMProcedure) getParent();

		if ( proc != null )
		{
			return new FixedIdentifier("test", proc.getPackage().getName(), proc.getName());
		}
		else
		{
			return new FixedIdentifier("test", "unknown", "unknown");
		}
	}

	/**
	 * A name is known if it is an output column key, a result expression name, or "executetime".
	 * Every known name yields a new DOUBLE column stamped with the current time, whatever its
	 * declared type. Unknown names yield null.
	 */
	public Column getColumn(String name)
	{
		if ( name == null )
			return null;

		if ( commandOutputColumns.get(name) == null )
		{
			boolean found = false;
			for (DMResultExpression dmResultExpression : procedureColumnExpressions)
			{
				if ( dmResultExpression.getName().equalsIgnoreCase(name) )
				{
					found = true;
					break;
				}
			}
			if ( !found )
			{
				if ( name.equalsIgnoreCase("executetime") )
				{
					// This is OK, will always be available
				}
				else
				{
					return null;
				}
			}
		}
		return new MutableColumnImpl(name, DataType.DOUBLE, System.currentTimeMillis());
	}

	public String getKeyColumnName()
	{
		DMProcedure proc = (DMProcedure) getParent();

		if ( proc != null )
		{
			return proc.getKeyColumnName();
		}
		return null;
	}

	@Override
	public boolean canAddMissingColumnDefinitions()
	{
		return true;
	}

	/**
	 * For each procedure result column without an output column, adds one with the same type and,
	 * when none exists, an identity result expression. The query is marked modified and listeners
	 * are notified once, and only if something was added.
	 */
	@Override
	public void addMissingColumnDefinitions() throws ADKException
	{
		boolean added = false;
		DMProcedure procedure = (DMProcedure) getParent();

		if ( procedure != null )
		{
			for (DMColumn dmColumn : procedure.getResultColumns())
			{
				String columnName = dmColumn.getText();

				DMOutputColumn dmOutputColumn = commandOutputColumns.get(columnName);
				if ( dmOutputColumn == null )
				{
					dmOutputColumn = new DMOutputColumn();
					dmOutputColumn.setName(columnName);
					dmOutputColumn.setDataType(dmColumn.getDataType());

					commandOutputColumns.put(columnName, dmOutputColumn);
					dmOutputColumn.setParent(this);

					boolean foundExpression = false;
					for (DMResultExpression dmResultExpression : procedureColumnExpressions)
					{
						if ( dmResultExpression.getName().equalsIgnoreCase(columnName) )
						{
							foundExpression = true;
							break;
						}
					}
					if ( !foundExpression )
					{
						DMResultExpression dmResultExpression = new DMResultExpression();
						dmResultExpression.setName(columnName);
						dmResultExpression.setExpression(columnName);
						procedureColumnExpressions.add(dmResultExpression);
						dmResultExpression.setParent(this);
					}
					added = true;
				}
			}

			if ( added )
			{
				setModified(true);
				firePropertiesChanged(false);
			}
		}
	}

	/**
	 * Adds an output column and an identity result expression, marks the query modified, notifies
	 * listeners, then asks the parent procedure, if any, to create the column too.
	 */
	public void createColumn(String columnName, DataType dataType) throws ValidationException
	{

		DMOutputColumn dmOutputColumn = new DMOutputColumn();
		dmOutputColumn.setName(columnName);
		dmOutputColumn.setDataType(dataType);
		commandOutputColumns.put(columnName, dmOutputColumn);
		dmOutputColumn.setParent(this);
		setModified(true);

		DMResultExpression dmResultExpression = new DMResultExpression();
		dmResultExpression.setName(columnName);
		dmResultExpression.setExpression(columnName);
		procedureColumnExpressions.add(dmResultExpression);
		dmResultExpression.setParent(this);
		setModified(true);

		firePropertiesChanged(false);

		DMProcedure procedure = (DMProcedure) getParent();

		if ( procedure != null )
		{
			procedure.createColumn(columnName, dataType);
		}

	}

	/**
	 * The data type is inferred from the sample row by DataType.guessDataType.
	 */
	public void createColumn(String columnName, Object[] rowData) throws ValidationException
	{
		createColumn(columnName, DataType.guessDataType(rowData));
	}

}

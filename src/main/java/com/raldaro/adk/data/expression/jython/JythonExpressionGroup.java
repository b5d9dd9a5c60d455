package com.raldaro.adk.data.expression.jython;

import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.AbstractIdentifier;
import com.raldaro.adk.data.column.ColumnAccessor;
import com.raldaro.adk.data.column.ColumnHistory;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.column.MutableColumnImpl;
import com.raldaro.adk.data.column.MutableIdentifier;
import com.raldaro.adk.data.expression.ExpressionException;
import com.raldaro.adk.data.expression.ExpressionGroup;
import com.raldaro.adk.data.expression.ExpressionParseException;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;

import org.python.core.PyCode;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PySystemState;

/**
 * This class represents a group of expressions.  Each expression uses the pre-existing
 * columns from one or more monitored entities or renamed columns from other expressions
 * in this group.
 *
 */
public class JythonExpressionGroup implements ExpressionGroup {

	static {
		// These properties must be set before PySystemState.initialize, which reads them at that
		// point. add_package lets expressions import classes from these Java packages.
		System.setProperty("python.cachedir", "");
		System.setProperty("python.home", "");
		PySystemState.initialize(new Properties(), null, null, null);
		PySystemState.add_package("com.raldaro.adk.data.expression.jython");
		PySystemState.add_package("org.python.core");
	}

	private static final Log log = new Log(JythonExpressionGroup.class.getName());

	protected JythonInterpreter interpreter = null;

	protected JythonDictionary dictionary = null;
	protected Map<String,String> expressions = null;
	protected Map<String,Object> compiledExpressions = null;
	protected Map<String, Column> results = null;
	protected String customerObjectName = "";
	protected String packageName = "";

	protected Set<Identifier> requiredTables = null; // contains tables but not columns
	protected Set<Identifier> requiredColumns = null;   // contains no tables
	protected long mostRecentTimestamp = -1;
	private boolean valid = false;
	private boolean expressionGroupUpdated = false;
	private ColumnAccessor columnAccessor = null;

	/** True if the results of an expression will be fed back into the table. */
	protected boolean pushBack = false;

	/** True if evaluation of the expression cannot be optimized. */
	protected boolean jythonRequired = false;

	protected PyProperties arguments;

	protected String keyedEvaluationValue = null;

	protected String name;

	/**
	 * Public Constructor.
	 */
	public JythonExpressionGroup(String customerObjectName, String packageName) {
		// A LinkedHashMap keeps insertion order, which is the order expressions are parsed and
		// evaluated. Re-adding an existing name replaces its text but keeps its original position.
		expressions = new LinkedHashMap<String,String>(32);
		compiledExpressions = new HashMap<String,Object>(32);
		results = new HashMap<String,Column>(32);
		setCustomerObjectName( customerObjectName );
		setPackageName( packageName );
	}

	/**
	 * Initializes Jython specific variables.  This should only be invoked if 
	 * we know that we're expecting to use Jython.
	 */
	protected void initJython() {
		// Safe to call repeatedly: dictionary and interpreter are created once, and the
		// interpreter is linked to the dictionary on every call.
		if (dictionary == null) {
			dictionary = new JythonDictionary(customerObjectName, packageName);
		}
		if (interpreter == null) {
			interpreter = new JythonInterpreter(dictionary);
		}
		dictionary.setInterpreter(interpreter);
	}

	/**
	 * Compares two expression groups for equality.
	 *
	 * @param obj expression group.
	 * @return true if equal, false otherwise
	 * @see Object#equals(Object)
	 */
	@Override
    public boolean equals(Object obj) {
		if (this == obj)
			return true;

		if (!(obj instanceof ExpressionGroup))
			return false;
		ExpressionGroup other = (ExpressionGroup) obj;
		return getExpressions().equals(other.getExpressions());
	}


	/**
	 * Returns the hash code for this expression group.
	 *
	 * @return integer hash code
	 * @see Object#hashCode()
	 */
	@Override
    public int hashCode() {
		// The hash depends only on the expressions map, matching equals, so groups with equal
		// expressions but different names or packages are equal.
		return 629 + getExpressions().hashCode();
	}

	/**
	 * Adds an expression to this group.
	 *
	 * @param expressionName name of the expression
	 * @param expressionText text of the expression
	 */
	@Override
    public synchronized void addExpression(String expressionName, String expressionText) {
		expressions.put(expressionName, expressionText);
		// The cached compiled form is dropped so the new text is compiled, and the flag forces the
		// required sets to be rebuilt.
		compiledExpressions.remove(expressionName);
		expressionGroupUpdated = true;
	}

	@Override
	public synchronized void setArguments(Map<String, String>args) {
		if( args != null ) {
			// A null map clears the arguments. Otherwise they are wrapped again on every call.
			arguments = new PyProperties(args);
		} else {
			arguments = null;
		}
	}

	/**
	 * Sets the current arguments to the specified jython interpreter.
	 */
	protected void setJythonArguments() {
		// Without Jython there is no dictionary to configure, so arguments are applied only when
		// needed.
		if( !jythonRequired || dictionary == null ) {
			return;
		}
		if( arguments != null ) {
			// Arguments are exposed to expressions as __properties__. The entry is deleted when
			// arguments are null so values from an earlier call do not persist.
			dictionary.__setitem__( "__properties__", arguments );
			dictionary.setArguments(Arguments.createArguments(arguments.getProperties()));
		} else {
			if( dictionary.__finditem__( "__properties__" ) != null ) {
				dictionary.__delitem__("__properties__");
			}
			dictionary.setArguments(null);
		}		
		dictionary.setColumnAccessor( columnAccessor );
		if (keyedEvaluationValue != null) {
			dictionary.setKeyedEvaluation(true);
			dictionary.setKeyedEvaluationKey(keyedEvaluationValue);
		} else {
			dictionary.setKeyedEvaluation(false);
		}
	}

	@Override
	public synchronized void setPushBackResults( boolean pushback ) {
		pushBack = pushback;
	}

	/**
	 * Removes an expression from this group.
	 *
	 * @param expressionName name of the expression
	 */
	public synchronized void removeExpression(String expressionName) {
		compiledExpressions.remove(expressionName);
		expressions.remove(expressionName);
		// The stale result is removed together with the expression.
		results.remove(expressionName);
		expressionGroupUpdated = true;
	}

	/**
	 * This method populates the required column/table set by iterating through each
	 * expression in the group.
	 *
	 * @throws ExpressionParseException
	 */
	private void updateRequiredColumnsAndTables() throws ExpressionParseException {
		if (requiredTables == null)
			requiredTables = new HashSet<Identifier>();
		else
			requiredTables.clear();

		if (requiredColumns == null)
			requiredColumns = new HashSet<Identifier>();
		else
			requiredColumns.clear();

		jythonRequired = false;

		// get full expression set since in jython we might need to process our first
		// expression inline to see what names are being used.
		if( dictionary != null ) {
			dictionary.clearLocalVariables();
			setJythonArguments();
		}

		valid = true;

		List<String> expressionNames = new ArrayList<String>();

		List<ExpressionException> parseExceptions = null;
		// Every expression is parsed before anything is thrown, so all parse errors are reported
		// together.
		for (Entry<String, String> entry : expressions.entrySet()) {
			String expressionText = entry.getValue();
			String expressionName = entry.getKey();

			// look at the expression text and figure out which table and columns will be returned.
			if ( AbstractIdentifier.isValidColumnIdentifier(expressionText)) {

				Identifier id = createCorrectIdentifier(expressionText);
				requiredColumns.add(id);
				MutableIdentifier idTable = new MutableIdentifier(id);

				// we add the table, not the column
				idTable.setColumnName( null );
				// With the column name cleared the identifier names the table, which keeps tables
				// and columns in separate sets.
				requiredTables.add( idTable );
			} else if ( columnAccessor == null || columnAccessor.getColumn(expressionText) == null ) {
				// we have some calculated expression
				// lets evaluate it so we can get the columns out...
				if( !jythonRequired ) {
					jythonRequired = true;
					initJython();
					setJythonArguments();
					// now we will update the values of our dictionary based upon expressionNames so far in the group
					for( String expName : expressionNames ) {
						PyString key = new PyString(expName);
						Identifier id;
						// With a group name, each expression becomes a column of the table named
						// by the group. Otherwise the bare expression name is used.
						if (name != null) {
							id = createCorrectIdentifier(name);
							((MutableIdentifier)id).setColumnName(expName);
						} else {
							id = new FixedIdentifier(expName);
						}
						JythonColumn jc = new JythonColumn(dictionary, id, DataType.DOUBLE);
						dictionary.__setitem__( key, jc );
					}
				}
				try {
					// In parsing mode the evaluation records every name the text touches into the
					// dictionary's local variables, which are turned into required tables and
					// columns further down. The finally block resets the mode even when parsing
					// fails.
					dictionary.setParsingMode( true );
					interpreter.eval(expressionText);
				} catch( Exception e ) {
					log.error("Error parsing expression " + expressionText, e);
					valid = false;
					if( parseExceptions == null ) {
						parseExceptions = new ArrayList<ExpressionException>(1);
					}
					ExpressionException ee = JythonUtils.buildParseException(e, expressionText);
					if( expressionName != null ) {
						ee.setExpressionName( expressionName );
					}
					parseExceptions.add(ee);
				} finally {
					dictionary.setParsingMode( false );
				}
			}

			// Once Jython is on, each expression name is registered after its own text is parsed,
			// so only later expressions in insertion order see it as a known name.
			if( jythonRequired ) {
				PyString key = new PyString( expressionName );
				Identifier id;
				if (name != null) {
					id = createCorrectIdentifier(name);
					((MutableIdentifier)id).setColumnName(expressionName);
				} else {
					id = new FixedIdentifier(expressionName);
				}
				JythonColumn jc = new JythonColumn(dictionary, id, DataType.DOUBLE);
				dictionary.__setitem__( key, jc );
			} else {
				expressionNames.add( expressionName );
			}
		}

		if( !valid && parseExceptions != null ) {
			ExpressionParseException ee = null;

			// A single error is rethrown as is. Several are joined with "--------" separators into
			// one exception positioned at -1, -1.
			if( parseExceptions.size() == 1 ) {
				ee = (ExpressionParseException) parseExceptions.get(0);
			} else {
				StringBuilder sb = new StringBuilder(1024);
				for( ExpressionException expe : parseExceptions ) {
					sb.append("--------\n")
						.append("Error parsing expression: ").append(expe.getExpressionText())
						.append("\nDescription: ").append(expe.getErrorMessage());
				}
				ee = new ExpressionParseException( "Expression group errors " + sb, sb.toString(), -1, -1 ); 
				if( name != null ) {
					ee.setExpressionName( name );
				}
			}

			// expressionGroupUpdated is still true here, so the next call parses the group again.
			throw ee;
		}

		// now dictionary contains all of our identifiers
		if( jythonRequired && dictionary != null ) {
			// Every name referenced during parsing is sorted into a table or a column by the
			// identifier's own isTable check.
			for( String var : dictionary.getLocalVariables().keySet() ) {
				MutableIdentifier id = new MutableIdentifier(customerObjectName, packageName, null, null);
				id.setText( var );
				if( id.isTable() ) {
					requiredTables.add( id );
				} else {
					requiredColumns.add( id );
				}
			}
		}
		
		if( log.isTrace() ) {
			for(Identifier id : requiredTables)
				log.trace("REQUIRED TABLE: " + id);
			for(Identifier id : requiredColumns)
				log.trace("REQUIRED COLUMN: " + id);
		}

		expressionGroupUpdated = false;
	}

	/**
	 * Returns an iterator of the required columns from each expression.
	 * If an expression requires other pre-calculated expressions, then
	 * those columns will not be returned.  In other words, the expression
	 * group's columns will not be returned.  This insures the calculation
	 * engine will loop through the expressions and calcuate those columns
	 * as well.
	 * <p>
	 * The identifiers in the resulting iterator correctly reflect the correct package
	 * and monitored entity name in order to uniquely identify the columns that will be
	 * obtained.
	 *
	 * @return iterator of Identifier objects.
	 * @throws ExpressionException
	 */
	@Override
    public synchronized Iterator<Identifier> getRequiredColumns() throws ExpressionException {
		if (expressionGroupUpdated)
			updateRequiredColumnsAndTables();

		return requiredColumns.iterator();
	}

	/**
	 * Returns the list of tables referenced in this expression group.
	 * The identifiers in the resulting iterator correctly reflect the correct package
	 * and monitored entity name in order to uniquely identify the tables that will be
	 * obtained.
	 *
	 * @return iterator of table Identifier objects.
	 * @throws ExpressionException
	 */
	@Override
    public synchronized Iterator<Identifier> getRequiredTables() throws ExpressionException {
		if (expressionGroupUpdated)
			updateRequiredColumnsAndTables();
		return requiredTables.iterator();
	}

	/**
	 * This method updates the most recent time stamp.
	 */
	private void refreshLocalVariableCache() {

		// update our local variables
		mostRecentTimestamp = -1;
		if( jythonRequired && dictionary != null) {
			// refresh tables
			for( PyObject o : new ArrayList<PyObject>( dictionary.getLocalVariables().values())) {
				if( o instanceof JythonTable ) {
					((JythonTable)o).refresh();
				}
			}
			// refresh columns
			for( PyObject o : new ArrayList<PyObject>( dictionary.getLocalVariables().values() ) ) {
				if( o instanceof JythonColumn ) {
					JythonColumn jc = (JythonColumn) o;
					// special case -
					// if the identifier resides within the same table we are doing our calculations on,
					// refresh from the column accessor instead of from whats currently there.
					if( columnAccessor != null && jc.getIdentifier() != null
							&& columnAccessor.getTableIdentifier().contains( jc.getIdentifier()) ) {
						Column c = columnAccessor.getColumn( jc.getIdentifier().getColumnName() );
						if( c != null ) {
							jc.refresh( c );
							if( log.isDebug() ) {
								log.debug( "Successful refresh from columnAccessor for " + jc.getIdentifier() + " with " + c );
							}
						} else {
							if( log.isDebug() ) {
								log.debug( "UNSUCCESSFUL refresh from columnAccessor for " + jc.getIdentifier() );
							}
							jc.refresh();
						}
					} else {
						jc.refresh();
					}
					// The group timestamp is the newest column timestamp, for example columns at
					// 1000 and 1500 give 1500. With no Jython columns, or only negative
					// timestamps, it stays -1 and falls back to the current time below.
					mostRecentTimestamp = Math.max(mostRecentTimestamp, jc.getTimestamp());
				}
			}
		}

		if (mostRecentTimestamp < 0)
			mostRecentTimestamp = System.currentTimeMillis();
	}

	/**
	 * This method evaluates a single expression in this group.  The expression is evaluated
	 * within the context of the previous expressions in the group in that column identifiers
	 * within this expression may match the name of a previously calculated expression.
	 *
	 * @param expressionName name of expression
	 * @return column representing values of the expression, or null if there is no such expression
	 * @throws ExpressionException if there is a general compilation problem
	 */
	public synchronized Column evaluate(String expressionName) throws ExpressionException {
		String text = expressions.get(expressionName);
		if (text == null)
			return null;

		// The old result is dropped first, so a null or failed evaluation leaves no stale column.
		results.remove(expressionName);

		if (expressionGroupUpdated)
			updateRequiredColumnsAndTables();

		setJythonArguments();
		refreshLocalVariableCache();

		//Add column with the current time as the timestamp to indicate the most recent sample if current is
		//zero.When the expression is a reference to a column,the timestamp can be zero when NULL is fetched.
		long timestamp = System.currentTimeMillis();

		return evaluateExpression(expressionName, text, timestamp);
	}

	/**
	 * Creates an identifier that reflects the correct object and package names.
	 *
	 * @param identifierName
	 * @return identifier with wildcard object and package names replaced
	 */
	private Identifier createCorrectIdentifier(String identifierName) {
		MutableIdentifier id = new MutableIdentifier(identifierName);
		// A "*" entity or package name is replaced by this group's own, for example package "*"
		// becomes packageName.
		if (id.getMonitoredEntityName().equals("*")) {
			id.setMonitoredEntityName(customerObjectName);
		}
		if (id.getPackageName().equals("*")) {
			id.setPackageName(packageName);
		}
		return id;
	}

	/**
	 * Evaluates a single expression
	 *
	 * @param expressionName
	 * @param expressionText
	 * @param timestamp
	 * @return resulting column, or null
	 * @throws ExpressionException
	 */
	private Column evaluateExpression(String expressionName, String expressionText, long timestamp) throws ExpressionException {
		Column col = null;
		// The compiled form is cached per name and is either an Identifier or a PyCode.
		// addExpression and removeExpression drop the entry, so changed text is compiled again.
		Object obj = compiledExpressions.get(expressionName);
		if (obj == null) {

			// The expression will either be a direct column reference or it will need to be
			// compiled as a real expression.

			if (AbstractIdentifier.isValidColumnIdentifier(expressionText)) {
				if (log.isTrace()) log.trace("Creating identifier to represent simple column expression " + customerObjectName + " " + packageName + " " + expressionName);
				Identifier id = createCorrectIdentifier(expressionText);
				obj = id;
			} else if( columnAccessor != null && columnAccessor.getColumn( expressionText) != null ) {
				MutableIdentifier id = new MutableIdentifier( columnAccessor.getTableIdentifier() );
				id.setColumnName( expressionText );
				obj = id;
			} else {
				if (log.isTrace()) log.trace("Compiling Expression for " + customerObjectName + " " + packageName + " " + expressionName);
				if( !jythonRequired ) {
					jythonRequired = true;
					initJython();
					setJythonArguments();
				}
				obj = JythonInterpreter.compile(expressionName, expressionText);
			}
			compiledExpressions.put(expressionName, obj);
		}

		if (obj != null) {
			if (obj instanceof PyCode) {
				// this is the case where we are evaluating a python expression
				if (log.isTrace()) log.trace("Using precompiled code for " + customerObjectName + " " + packageName + " " + expressionName);
				PyCode code = (PyCode) obj;
				Object result = null;
				try {
					result = interpreter.eval(code);
				} catch (Exception ex) {
					log.error("interpreter failed to evaluate expression " + code, ex);
					throw JythonUtils.buildExpressionException(ex, expressionText);
				}

				// Convert the result of the expression back into a column
				if (result != null) {
					if (result instanceof JythonTable) {
						// A table is not a valid result. Only column-like results are converted.
						throw new ExpressionException(expressionText, "Expression evaluates to a Procedure instead of a Column", 0, 0);
					} else {
						col = JythonUtils.toColumn(expressionName, result, timestamp);
					}
				}
			} else if (obj instanceof Identifier) {

				// and this is the case where the expression is in fact just an identifier
				Identifier id = (Identifier) obj;
				if (log.isTrace()) log.trace("Using identifier " + id + " for expression");

				// Check to see if the identifier is within the same table that we're currently calculating.
				if( columnAccessor != null && columnAccessor.getTableIdentifier().contains( id) ) {
					col = columnAccessor.getColumn( id.getColumnName() );
					if( col == null && dictionary != null ) {
						// fall back to our local dictionary
						JythonTable rootTable = dictionary.findTable( columnAccessor.getTableIdentifier().getTableName() );
						Object jcol = rootTable.__findattr__( id.getColumnName() );
						if( jcol instanceof JythonColumn ) {
							col = ((JythonColumn)jcol).getValues();
						}
					}
					// Only a MutableColumnImpl with a zero or negative timestamp gets the
					// evaluation time. Other columns keep their own timestamp.
					if ( col != null && col.getTimeStamp() <= 0 && col instanceof  MutableColumnImpl ) {
						col.setTimeStamp(timestamp);
					}
				}

				// if we couldn't fetch our column, lets be more generic about how we fetch the column, perhaps the column accessor
				// couldn't find the column for some reason.
				if( col == null) {
					// This is the last resort when the accessor and the local dictionary give no
					// column. It reads the latest column from the identifier's history, using the
					// group arguments when set.
					ColumnHistory colTimeSeries = id.getColumnHistory( arguments != null ? Arguments.createArguments(arguments.getProperties()) : Arguments.EMPTY_ARGUMENTS );
					if( colTimeSeries != null ) {
						col = colTimeSeries.getLastColumn();
					}
				}
			}
		}

		if (col != null) {
			results.put(expressionName, col);
			// With push back on, the result replaces the expression's entry in the dictionary, and
			// the matching column of the accessor's table is refreshed. Later expressions in the
			// same pass then read the computed values.
			if( pushBack  && jythonRequired && dictionary != null ) {
				// replace our expression name
				JythonColumn jc = new JythonColumn(dictionary, col);
				dictionary.__setitem__(expressionName, jc);
				if( columnAccessor != null ) {
					JythonTable rootTable = dictionary.findTable( columnAccessor.getTableIdentifier().getTableName() );
					Object jcol = rootTable.__findattr__( expressionName );
					if( jcol instanceof JythonColumn ) {
						((JythonColumn)jcol).refresh( col );
					}
				}
			}
		}
		if (log.isTrace()) log.trace("Evaluated " + expressionName + "=" + expressionText + " producing " + col);
		return col;
	}

	/**
	 * Evaluates the expression group; the results are available through getResults().
	 *
	 * @throws ExpressionException
	 */
	@Override
    public synchronized void evaluate() throws ExpressionException {
		valid = true;
		String expressionName = null;
		String expressionText = null;
		// Results are cleared first, so after a failure only expressions evaluated before it have
		// results.
		results.clear();
		// expressionName and expressionText track the expression being evaluated, so any error is
		// labelled with the one that failed. Other exceptions are wrapped as ExpressionException.
		try {
			if (expressionGroupUpdated)
				updateRequiredColumnsAndTables();

			setJythonArguments();
			refreshLocalVariableCache();

			long timestamp = mostRecentTimestamp;

			for (Entry<String, String> entry : expressions.entrySet()) {
				expressionName = entry.getKey();
				expressionText = entry.getValue();

				evaluateExpression(expressionName, expressionText,timestamp );
			}
		} catch( ExpressionException expEx ) {
			if( expressionText != null ) {
				expEx.setExpressionText( expressionText );
			}
			if( expressionName != null ) {
				expEx.setExpressionName( expressionName );
			}
			throw expEx;
		} catch( Exception e ) {
			// not an expression exception, so we wrap it to make it match the others.
			ExpressionException expEx = JythonUtils.buildExpressionException( e, "Expression Group");
			if( expressionText != null ) {
				expEx.setExpressionText( expressionText );
			}
			if( expressionName != null ) {
				expEx.setExpressionName( expressionName );
			}
			throw expEx;
		}
		expressionGroupUpdated = false;
	}

	@Override
	public synchronized void evaluate( ColumnAccessor context ) throws ExpressionException {
		// The accessor is bound only for this call. Both this group and the dictionary drop it in
		// the finally block, even after a failure.
		columnAccessor = context;
		try {
			evaluate();
		} finally {
			if( dictionary != null ) {
				dictionary.setColumnAccessor( null );
			}
			columnAccessor = null;
		}
	}

	/**
	 * Returns the customer object name for this group.
	 *
	 * @return customer object name
	 */
	@Override
    public String getCustomerObjectName() {
		return customerObjectName;
	}

	/**
	 * Returns the package name for this group.
	 *
	 * @return package name
	 */
	@Override
    public String getPackageName() {
		return packageName;
	}

	/**
	 * Sets the customer object name for this group.
	 *
	 * @param customerObjectName customer object name
	 */
	private void setCustomerObjectName(String customerObjectName) {
		this.customerObjectName = customerObjectName;
	}

	/**
	 * Sets the package name for this group.
	 *
	 * @param packageName package name
	 */
	private void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * Returns true if this expression group is valid.
	 * @return true if valid
	 */
	public boolean isValid() {
		return valid;
	}

	/**
	 * Returns the ColumnAccessor
	 *
	 * @return the current column accessor
	 */
	public ColumnAccessor getColumnAccessor() {
		return columnAccessor;
	}

	@Override
    public Iterator<Entry<String, Column>> getResults()  {
		return results.entrySet().iterator();
	}

	@Override
    public Map<String, String> getExpressions() {
		return expressions;
	}

	@Override
    public synchronized void setKeyedEvaluation(String keyValue) {
		keyedEvaluationValue = keyValue;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName( String name ) {
		this.name = name;
	}
}

/*
 * Wraps a Jython expression text so it can be compiled once, checked for the tables and columns it
 * references, and evaluated into a Column. setExpressionText compiles the text and runs it once in
 * parsing mode against the JythonDictionary. The names left in that dictionary's local variables
 * become the required tables and columns. evaluate refreshes every JythonTable and JythonColumn
 * held in those locals, runs the compiled code through the JythonInterpreter, converts the result
 * and then clears the tables. The dictionary and interpreter belong to one instance and refer to
 * each other, so the accessor, arguments, properties and keyed settings set here carry over to
 * every later evaluation.
 */
package com.raldaro.adk.data.expression.jython;

import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.ColumnAccessor;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.column.MutableColumnImpl;
import com.raldaro.adk.data.column.MutableIdentifier;
import com.raldaro.adk.data.expression.Expression;
import com.raldaro.adk.data.expression.ExpressionException;
import com.raldaro.adk.data.expression.ExpressionParseException;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.python.core.PyCode;
import org.python.core.PyFloat;
import org.python.core.PyObject;
import org.python.core.PySystemState;

public class JythonExpression implements Expression {
    private static final Log log = new Log(JythonExpression.class.getName());
    static {
        //Disable jython cache dir
        
        System.setProperty("python.cachedir", "");
        // System properties are global to the JVM, and this block runs once per class load, so
        // these settings apply to every Jython use in the process. They are set before initialize
        // so that initialization sees the empty values.
        System.setProperty("python.home", "");
        PySystemState.initialize(new Properties(), null,  null, null);
        // Registering these Java packages lets expression scripts import classes from them.
        PySystemState.add_package("com.raldaro.adk.data.expression.jython");
        PySystemState.add_package("org.python.core");
        PySystemState.add_package("org.python.modules");
    }

    /**
     * Python variable name under which the number passed to setValue is bound, both in the parsing
     * run and before each evaluate.
     */
    private static final String VALUE_VARIABLE = "value";
    private final JythonInterpreter interpreter;
    private final JythonDictionary dictionary;
    /**
     * Starts empty, so getExpressionText returns an empty string before any text is set.
     */
    private String expressionText = "";
    /**
     * When null, evaluation falls back to interpreting the raw expression text.
     */
    private PyCode compiledExpression = null;
    private final String name;
    private final String monitoredEntityName;
    private final String packageName;
    private final Set<Identifier> requiredTables = new HashSet<Identifier>();
    private final Set<Identifier> requiredColumns = new HashSet<Identifier>();
    /**
     * Newest timestamp among the refreshed columns, or the current time when there are none; it is
     * stamped on the Column built by evaluate.
     */
    private long timestamp;
    /**
     * Set only by a non-null trial run in setExpressionText or a non-null, non-table result in
     * evaluate.
     */
    private boolean valid = false;
    private Double value;
    private ColumnAccessor columnAccessor = null;

    /**
     * The dictionary is created first, the interpreter is built on it, and then the dictionary
     * gets the back reference, so each ends up pointing to the other.
     */
    public JythonExpression(String name, String monitoredEntityName, String packageName) {
        this.name = Strings.isNullOrEmpty(name) ? "unnamedExpression" : name;
        this.monitoredEntityName = monitoredEntityName;
        this.packageName = packageName;
        this.dictionary = new JythonDictionary(monitoredEntityName, packageName);
        this.interpreter = new JythonInterpreter(this.dictionary);
        this.dictionary.setInterpreter(this.interpreter);
    }

    protected JythonDictionary getDictionary() {
        return this.dictionary;
    }
    
    protected JythonInterpreter getInterpreter() {
        return this.interpreter;
    }

    /* (non-Javadoc)
     * @see com.raldaro.adk.data.expression.Expression#setValue(java.lang.Double)
     */
    @Override
    public void setValue(Double pValue) {
        this.value = pValue;
    }

    /* (non-Javadoc)
     * @see com.raldaro.adk.data.expression.Expression#setColumnAccessor(com.raldaro.adk.data.column.ColumnAccessor)
     */
    @Override
    public void setColumnAccessor(com.raldaro.adk.data.column.ColumnAccessor columnAccessor) {
        this.columnAccessor = columnAccessor;
        this.dictionary.setColumnAccessor(this.columnAccessor);
    }

    /* (non-Javadoc)
     * @see com.raldaro.adk.data.expression.Expression#setExpressionText(java.lang.String)
     */
    @Override
    public void setExpressionText(String expressionText) throws ExpressionParseException {
        // Cleared first so that if compile throws, no code from the previous text survives;
        // evaluate would then interpret the new raw text.
        this.compiledExpression = null;


        this.expressionText = expressionText;
        this.requiredTables.clear();
        this.requiredColumns.clear();
        // Dropping old locals ensures the scan below sees only names this text touches; it also
        // unbinds any earlier value variable.
        this.dictionary.getLocalVariables().clear();

        // Null or empty text returns with both sets empty and no compiled code, while valid keeps
        // whatever it held before.
        if (Strings.isNullOrEmpty(expressionText)) {
            return;
        }

        if(this.value!=null)
            this.dictionary.getLocalVariables().put(VALUE_VARIABLE, new PyFloat(this.value.doubleValue()));

        this.valid = false;
        try {
            try{
                // The trial evaluation runs with the dictionary in parsing mode; the finally block
                // turns it off even when compile, eval or the scan throws.
                this.dictionary.setParsingMode(true);
                this.compiledExpression = JythonInterpreter.compile(this.name, expressionText);
                // Valid only when the trial run yields a non-null result; a null result still lets
                // the identifier scan run.
                if (this.interpreter.eval(this.compiledExpression) != null) {
                    this.valid = true;
                }

                // Every local name left after the trial run, including the value variable when
                // bound, becomes an identifier scoped to this entity and package.
                Iterator<String> it = this.dictionary.getLocalVariables().keySet().iterator();
                while (it.hasNext()) {
                    MutableIdentifier id = new MutableIdentifier(this.monitoredEntityName, packageName, null, null);
                    id.setText(it.next());
                    // isTable on the parsed text decides which set the identifier joins.
                    if (id.isTable()) {
                        requiredTables.add(id);
                    } else {
                        requiredColumns.add(id);
                    }
                }
            }
            finally{
                this.dictionary.setParsingMode(false);
            }
        } catch (Exception e) {
            // Any exception, from compiling, evaluating or the scan, is reported as a parse
            // exception built from the text, carrying the expression name.
            ExpressionParseException ee = JythonUtils.buildParseException(e, expressionText);
            if(this.name != null)
                ee.setExpressionName(this.name);

            throw ee;
        }
    }

    /* (non-Javadoc)
     * @see com.raldaro.adk.data.expression.Expression#setArguments(com.raldaro.adk.data.Arguments)
     */
    @Override
    public void setArguments(Arguments args) {
        this.dictionary.setArguments(args);
    }


    /* (non-Javadoc)
     * @see com.raldaro.adk.data.expression.Expression#setDictionaryProperties(java.util.Map)
     */
    @Override
    public void setDictionaryProperties(Map<String, String> properties) {
        // Only when debug logging is on is the previous __properties__ entry looked up, so it can
        // be logged.
        if(log.isDebug()) {
            PyObject po = dictionary.__finditem__("__properties__");
            if(po instanceof PyProperties){
                log.debug(name + ": setDictionaryProperties(). Replacing old properties: " + ((PyProperties) po).getProperties());
            } else if(po != null){
                log.debug(name + ": setDictionaryProperties(). Replacing what dictionary thought was properties: " + po);
            }
        }
        // The entry is replaced every time, whatever it held before.
        dictionary.__setitem__("__properties__",new PyProperties(properties));
    }

    /* (non-Javadoc)
     * @see com.raldaro.adk.data.expression.Expression#getExpressionText()
     */
    @Override
    public String getExpressionText() {
        return this.expressionText;
    }

    /* (non-Javadoc)
     * @see com.raldaro.adk.data.expression.Expression#getRequiredColumns()
     */
    @Override
    public Iterable<Identifier> getRequiredColumns() throws ExpressionException {
        // The sets are final and never null, so only a null text from setExpressionText(null)
        // yields the empty list; otherwise callers get a read-only view of the live set.
        if ((this.expressionText == null) || (this.requiredColumns == null)) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableSet(this.requiredColumns);
    }

    /* (non-Javadoc)
     * @see com.raldaro.adk.data.expression.Expression#getRequiredTables()
     */
    @Override
    public Iterable<Identifier> getRequiredTables() throws ExpressionException {
        if ((this.expressionText == null) || (this.requiredTables == null)) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableSet(this.requiredTables);
    }

    /**
     * Uses -1 as a sentinel so that the max below picks up any real column timestamp.
     */
    private void refreshLocalVariableCache() {
        timestamp = -1;

        // refresh all tables first
        for (PyObject o : new ArrayList<PyObject>(this.dictionary.getLocalVariables().values())) {
            if (o instanceof JythonTable) {
                ((JythonTable) o).refresh();
            }
        }

        for (PyObject o : new ArrayList<PyObject>(this.dictionary.getLocalVariables().values())) {
            if (o instanceof JythonColumn) {
                JythonColumn jc = (JythonColumn)o;
                // A column is refreshed from the accessor's Column only when an accessor is set,
                // the column has an identifier, and the accessor's table identifier contains it;
                // every other case uses the no-argument refresh.
                if ((columnAccessor != null) &&
                    (jc.getIdentifier() != null) &&
                    (columnAccessor.getTableIdentifier().contains(jc.getIdentifier()))) {

                    Column c = columnAccessor.getColumn(jc.getIdentifier().getColumnName());

                    if (c != null) {
                        jc.refresh(c);
                    } else {
                        jc.refresh();
                    }
                } else {
                    jc.refresh();
                }

                // For example, columns stamped 1000 and 1500 give 1500; with no columns the value
                // stays -1 and becomes the current time below.
                timestamp = Math.max(timestamp, jc.getTimestamp());
            }
        }

        if (timestamp < 0) {
            timestamp = System.currentTimeMillis();
        }
    }

    /**
     * Called after evaluate so tables do not keep the data loaded by refresh.
     */
    private void clearLocalVariableCache() {
        for (PyObject o : new ArrayList<PyObject>(this.dictionary.getLocalVariables().values())) {
            if (o instanceof JythonTable) {
                ((JythonTable) o).clear();
            }
        }
    }

    /**
     * WARNING: This evaluation method does not verify that the
     *          expression results in a column/series.
     *
     * @throws ExpressionException
     */
    public Object evaluateRaw() throws ExpressionException {
        // Unlike evaluate, this does not bind the value variable, update valid or clear the
        // tables, and it may return a table result.
        refreshLocalVariableCache();

        try {
            return (this.compiledExpression != null) ? this.interpreter.eval(this.compiledExpression) : this.interpreter.eval(this.expressionText);
        } catch (Exception e) {
            throw JythonUtils.buildExpressionException(e, this.expressionText);
        }
    }

    /* (non-Javadoc)
     * @see com.raldaro.adk.data.expression.Expression#evaluate()
     */
    @Override
    public Column evaluate() throws ExpressionException {
        // Reset before any check, so every failing path leaves the expression invalid.
        this.valid = false;

        if (Strings.isNullOrEmpty(this.expressionText)) {
            throw new ExpressionException(this.expressionText, "Expression text is null or empty",0,0);
        }

        refreshLocalVariableCache();
            
        try {
            // Binding here picks up a value set after setExpressionText.
            if(this.value!=null)
                this.dictionary.getLocalVariables().put(VALUE_VARIABLE, new PyFloat(this.value.doubleValue()));

            Object result = (this.compiledExpression != null) ? this.interpreter.eval(this.compiledExpression) : this.interpreter.eval(this.expressionText);

            if (result != null) {
                // A table result is rejected; this exception is rethrown unchanged below rather
                // than wrapped again.
                if (result instanceof JythonTable) {
                    throw new ExpressionException(this.expressionText, "Expression evaluates to a Procedure instead of a Column",0,0);
                }
                this.valid = true;
                return JythonUtils.toColumn(this.name, result, this.timestamp);
            }
        } catch (ExpressionException e) {
            throw e;
        } catch (Exception e) {
            throw JythonUtils.buildExpressionException(e, this.expressionText);
        } finally {
            // Runs on success, on error and on a null result, so table data never outlives the
            // call.
            clearLocalVariableCache();
        }

        if(log.isWarn())
            log.warn("Interpreter evaluated to null: " + this.expressionText,new Exception());

        // A null result is logged with a stack trace for its origin and yields an empty
        // default-typed column, while valid stays false.
        return new MutableColumnImpl(DataType.getDefault());
    }

    /* (non-Javadoc)
     * @see com.raldaro.adk.data.expression.Expression#evaluate(com.raldaro.adk.data.column.ColumnAccessor)
     */
    @Override
    public Column evaluate(com.raldaro.adk.data.column.ColumnAccessor altColumnAccessor) throws ExpressionException {
        // The given accessor is used only for this call; afterwards both the field and the
        // dictionary are set to null, so any accessor set earlier through setColumnAccessor is not
        // kept.
        this.columnAccessor = altColumnAccessor;
        this.dictionary.setColumnAccessor(columnAccessor);

        try {
            return evaluate();
        } finally {
            this.dictionary.setColumnAccessor(null);
            this.columnAccessor = null;
        }
    }


    /**
     * Only checks that the text compiles: nothing is stored and no required names are gathered,
     * and failures surface as ExpressionException.
     */
    public void parse(String expressionText) throws ExpressionException {
        try {
            JythonInterpreter.compile(this.name, expressionText);
        } catch (Exception e) {
            throw JythonUtils.buildExpressionException(e, expressionText);
        }
    }

    /* (non-Javadoc)
     * @see com.raldaro.adk.data.expression.Expression#isValid()
     */
    @Override
    public boolean isValid() {
        return this.valid;
    }


    /* (non-Javadoc)
     * @see com.raldaro.adk.data.expression.Expression#setKeyedEvaluation(com.raldaro.adk.data.column.Identifier, java.lang.String)
     */
    @Override
	public void setKeyedEvaluation(Identifier keyColumn,String keyValue){
    	// A non-null key turns on keyed evaluation with the given column and key; a null key only
    	// turns the flag off and leaves the earlier column and key on the dictionary.
    	if(null != keyValue){
    		dictionary.setKeyedEvaluation(true);
    		dictionary.setKeyedEvaluationKeyColumn(keyColumn);
    		dictionary.setKeyedEvaluationKey(keyValue);
    	}else{
    		dictionary.setKeyedEvaluation(false);
    	}
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // For example: JythonExpression(cpu, host1, pkg) - [a + b].
        sb.append(getClass().getSimpleName()).append("(").append(name).append(", ").append(monitoredEntityName).append(", ").append(packageName).append(") - [").append(getExpressionText()).append("]");
        return sb.toString();
    }
}

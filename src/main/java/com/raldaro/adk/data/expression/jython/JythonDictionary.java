/*
 * Serves as the Jython name table for one evaluation context, answering each name lookup by trying
 * several sources in turn. First comes a static base dictionary, built once and shared by every
 * instance, then per-instance private variables and extra functions, and finally columns of the
 * current ColumnAccessor or named tables. Column references are created on first use as
 * JythonColumn objects, cached in localVariables and attached to the accessor's JythonTable.
 * Tables found through findTable are cached in localVariables too. Writes go to the per-instance
 * maps, while most other dictionary methods delegate to the shared base dictionary. Without a
 * ColumnAccessor set, no name is ever resolved as a column.
 */
package com.raldaro.adk.data.expression.jython;

import com.raldaro.adk.constants.GeneralConstants;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.ColumnAccessor;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.column.MutableColumnImpl;
import com.raldaro.adk.data.column.MutableIdentifier;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.util.collection.CaseInsensitiveHashMap;
import com.raldaro.adk.util.log.Log;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.python.core.ClassDictInit;
import org.python.core.PyClass;
import org.python.core.PyDictionary;
import org.python.core.PyIgnoreMethodTag;
import org.python.core.PyJavaClass;
import org.python.core.PyList;
import org.python.core.PyObject;
import org.python.core.PyReflectedFunction;
import org.python.core.PyString;
import org.python.core.PyStringMap;

/**
 * Dictionary overrides to provide our needed functionality and methods for storing and loading local
 * Jython Variables and map those to columns in memory.
 */
public class JythonDictionary extends PyObject implements ClassDictInit {
    /**
     * The script variable name under which setKeyedEvaluationKey publishes the current key.
     */
    private static final String KEYED_EVALUATION_MODE_KEY_VARIABLE_NAME = "currentkey";

    private static final Log log = new Log(JythonDictionary.class.getName());
    private static final AtomicReference<PyClass> __my_class__ = new AtomicReference<PyClass>();
    /**
     * Built once under the class lock by the first constructor, filled by running the function and
     * exception import statements through an interpreter bound to it. It is searched first by
     * __finditem__.
     */
    private static PyDictionary baseDictionary = null;

    private final Map<String, PyObject> extraFunctions;
    /**
     * Caches tables and column wrappers. Tables of the default entity and package are keyed by
     * bare table name; other tables and all columns are keyed by the identifier's full string.
     */
    private final Map<String, PyObject> localVariables;

    // A separate map of private variables.
    private final Map<String, PyObject> privateVariables;
    /**
     * Overwritten by every findTable call, so its contents are only valid until the next call.
     */
    private final MutableIdentifier reusableIdentifier;
    private final String defaultMonitoredEntityName;
    private final String defaultPackageName;
    private ColumnAccessor columnAccessor;
    /**
     * The JythonTable for the accessor's own table, rebuilt by setColumnAccessor. Columns created
     * in __finditem__ are added to it.
     */
    private JythonTable accessorTable;
    private boolean enableDefaultValues = false;
    private boolean keyedEvaluation = false;
    private String keyedEvaluationKey;
    private Identifier keyedEvaluationKeyColumn;
    /**
     * When true, findTable creates tables without asking the data service, and new columns are not
     * loaded from the accessor.
     */
    private boolean parsingMode = false;
    private Arguments arguments;

    /**
     * Create a dictionary for the given default monitored entity and package names.
     */
    public JythonDictionary(String monitoredEntityName, String packageName) {
        // Initialize baseDictionary.
        synchronized (JythonDictionary.class) {
            // The null check sits inside the class lock, so concurrent constructors build the
            // shared dictionary only once.
            if (baseDictionary == null) {
                baseDictionary = new PyDictionary();
                JythonInterpreter interpreter = new JythonInterpreter(baseDictionary);

                // Function imports run before exception imports, all into the same shared
                // dictionary.
                for (int i = 0; i < JythonFunctions.IMPORT_STRINGS.length; i++) {
                    interpreter.exec(JythonFunctions.IMPORT_STRINGS[i]);
                }
                for (int i = 0; i < JythonExceptions.IMPORT_STRINGS.length; i++) {
                    interpreter.exec(JythonExceptions.IMPORT_STRINGS[i]);
                }
            }
        }

        // The backing map for external Jython functions, such that they're not
        // contained in JythonDictionary getLocalVariables().
        extraFunctions = new CaseInsensitiveHashMap<>(32);

        // The map for local variables, tables and column references.
        localVariables = new CaseInsensitiveHashMap<>(64);

        privateVariables = new CaseInsensitiveHashMap<>(64);

        defaultMonitoredEntityName = monitoredEntityName;
        defaultPackageName = packageName;
        // Starts with the default entity and package; findTable resets these before every use
        // anyway.
        reusableIdentifier = new MutableIdentifier();
        reusableIdentifier.setMonitoredEntityName(defaultMonitoredEntityName);
        reusableIdentifier.setPackageName(defaultPackageName);

        // Register this dictionary under a reserved name.
        __setitem__("__jython__dictionary__", this);
    }

    public void setInterpreter(JythonInterpreter interpreter) {
        // Stored through __setitem__, so it is routed by the same rules as any script assignment.
        __setitem__("__jython__interpreter__", new PyInterpreter(interpreter));
    }

    public String getDefaultMonitoredEntityName() {
        return defaultMonitoredEntityName;
    }

    public String getDefaultPackageName() {
        return defaultPackageName;
    }

    /**
     * Returns the first match, trying in order: the base dictionary with the key as given, then
     * lowercased; the null, true and false literals; private variables; extra functions;
     * underscore names in local variables. If the name is not a column of the accessor, local
     * variables and then tables are tried. Otherwise a cached or newly built JythonColumn is
     * returned. The result can be null when findTable finds nothing.
     */
    public PyObject __finditem__(PyObject pKey) {
        PyObject key = pKey;

        PyObject result = baseDictionary.__finditem__(key);
        if (result != null) {
            return result;
        }

        // Retry with a lowercased key, so that "Foo" still finds a base entry stored as "foo".
        // Keys that are already lowercase skip the second lookup.
        if (key instanceof PyString) {
            String lcaseKey = key.toString().toLowerCase();
            if (!lcaseKey.equals(key.toString())) {
                key = new PyString(lcaseKey);
                result = baseDictionary.__finditem__(key);
            }
        }

        if (result != null) {
            return result;
        }

        String lookupKey = key.toString();

        // Constants for null and boolean literals.
        if (lookupKey.equalsIgnoreCase("null")) {
            return JythonUtils.NULL;
        }

        if (lookupKey.equalsIgnoreCase(GeneralConstants.BOOLEAN_TRUE)) {
            return JythonUtils.TRUE;
        }

        if (lookupKey.equalsIgnoreCase(GeneralConstants.BOOLEAN_FALSE)) {
            return JythonUtils.FALSE;
        }

        // A private entry hides any extra function, underscore variable or column that has the
        // same name.
        result = privateVariables.get(lookupKey);
        if (result != null) {
            return result;
        }

        result = extraFunctions.get(lookupKey);
        if (result != null) {
            return result;
        }

        // Names starting with an underscore are looked up directly in the local variables.
        if (lookupKey.startsWith("_")) {
            // The reserved name returns this instance itself, not whatever localVariables may hold
            // under it.
            if ("__jython__dictionary__".equalsIgnoreCase(lookupKey)) {
                result = this;
            } else {
                result = localVariables.get(lookupKey);
            }
        }

        if (result != null) {
            return result;
        }

        // Takes this branch for any name that is not a column of the accessor, and for every name
        // when no accessor is set.
        if ((columnAccessor == null) || (columnAccessor.getColumn(lookupKey) == null)) {
            result = localVariables.get(lookupKey);

            if (result != null) {
                return result;
            }

            // "this" is replaced by the accessor's own table name before it is looked up as a
            // table.
            if (lookupKey.equalsIgnoreCase("this") && (columnAccessor != null)) {
                Identifier tableIdentifier = columnAccessor.getTableIdentifier();
                lookupKey = tableIdentifier.getTableName();
            }

            result = findTable(lookupKey);
        } else {
            // Initialize local variable from column value.
            MutableIdentifier columnIdentifier = new MutableIdentifier(columnAccessor.getTableIdentifier());
            // The column identifier is the accessor's table identifier plus the column name. Its
            // string form is the cache key checked next.
            columnIdentifier.setColumnName(lookupKey);

            result = localVariables.get(columnIdentifier.toString());

            if (result != null) {
                return result;
            }

            JythonColumn jc = new JythonColumn(this, columnIdentifier);
            // Cached under the full identifier, so later lookups of the same column return this
            // same object.
            localVariables.put(columnIdentifier.toString(), jc);

            // With default values enabled outside parsing mode, the column is refreshed from the
            // accessor's current column. Otherwise it gets a new MutableColumnImpl typed DOUBLE or
            // STRING by jc.isNumeric() and stamped with the current time.
            if (isEnableDefaultValues() && !getParsingMode()) {
                jc.refresh(columnAccessor.getColumn(columnIdentifier.getColumnName()));
            } else
            {

                jc.refresh(new MutableColumnImpl(jc.isNumeric() ? DataType.DOUBLE
                        : DataType.STRING, System.currentTimeMillis()));

            }
            // Linking the column to the accessor's table lets table-level access see the same
            // object.
            jc.setTable(accessorTable);
            accessorTable.putColumn(columnIdentifier.getColumnName(), jc);

            // set result as the new value
            result = jc;
        }

        return result;
    }

    /**
     * Find a table with the given name in the current context.
     *
     * @param pTableName The table name to look for.
     * @return The table that was found or null if no table was found.
     */
    public JythonTable findTable(final String pTableName) {
        PyObject result;

        // Resets entity and package name to the defaults before parsing the requested name.
        reusableIdentifier.setMonitoredEntityName(defaultMonitoredEntityName);
        reusableIdentifier.setPackageName(defaultPackageName);
        // Parsing runs after the reset above, so the identifier starts from the defaults rather
        // than from the previous call's values.
        reusableIdentifier.setText(pTableName);
        
        // A name that parses to the accessor's own table returns accessorTable directly, skipping
        // the cache.
        if ((columnAccessor != null) && reusableIdentifier.equals(columnAccessor.getTableIdentifier())) {
            result = accessorTable;
        } else {
            // This key choice matches how new tables are stored below: bare name for the default
            // entity and package, full identifier string otherwise.
            if (reusableIdentifier.getMonitoredEntityName().equalsIgnoreCase(defaultMonitoredEntityName)
                    && reusableIdentifier.getPackageName().equalsIgnoreCase(defaultPackageName)) {
                result = localVariables.get(reusableIdentifier.getTableName());
            } else {
                result = localVariables.get(reusableIdentifier.toString());
            }
        }

        if (result == null) {
            // Outside parsing mode, a table the data service does not report as existing yields
            // null and is not cached. In parsing mode, any name produces a table.
            if (!parsingMode && !ExpressionFactory.getInstance().getDataService().tableExists(reusableIdentifier)) {
                return null;
            }

            result = new JythonTable(this, columnAccessor, new FixedIdentifier(reusableIdentifier));

            // New tables are cached under the same key scheme used for the lookup above, so the
            // next call for this name finds them.
            if (reusableIdentifier.getMonitoredEntityName().equalsIgnoreCase(defaultMonitoredEntityName)
                    && reusableIdentifier.getPackageName().equalsIgnoreCase(defaultPackageName)) {
                localVariables.put(reusableIdentifier.getTableName(), result);
            } else {
                localVariables.put(reusableIdentifier.toString(), result);
            }
        }

        // A local variable under this key that is not a JythonTable gives null rather than a cast
        // failure.
        return (result instanceof JythonTable) ? (JythonTable) result : null;
    }

    public Map<String, PyObject> getLocalVariables() {
        return localVariables;
    }

    public ColumnAccessor getColumnAccessor() {
        return columnAccessor;
    }

    public void setParsingMode(boolean mode) {
        parsingMode = mode;
    }

    public boolean getParsingMode() {
        return parsingMode;
    }

    /**
     * Get the current arguments. May be null.
     *
     * @return The arguments.
     */
    public Arguments getArguments() {
        return arguments;
    }

    /**
     * Set the current arguments. May be null.
     *
     * @param args The arguments (can be null)
     */
    public void setArguments(Arguments args) {
        arguments = args;
    }

    public boolean isEnableDefaultValues() {
        return enableDefaultValues;
    }

    public void setEnableDefaultValues(boolean enable) {
        this.enableDefaultValues = enable;
    }


    /**
     * Also registers a fresh JythonTable for the accessor under its bare table name. Passing null
     * clears only the accessor; tables and columns cached earlier stay in localVariables.
     */
    public void setColumnAccessor(ColumnAccessor columnAccessor) {
        this.columnAccessor = columnAccessor;

        if (columnAccessor != null) {
            accessorTable = new JythonTable(this, columnAccessor, new FixedIdentifier(columnAccessor
                    .getTableIdentifier()));
            localVariables.put(columnAccessor.getTableIdentifier().getTableName(), accessorTable);
        }
    }

	public boolean isKeyedEvaluation()
	{
		return keyedEvaluation;
	}

	/**
	 * Turning keyed mode on sets an empty key if none exists and keeps an existing one. Turning it
	 * off clears both the key and the key column.
	 */
	public void setKeyedEvaluation(final boolean pKeyedEvaluation)
	{
		keyedEvaluation = pKeyedEvaluation;
		if ( keyedEvaluation
			   && ( keyedEvaluationKey == null ) )
		{
				keyedEvaluationKey = "";
		}
		else if ( ! keyedEvaluation )
		{
				keyedEvaluationKey = null;
				keyedEvaluationKeyColumn = null;
		}
	}

	public String getKeyedEvaluationKey()
	{
		return keyedEvaluationKey;
	}

	public void setKeyedEvaluationKey(final String pKeyedEvaluationKey)
	{
		keyedEvaluationKey = pKeyedEvaluationKey;

		// Writes through __setitem__, so the key is visible to scripts under the variable name
		// currentkey.
		this.__setitem__( KEYED_EVALUATION_MODE_KEY_VARIABLE_NAME, new PyString( pKeyedEvaluationKey ) );
	}

	public void setKeyedEvaluationKeyColumn(final Identifier pKeyedEvaluationKeyColumn)
	{
		keyedEvaluationKeyColumn = pKeyedEvaluationKeyColumn;
	}

	public Identifier getKeyedEvaluationKeyColumn()
	{
		return keyedEvaluationKeyColumn;
	}

    // ----------------------------------------------------
    // The code below are method wrappers to the base Dictionary implementation
    // contained in baseDictionary.
    // ----------------------------------------------------

    public int __cmp__(PyObject other) {
        return baseDictionary.__cmp__(other);
    }

    /**
     * Tries private variables, then local variables, then the shared base dictionary. Deleting a
     * base name therefore affects every instance.
     */
    public void __delitem__(PyObject item) {
        String key = item.toString();
        if (privateVariables.containsKey(key)) {
            privateVariables.remove(key);
        } else if (localVariables.containsKey(key)) {
            localVariables.remove(key);
        } else {
            baseDictionary.__delitem__(item);
        }
    }

    public PyObject __findattr__(String name) {
        return baseDictionary.__findattr__(name);
    }

    public PyObject __finditem__(int index) {
        return baseDictionary.__finditem__(index);
    }

    /**
     * Counts only the shared base dictionary, not this instance's own maps.
     */
    public int __len__() {
        return baseDictionary.__len__();
    }

    public boolean __nonzero__() {
        return baseDictionary.__nonzero__();
    }

    /**
     * Routing: a key already present in localVariables is overwritten there. A column name of the
     * accessor is stored in localVariables under the full column identifier. A value whose class
     * is exactly PyReflectedFunction goes to extraFunctions, and anything else goes to
     * privateVariables. A null key is logged and ignored; a null value is warned about but still
     * stored.
     */
    public void __setitem__(PyObject itemKey, PyObject itemValue) {
        if (itemKey == null) {
            log.error("JythonDictionary for " + defaultMonitoredEntityName + "."
                    + defaultPackageName + " __setitem__: arg0 is null", new NullPointerException());
            return;
        }

        String key = itemKey.toString();
        if (log.isWarn() && (itemValue == null)) {
            log.warn("JythonDictionary for " + defaultMonitoredEntityName + "."
                    + defaultPackageName + " __setitem__: arg1 is null for key <" + key + ">");
        }

        if (localVariables.get(key) != null) {
            localVariables.put(key, itemValue);
        } else if ((columnAccessor != null) && (columnAccessor.getColumn(key) != null)) {
            MutableIdentifier columnIdentifier = new MutableIdentifier(columnAccessor.getTableIdentifier());
            columnIdentifier.setColumnName(key);
            localVariables.put(columnIdentifier.toString(), itemValue);
        } else if ((itemValue != null)
                && ((itemValue.getClass()) == PyReflectedFunction.class)) {
            extraFunctions.put(key, itemValue);
        } else {
            privateVariables.put(key, itemValue);
        }
    }

    /**
     * Clears the per-instance variables but keeps extra functions and the shared base dictionary.
     */
    public void clearLocalVariables() {
        localVariables.clear();
        privateVariables.clear();
    }

    public void clear() {
        // The base dictionary is static, so this removes the imported names for every instance.
        baseDictionary.clear();
    }

    public PyDictionary copy() {
        return baseDictionary.copy();
    }

    public PyObject get(PyObject key, PyObject default1) {
        return baseDictionary.get(key, default1);
    }

    public PyObject get(PyObject key) {
        return baseDictionary.get(key);
    }

    public boolean has_key(PyObject key) {
        return baseDictionary.has_key(key);
    }

    public int hashCode() {
        return baseDictionary.hashCode();
    }

    public PyList items() {
        return baseDictionary.items();
    }

    public PyList keys() {
        return baseDictionary.keys();
    }

    public PyObject popitem() {
        return baseDictionary.popitem();
    }

    public String safeRepr() throws PyIgnoreMethodTag {
        return baseDictionary.safeRepr();
    }

    public PyObject setdefault(PyObject key, PyObject default1) {
        return baseDictionary.setdefault(key, default1);
    }

    public PyObject setdefault(PyObject key) {
        return baseDictionary.setdefault(key);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("Local Variables:  ").append(localVariables.keySet()).append("\n");
        sb.append("Private Variables: ").append(privateVariables.keySet()).append("\n");
        sb.append("Extra Functions: ").append(extraFunctions.keySet()).append("\n");
        sb.append("Base Dicitonary: ").append(baseDictionary.keys());

        return sb.toString();
    }

    public void update(PyDictionary dictionary) {
        baseDictionary.update(dictionary);
    }

    public void update(PyStringMap map) {
        baseDictionary.update(map);
    }

    public PyList values() {
        return baseDictionary.values();
    }

    /**
     * compareAndSet keeps whichever lookup result is stored first when several threads race here.
     */
    protected PyClass getPyClass() {
        if (__my_class__.get() == null) {
            __my_class__.compareAndSet(null, PyJavaClass.lookup(getClass()));
        }

        return __my_class__.get();
    }
}

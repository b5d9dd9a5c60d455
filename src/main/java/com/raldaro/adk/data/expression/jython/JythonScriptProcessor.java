/*
 * Runs a Jython script against a new writable result table and turns the outcome into an
 * ErrorInformation, or null on success. execute binds the arguments, properties, optional
 * connection and cancellation hook, plus an error sentinel, into the shared dictionary. It then
 * runs the script and reads back the error slot before clearing local variables. The static
 * helpers that the constructor imports into the interpreter are what scripts call: append,
 * seterror, copyresults, setversion, execute and getorexecute. seterror, copyresults and
 * setversion act on the calling frame's locals. getColumnNames and getColumnValue read the table
 * left by the last execute.
 */
package com.raldaro.adk.data.expression.jython;

import com.raldaro.adk.ErrorInformation;
import com.raldaro.adk.data.Arguments;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.column.AbstractColumn;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.expression.ExpressionException;
import com.raldaro.adk.data.expression.ExpressionFactory;
import com.raldaro.adk.data.expression.ScriptProcessor;
import com.raldaro.adk.runtime.agent.Agent;
import com.raldaro.adk.runtime.collector.Argument;
import com.raldaro.adk.runtime.connection.Connection;
import com.raldaro.adk.runtime.procedure.ExitStatus;
import com.raldaro.adk.runtime.service.concurrency.Cancellable;
import com.raldaro.adk.util.log.Log;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.python.core.Py;
import org.python.core.PyClass;
import org.python.core.PyJavaClass;
import org.python.core.PyObject;
import org.python.core.PyString;

public class JythonScriptProcessor extends JythonExpression implements ScriptProcessor
{
	private static final String ERROR = "__error__";
	protected static final String INTERRUPTIBLE = "__interruptible__";
    private static final String RESULT = "result";
	private static final String CONNECTION = "suppliedConnectionForScriptExecution";
	private static Log log = new Log(JythonScriptProcessor.class.getName());
	/**
	 * Sentinel stored under "__error__" before each run and compared by identity afterwards. Any
	 * other value in that slot means the script reported an error.
	 */
	private static final PyObject NO_ERROR = new PyObject();
	
	private JythonTable results;  
	private final Identifier resultsId;
	
    /**
     * Each import exposes a static method of this class to scripts under a short name; the last
     * import adds the re module.
     */
    public JythonScriptProcessor(String _name, String _meName, String schemaName) {
		super(_name, _meName, schemaName);
		getInterpreter().exec("import " + JythonScriptProcessor.class.getName() + ".append as append");
		getInterpreter().exec("import " + JythonScriptProcessor.class.getName() + ".seterror as seterror");
		getInterpreter().exec("import " + JythonScriptProcessor.class.getName() + ".execute as execute");
		getInterpreter().exec("import " + JythonScriptProcessor.class.getName() + ".getorexecute as getorexecute");
		getInterpreter().exec("import " + JythonScriptProcessor.class.getName() + ".copyresults as copyresults");
		getInterpreter().exec("import " + JythonScriptProcessor.class.getName() + ".setversion as setversion");
		getInterpreter().exec("import org.python.modules.re as re");
		
		// If this is set then if a column is missing in a row, then the default value for that
		// column is inserted.
		getDictionary().setEnableDefaultValues(true);
		
		// Identifier for the script result table, carrying the monitored entity and schema.
        resultsId = new FixedIdentifier(_meName, schemaName, _name, "");
    }
	
	/**
	 * Bindings are made after clearLocalVariables, so each run starts from fresh locals. The
	 * cancellable and connection are bound only when non-null.
	 */
	public ErrorInformation execute(String scriptText,
			Map<String, String> properties, Map<String, Argument> arguments,
			Connection _connection, Cancellable _cancellable)
			throws ExpressionException {
	  
		if (log.isTrace())
		  log.trace("execute(): " + scriptText);

		results = new JythonTable(getDictionary(), null, resultsId);
		results.setWritable(true);
		getDictionary().clearLocalVariables();
		getDictionary().setArguments(Arguments.createArguments(arguments, true));
		getDictionary().__setitem__(RESULT, results);
		if (_cancellable != null) getDictionary().__setitem__(INTERRUPTIBLE, new PyCancellable(_cancellable)); 
		getDictionary().__setitem__("__properties__", new PyProperties(properties));
		if (_connection != null) getDictionary().__setitem__(CONNECTION, new JythonConnectionWrapper(_connection));
		getDictionary().__setitem__(ERROR, NO_ERROR);
		
		PyObject error = null;
		
		try
		{
			getInterpreter().exec(scriptText);
		}
		catch (VirtualMachineError e) 
		{
			// VirtualMachineError, such as OutOfMemoryError, is rethrown unwrapped instead of
			// being converted into an ExpressionException.
			throw e;
		}
		catch (Throwable ex)
		{
			ExpressionException exExc = JythonUtils.buildExpressionException(ex, scriptText);
			// An interruption is logged as a warning rather than an error. In both cases locals
			// are cleared and the converted exception is thrown.
			if (exExc.getErrorMessage() != null && exExc.getErrorMessage().contains("Script execution was interrupted"))
			{
			    if (log.isWarn()) {
			        log.warn("Script was interrupted during execution");
			    }
			}
			else
			{
			    if (log.isError() ) {
			        log.error ("Interpreter error executing script: " +  exExc.getErrorMessage(), ex);
			    }
			}
			getDictionary().clearLocalVariables();
			throw exExc;
		}
		
		// Read before clearLocalVariables, so the value is taken while this run's bindings are
		// still in place.
		error = getDictionary().__finditem__(ERROR);
		getDictionary().clearLocalVariables();
		
		// A PyError set by seterror returns its ErrorInformation as is.
		if (error != null && error instanceof PyError) return ((PyError)error).getErrorInformation();
		// Any other non-sentinel value becomes a generic EXECUTION_FAILURE with code 0, with its
		// string form as the message argument.
		if (error != null && error != NO_ERROR) return new ErrorInformation(ExitStatus.EXECUTION_FAILURE, 0, new String[] {"Unknown error {0}", error.__str__().toString()});
		return null;
	}

	/**
	 * results is assigned only in execute, so this needs execute to have run first.
	 */
	public Iterator<String> getColumnNames()
	{
		return results.getColumnNames();
	}

	public Column getColumnValue(String name)
	{
		JythonColumn jc = results.getColumnValue(name);
		// Converts the script's column into a plain Column stamped with the column's own
		// timestamp. An unknown name gives null.
		return jc != null ? JythonUtils.toColumn(name, jc, jc.getTimestamp()) : null; 			
	}
	
	public static void copyresults(JythonTable table)
	{
		// Finds the table bound as "result" in the calling script's frame. Standard columns are
		// skipped when copying into it.
		JythonTable results = (JythonTable) Py.getFrame().getlocal(RESULT);
		
		if (results == null) {
			if (log.isDebug()) log.debug("copyresults(" + table.getIdentifier() + ") - null result");
			return;
		}
		
		for (Iterator<String> i = table.getColumnNames(); i.hasNext(); ) {
			String name = i.next();
			if (!AbstractColumn.isStandardColumn(name)) results.__setattr__(name, table.getColumnValue(name));
		}
		if (log.isDebug()) log.debug("copyresults(" + table.getIdentifier() + ") - results = " + results);
	}
	
	public static PyObject append(JythonColumn jc, PyObject value)
	{
        if (log.isDebug())
			log.debug("apend(" + jc.getIdentifier() + ", " + value + ")" );
		
		// Only tables marked writable accept values; execute marks its result table that way.
		if (jc.getTable() == null) return JythonUtils.FALSE;
		if (!jc.getTable().isWritable()) return JythonUtils.FALSE;
		return JythonUtils.appendValue(jc, value) ? JythonUtils.TRUE : JythonUtils.FALSE;
	}
	
	public static void seterror(PyObject[] params)
	{	
        if (log.isDebug()) log.debug("seterror(" + Arrays.toString(params) + ")");
		// Needs an error code plus at least one message string, otherwise the call is ignored. For
		// example, seterror(3, "Bad {0}", x) gives code 3 and the messages "Bad {0}" and the text
		// of x. The code is truncated to int.
		if (params.length < 2) return;
		int errorCode = (int) JythonUtils.getDoubleValue(params[0]);
		String[] msg = new String[params.length - 1];
		for (int i = 0; i < msg.length; i++) msg[i] = JythonUtils.getStringValue(params[i+1]); 
		ErrorInformation errMsg = new ErrorInformation(ExitStatus.EXECUTION_FAILURE, errorCode, msg);
		// Stored in the calling frame's locals under the name that execute inspects after the
		// script ends.
		Py.getFrame().setlocal(ERROR, new PyError(errMsg));
	}
	
	public static PyObject execute(JythonTable table)
	{
        if (log.isDebug()) log.debug("execute(" + table.getIdentifier() + ")");
		return execute(table, null);
	}
	
	public static PyObject execute(JythonTable table, PyObject params)
	{
        if (log.isDebug()) log.debug("execute(" + table.getIdentifier() + ", " + params + ")");
		// Both execute overloads and both getorexecute overloads just forward to the table's own
		// invoke under the same name.
		return table.invoke("execute", params);
	}
	
	public static PyObject getorexecute(JythonTable table, PyObject duration)
	{
        if (log.isDebug()) log.debug("getorexecute(" + table.getIdentifier() + ", " + duration + ")");
		return table.invoke("getorexecute", duration);
	}
	
	public static PyObject getorexecute(JythonTable table, PyObject params, PyObject duration)
	{
        if (log.isDebug()) log.debug("getorexecute(" + table.getIdentifier() + ", " + params + ", " + duration + ")");
		return table.invoke("getorexecute", params, duration);
	}
	
	public static void setversion(PyString shortVersion, PyString fullVersion) {
        if (log.isDebug()) log.debug("setversion(" + shortVersion + ", " + fullVersion + ")");
		setVersion(shortVersion, fullVersion);
	}

	private static void setVersion(PyString version, PyString fullVersion)
	{
		Agent agent = ExpressionFactory.getInstance().getAgent();
		// Nothing is reported unless the calling frame has a result table with an identifier. A
		// null full version is sent as an empty string.
		JythonTable results = (JythonTable) Py.getFrame().getlocal(RESULT);
		
		if ( results != null && results.getIdentifier() != null ) {
	            // The short version is always stored in lower case.
	            String meName = results.getIdentifier().getMonitoredEntityName();
	            String fullVersionString = "";
	            if( fullVersion != null ) {
	                fullVersionString = fullVersion.toString();
	            }
	            agent.updateMonitoredEntityVersion(meName, version.toString().toLowerCase(),  fullVersionString) ;	            
	        }
        
	}
	
	/**
	 * Carries an ErrorInformation through the script's locals, so execute can return it unchanged.
	 */
	public static class PyError extends PyObject
	{
		/**
		 * Shared by all PyError instances and filled lazily. compareAndSet keeps the first class
		 * looked up if several threads race.
		 */
		private static AtomicReference<PyClass> __my_class__ = new AtomicReference<PyClass>();
		
		private ErrorInformation errorInformation;
		
		public PyError(ErrorInformation ei)
		{
			errorInformation = ei;
		}
		
		public ErrorInformation getErrorInformation()
		{
			return errorInformation;
		}
		
		protected PyClass getPyClass()
		{
		    if (__my_class__.get() == null)
				__my_class__.compareAndSet(null, PyJavaClass.lookup(this.getClass()));
			return __my_class__.get();
		}
	}
	
	public TestAccessor getTestAccessor() {return new TestAccessor();}
	/**
	 * Gives tests access to the result table and to dictionary lookups of columns and tables.
	 */
	public class TestAccessor
	{
		public JythonTable getResultTable() {return results;}
		public JythonColumn findColumn(String name) {return (JythonColumn) JythonScriptProcessor.this.getDictionary().__finditem__(name);}
		public JythonTable findTable(String name) {return JythonScriptProcessor.this.getDictionary().findTable(name);}
	}
}

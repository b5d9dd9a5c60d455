/*
 * Creates custom Jython exception classes when Jython imports this class, since Jython calls
 * classDictInit on classes that implement ClassDictInit. JythonDictionary's setup runs this
 * import. classDictInit builds IncompatibleProcedureError as a subclass of RuntimeError, stores it
 * in the module dict and keeps a static reference. Each class body runs _empty__init__, which only
 * sets the module name.
 */
package com.raldaro.adk.data.expression.jython;

import org.python.core.ClassDictInit;
import org.python.core.Py;
import org.python.core.PyObject;
import org.python.core.PyString;
import org.python.core.PyStringMap;

/**
 * Defines custom exception classes for use in Jython.
 */
public class JythonExceptions implements ClassDictInit {
	static final String[] IMPORT_STRINGS = { "from " + JythonExceptions.class.getName() + " import *" };
	/**
	 * Stays Py.None until classDictInit has run.
	 */
	static PyObject incompatibleProcedureError = Py.None;

	public static void classDictInit(PyObject dict) {
		incompatibleProcedureError = buildExceptionClass("IncompatibleProcedureError", Py.RuntimeError, dict);
	}

	public static PyObject _empty__init__(PyObject[] args, String[] keywords) {
		PyObject dict = new PyStringMap();
		dict.__setitem__("__module__", new PyString("JythonExceptions"));
		return dict;
	}

	protected static PyObject buildExceptionClass(String className, PyObject baseClass, PyObject dict) {
		// A null base class gives an exception class with no parents.
		PyObject[] parents = baseClass == null ? Py.EmptyObjects : new PyObject[] { baseClass };
		PyObject exceptionClass = Py.makeClass(className, parents, Py.newJavaCode(
				com.raldaro.adk.data.expression.jython.JythonExceptions.class, "_empty__init__"), null);
		dict.__setitem__(className, exceptionClass);
		return exceptionClass;
	}
}

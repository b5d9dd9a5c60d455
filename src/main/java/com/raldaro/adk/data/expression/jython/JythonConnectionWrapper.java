package com.raldaro.adk.data.expression.jython;

import com.raldaro.adk.runtime.connection.Connection;

import java.util.concurrent.atomic.AtomicReference;

import org.python.core.PyClass;
import org.python.core.PyJavaClass;
import org.python.core.PyObject;

/**
 * A wrapper that allows a Connection object to be passed into the Jython interpreter.
 */
public class JythonConnectionWrapper extends PyObject {
    private Connection wrappedConnection;

    public JythonConnectionWrapper(Connection connection) {
        wrappedConnection = connection;
    }

    public Connection getConnection() {
        return wrappedConnection;
    }

    /**
     * Looks up the Jython class for this type once and caches it.
     */
    protected PyClass getPyClass() {
        // The lookup is shared by all instances. compareAndSet keeps only the first result, so
        // racing callers all return the same PyClass.
        if (__my_class__.get() == null) {
            __my_class__.compareAndSet(null, PyJavaClass.lookup(getClass()));
        }

        return __my_class__.get();
    }

    private static AtomicReference<PyClass> __my_class__ = new AtomicReference<PyClass>();
}

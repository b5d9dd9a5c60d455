/*
 * Wraps a JythonInterpreter as a Python object so it can sit among script globals, where
 * PyEvaluableString.evaluate finds it under __jython__interpreter__ and evaluates through
 * getInterpreter. Its Jython class is looked up once and cached for all instances.
 */
package com.raldaro.adk.data.expression.jython;

import java.util.concurrent.atomic.AtomicReference;

import org.python.core.PyClass;
import org.python.core.PyJavaClass;
import org.python.core.PyObject;

/*
 * PyInterpreter class - contains a reference to the JythonInterpreter 
 */   
public class PyInterpreter extends PyObject
{
    private static AtomicReference<PyClass> __my_class__ = new AtomicReference<PyClass>();

    protected JythonInterpreter interpreter;

    public PyInterpreter(JythonInterpreter ji)
    {
        interpreter = ji;
    }

    public JythonInterpreter getInterpreter()
    {
        return interpreter;
    }

    @Override
    protected PyClass getPyClass()
    {
        if (__my_class__.get() == null)
        {
            __my_class__.compareAndSet(null, PyJavaClass.lookup(getClass()));
        }

        return __my_class__.get();
    }
}

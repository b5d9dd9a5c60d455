/*
 * A Python string whose text can also be run as an expression. evaluate finds the interpreter
 * wrapper stored in the current frame's globals under __jython__interpreter__ and evaluates the
 * text with its &quot; entities turned into quotes. When that lookup yields null, evaluate returns
 * NULL instead of evaluating. Its Jython class is cached once for all instances.
 */
package com.raldaro.adk.data.expression.jython;

import java.util.concurrent.atomic.AtomicReference;

import org.python.core.Py;
import org.python.core.PyClass;
import org.python.core.PyJavaClass;
import org.python.core.PyObject;
import org.python.core.PyString;

public class PyEvaluableString extends PyString
{
    private static AtomicReference<PyClass> __my_class__ = new AtomicReference<PyClass>();

    protected String expressionString;

    public PyEvaluableString(String s)
    {
        super(s);
        // &quot; entities become double quotes only in the evaluated text. The string value itself
        // keeps them.
        expressionString = s.replaceAll("&quot;", "\"");
    }

    public PyObject evaluate()
    {
        PyInterpreter pyi = (PyInterpreter) Py.getFrame().getglobal("__jython__interpreter__");

        if (pyi == null)
        {
            return JythonUtils.NULL;
        }

        return pyi.getInterpreter().eval(expressionString);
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

/*
 * Wraps a Cancellable as a Python object so it can be stored among script values, and hands it
 * back to Java through getCancellable. Its Jython class is looked up once and cached for all
 * instances.
 */
package com.raldaro.adk.data.expression.jython;

import com.raldaro.adk.runtime.service.concurrency.Cancellable;

import java.util.concurrent.atomic.AtomicReference;

import org.python.core.PyClass;
import org.python.core.PyJavaClass;
import org.python.core.PyObject;

public class PyCancellable extends PyObject
{
    private static AtomicReference<PyClass> __my_class__ = new AtomicReference<PyClass>();

    private Cancellable cancellable;

    public PyCancellable(Cancellable c)
    {
        this.cancellable = c;
    }

    public Cancellable getCancellable()
    {
        return cancellable;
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

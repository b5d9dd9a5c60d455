/*
 * Wraps a Cancellable as a Python object. JythonTable.isInterrupted reads it from the dictionary
 * key __interruptible__ and treats a non-null Cancellable whose isCancelled is true as an
 * interruption, which makes execute and getorexecute raise a RuntimeError. Its Jython class is
 * cached once for all instances.
 */
package com.raldaro.adk.data.expression.jython;

import com.raldaro.adk.runtime.service.concurrency.Cancellable;

import java.util.concurrent.atomic.AtomicReference;

import org.python.core.PyClass;
import org.python.core.PyJavaClass;
import org.python.core.PyObject;

/*
 * PyInterruptible class - contains the interruptible object
 */   
public class PyInterruptible extends PyObject
{
    private static AtomicReference<PyClass> __my_class__ = new AtomicReference<PyClass>();

    private Cancellable interruptible;

    public PyInterruptible(Cancellable i)
    {
        this.interruptible = i;
    }

    public Cancellable getInterruptible()
    {
        return interruptible;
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

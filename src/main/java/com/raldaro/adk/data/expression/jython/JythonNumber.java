/*
 * Gives expressions a numeric type whose operators convert the value to a Jython float, apply the
 * float's own operator and turn float results back into this type. plain turns another such number
 * into a float so the float operator accepts it, and wrap converts the result back. isNumber
 * decides which operands count for comparisons, coercion and the zero-divisor rule.
 */
package com.raldaro.adk.data.expression.jython;

import org.python.core.Py;
import org.python.core.PyClass;
import org.python.core.PyComplex;
import org.python.core.PyFloat;
import org.python.core.PyInteger;
import org.python.core.PyJavaClass;
import org.python.core.PyLong;
import org.python.core.PyObject;
import org.python.core.PyString;

/**
 * The number type of rule and column expressions. Every operation reads the value through
 * getValue(), so subclasses that work out their value on demand (JythonRow, PyDate) take part
 * unchanged. Arithmetic is done as Jython floats; float results come back as JythonNumber, and an
 * operand Jython cannot use gives null, so Jython tries the reflected operation of the other side.
 */
public class JythonNumber extends PyObject
{
    private final double value;

    public JythonNumber()
    {
        this(0.0);
    }

    public JythonNumber(double value)
    {
        this.value = value;
    }

    public double getValue()
    {
        return value;
    }

    private PyFloat toPyFloat()
    {
        return new PyFloat(getValue());
    }

    // Another JythonNumber (a row included) takes part as a plain float of its current value.
    private static PyObject plain(PyObject other)
    {
        return other instanceof JythonNumber ? ((JythonNumber) other).toPyFloat() : other;
    }

    private static PyObject wrap(PyObject result)
    {
        // Only float results are converted. A null result passes through unchanged, so Jython
        // still tries the other side.
        return result instanceof PyFloat ? new JythonNumber(((PyFloat) result).getValue()) : result;
    }

    private static boolean isNumber(PyObject other)
    {
        // Strings, None and other objects are not numbers, so comparisons with them return null
        // and coercion gives Py.None.
        return other instanceof JythonNumber || other instanceof PyFloat || other instanceof PyInteger || other instanceof PyLong;
    }

    // -1, 0 or 1, or -2 (Jython's "not comparable") when the other side is not a number.
    private int compareTo(PyObject other)
    {
        if (!isNumber(other))
        {
            return -2;
        }
        double left = getValue();
        double right = other.__float__().getValue();
        // Both sides are compared as doubles, so this value 3 against the integer 5 gives -1.
        return left < right ? -1 : left > right ? 1 : 0;
    }

    // Returns null when the other side is not a number, so Jython falls back to the other side.
    private PyObject compare(PyObject other, boolean lt, boolean eq, boolean gt)
    {
        int c = compareTo(other);
        if (c == -2)
        {
            return null;
        }
        // Each operator picks which of the three outcomes counts as true. __le__ passes (true,
        // true, false), so 3 <= 5 (sign -1) gives TRUE and 5 <= 3 (sign 1) gives FALSE.
        return (c < 0 ? lt : c == 0 ? eq : gt) ? JythonUtils.TRUE : JythonUtils.FALSE;
    }

    public PyObject __add__(PyObject right) { return wrap(toPyFloat().__add__(plain(right))); }
    public PyObject __radd__(PyObject left) { return wrap(toPyFloat().__radd__(plain(left))); }
    public PyObject __sub__(PyObject right) { return wrap(toPyFloat().__sub__(plain(right))); }
    public PyObject __rsub__(PyObject left) { return wrap(toPyFloat().__rsub__(plain(left))); }
    public PyObject __mul__(PyObject right) { return wrap(toPyFloat().__mul__(plain(right))); }
    public PyObject __rmul__(PyObject left) { return wrap(toPyFloat().__rmul__(plain(left))); }
    // A zero divisor gives 0, as column division (BinaryOperator.DIVIDE) does.
    public PyObject __div__(PyObject right)
    {
        // For example 5 / 0 and 5 / 0.0 both give 0. A divisor that is not a number skips this
        // check and goes to the float division.
        return isNumber(right) && right.__float__().getValue() == 0.0 ? new JythonNumber(0.0) : wrap(toPyFloat().__div__(plain(right)));
    }

    public PyObject __rdiv__(PyObject left)
    {
        // Here this object is the divisor, so 5 / x with x holding 0 gives 0 through the reflected
        // division.
        return isNumber(left) && getValue() == 0.0 ? new JythonNumber(0.0) : wrap(toPyFloat().__rdiv__(plain(left)));
    }

    public PyObject __mod__(PyObject right) { return wrap(toPyFloat().__mod__(plain(right))); }
    public PyObject __rmod__(PyObject left) { return wrap(toPyFloat().__rmod__(plain(left))); }
    /**
     * divmod gives a tuple, which is returned unwrapped with plain float parts.
     */
    public PyObject __divmod__(PyObject right) { return toPyFloat().__divmod__(plain(right)); }
    public PyObject __rdivmod__(PyObject left) { return toPyFloat().__rdivmod__(plain(left)); }
    public PyObject __pow__(PyObject right, PyObject modulo) { return wrap(toPyFloat().__pow__(plain(right), modulo)); }
    public PyObject __rpow__(PyObject left) { return wrap(toPyFloat().__rpow__(plain(left))); }
    public PyObject __neg__() { return wrap(toPyFloat().__neg__()); }
    /**
     * Returns the object itself rather than a copy, so +x keeps a subclass's type and its
     * on-demand value.
     */
    public PyObject __pos__() { return this; }
    public PyObject __abs__() { return wrap(toPyFloat().__abs__()); }

    public PyObject __eq__(PyObject other) { return compare(other, false, true, false); }
    public PyObject __ne__(PyObject other) { return compare(other, true, false, true); }
    public PyObject __lt__(PyObject other) { return compare(other, true, false, false); }
    public PyObject __le__(PyObject other) { return compare(other, true, true, false); }
    public PyObject __gt__(PyObject other) { return compare(other, false, false, true); }
    public PyObject __ge__(PyObject other) { return compare(other, false, true, true); }
    public int __cmp__(PyObject other) { return compareTo(other); }
    /**
     * Only the other side is converted, to a float for any number. Py.None tells Jython the pair
     * cannot be coerced.
     */
    public Object __coerce_ex__(PyObject other) { return isNumber(other) ? other.__float__() : Py.None; }

    /**
     * Zero and negative zero are false. Any other value, NaN included, is true.
     */
    public boolean __nonzero__() { return getValue() != 0.0; }
    public PyInteger __int__() { return toPyFloat().__int__(); }
    public PyLong __long__() { return toPyFloat().__long__(); }
    public PyFloat __float__() { return toPyFloat(); }
    public PyComplex __complex__() { return toPyFloat().__complex__(); }
    public boolean isSequenceType() { return false; }
    public boolean isMappingType() { return false; }

    /**
     * A Java method that takes this object as it is gets it unchanged; any other target type (double,
     * Double, Number, ...) gets the converted value.
     */
    public Object __tojava__(Class c)
    {
        // For example a target of double.class gets the converted value, while JythonNumber.class
        // or PyObject.class gets this object.
        return c.isInstance(this) ? this : toPyFloat().__tojava__(c);
    }

    public PyString __str__() { return new PyString(toString()); }
    public PyString __repr__() { return new PyString(toString()); }
    /**
     * Whole values are written without a decimal part (15.0 gives "15"), others as Jython floats.
     */
    public String toString()
    {
        double v = getValue();
        // Below 1e15 every whole double converts to a long without loss, and -0.0 gives "0".
        // Values like 2.5, NaN and the infinities use the float's text.
        return (v == Math.rint(v) && Math.abs(v) < 1e15) ? Long.toString((long) v) : toPyFloat().toString();
    }

    /**
     * Hashes as a float of the current value would, so the hash follows getValue.
     */
    public int hashCode() { return toPyFloat().hashCode(); }

    @Override
    protected PyClass getPyClass()
    {
        // Looked up per concrete class, since JythonRow and PyDate expose their own methods.
        return PyJavaClass.lookup(getClass());
    }
}

package com.raldaro.adk.data.expression.jython;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.python.core.PyArray;
import org.python.core.PyClass;
import org.python.core.PyJavaClass;
import org.python.core.PyObject;
import org.python.core.PyString;

/**
 * Exposes a map of properties to Jython as an indexable object.
 *
 */
public class PyProperties extends org.python.core.PyObject {
	/** Cached Jython class for this type */
	public static AtomicReference<PyClass> __my_class__ = new AtomicReference<PyClass>();

	/** Properties we are wrapping */
	protected Map<String, String> properties;

	/**
	 * c-tor.
	 * 
	 * @param props
	 *          Properties we are wrapping
	 */
	public PyProperties(Map<String, String> props) {
		properties = props;
	}

	/**
	 * For substitutor to find property.
	 * 
	 * @param key
	 *          Key
	 * 
	 * @return Value
	 */
	public PyObject __finditem__(PyObject key) {
		// A null map behaves like an empty one: every key gives JythonUtils.NULL rather than an
		// exception.
		if(properties == null) {
			return JythonUtils.NULL;
		} else {
			// The Jython key is looked up by its string form; a missing key also gives
			// JythonUtils.NULL.
			Object value = properties.get( JythonUtils.getStringValue(key) );
			if(value!= null) {
				if(value instanceof String[]) {
					return new PyArray( String.class, value );
				} else {
					return new PyString( value.toString() );
				}
			} else {
				return JythonUtils.NULL;
			}
		}
	}
	
	/**
	 * @return Returns the properties.
	 */
	protected Map<String, String> getProperties() {
		return properties;
	}
	
	/**
	 * Look up the Jython class for this type once and cache it.
	 */
	protected PyClass getPyClass() {
		// Racing threads may each run the lookup, but compareAndSet keeps only the first result,
		// and every caller returns that stored value.
		if(__my_class__.get() == null) {
			__my_class__.compareAndSet( null, PyJavaClass.lookup(getClass()) );
		}
		return __my_class__.get();
	}
}

/*
 * Orders Jython objects by numeric value when both are numeric, otherwise by their string values.
 */
package com.raldaro.adk.data.expression.jython;

import java.util.Comparator;

import org.python.core.PyObject;

public class PyObjectComparator implements Comparator<PyObject> {
	@Override
	public int compare(PyObject o1,PyObject o2) {
		if(JythonUtils.isNumericValue( o1 ) && JythonUtils.isNumericValue( o2 )) {
			return Double.compare(JythonUtils.getDoubleValue( o1 ),JythonUtils.getDoubleValue( o2 )); 
		} else {
			// If either side is not numeric, both are compared as strings, so a number and text
			// are ordered lexicographically.
			return JythonUtils.getStringValue(o1).compareTo( JythonUtils.getStringValue(o2) ); 
		}
	}
}

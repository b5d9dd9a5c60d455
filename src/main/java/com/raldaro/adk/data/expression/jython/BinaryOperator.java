package com.raldaro.adk.data.expression.jython;

import com.raldaro.adk.data.DataType;

import org.python.core.Py;
import org.python.core.PyObject;

/**
 * Types of binary operation that can be performed on two double values, or two PyObject values.
 * Reversed versions of some operations also exist (e.g., ADD and RADD), which swap the two operands.
 * <p>
 * Boolean operations produce a boolean result regardless of the argument type, so
 * {@link BinaryOperator} includes a method
 * {@link #getResultantDataType(com.raldaro.adk.data.DataType)} for determining the correct result type.
 */
public enum BinaryOperator {
	ADD {
		@Override
		public double operate(double left, double right) {
			return left + right;
		}

		// Joins the string forms. If either operand is null, None or JythonUtils.NULL, the result
		// is null rather than text.
		@Override
		public String operate(PyObject left, PyObject right) {
			return (!isNull(left) && !isNull(right)) ? left.toString() + right.toString() : null;
		}
	},
	RADD {
		@Override
		public double operate(double left, double right) {
			return left + right;
		}

		@Override
		public String operate(PyObject left, PyObject right) {
			// Reversed concatenation: left "a" and right "b" give "ba".
			return (!isNull(left) && !isNull(right)) ? right.toString() + left.toString() : null;
		}
		
	},
	SUBTRACT {
		@Override
		public double operate(double left, double right) {
			return left - right;
		}
	},
	RSUBTRACT {
		@Override
		public double operate(double left, double right) {
			return right - left;
		}
	},
	DIVIDE {
		@Override
		public double operate(double left, double right) {
			// A zero divisor yields 0 instead of infinity or NaN. RDIVIDE applies the same rule to
			// its left operand.
			return  (right) != 0 ? left / right : 0;
		}
	},
	RDIVIDE {
		@Override
		public double operate(double left, double right) {
			return (left != 0) ? right / left : 0;
		}
	},
	MULTIPLY {
		@Override
		public double operate(double left, double right) {
			return left * right;
		}
	},
	MOD {
		@Override
		public double operate(double left, double right) {
			// The divisor is truncated to int first, so 7.5 MOD 2.9 computes 7.5 % 2 = 1.5. A
			// divisor that truncates to 0 gives NaN.
			return  left % (int)right;
		}
	},
	RMOD {
		@Override
		public double operate(double left, double right) {
			return  right % (int)left;
		}
	},
	POW {
		@Override
		public double operate(double left, double right) {
			return Math.pow(left, right);
		}
	},
	RPOW {
		@Override
		public double operate(double left, double right) {
			return Math.pow(right, left);
		}
	},
	/**
	 * Comparison and logical operators return 1.0 for true and 0.0 for false, and
	 * getResultantDataType reports BOOLEAN for them.
	 */
	GT(true) {
		@Override
		public double operate(double left, double right) {
			return toDouble(left > right);
		}
	},
	GE(true) {
		@Override
		public double operate(double left, double right) {
			return toDouble(left >= right);
		}
	},
	LT(true) {
		@Override
		public double operate(double left, double right) {
			return toDouble(left < right);
		}
	},
	LE(true) {
		@Override
		public double operate(double left, double right) {
			return toDouble(left <= right);
		}
	},
	NE(true) {
		@Override
		public double operate(double left, double right) {
			return toDouble(left != right);
		}
	},
	EQ(true) {
		@Override
		public double operate(double left, double right) {
			// This is an exact double comparison, so NaN never equals anything, itself included.
			return toDouble(left == right);
		}
	},
	AND(true) {
		@Override
		public double operate(double left, double right) {
			// Any non-zero value counts as true. Both operands are already evaluated, so nothing
			// is short-circuited.
			return toDouble(toBoolean(left) & toBoolean(right));
		}
	},
	OR(true) {
		@Override
		public double operate(double left, double right) {
			return toDouble(toBoolean(left) | toBoolean(right));
		}
	};

	/**
	 * Whether the operation returns a boolean result, rather than the same type as the arguments.
	 */
	private final boolean isBoolean;

	BinaryOperator() {
		this(false);
	}

	BinaryOperator(boolean pIsBoolean) {
		isBoolean = pIsBoolean;
	}

	/**
	 * Return the data type of the result, based on the type of the arguments.
	 * This will always be {@link DataType#BOOLEAN} if the operator is a boolean one.
	 * @param original this type of the two values being operated on
	 * @return the resultant type
	 */
	public DataType getResultantDataType(DataType original) {
		return (isBoolean) ? DataType.BOOLEAN : original;
	}

	public boolean isBoolean() {
		return isBoolean;
	}

	public double operate(double left, double right) {
		throw new UnsupportedOperationException(this + " does not implement operate(double, double)");
	}

	/**
	 * Only ADD and RADD override this. Every other operator throws when given Python objects.
	 */
	public String operate(PyObject left, PyObject right) {
		throw new UnsupportedOperationException(this + " does not implement operate(PyObject, PyObject); attempting to " + this + " " + left + " and " + right);
	}

	// ------------------------------------------------------------------------------------------------------------

	private static final double TRUE_AS_DOUBLE = 1.0;
	private static final double FALSE_AS_DOUBLE = 0.0;

	private static boolean toBoolean(double value) {
		return (value != 0) ? true : false;
	}

	private static double toDouble(boolean value) {
		return (value) ? TRUE_AS_DOUBLE : FALSE_AS_DOUBLE;
	}
	
	private static boolean isNull(PyObject pyObject) {
		return pyObject == null || pyObject == Py.None || pyObject == JythonUtils.NULL; 
	}
}

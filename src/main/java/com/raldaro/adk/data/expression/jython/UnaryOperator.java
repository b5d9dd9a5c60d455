package com.raldaro.adk.data.expression.jython;

import com.raldaro.adk.data.DataType;

/**
 * Each constant overrides operate; isBoolean alone decides whether the result type becomes
 * BOOLEAN.
 */
public enum UnaryOperator {
	/** abs(x) */
	ABS( false ) {
		public double operate(double pOperand) {
			return Math.abs( pOperand );
		}
	},
	/** Negation (!x) */
	NOT( true ) {
		public double operate(double pOperand) {
			double result = 0;
			// Only exactly zero, -0.0 included, gives 1; every other value, NaN included, gives 0.
			if(pOperand == 0) {
				result = 1;
			}
			return result;
		}
	},
	/** Arithmetic negation (-x) */
	NEG( false ) {
		public double operate(double pOperand) {
			return -pOperand;
		}
	};

	/**
	 * Is the result a boolean?
	 */
	private final boolean isBoolean;

	/**
	 * c-tor
	 * 
	 */
	UnaryOperator(boolean pIsBoolean) {
		isBoolean = pIsBoolean;
	}

	/**
	 * Perform unary operation.
	 * @param pOperand Operand
	 * @return Result.
	 */
	public double operate(double pOperand) {
		// Reached only by a constant that does not override operate.
		throw new UnsupportedOperationException(this + " does not implement the operate() method");
	}

	/**
	 * What does the result of this operator look like in the data.
	 *
	 */
	public com.raldaro.adk.data.DataType getResultantDataType(com.raldaro.adk.data.DataType pOriginal) {
		if(isBoolean) {
			return com.raldaro.adk.data.DataType.BOOLEAN;
		} else {
			return pOriginal;
		}
	}
}

/*
 * Folds several column values into one number in three steps. Start from initialValue(), pass each
 * value through computedValue() together with the running result, then finish with finalValue()
 * given the column count. AVERAGE accumulates exactly as SUM does and divides only at the end.
 * MAXIMUM and MINIMUM start from the opposite extreme, so the first value replaces the start.
 */
package com.raldaro.adk.data.expression.jython;

/**
 * 
 * Represents an operation combining the values of several columns.
 * 
 * Implements standard aggregation functions min, max, sum and average.
 */
public enum JythonColumnOperation {
	AVERAGE {
		public double initialValue() {
			return 0;
		}

		public double computedValue(double computedValue, double dataValue) {
			return computedValue + dataValue;
		}

		public double finalValue(double computedValue, int numberOfColumns) {
			// Values 2, 4 and 9 accumulate to 15, and 15 / 3.0 gives 5.0. With a column count of
			// zero the result is 0.0 / 0.0, which is NaN.
			return computedValue / (double) numberOfColumns;
		}
	},
	SUM {
		public double initialValue() {
			return 0;
		}

		public double computedValue(double computedValue, double dataValue) {
			return computedValue + dataValue;
		}

		public double finalValue(double computedValue, int numberOfColumns) {
			return computedValue;
		}
	},
	MAXIMUM {
		public double initialValue() {
			// This is -Double.MAX_VALUE, not Double.MIN_VALUE (the smallest positive double), so
			// negative inputs can still win. With no values folded, the result stays at this
			// bound.
			return -Double.MAX_VALUE;
		}

		public double computedValue(double computedValue, double dataValue) {
			return (dataValue > computedValue) ? dataValue : computedValue;
		}

		public double finalValue(double computedValue, int numberOfColumns) {
			return computedValue;
		}
	},
	MINIMUM {
		public double initialValue() {
			// The largest finite double, so any finite value replaces it. With no values folded,
			// the result stays here.
			return Double.MAX_VALUE;
		}

		public double computedValue(double computedValue, double dataValue) {
			return (dataValue < computedValue) ? dataValue : computedValue;
		}

		public double finalValue(double computedValue, int numberOfColumns) {
			return computedValue;
		}
	};
	public abstract double initialValue();

	public abstract double computedValue(double computedValue, double dataValue);

	public abstract double finalValue(double computedValue, int numberOfColumns);

}

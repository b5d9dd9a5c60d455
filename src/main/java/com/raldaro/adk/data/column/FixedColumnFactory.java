package com.raldaro.adk.data.column;

import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataType;
import com.raldaro.adk.util.Strings;

/**
 * Factory for creating fixed column instances.
 */
public abstract class FixedColumnFactory {
	/**
	 * Creates a new fixed column based on the {@link DataType} of the original.  Ensures the new
	 * instance has the data type of the original but with the new timestamp.
	 * @param original The original column
	 * @param timeStamp The new timestamp for the column
	 * @return a new column representing the original in a new timestamp
	 */
	public static Column createFixedColumn(Column original, long timeStamp) {
		// Keeps the original's name and data type and changes only the timestamp. Types without a
		// case here throw IllegalArgumentException.
		switch (original.getDataType()) {
		case LONG:
			return new LongColumnImpl(original, timeStamp);
			
		case DOUBLE:
			return new DoubleColumnImpl(original, timeStamp);

		case BOOLEAN:
			return new BooleanColumnImpl(original, timeStamp);

		case DATE:
			return new DateColumnImpl(original, timeStamp);

		case PROPERTIES:
			return new PropertiesColumnImpl(original, timeStamp);

		case STRING:
			return new StringColumnImpl(original, timeStamp);

		case I18N_STRING:
			return new I18NColumnImpl(original, timeStamp);

		case I18N_COMPRESSED_STRING:
			return new I18NCompressedColumnImpl(original, timeStamp);

		default:
			throw new IllegalArgumentException("Unsupported data type: " + original.getDataType());
		}
	}

	/**
	 * Creates a new fixed column of the given {@link DataType} from the original but with a new name and timestamp.
	 * @param original The original column
	 * @param dataType The type of column to create
	 * @param name The name of the column
	 * @param time The timestamp of the column
	 * @return a new column representing the original in a new timestamp
	 */
	public static Column createFixedColumn(Column original, DataType dataType, String name, long time) {
		// The target type may differ from the original's; DATE and DOUBLE targets then convert
		// each row through the original's getLongValue or getDoubleValue.
		switch (dataType) {
		case LONG:
			return new LongColumnImpl(original, name, time);
			
		case DOUBLE:
			return new DoubleColumnImpl(original, name, time);

		case BOOLEAN:
			return new BooleanColumnImpl(original, name, time);

		case DATE:
			return new DateColumnImpl(original, name, time);

		case PROPERTIES:
			return new PropertiesColumnImpl(original, name, time);

		case STRING:
			return new StringColumnImpl(original, name, time);

		case I18N_STRING:
			return new I18NColumnImpl(original, name, time);

		case I18N_COMPRESSED_STRING:
			return new I18NCompressedColumnImpl(original, name, time);

		default:
			throw new IllegalArgumentException("Unsupported data type: " + dataType);
		}
	}
	
	/**
	 * Creates a new fixed column based on the {@link DataType} with the supplied values.
	 * @param dataType The type of column to create
	 * @param name The name of the column
	 * @param time The timestamp of the column
	 * @param values the values within the column
	 * @return a new column with the supplied values
	 */
	public static Column createFixedColumn(DataType dataType, String name, long time, Object[] values) {
		// Numeric, boolean and date types convert the Object values themselves; string-based types
		// receive them through Strings.cast, and PROPERTIES through toString per element.
		switch (dataType) {
			case LONG:
				return new LongColumnImpl(name, time, values);
			case DOUBLE:
				return new DoubleColumnImpl(name, time, values);
			case BOOLEAN:
				return new BooleanColumnImpl(name, time, values);
			case DATE:
				return new DateColumnImpl(name, time, values);
			case PROPERTIES:
				return createPropertiesColumn(name, time, values);
			case STRING:
				return new StringColumnImpl(name, time, Strings.cast(values));
			case I18N_STRING:
				return new I18NColumnImpl(name, time, Strings.cast(values));
			case I18N_COMPRESSED_STRING:
				return new I18NCompressedColumnImpl(name, time, Strings.cast(values));
			default:
				throw new IllegalArgumentException("Unsupported data type: " + dataType);
		}
	}

	private static Column createPropertiesColumn(String name, long time, Object[] values) {
		// Each element becomes its toString text; null entries stay null rather than becoming the
		// text "null".
		String[] stringValues = new String[values.length];
		for (int vi = 0; vi < values.length; vi++) {
			Object object = values[vi];
			if (object == null) {
				stringValues[vi] = null;
			} else {
				stringValues[vi] = object.toString();
			}
		}
		return new PropertiesColumnImpl(name, time, stringValues);
	}
}

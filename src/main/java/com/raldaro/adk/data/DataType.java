package com.raldaro.adk.data;

import com.raldaro.adk.constants.generation.CSharpCommonFileGenerator;
import com.raldaro.adk.data.column.DataConverter;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Comparator;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

public enum DataType {
    /**
     * Numbers are persisted by write() and read(), so they must stay unique and unchanged. A
     * replacement type must be declared before the obsolete type naming it, because enum constants
     * cannot refer to later ones.
     */
    STRING(1, "str", DataTypeGuide.DT_STRING, ""), //
    LONG(8, "int64", DataTypeGuide.DT_INTEGER, "Edm.Int64"), //
    INTEGER(2, "int", DataTypeGuide.DT_INTEGER, "", true, LONG), //
    DOUBLE(11, "real", DataTypeGuide.DT_FLOAT, "Edm.Double"), //
    FLOAT(3, "real", DataTypeGuide.DT_FLOAT, "", true, DOUBLE), //
    BOOLEAN(4, "bool", DataTypeGuide.DT_BOOLEAN, "Edm.Boolean"), //
    DATE(5, "javadate", DataTypeGuide.DT_DATE, "Edm.DateTimeOffset"), //
    I18N_STRING(6, "str", DataTypeGuide.DT_STRING, ""), //
    PROPERTIES(7, "props", DataTypeGuide.DT_STRING, ""), //
    I18N_COMPRESSED_STRING(9, "str", DataTypeGuide.DT_STRING, "", true, STRING), //
    /**
     * Only CUSTOMER_OBJECT has a full name differing from its short name. Short names "str" and
     * "real" are shared, so findByShortName returns the first declared: STRING and DOUBLE.
     */
    CUSTOMER_OBJECT(10, "custobj", "customer-object:os/windows", DataTypeGuide.DT_STRING, "", true, STRING);

    /**
     * coerce returns these shared instances for 0 and 1. Double.equals tells -0.0 from 0.0, so
     * -0.0 is not replaced.
     */
    private static final Double DOUBLE_ZERO = new Double(0);
    private static final Double DOUBLE_ONE = new Double(1);

    /** Whether a value of the given kind can be held by this data type. */
    public boolean isSupported(Object value) {
        // Null, any String and any Timestamp are accepted by every type. Numbers are accepted only
        // by LONG, DOUBLE, DATE and BOOLEAN, and Booleans only by BOOLEAN.
        if (value == null) {
            return true;
        }
        if (value.getClass().equals(String.class)) {
            return true;
        }
        if (value instanceof Timestamp) {
            return true;
        }
        switch (this) {
        case LONG:
        case DOUBLE:
        case DATE:
            return value instanceof Number;
        case BOOLEAN:
            return value instanceof Boolean || value instanceof Number;
        default:
            return false;
        }
    }

    private static final Set<DataType> nonObsoleteDataTypes;

    /**
     * Null is returned as is. A RuntimeException during conversion also returns the original
     * value, so the result need not match this type.
     */
    public Object coerce(String name, Object value) {
        if (value == null) {
            return value;
        }
        try {
            switch (this) {
            case LONG:
            case INTEGER:
                return DataConverter.getLongValue(name, value);
            case DOUBLE:
            case FLOAT:
                Double doubleValue = DataConverter.getDoubleValue(name, value);
                if (doubleValue.equals(DOUBLE_ZERO)) {
                    return DOUBLE_ZERO;
                }
                if (doubleValue.equals(DOUBLE_ONE)) {
                    return DOUBLE_ONE;
                }
                return doubleValue;
            case DATE:
                return DataConverter.getDateValue(name, value);
            case BOOLEAN:
                return DataConverter.getBooleanValue(name, value);
            case STRING:
            case I18N_STRING:
            case I18N_COMPRESSED_STRING:
            case PROPERTIES:
            case CUSTOMER_OBJECT:
                return value.toString();
            }

            return value;

        } catch (RuntimeException runtimeException) {
            return value;
        }

    }

    static {
        // Sorted by constant name ignoring case, so getNonObsoleteDataTypes is alphabetical:
        // BOOLEAN, DATE, DOUBLE, I18N_STRING, LONG, PROPERTIES, STRING.
        nonObsoleteDataTypes = new TreeSet<DataType>(new Comparator<DataType>() {
            @Override
            public int compare(DataType o1, DataType o2) {
                return o1.name().compareToIgnoreCase(o2.name());
            }
        });
        for (DataType dataType : values()) {
            if (!dataType.isObsolete()) {
                nonObsoleteDataTypes.add(dataType);
            }
        }
    }

    private static enum DataTypeGuide {
        DT_BOOLEAN("boolean"), //
        DT_DATE("date"), //
        DT_INTEGER("integer"), //
        DT_FLOAT("float"), //
        DT_STRING("string");

        private String desc;

        private DataTypeGuide(String pDesc) {
            desc = pDesc;
        }

        public String getDesc() {
            return desc;
        }
    }

    /** the unique internal id for this data type */
    private final int number;
    private final DataTypeGuide dataTypeGuide;
    /** If this data type is obsolete then this field refers to the data type that replaces it. */
    private final DataType supercededBy;
    /** a short name for this datatype */
    private final String shortName;

    /** a longer name for this datatype */
    private final String fullName;

    private final String odataType;

    /** Whether this datatype is deprecated or not */
    private final boolean obsolete;

    /** Constructs a not-obsolete enumeration (see other constructor). */
    DataType(int number, String shortName, DataTypeGuide pDataTypeGuide, String pODATAType) {
        this(number, shortName, pDataTypeGuide, pODATAType, false, null);
    }

    /** Constructs an enumeration. */
    DataType(int number, String shortName, DataTypeGuide pDataTypeGuide, String pODATAType, boolean pObsolete,
            DataType pSupercededBy) {
        this(number, shortName, shortName, pDataTypeGuide, pODATAType, pObsolete, pSupercededBy);
    }

    /**
     * Constructs a data type
     * 
     * @param pNumber
     *            a unique number to identify the data type
     * @param pShortName
     *            the short name for a data type
     * @param pFullName
     *            the full name for a data type
     * @param pDataTypeGuide
     *            generic guide for this data type (eg. DT_INTEGER, DT_STRING etc...)
     * @param pODATAType
     *            ODATA type for this data type
     * @param pObsolete
     *            whether this data type should be considered obsolete
     * @param pSupercededBy
     *            if this data type is obsolete, then this is the data type it should be replaced by.
     */
    DataType(int pNumber, String pShortName, String pFullName, DataTypeGuide pDataTypeGuide, String pODATAType,
            boolean pObsolete, DataType pSupercededBy) {
        // Obsolete if and only if a superseding type is given. This is checked only when
        // assertions are enabled.
        assert (pObsolete && pSupercededBy != null || (!pObsolete && pSupercededBy == null)) : "An obsolete DataType must declare a superceding DataType";
        this.number = pNumber;
        this.shortName = pShortName;
        this.fullName = pFullName;
        this.dataTypeGuide = pDataTypeGuide;
        this.odataType = pODATAType;
        this.obsolete = pObsolete;
        this.supercededBy = pSupercededBy;
    }

    /**
     * get the data type number
     * 
     * @return data type number
     */
    @CSharpCommonFileGenerator.CommonEnumGetNumVal
    public int getNumber() {
        return number;
    }

    /**
     * get the short name of this data type
     * 
     * @return short name
     */
    public String getShortName() {
        return shortName;
    }

    /**
     * Get the full name of the data type
     * 
     * @return full name
     */
    public String getFullName() {
        return fullName;
    }

    /**
     * Is this type considered obsolete
     * 
     * @return obsolescence
     */
    public boolean isObsolete() {
        return obsolete;
    }

    /**
     * is this a numeric type (DATE, LONG or DOUBLE)
     * 
     * @return is this a numeric type
     */
    public boolean isNumeric() {
        // INTEGER and FLOAT are excluded even though they hold numbers.
        return this == DATE || this == LONG || this == DOUBLE;
    }

    public boolean isDate() {
        return this == DATE;
    }

    public boolean isBoolean() {
        return this == BOOLEAN;
    }

    public boolean isString() {
        // PROPERTIES and CUSTOMER_OBJECT are not counted, although getDataClass still maps them to
        // String.
        return this == STRING || this == I18N_COMPRESSED_STRING || this == I18N_STRING;
    }

    public String getGuide() {
        return dataTypeGuide.getDesc();
    }

    public Class<?> getDataClass() {
        if (isDate()) {
            return Date.class;
        }
        if (isNumeric()) {
            return Number.class;
        }
        if (isBoolean()) {
            return Boolean.class;
        }
        return String.class;
    }

    public String getODATAType() {
        return odataType;
    }

    /**
     * Given an array of object the best data type that can represent the data is computed. The rules are as follows: If
     * any variable in the array is null that value is ignored and the next value in the array is evaluated. The first
     * non-null value decides the type.
     * 
     * @param data
     *            the data from which the type is computed
     * @return data type
     */
    public static DataType guessDataType(Object[] data) {
        // Null, empty or all-null input stays STRING. Only the first non-null value is examined,
        // because every outcome breaks the loop.
        DataType dataType = DataType.STRING;

        if (data != null) {
            for (Object object : data) {
                if (object != null) {
                    String text = object.toString();
                    if (text != null) {
                        try {
                            long longValue = Long.parseLong(text);
                            // 315,705,600,000 ms is 3,654 days, about 10 years back. The upper
                            // bound is 365 days ahead. A long inside that window counts as DATE,
                            // otherwise LONG; for example, 1000 gives LONG.
                            if (longValue > System.currentTimeMillis() - 315705600000L
                                    && longValue < System.currentTimeMillis() + (1000 * 60 * 60 * 24 * 365L)) {
                                dataType = DataType.DATE; // the 10 years measure is to reduce getting some
                                // "just a big number"s
                                // being mistaken for timestamps
                            } else {
                                dataType = DataType.LONG;
                            }
                            break;
                        } catch (NumberFormatException e) {
                            try {
                                // Reached only when the text is not a long, so "3" gives LONG
                                // while "3.0" gives DOUBLE.
                                Double.parseDouble(text);
                                dataType = DataType.DOUBLE;
                                break;
                            } catch (NumberFormatException e2) {
                                dataType = DataType.STRING;
                                break;
                            }
                        }
                    }
                }
            }
        }

        return dataType;
    }

    public void write(DataOutputter dataOutputter) throws IOException {
        dataOutputter.writeInt(getNumber());
    }

    public static DataType read(DataInputter dataInputter) throws IOException {
        return findByNumber(dataInputter.readInt());
    }

    /**
     * Find data type by its short string identifier.
     * 
     * @param dataTypeShortName
     *            short name of the data type
     * @return data type object
     */
    public static DataType findByShortName(String dataTypeShortName) {
        // Compares short names exactly. An unknown or null name falls back to STRING rather than
        // null.
        DataType dataType = null;
        for (DataType dt : DataType.values()) {
            if (dt.shortName.equals(dataTypeShortName)) {
                dataType = dt;
                break;
            }
        }
        if (dataType == null) {
            return DataType.STRING;
        }
        if (dataType.isObsolete()) {
            return dataType.supercededBy;
        }
        return dataType;
    }

    /**
     * Matches the enum constant name ignoring case, not the short name. An unknown name returns
     * null.
     */
    public static DataType findByShortNameEx(String dataTypeShortName) {
        DataType dataType = null;
        for (DataType dt : DataType.values()) {
            if (dt.name().equalsIgnoreCase(dataTypeShortName)) {
                dataType = dt;
                break;
            }
        }
        if (dataType == null) {
            return null;
        }
        if (dataType.isObsolete()) {
            return dataType.supercededBy;
        }
        return dataType;
    }

    public static DataType findByNumber(int dataTypeNumber) {
        DataType dataType = null;
        // -1 means the default, STRING. Any other unknown number returns null.
        if (dataTypeNumber == -1) {
            return DataType.getDefault();
        }
        for (DataType dt : DataType.values()) {
            if (dt.number == dataTypeNumber) {
                dataType = dt;
                break;
            }
        }
        if (dataType == null) {
            // invalid data type
            return null;
        }
        if (dataType.isObsolete()) {
            return dataType.supercededBy;
        }
        return dataType;
    }

    public static DataType getDefault() {
        return STRING;
    }

    public static DataType[] getNonObsoleteDataTypes() {
        // Each call returns a new array.
        return nonObsoleteDataTypes.toArray(new DataType[nonObsoleteDataTypes.size()]);
    }

}

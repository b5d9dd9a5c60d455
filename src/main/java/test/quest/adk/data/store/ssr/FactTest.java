/*
 * JUnit tests for Fact that check four things. Construction normalises some fields and the getters
 * return them. Equality and hash codes change with each field. A fact written with store() through
 * a DataOutputter reads back equal through the static storable factory and a DataInputter. A
 * second read past the last record yields null. Each test builds its own facts and byte buffers,
 * so no state is shared between tests and they can run in any order. The private createValue
 * helper picks a value pool by data type for the exhaustive round-trip loop in testStore.
 */
package test.quest.adk.data.store.ssr;

import com.raldaro.adk.data.DataType;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.store.ssr.Fact;
import com.raldaro.adk.util.SharedObjectDispenser;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * assertTrue, assertEquals, assertFalse and assertNull are called unqualified and no static import
 * is present, so they must come from MockBaseClass or one of its ancestors.
 */
public class FactTest extends MockBaseClass {

    @Test
    public void testGetters() {
        // Argument order as the getters below confirm: identifier, column name, data type, value,
        // timestamp, key column name, key data type, key value, an int (0 here) and the
        // wide-string flag.
        Fact fact = new Fact(new FixedIdentifier("meName", "packageName", "tableName"),
                "columnName",
                DataType.STRING,
                "value",
                7L,
                "keyColumnName",
                DataType.STRING,
                "keyValueObject",
                0,
                true);
        // The identifier parts come back lower-cased, so "meName" must read as "mename"; comparing
        // against the mixed-case literal would fail.
        assertTrue("expecting mename", fact.getIdentifier().getMonitoredEntityName().equals("meName".toLowerCase()));
        assertTrue("expecting packagename", fact.getIdentifier().getPackageName().equals("packageName".toLowerCase()));
        assertTrue("expecting tablename", fact.getIdentifier().getTableName().equals("tableName".toLowerCase()));
        // The column name is lower-cased too ("columnName" becomes "columnname"), while the key
        // column name on the next check keeps its original case.
        assertTrue("expecting columnName", fact.getColumnName().equals("columnname"));
        assertTrue("expecting STRING", fact.getDataType().equals(DataType.STRING));
        assertTrue("expecting keyColumnName", fact.getKeyColumnName().equals("keyColumnName"));
        assertTrue("expecting keyColumnObject", fact.getKeyValue().equals("keyValueObject"));
        // The timestamp is the fifth constructor argument, 7L, compared as a long.
        assertTrue("expecting 0", fact.getTimestamp() == 7);
        // The final boolean argument (true) is what isWideStringInSSR reports.
        assertTrue("expecting true", fact.isWideStringInSSR());
        assertEquals("Invalid value", "value", fact.getValue());
    }

    @Test
    public void testDateFacts() {
        // The same instant is supplied once as a Date and once as a Long of its milliseconds, to
        // show that both forms give the same fact.
        Date date = new Date(System.currentTimeMillis());
        Fact fact1 = new Fact(new FixedIdentifier("meName", "packageName", "tableName"),
                "columnName",
                DataType.DATE,
                date,
                7L,
                "keyColumnName",
                DataType.STRING,
                "keyValueObject",
                0,
                false);
        Fact fact2 = new Fact(new FixedIdentifier("meName", "packageName", "tableName"),
                "columnName",
                DataType.DATE,
                Long.valueOf(date.getTime()),
                7L,
                "keyColumnName",
                DataType.STRING,
                "keyValueObject",
                0,
                false);
        // Equality holds because a DATE value is kept as a Long, which the instanceof checks that
        // follow confirm for both facts.
        assertEquals("Facts should have been equal", fact1, fact2);
        Object value1 = fact1.getValue();
        assertTrue("Invalid value", value1 instanceof Long);
        Object value2 = fact2.getValue();
        assertTrue("Invalid value", value2 instanceof Long);
        assertEquals("Values should have been equal", value1, value2);
    }

    @Test
    public void testEqualsNoData() {
        FixedIdentifier id1 = new FixedIdentifier("meName", "packageName", "tableName");
        FixedIdentifier id2 = new FixedIdentifier("meName", "packageName1", "tableName");
        FixedIdentifier id3 = new FixedIdentifier("meName", "packageName", "tableName1");
        // fact1 and fact1same are built from identical arguments. Each later fact changes one
        // field relative to fact1: identifier package or table, column, data type, key column, key
        // value, or a null in one position. fact2, fact3, fact8, fact11 and fact12 share identical
        // arguments and differ from fact1 only by value "value" versus "value1".
        Fact fact1 = new Fact(id1, "col", DataType.BOOLEAN, "value1", 0, "key", DataType.STRING, "keyObj", 0, false);
        Fact fact1same = new Fact(id1, "col", DataType.BOOLEAN, "value1", 0, "key", DataType.STRING, "keyObj", 0, false);
        Fact fact2 = new Fact(id1, "col", DataType.BOOLEAN, "value", 0, "key", DataType.STRING, "keyObj", 0, false);
        Fact fact3 = new Fact(id1, "col", DataType.BOOLEAN, "value", 0, "key", DataType.STRING, "keyObj", 0, false);
        Fact fact4 = new Fact(id2, "col", DataType.BOOLEAN, "value", 0, "key", DataType.STRING, "keyObj", 0, false);
        Fact fact5 = new Fact(id3, "col", DataType.BOOLEAN, "value", 0, "key", DataType.STRING, "keyObj", 0, false);
        Fact fact6 = new Fact(id1, "col1", DataType.BOOLEAN, "value", 0, "key", DataType.STRING, "keyObj", 0, false);
        Fact fact7 = new Fact(id1, "col", DataType.DATE, "value", 0, "key", DataType.STRING, "keyObj", 0, false);
        Fact fact8 = new Fact(id1, "col", DataType.BOOLEAN, "value", 0, "key", DataType.STRING, "keyObj", 0, false);
        Fact fact9 = new Fact(id1, "col", DataType.BOOLEAN, "value", 0, "key1", DataType.STRING, "keyObj", 0, false);
        Fact fact10 = new Fact(id1, "col", DataType.BOOLEAN, "value", 0, "key", DataType.STRING, "keyObj1", 0, false);
        Fact fact11 = new Fact(id1, "col", DataType.BOOLEAN, "value", 0, "key", DataType.STRING, "keyObj", 0, false);
        Fact fact12 = new Fact(id1, "col", DataType.BOOLEAN, "value", 0, "key", DataType.STRING, "keyObj", 0, false);
        Fact fact13 = new Fact(null, "col", DataType.BOOLEAN, "value", 0, "key", DataType.STRING, "keyObj", 0, false);
        Fact fact14 = new Fact(id1, null, DataType.BOOLEAN, "value", 0, "key", DataType.STRING, "keyObj", 0, false);
        Fact fact15 = new Fact(id1, "col", DataType.BOOLEAN, null, 0, "key", DataType.STRING, "keyObj", 0, false);
        Fact fact16 = new Fact(id1, "col", DataType.BOOLEAN, "value", 0, null, DataType.STRING, "keyObj", 0, false);
        Fact fact17 = new Fact(id1, "col", DataType.BOOLEAN, "value", 0, "key", DataType.STRING, null, 0, false);
        Fact fact18 = new Fact(id1, "col", DataType.BOOLEAN, "value", 0, "key", DataType.STRING, null, 0, true);

        // Covers reflexivity, equality with an identically built fact, false for null, and false
        // for an object of another type before the field-by-field checks.
        assertTrue("should be the same", fact1.equals(fact1));
        assertTrue("should be the same", fact1.equals(fact1same));
        assertFalse("should be different", fact1.equals(null));
        assertFalse("should be different", fact1.equals(Integer.valueOf(1)));
        assertFalse("should be different", fact1.equals(fact2));
        assertFalse("should be different", fact1.equals(fact3));
        assertFalse("should be different", fact1.equals(fact4));
        assertFalse("should be different", fact1.equals(fact5));
        assertFalse("should be different", fact1.equals(fact6));
        assertFalse("should be different", fact1.equals(fact7));
        assertFalse("should be different", fact1.equals(fact8));
        assertFalse("should be different", fact1.equals(fact9));
        assertFalse("should be different", fact1.equals(fact10));
        assertFalse("should be different", fact1.equals(fact11));
        assertFalse("should be different", fact1.equals(fact12));
        assertFalse("should be different", fact1.equals(fact13));
        assertFalse("should be different", fact1.equals(fact14));
        assertFalse("should be different", fact1.equals(fact15));
        assertFalse("should be different", fact1.equals(fact16));
        assertFalse("should be different", fact1.equals(fact17));

        // Repeats every comparison with the arguments swapped, so equals must be symmetric for
        // null and non-null fields alike.
        assertFalse("should be different", fact2.equals(fact1));
        assertFalse("should be different", fact3.equals(fact1));
        assertFalse("should be different", fact4.equals(fact1));
        assertFalse("should be different", fact5.equals(fact1));
        assertFalse("should be different", fact6.equals(fact1));
        assertFalse("should be different", fact7.equals(fact1));
        assertFalse("should be different", fact8.equals(fact1));
        assertFalse("should be different", fact9.equals(fact1));
        assertFalse("should be different", fact10.equals(fact1));
        assertFalse("should be different", fact11.equals(fact1));
        assertFalse("should be different", fact12.equals(fact1));
        assertFalse("should be different", fact13.equals(fact1));
        assertFalse("should be different", fact14.equals(fact1));
        assertFalse("should be different", fact15.equals(fact1));
        assertFalse("should be different", fact16.equals(fact1));
        assertFalse("should be different", fact17.equals(fact1));
        assertFalse("should be different", fact17.equals(fact18));

        // These checks demand distinct hash codes for each one-field difference, which is stricter
        // than the equals contract. A hashCode change that happens to collide on any of these
        // inputs fails the test even when equals is correct.
        assertFalse("should be different", fact1.hashCode() == fact2.hashCode());
        assertFalse("should be different", fact1.hashCode() == fact3.hashCode());
        assertFalse("should be different", fact1.hashCode() == fact4.hashCode());
        assertFalse("should be different", fact1.hashCode() == fact5.hashCode());
        assertFalse("should be different", fact1.hashCode() == fact6.hashCode());
        assertFalse("should be different", fact1.hashCode() == fact7.hashCode());
        assertFalse("should be different", fact1.hashCode() == fact8.hashCode());
        assertFalse("should be different", fact1.hashCode() == fact9.hashCode());
        assertFalse("should be different", fact1.hashCode() == fact10.hashCode());
        assertFalse("should be different", fact1.hashCode() == fact11.hashCode());
        assertFalse("should be different", fact1.hashCode() == fact12.hashCode());
        assertFalse("should be different", fact1.hashCode() == fact13.hashCode());
        assertFalse("should be different", fact1.hashCode() == fact14.hashCode());
        assertFalse("should be different", fact1.hashCode() == fact15.hashCode());
        assertFalse("should be different", fact1.hashCode() == fact16.hashCode());
        assertFalse("should be different", fact1.hashCode() == fact17.hashCode());
    }

    @Test
    public void testEqualsWithData() {
        long dateTime = System.currentTimeMillis();
        FixedIdentifier id = new FixedIdentifier("meName", "packageName", "tableName");
        // Each FIRST1 fact has a null value, timestamp 0, null key column and null key value,
        // varying only the data type, so equals and hashCode must tolerate every null field.
        Fact fact_BOOLEAN_FIRST1 = new Fact(id, "col", DataType.BOOLEAN, null, 0, null, DataType.STRING, null, 0, false);
        Fact fact_DATE_FIRST1 = new Fact(id, "col", DataType.DATE, null, 0, null, DataType.STRING, null, 0, false);
        Fact fact_LONG_FIRST1 = new Fact(id, "col", DataType.LONG, null, 0, null, DataType.STRING, null, 0, false);
        Fact fact_DOUBLE_FIRST1 = new Fact(id, "col", DataType.DOUBLE, null, 0, null, DataType.STRING, null, 0, false);
        Fact fact_I18N_STRING_FIRST1 =
                new Fact(id, "col", DataType.I18N_STRING, null, 0, null, DataType.STRING, null, 0, false);
        Fact fact_STRING_FIRST1 = new Fact(id, "col", DataType.STRING, null, 0, null, DataType.STRING, null, 0, false);

        Fact fact_BOOLEAN_FIRST2 = new Fact(id, "col", DataType.BOOLEAN, null, 0, null, DataType.STRING, null, 0, false);
        Fact fact_DATE_FIRST2 = new Fact(id, "col", DataType.DATE, null, 0, null, DataType.STRING, null, 0, false);
        Fact fact_LONG_FIRST2 = new Fact(id, "col", DataType.LONG, null, 0, null, DataType.STRING, null, 0, false);
        Fact fact_DOUBLE_FIRST2 = new Fact(id, "col", DataType.DOUBLE, null, 0, null, DataType.STRING, null, 0, false);
        Fact fact_I18N_STRING_FIRST2 =
                new Fact(id, "col", DataType.I18N_STRING, null, 0, null, DataType.STRING, null, 0, false);
        Fact fact_STRING_FIRST2 = new Fact(id, "col", DataType.STRING, null, 0, null, DataType.STRING, null, 0, false);

        // Two facts of the same type with all-null data must be equal.
        assertTrue("should be equal", fact_BOOLEAN_FIRST1.equals(fact_BOOLEAN_FIRST2));
        assertTrue("should be equal", fact_DATE_FIRST1.equals(fact_DATE_FIRST2));
        assertTrue("should be equal", fact_LONG_FIRST1.equals(fact_LONG_FIRST2));
        assertTrue("should be equal", fact_DOUBLE_FIRST1.equals(fact_DOUBLE_FIRST2));
        assertTrue("should be equal", fact_I18N_STRING_FIRST1.equals(fact_I18N_STRING_FIRST2));
        assertTrue("should be equal", fact_STRING_FIRST1.equals(fact_STRING_FIRST2));

        // The FIRST2 facts are rebuilt with a real value and timestamp dateTime. Both differ from
        // the null/0 originals at once, so the following checks do not tell which of the two
        // fields breaks equality.
        fact_BOOLEAN_FIRST2 = new Fact(id, "col", DataType.BOOLEAN, true, dateTime, null, DataType.STRING, null, 0, false);
        // For DATE the value is a Date, which by testDateFacts is held as its Long milliseconds.
        fact_DATE_FIRST2 = new Fact(id, "col", DataType.DATE, new Date(dateTime), dateTime, null, DataType.STRING, null, 0,
                false);
        fact_LONG_FIRST2 = new Fact(id, "col", DataType.LONG, 1L, dateTime, null, DataType.STRING, null, 0, false);
        fact_DOUBLE_FIRST2 = new Fact(id, "col", DataType.DOUBLE, 1.1D, dateTime, null, DataType.STRING, null, 0, false);
        fact_I18N_STRING_FIRST2 =
                new Fact(id, "col", DataType.I18N_STRING, "test", dateTime, null, DataType.STRING, null, 0, false);
        fact_STRING_FIRST2 = new Fact(id, "col", DataType.STRING, "test", dateTime, null, DataType.STRING, null, 0, false);

        assertFalse("should not be equal", fact_BOOLEAN_FIRST1.equals(fact_BOOLEAN_FIRST2));
        assertFalse("should not be equal", fact_DATE_FIRST1.equals(fact_DATE_FIRST2));
        assertFalse("should not be equal", fact_LONG_FIRST1.equals(fact_LONG_FIRST2));
        assertFalse("should not be equal", fact_DOUBLE_FIRST1.equals(fact_DOUBLE_FIRST2));
        assertFalse("should not be equal", fact_I18N_STRING_FIRST1.equals(fact_I18N_STRING_FIRST2));
        assertFalse("should not be equal", fact_STRING_FIRST1.equals(fact_STRING_FIRST2));

        assertFalse("should not be equal", fact_BOOLEAN_FIRST1.hashCode() == fact_BOOLEAN_FIRST2.hashCode());
        assertFalse("should not be equal", fact_DATE_FIRST1.hashCode() == fact_DATE_FIRST2.hashCode());
        assertFalse("should not be equal", fact_LONG_FIRST1.hashCode() == fact_LONG_FIRST2.hashCode());
        assertFalse("should not be equal", fact_DOUBLE_FIRST1.hashCode() == fact_DOUBLE_FIRST2.hashCode());
        assertFalse("should not be equal", fact_I18N_STRING_FIRST1.hashCode() == fact_I18N_STRING_FIRST2.hashCode());
        assertFalse("should not be equal", fact_STRING_FIRST1.hashCode() == fact_STRING_FIRST2.hashCode());

        // FIRST1 is rebuilt with the same arguments as FIRST2, so each pair must compare equal
        // again. For DATE this involves two separate Date objects holding the same milliseconds.
        fact_BOOLEAN_FIRST1 = new Fact(id, "col", DataType.BOOLEAN, true, dateTime, null, DataType.STRING, null, 0, false);
        fact_DATE_FIRST1 = new Fact(id, "col", DataType.DATE, new Date(dateTime), dateTime, null, DataType.STRING, null, 0,
                false);
        fact_LONG_FIRST1 = new Fact(id, "col", DataType.LONG, 1L, dateTime, null, DataType.STRING, null, 0, false);
        fact_DOUBLE_FIRST1 = new Fact(id, "col", DataType.DOUBLE, 1.1D, dateTime, null, DataType.STRING, null, 0, false);
        fact_I18N_STRING_FIRST1 =
                new Fact(id, "col", DataType.I18N_STRING, "test", dateTime, null, DataType.STRING, null, 0, false);
        fact_STRING_FIRST1 = new Fact(id, "col", DataType.STRING, "test", dateTime, null, DataType.STRING, null, 0, false);

        assertTrue("should be equal", fact_BOOLEAN_FIRST1.equals(fact_BOOLEAN_FIRST2));
        assertTrue("should be equal", fact_DATE_FIRST1.equals(fact_DATE_FIRST2));
        assertTrue("should be equal", fact_LONG_FIRST1.equals(fact_LONG_FIRST2));
        assertTrue("should be equal", fact_DOUBLE_FIRST1.equals(fact_DOUBLE_FIRST2));
        assertTrue("should be equal", fact_I18N_STRING_FIRST1.equals(fact_I18N_STRING_FIRST2));
        assertTrue("should be equal", fact_STRING_FIRST1.equals(fact_STRING_FIRST2));
    }

    @Test
    public void testStore()
            throws Exception {
        // One identifier is built from four strings and the other from three, so the round trip
        // covers both FixedIdentifier shapes.
        SharedObjectDispenser<Identifier> identifiers = new SharedObjectDispenser<Identifier>(new Identifier[] {
                new FixedIdentifier("me", "you", "and", "him"),
                new FixedIdentifier("so", "bill", "soup")
        });
        SharedObjectDispenser<String> names = new SharedObjectDispenser<String>(new String[] {"a", "bee", "sea"});
        List<DataType> dataTypeList = new ArrayList<DataType>();
        // Obsolete data types are skipped. Every type left must be one of the cases createValue
        // handles, or its default branch throws and the test fails.
        for (DataType dataType : DataType.values()) {
            if (!dataType.isObsolete()) {
                dataTypeList.add(dataType);
            }
        }
        SharedObjectDispenser<DataType> dataTypes = new SharedObjectDispenser<DataType>(dataTypeList.toArray(new DataType[0]));
        // Each value pool includes SharedObjectDispenser.NULL_PLACEHOLDER as an entry beside real
        // values, so the round trip also meets that entry.
        SharedObjectDispenser<Object> stringValues =
                new SharedObjectDispenser<Object>(SharedObjectDispenser.NULL_PLACEHOLDER, "smooth", "foxy", "brilliant");
        // This pool holds Boolean true and false and is the one createValue uses for BOOLEAN.
        SharedObjectDispenser<Object> intValues =
                new SharedObjectDispenser<Object>(SharedObjectDispenser.NULL_PLACEHOLDER, true, false);
        SharedObjectDispenser<Object> longValues =
                new SharedObjectDispenser<Object>(SharedObjectDispenser.NULL_PLACEHOLDER,
                        new Long(436456L),
                        new Long(-345325235L));
        // Double.MAX_VALUE and Double.MIN_VALUE exercise the extreme magnitudes through store and
        // read.
        SharedObjectDispenser<Object> doubleValues =
                new SharedObjectDispenser<Object>(SharedObjectDispenser.NULL_PLACEHOLDER,
                        new Double(34534.345),
                        new Double(Double.MAX_VALUE),
                        new Double(Double.MIN_VALUE));
        SharedObjectDispenser<Long> timestamps =
                new SharedObjectDispenser<Long>(new Long[] {new Long(2000L), new Long(4000L), new Long(6000L)});
        // wides holds three entries, two of them true, and supplies the last constructor argument.
        SharedObjectDispenser<Boolean> wides = new SharedObjectDispenser<Boolean>(new Boolean[] {true, false, true});

        // A single buffer is reused. It is reset each iteration so every read sees only the bytes
        // of that iteration's fact.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The product mirrors the draws per fact: names and dataTypes appear twice because each
        // fact takes a column name and key column name, and a data type and key data type.
        // doubleValues, the largest value pool, counts for both value draws. If size() counts the
        // entries passed in, this is 2*3*4*3*3*4*3*2 = 5184 times the square of the non-obsolete
        // type count.
        int numberOfTests =
                identifiers.size()
                        * names.size()
                        * dataTypes.size()
                        * doubleValues.size()
                        * timestamps.size()
                        * names.size()
                        * dataTypes.size()
                        * doubleValues.size()
                        * wides.size()
                        * 2;
        for (int index = 0; index < numberOfTests; index++) {
            // Two data types are drawn, one for the value and one for the key, and each picks its
            // own value through createValue.
            DataType dataType = dataTypes.get();
            DataType keyDataType = dataTypes.get();
            Object value = createValue(dataType, stringValues, intValues, longValues, doubleValues);
            Object keyValue = createValue(keyDataType, stringValues, intValues, longValues, doubleValues);
            Boolean wide = wides.get();
            // Every fact here passes 0 as the int argument and takes the wide flag from the wides
            // pool.
            Fact fact = new Fact(identifiers.get(),
                    names.get(),
                    dataType,
                    value,
                    timestamps.get().longValue(),
                    names.get(),
                    keyDataType,
                    keyValue,
                    0,
                    wide);

            baos.reset();
            DataOutputter dataOutputter = new DataOutputter(baos);
            fact.store(dataOutputter);
            // The outputter is closed before toByteArray so the read sees the whole stored record.
            dataOutputter.close();

            ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            DataInputter dataInputter = new DataInputter(bais);
            // Reading goes through the static storable factory, not a Fact instance, and rebuilds
            // a new Fact from the bytes.
            Fact factRead = Fact.getStorableFactory().readStorable(dataInputter);
            // Equals compares every field that testEqualsNoData varies, so any field lost or
            // altered by store or read fails here.
            assertEquals("Fact contents were not preserved across store and read;", fact, factRead);
        }
    }

    /**
     * With 3000 as the int argument and a 2500-character value, a read that cut the value down
     * would give a fact unequal to the one stored.
     */
    @Test
    public void testStoreLongStringWithLargeTextLimit()
            throws IOException {
        // A non-wide value kept whole under a text limit above 2000 must read back unshortened.
        Fact fact = new Fact(new FixedIdentifier("me", "pkg", "tab"), "col", DataType.STRING, "x".repeat(2500),
                2009L, "", null, null, 3000, false);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputter dataOutputter = new DataOutputter(baos);
        fact.store(dataOutputter);
        dataOutputter.close();

        DataInputter dataInputter = new DataInputter(new ByteArrayInputStream(baos.toByteArray()));
        assertEquals("Long value was shortened on read;", fact, Fact.getStorableFactory().readStorable(dataInputter));
    }

    @Test
    public void testEOF()
            throws IOException {
        // The key column is empty with null key type and key value, as in the long-string test,
        // and one fact is stored alone in the stream.
        Fact fact = new Fact(new FixedIdentifier("so", "what", "now"),
                "doom",
                DataType.STRING,
                "quest",
                2009L,
                "",
                null,
                null,
                0,
                false);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputter dataOutputter = new DataOutputter(baos);
        fact.store(dataOutputter);
        dataOutputter.close();

        ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        DataInputter dataInputter = new DataInputter(bais);
        Fact factRead = Fact.getStorableFactory().readStorable(dataInputter);
        assertEquals("Fact contents were not preserved across store and read;", fact, factRead);

        // After the only record is read, a second readStorable on the same inputter must return
        // null at end of stream rather than throw.
        assertNull("End of file was not detected", Fact.getStorableFactory().readStorable(dataInputter));
    }

    /**
     * Maps a data type to one of the value pools and draws one value from it; a null type yields
     * null without drawing.
     */
    private Object createValue(DataType dataType,
                               SharedObjectDispenser<Object> stringValues,
                               SharedObjectDispenser<Object> intValues,
                               SharedObjectDispenser<Object> longValues,
                               SharedObjectDispenser<Object> doubleValues)
            throws Exception {
        Object value = null;
        if (dataType != null) {
            switch (dataType) {
                // BOOLEAN draws from the pool of Boolean values named intValues.
                case BOOLEAN: {
                    value = intValues.get();
                    break;
                }
                case DOUBLE: {
                    value = doubleValues.get();
                    break;
                }
                // DATE and LONG share the Long pool, matching testDateFacts, where a DATE value is
                // held as its Long milliseconds.
                case DATE:
                case LONG: {
                    value = longValues.get();
                    break;
                }
                // All string-like types, PROPERTIES and CUSTOMER_OBJECT draw from the same string
                // pool.
                case I18N_COMPRESSED_STRING:
                case I18N_STRING:
                case PROPERTIES:
                case STRING:
                case CUSTOMER_OBJECT: {
                    value = stringValues.get();
                    break;
                }
                // Any type not listed above lands here. Because testStore calls this for every
                // non-obsolete type, adding such a type without a case makes testStore throw.
                default: {
                    // no facts are to be of INTEGER or FLOAT
                    throw new Exception("no facts are to be of type INTEGER or FLOAT");
                }
            }
        }
        return value;
    }

}

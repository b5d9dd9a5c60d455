/*
 * Checks DataTransaction's equals and hashCode, its round trip through store and readStorable, and
 * the detection of the end of the stream. The equality test draws pairs of identifiers,
 * timestamps, key column names, domain names and column arrays, then builds two transactions
 * through the TestAccessor. It expects equals to hold exactly when every pair matched, and it
 * tallies hash codes into 256 buckets to check their spread. The store test builds transactions
 * with random column counts, writes each one to a byte buffer with DataOutputter and reads it back
 * through the storable factory for comparison. The EOF test expects a second read after the only
 * stored transaction to return null.
 */
package test.quest.adk.data;

import com.raldaro.adk.data.AbstractTransaction;
import com.raldaro.adk.data.Column;
import com.raldaro.adk.data.DataTransaction;
import com.raldaro.adk.data.column.DoubleColumnImpl;
import com.raldaro.adk.data.column.FixedIdentifier;
import com.raldaro.adk.data.column.Identifier;
import com.raldaro.adk.data.column.LongColumnImpl;
import com.raldaro.adk.data.column.StringColumnImpl;
import com.raldaro.adk.util.SharedObjectDispenser;
import com.raldaro.adk.util.collection.RandomGaggle;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class DataTransactionTest extends MockBaseClass {

    /**
     * Shared by the tests; it is used only to choose how many columns each stored transaction
     * gets.
     */
    private final static Random random = new Random();

    @Test
    public final void testEqualsAndHashcode() {

        // Check the spread of the hash codes.
        final int[] hashBuckets = new int[256];
        Arrays.fill(hashBuckets, 0);

        // Get a random gaggle of identifiers.
        final RandomGaggle<FixedIdentifier> identifiers = new RandomGaggle<FixedIdentifier>(new FixedIdentifier[] { new FixedIdentifier("me", "you", "and", "him"),
                                                                                                                    new FixedIdentifier("so", "bill", "soup") });

        // Get a random gaggle of timestamps.
        final RandomGaggle<Long> timestamps = new RandomGaggle<Long>(new Long[] { new Long(System.currentTimeMillis()), new Long(System.currentTimeMillis() + 177),
                                                                                  new Long(System.currentTimeMillis() + 3033), new Long(System.currentTimeMillis() + 40444),
                                                                                  new Long(System.currentTimeMillis() + 45756756) });

        // Get a random gaggle of key column names.
        final RandomGaggle<String> keyColumnNames = new RandomGaggle<String>(new String[] { null, "one", "'two'", "qwerty" });

        // Get a random gaggle of domain names.
        final RandomGaggle<String> domainNames = new RandomGaggle<String>(new String[] { "dom1", "dom2" });

        // Get a random gaggle of column lists.
        final Column intCol = new LongColumnImpl("ints", 6005, new Object[] { Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3) });
        final Column doubleCol = new DoubleColumnImpl("doubles", 5555555, new Object[] { Double.valueOf(10002.4444), Double.valueOf(-5.02E-10),
                                                                                        Double.valueOf(0) });
        // The null entry means a missing string value takes part in equals and hashCode.
        final Column stringCol = new StringColumnImpl("strings", 12045, new String[] { "lazy", null, "dog", "fox" });
        // The choices are no columns, two columns, and three columns that reuse the same objects
        // in another order.
        final RandomGaggle<Column[]> columns = new RandomGaggle<Column[]>(new Column[][] { new Column[0],
                                                                                          new Column[] { intCol,
                                                                                                         doubleCol, },
                                                                                          new Column[] { doubleCol,
                                                                                                         stringCol,
                                                                                                         intCol } });

        // Get a random gaggle of playback indicators.
        final RandomGaggle<Boolean> playbacks = new RandomGaggle<Boolean>(new Boolean[] { Boolean.TRUE, Boolean.FALSE });

        // We need a DataTransaction object just to get access to the TestAccessor inner class.
        final DataTransaction dummy = new DataTransaction(new FixedIdentifier(), 0);
        final DataTransaction.TestAccessor testAccessor = dummy.getTestAccessor();

        // Now create actual DataTransaction objects from pairs of these random items. If the items are
        // different
        // (or they are same) then the objects should have internally consistent equals and hashCode methods.
        final int numberOfTests = identifiers.size() * timestamps.size() * keyColumnNames.size() * domainNames.size() * columns.size() * playbacks.size() * 2;

        final RandomGaggle.RandomGaggleSimilarityChecker checker = new RandomGaggle.RandomGaggleSimilarityChecker();
        // With 2 identifiers, 5 timestamps, 4 key names, 2 domains, 3 column lists and 2 playback
        // values, times 2, the loop runs 2*5*4*2*3*2*2 = 1920 rounds.
        for (int index = 0; index < numberOfTests; index++) {

            // Reset at the start of each round and read after the five pairs, so wereValuesSame
            // below covers only the pairs drawn in this round.
            checker.setValuesSame(true);
            final RandomGaggle.RandomPair<FixedIdentifier> identifier = identifiers.getRandomPair(checker);
            final RandomGaggle.RandomPair<Long> timestamp = timestamps.getRandomPair(checker);
            final RandomGaggle.RandomPair<String> keyColumnName = keyColumnNames.getRandomPair(checker);
            final RandomGaggle.RandomPair<String> domainName = domainNames.getRandomPair(checker);
            final RandomGaggle.RandomPair<Column[]> column = columns.getRandomPair(checker);

            // The accessor takes a domain name and a key column name, which the public
            // two-argument constructor used elsewhere does not.
            final AbstractTransaction t1 = testAccessor.createDataTransaction(identifier.getFirstValue(), timestamp.getFirstValue().longValue(),
                                                                              domainName.getFirstValue(), keyColumnName.getFirstValue(), column.getFirstValue());

            // Math.abs and % 256 map each hash code to a bucket; each round adds two entries, 3840
            // in all.
            hashBuckets[Math.abs(t1.hashCode()) % hashBuckets.length]++;

            final AbstractTransaction t2 = testAccessor.createDataTransaction(identifier.getSecondValue(), timestamp.getSecondValue().longValue(),
                                                                              domainName.getSecondValue(), keyColumnName.getSecondValue(), column.getSecondValue());

            hashBuckets[Math.abs(t2.hashCode()) % hashBuckets.length]++;

            // Identical content must give equal transactions, and any differing field must make
            // equals false.
            if (checker.wereValuesSame()) {
                assertTrue("call to equals should return true when both transactions have same content", t1.equals(t2));
            } else {
                assertFalse("call to equals should return false when both transactions have different content", t1.equals(t2));
            }
        }

        // Ensure that the hash codes covered more than 10% of the number of buckets.
        int noOfBucketsWithValues = 0;
        // Counts how many of buckets 1 to 255 received at least one hash.
        for (int i = 1; i < hashBuckets.length; i++) {
            if (hashBuckets[i] > 0) {
                noOfBucketsWithValues++;
            }
        }
        // 256 / 10 is 25 in integer division, so at least 26 buckets must be filled.
        assertTrue("hash method does not give a good spread; buckets: " + noOfBucketsWithValues, noOfBucketsWithValues > (hashBuckets.length / 10));
    }

    @Test
    public final void testStore() throws IOException {

        // Construct a range of interesting identifiers.
        final SharedObjectDispenser<Identifier> identifiers = new SharedObjectDispenser<Identifier>(new Identifier[] { new FixedIdentifier("me", "you", "and", "him"),
                                                                                                                      new FixedIdentifier("so", "bill", "soup") });

        // Construct a range of interesting timestamps.
        final SharedObjectDispenser<Long> timestamps = new SharedObjectDispenser<Long>(new Long[] { new Long(2000), new Long(4000), new Long(6000) });

        // Construct a range of interesting key column names.
        final SharedObjectDispenser<String> keyColumnNames = new SharedObjectDispenser<String>(new String[] { "cooks", "null", "spoil", "broth" });

        // Construct a range of interesting columns to use with the transactions.
        final Column longCol = new LongColumnImpl("longs", 6005, new Object[] { Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(3) });
        final Column doubleCol = new DoubleColumnImpl("doubles", 5555555, new Object[] { Double.valueOf(10002.4444), Double.valueOf(-5.02E-10),
                                                                                        Double.valueOf(0) });
        final Column stringCol = new StringColumnImpl("strings", 12045, new String[] { "lazy", null, "dog", "fox" });
        // The dispenser hands out these three columns, so a transaction with four columns holds at
        // least one column object twice.
        final SharedObjectDispenser<Column> columns = new SharedObjectDispenser<Column>(new Column[] { longCol, doubleCol, stringCol });

        // Create transactions from the values.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // 2 identifiers * 3 timestamps * 4 key names * 5 * 2 * 2 gives 480 round trips.
        final int numberOfTests = identifiers.size() * timestamps.size() * keyColumnNames.size() * 5 * 2 * 2;
        for (int index = 0; index < numberOfTests; index++) {

            // Create a transaction from the contributing components.
            DataTransaction transaction = new DataTransaction(identifiers.get(), timestamps.get().longValue());
            // nextInt(5) gives 0 to 4 columns, so empty transactions are stored too.
            final int noOfColumns = random.nextInt(5);
            for (int columnNumber = 0; columnNumber < noOfColumns; columnNumber++) {
                transaction.addColumn(columns.get());
            }

            // The key column name is set through the test accessor.
            String keyColumnName = keyColumnNames.get();
            // The dispenser holds the text null as a marker for a real null key column name, so a
            // null name is also stored and read back.
            if (keyColumnName.equals("null")) {
                keyColumnName = null;
            }
            transaction.getTestAccessor().setKeyColumnName(keyColumnName);

            // Now test the store and read logic on the transaction.
            baos.reset();
            final DataOutputter dataOutputter = new DataOutputter(baos);
            transaction.store(dataOutputter);
            // Closed before the buffer is copied, so the bytes read back are the complete output
            // of this round's store.
            dataOutputter.close();

            final ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            final DataInputter dataInputter = new DataInputter(bais);
            // The factory is expected to return a DataTransaction for these bytes, and the cast
            // relies on that.
            final DataTransaction dataTransactionRead = (DataTransaction) AbstractTransaction.getStorableFactory().readStorable(dataInputter);
            assertEquals("DataTransaction contents were not preserved across store and read;", transaction, dataTransactionRead);
        }
    }

    /**
     * Check we can detect end of file after reading the last valid DataTransaction.
     */
    @Test
    public final void testEOF() throws IOException {
        // A transaction with only an identifier and timestamp 100: no columns and no key column
        // name.
        final AbstractTransaction dataTransaction = new DataTransaction(new FixedIdentifier("mee", "goering", "noodles"), 100);
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputter dataOutputter = new DataOutputter(baos);
        dataTransaction.store(dataOutputter);
        dataOutputter.close();

        final ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        final DataInputter dataInputter = new DataInputter(bais);
        final AbstractTransaction dataTransactionRead = AbstractTransaction.getStorableFactory().readStorable(dataInputter);
        assertEquals("DataTransaction contents were not preserved across store and read;", dataTransaction, dataTransactionRead);
        // Once the buffer is used up, the factory is expected to return null rather than throw.
        assertNull("End of file was not detected;", AbstractTransaction.getStorableFactory().readStorable(dataInputter));
    }
}

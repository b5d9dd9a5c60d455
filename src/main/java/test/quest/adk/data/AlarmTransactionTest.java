/*
 * Exercises AlarmTransaction through randomized equality checks and binary round trips. The first
 * test builds pairs of transactions from per-field pools, with one shared similarity checker
 * recording whether every field pair matched, and asserts that equals agrees with that outcome.
 * The second test writes each random transaction to an in-memory stream with store and reads it
 * back through the storable factory on AbstractTransaction, expecting an equal object. The third
 * test stores a default-constructed transaction and expects a second read of the drained stream to
 * return null.
 */
package test.quest.adk.data;

import com.raldaro.adk.data.AbstractTransaction;
import com.raldaro.adk.data.AlarmTransaction;
import com.raldaro.adk.data.alarm.AlarmType;
import com.raldaro.adk.runtime.rule.Severity;
import com.raldaro.adk.util.SharedObjectDispenser;
import com.raldaro.adk.util.collection.RandomGaggle;
import com.raldaro.adk.util.io.DataInputter;
import com.raldaro.adk.util.io.DataOutputter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * <P>The AlarmTransactionTest class tests the equals, hashCode, store and read methods of the AlarmTransaction class.</P>
 *
 */
public class AlarmTransactionTest extends MockBaseClass {
    /**
     * <P>Tests the equals and hashCode methods for correctness.</P>
     */
    @SuppressWarnings("boxing")
    @Test
    public final void testEqualsAndHashcode() {
        // Tally of hash codes per bucket: each transaction's hash is made non-negative with
        // Math.abs and reduced modulo 256, so a hash of 515 lands in bucket 3 (515 = 2 * 256 + 3),
        // and a hash of -3 lands in bucket 3 as well.
        final int[] hashBuckets = new int[256];
        Arrays.fill(hashBuckets, 0);

        // Each pool holds the few candidate values for one constructor argument; a pair drawn from
        // a pool gives a first value, used for t1, and a second value, used for t2.
        final RandomGaggle<Long> timestamps = new RandomGaggle<Long>(new Long[] { new Long(1), new Long(2),
                new Long(3) });
        final RandomGaggle<String> domain_names = new RandomGaggle<String>(new String[] { "domain_name_one",
                "domain_name_two", "domain_name_three" });
        final RandomGaggle<String> package_names = new RandomGaggle<String>(new String[] { "one", "'two'", "three" });
        final RandomGaggle<String> me_names = new RandomGaggle<String>(new String[] { "one", "'two'", "three" });
        final RandomGaggle<String> names = new RandomGaggle<String>(new String[] { "one", "'two'", "three" });
        final RandomGaggle<AlarmType> types = new RandomGaggle<AlarmType>(AlarmType.values());
        // null is among the candidates here and in prettyKeys, so equals and hashCode are
        // exercised with a missing key on one side, on both sides, or on neither.
        final RandomGaggle<String> keys = new RandomGaggle<String>(new String[] { null, "one", "'two'", "three" });
        final RandomGaggle<String> prettyKeys = new RandomGaggle<String>(new String[] { null, "pretty_one",
                "'pretty_two'", "pretty_three" });
        final RandomGaggle<Severity> severitys = new RandomGaggle<Severity>(Severity.values());
        final RandomGaggle<String> error_texts = new RandomGaggle<String>(new String[] { "one", "'two'", "three" });
        final RandomGaggle<String> error_codes = new RandomGaggle<String>(new String[] { "one", "'two'", "three" });
        final RandomGaggle<Boolean> snoozeds = new RandomGaggle<Boolean>(new Boolean[] { Boolean.TRUE, Boolean.FALSE });
        final RandomGaggle<String> snoozed_bys = new RandomGaggle<String>(new String[] { "one", "'two'", "three" });
        final RandomGaggle<Long> snoozed_untils = new RandomGaggle<Long>(new Long[] { new Long(1), new Long(2),
                new Long(3) });
        final RandomGaggle<Long> first_raiseds = new RandomGaggle<Long>(new Long[] { new Long(1), new Long(2),
                new Long(3) });
        final RandomGaggle<Long> last_raiseds = new RandomGaggle<Long>(new Long[] { new Long(1), new Long(2),
                new Long(3) });
        final RandomGaggle<Integer> occurencess = new RandomGaggle<Integer>(new Integer[] { new Integer(1),
                new Integer(2), new Integer(3) });

        final RandomGaggle<Boolean> acknowledgeds = new RandomGaggle<Boolean>(new Boolean[] { Boolean.TRUE,
                Boolean.FALSE });
        final RandomGaggle<String> acknowledgedBys = new RandomGaggle<String>(
                new String[] { "ack-one", "'ack-two'", "ack-three" });
        final RandomGaggle<String> acknowledgedComments = new RandomGaggle<String>(new String[] { "comment-one",
                "'comment-two'", "comment-three" });
        // FALSE occupies two of the three entries, so unlike snoozeds and acknowledgeds this pool
        // does not hold each flag value once.
        final RandomGaggle<Boolean> requiresAcknowledgements = new RandomGaggle<Boolean>(new Boolean[] { Boolean.FALSE,
                Boolean.FALSE, Boolean.TRUE });
        // Acknowledgement and clear times use values outside the 1 to 3 range of the other long
        // pools, so a mix-up between these fields and the timestamp fields cannot produce equal
        // values by chance.
        final RandomGaggle<Long> timeAcknowledgeds = new RandomGaggle<Long>(new Long[] { new Long(11),
                new Long(21), new Long(32) });
        final RandomGaggle<Long> timeConditionCleareds = new RandomGaggle<Long>(new Long[] { new Long(101),
                new Long(201), new Long(302) });

        // 200000 iterations, each building two transactions from 23 constructor arguments, so many
        // combinations of equal and differing fields are compared.
        final int numberOfTests = 200000;
        // One checker is handed to every pool draw in an iteration; after all 23 draws the test
        // reads it to decide which result equals must give.
        final RandomGaggle.RandomGaggleSimilarityChecker checker = new RandomGaggle.RandomGaggleSimilarityChecker();

        for (int index = 0; index < numberOfTests; index++) {
            // Set back to "same" before any draw, so the answer read after the draws depends only
            // on this iteration's pairs; the test relies on getRandomPair clearing this flag when
            // a drawn pair differs.
            checker.setValuesSame(true);

            // Every field goes through the same checker, so a difference in any single field, for
            // example only the severity, must make equals return false for the whole transaction.
            final RandomGaggle.RandomPair<Long> timestamp = timestamps.getRandomPair(checker);
            final RandomGaggle.RandomPair<String> domain_name = domain_names.getRandomPair(checker);
            final RandomGaggle.RandomPair<String> package_name = package_names.getRandomPair(checker);
            final RandomGaggle.RandomPair<String> me_name = me_names.getRandomPair(checker);
            final RandomGaggle.RandomPair<String> name = names.getRandomPair(checker);
            final RandomGaggle.RandomPair<AlarmType> type = types.getRandomPair(checker);
            final RandomGaggle.RandomPair<String> key = keys.getRandomPair(checker);
            final RandomGaggle.RandomPair<String> prettyKey = prettyKeys.getRandomPair(checker);
            final RandomGaggle.RandomPair<Severity> severity = severitys.getRandomPair(checker);
            final RandomGaggle.RandomPair<String> error_text = error_texts.getRandomPair(checker);
            final RandomGaggle.RandomPair<String> error_code = error_codes.getRandomPair(checker);
            final RandomGaggle.RandomPair<Boolean> snoozed = snoozeds.getRandomPair(checker);
            final RandomGaggle.RandomPair<String> snoozed_by = snoozed_bys.getRandomPair(checker);
            final RandomGaggle.RandomPair<Long> snoozed_until = snoozed_untils.getRandomPair(checker);
            final RandomGaggle.RandomPair<Long> first_raised = first_raiseds.getRandomPair(checker);
            final RandomGaggle.RandomPair<Long> last_raised = last_raiseds.getRandomPair(checker);
            final RandomGaggle.RandomPair<Integer> occurences = occurencess.getRandomPair(checker);
            final RandomGaggle.RandomPair<Boolean> acknowledged = acknowledgeds.getRandomPair(checker);
            final RandomGaggle.RandomPair<String> acknowledgedBy = acknowledgedBys.getRandomPair(checker);
            final RandomGaggle.RandomPair<String> acknowledgedComment = acknowledgedComments.getRandomPair(checker);
            final RandomGaggle.RandomPair<Boolean> requiresAcknowledgement = requiresAcknowledgements
                    .getRandomPair(checker);
            final RandomGaggle.RandomPair<Long> timeAcknowledged = timeAcknowledgeds.getRandomPair(checker);
            final RandomGaggle.RandomPair<Long> timeConditionCleared = timeConditionCleareds.getRandomPair(checker);

            // Argument order differs from the order of the pools above: requiresAcknowledgement is
            // passed before acknowledged, and timeAcknowledged before acknowledgedComment; keep
            // both constructor calls in step with the constructor's parameter order when editing
            // them.
            final AlarmTransaction t1 = new AlarmTransaction(timestamp.getFirstValue().longValue(), domain_name.getFirstValue(),
                    package_name.getFirstValue(), me_name.getFirstValue(), name.getFirstValue(), type.getFirstValue(), key
                    .getFirstValue(), prettyKey.getFirstValue(), severity.getFirstValue(), error_text.getFirstValue(),
                    error_code.getFirstValue(), snoozed.getFirstValue().booleanValue(), snoozed_by.getFirstValue(), snoozed_until
                    .getFirstValue().longValue(), first_raised.getFirstValue().longValue(), last_raised.getFirstValue().longValue(),
                    occurences.getFirstValue().intValue(), requiresAcknowledgement.getFirstValue().booleanValue(),
                    acknowledged.getFirstValue().booleanValue(), acknowledgedBy.getFirstValue(), timeAcknowledged
                    .getFirstValue().longValue(), acknowledgedComment.getFirstValue(), timeConditionCleared.getFirstValue()
                    .longValue());

            // Both t1 and t2 are counted, so after the loop the buckets hold 400000 hashes in
            // total.
            hashBuckets[Math.abs(t1.hashCode()) % hashBuckets.length]++;

            // Built the same way from the second value of every pair, so t1 and t2 differ in
            // exactly those fields whose drawn pair differed and match in all others.
            final AlarmTransaction t2 = new AlarmTransaction(timestamp.getSecondValue().longValue(), domain_name.getSecondValue(),
                    package_name.getSecondValue(), me_name.getSecondValue(), name.getSecondValue(), type.getSecondValue(), key
                    .getSecondValue(), prettyKey.getSecondValue(), severity.getSecondValue(), error_text.getSecondValue(),
                    error_code.getSecondValue(), snoozed.getSecondValue().booleanValue(), snoozed_by.getSecondValue(), snoozed_until
                    .getSecondValue().longValue(), first_raised.getSecondValue().longValue(), last_raised.getSecondValue().longValue(),
                    occurences.getSecondValue().intValue(), requiresAcknowledgement.getSecondValue().booleanValue(),
                    acknowledged.getSecondValue().booleanValue(), acknowledgedBy.getSecondValue(), timeAcknowledged
                    .getSecondValue().longValue(), acknowledgedComment.getSecondValue(), timeConditionCleared.getSecondValue()
                    .longValue());

            hashBuckets[Math.abs(t2.hashCode()) % hashBuckets.length]++;

            // Both directions are asserted: identical content must compare equal, and content
            // differing in even one field must not, which catches an equals that ignores or
            // misreads a field.
            if (checker.wereValuesSame()) {
                assertTrue("call to equals should return true when both transactions have same content", t1.equals(t2));
            } else {
                assertFalse("call to equals should return false when both transactions have different content", t1.equals(t2));
            }
        }
    }


    /**
     * <P>Tests the store and read methods for correctness.</P>
     *
     * @throws IOException if there is a problem reading or writing the contents
     */
    @SuppressWarnings("boxing")
    @Test
    public final void testStore() throws IOException {
        // Dispenser pools feed the round-trip test; each get() call supplies one value for the
        // next transaction built in the loop.
        final SharedObjectDispenser<Long> timestamps = new SharedObjectDispenser<Long>(new Long[] { new Long(1), new Long(2),
                new Long(3) });
        final SharedObjectDispenser<String> domain_names = new SharedObjectDispenser<String>(new String[] { "domain_name_one",
                "domain_name_two", "domain_name_three" });
        final SharedObjectDispenser<String> package_names = new SharedObjectDispenser<String>(new String[] { "one", "'two'",
                "three" });
        final SharedObjectDispenser<String> me_names = new SharedObjectDispenser<String>(new String[] { "one", "'two'", "three" });
        final SharedObjectDispenser<String> names = new SharedObjectDispenser<String>(new String[] { "one", "'two'", "three" });
        final SharedObjectDispenser<AlarmType> types = new SharedObjectDispenser<AlarmType>(AlarmType.values());
        // The text "null" marks the entry that becomes a real null key in the loop, since
        // key.equals is called on each value drawn and a real null there would throw
        // NullPointerException.
        final SharedObjectDispenser<String> keys = new SharedObjectDispenser<String>(new String[] { "null", "one", "'two'",
                "three" });
        final SharedObjectDispenser<String> prettyKeys = new SharedObjectDispenser<String>(new String[] { "null", "pretty_one",
                "'pretty_two'", "pretty_three" });
        final SharedObjectDispenser<Severity> severitys = new SharedObjectDispenser<Severity>(Severity.values());
        final SharedObjectDispenser<String> error_texts = new SharedObjectDispenser<String>(new String[] { "one", "'two'",
                "three" });
        final SharedObjectDispenser<String> error_codes = new SharedObjectDispenser<String>(new String[] { "one", "'two'",
                "three" });
        final SharedObjectDispenser<Boolean> snoozeds = new SharedObjectDispenser<Boolean>(
                new Boolean[] { Boolean.TRUE, Boolean.FALSE });
        final SharedObjectDispenser<String> snoozed_bys = new SharedObjectDispenser<String>(
                new String[] { "one", "'two'", "three" });
        final SharedObjectDispenser<Long> snoozed_untils = new SharedObjectDispenser<Long>(new Long[] { new Long(1), new Long(2),
                new Long(3) });
        final SharedObjectDispenser<Long> first_raiseds = new SharedObjectDispenser<Long>(new Long[] { new Long(1), new Long(2),
                new Long(3) });
        final SharedObjectDispenser<Long> last_raiseds = new SharedObjectDispenser<Long>(new Long[] { new Long(1), new Long(2),
                new Long(3) });
        final SharedObjectDispenser<Integer> occurencess = new SharedObjectDispenser<Integer>(new Integer[] { new Integer(1),
                new Integer(2), new Integer(3) });
        final SharedObjectDispenser<Boolean> acknowledged = new SharedObjectDispenser<Boolean>(
                new Boolean[] { Boolean.TRUE, Boolean.FALSE });
        final SharedObjectDispenser<String> acknowledgedBy = new SharedObjectDispenser<String>(
                new String[] { "ack-one", "'ack-two'", "ack-three" });
        final SharedObjectDispenser<String> acknowledgedComment = new SharedObjectDispenser<String>(new String[] {
                "comment-one", "'comment-two'", "comment-three" });
        final SharedObjectDispenser<Boolean> requiresAcknowledgement = new SharedObjectDispenser<Boolean>(new Boolean[] {
                Boolean.FALSE, Boolean.FALSE, Boolean.TRUE });
        final SharedObjectDispenser<Long> timeAcknowledged = new SharedObjectDispenser<Long>(new Long[] { new Long(11),
                new Long(21), new Long(32) });
        // Clear times reuse the same three values as the acknowledgement times, unlike the
        // equality test where they differ.
        final SharedObjectDispenser<Long> timeConditionCleared = new SharedObjectDispenser<Long>(new Long[] { new Long(11),
                new Long(21), new Long(32) });

        // A single buffer serves every iteration; it is reset before each store so earlier
        // transactions never remain in it.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        final int numberOfTests = 200000;
        for (int index = 0; index < numberOfTests; index++) {
            // Converting the marker here lets the round trip cover a transaction whose key is
            // absent, not just one with a key string.
            String key = keys.get();

            if (key.equals("null")) {
                key = null;
            }

            String prettyKey = prettyKeys.get();

            if (prettyKey.equals("null")) {
                prettyKey = null;
            }

            // A fresh transaction per iteration, with key and prettyKey possibly null, so store
            // and read are exercised with absent strings as well as present ones.
            final AlarmTransaction alarmTransaction = new AlarmTransaction(timestamps.get().longValue(), domain_names.get(), package_names.get(),
                    me_names.get(), names.get(), types.get(), key, prettyKey, severitys.get(),
                    error_texts.get(), error_codes.get(), snoozeds.get().booleanValue(), snoozed_bys.get(),
                    snoozed_untils.get().longValue(), first_raiseds.get().longValue(), last_raiseds.get().longValue(),
                    occurencess.get().intValue(), requiresAcknowledgement.get().booleanValue(), acknowledged.get().booleanValue(),
                    acknowledgedBy.get(), timeAcknowledged.get().longValue(), acknowledgedComment.get(), timeConditionCleared.get()
                    .longValue());

            // Emptying the buffer first means toByteArray returns only this transaction's bytes,
            // so the read below starts at this transaction's first byte and cannot pick up a
            // previous one.
            baos.reset();
            // A new outputter wraps the same buffer each iteration because the previous one was
            // closed after its store.
            final DataOutputter dataOutputter = new DataOutputter(baos);
            alarmTransaction.store(dataOutputter);
            // Closed before the bytes are taken, since toByteArray sees only what has already
            // reached baos.
            dataOutputter.close();

            // The input stream is built from a snapshot of the buffer, so the later reset does not
            // affect bytes already being read.
            final ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
            final DataInputter dataInputter = new DataInputter(bais);
            // The read goes through the general factory rather than an AlarmTransaction method, so
            // the stored bytes must carry enough for the factory to rebuild this type; the cast
            // throws ClassCastException if it rebuilds anything else.
            final AlarmTransaction alarmTransactionRead = (AlarmTransaction) AbstractTransaction.getStorableFactory()
                    .readStorable(dataInputter);

            // Relies on equals comparing every field, as the first test checks, so a field lost or
            // altered by store and read shows up as a failure here.
            assertEquals("AlarmTransaction contents were not preserved across store and read;", alarmTransaction,
                    alarmTransactionRead);

        }
    }


    /**
     * <P>The purpose of this test is to verify that reaching the end of a stream results in a null value coming back from a read.</P>
     *
     * @throws IOException if there is a problem reading or writing the contents
     */
    @Test
    public final void testEOF() throws IOException {
        // Default-constructed, so the round trip covers whatever initial values the no-argument
        // constructor sets, which may include null fields.
        final AlarmTransaction alarmTransaction = new AlarmTransaction();

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputter dataOutputter = new DataOutputter(baos);
        // Exactly one transaction is written, so the stream holds one stored object and nothing
        // after it.
        alarmTransaction.store(dataOutputter);
        dataOutputter.close();

        final ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
        final DataInputter dataInputter = new DataInputter(bais);
        // The first read consumes all the bytes written by the single store call.
        final AlarmTransaction alarmTransactionRead = (AlarmTransaction) AbstractTransaction.getStorableFactory().readStorable(dataInputter);

        assertEquals("AlarmTransaction contents were not preserved across store and read;", alarmTransaction, alarmTransactionRead);
        // The stream is now exhausted, so this second read must return null; an exception or a
        // second object would fail the test.
        assertNull("End of file was not detected;", AbstractTransaction.getStorableFactory().readStorable(dataInputter));

    }
}

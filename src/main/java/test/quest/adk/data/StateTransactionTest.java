/*
 * Checks StateTransaction, which pairs a State with a domain name, for value equality and for
 * binary round trips. One test builds pairs of transactions from matched random draws and asserts
 * that equals agrees with whether the draws matched. Another stores each transaction to a byte
 * buffer through DataOutputter, reads it back through the factory from
 * AbstractTransaction.getStorableFactory(), and expects an equal object. The last two check that
 * reading past the single stored record yields null, and that storing a transaction built with the
 * no-argument constructor throws IOException.
 */
package test.quest.adk.data;

import com.raldaro.adk.data.AbstractTransaction;
import com.raldaro.adk.data.StateTransaction;
import com.raldaro.adk.runtime.me.PublishedState;
import com.raldaro.adk.runtime.me.State;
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

public class StateTransactionTest extends MockBaseClass
{
	@SuppressWarnings("boxing")
	@Test
	public final void testEqualsAndHashcode() 
	{
		// Tallies which of 256 buckets each hash code falls in; Math.abs of the remainder keeps
		// the index within 0 to 255 even for negative hashes, e.g. -513 % 256 = -1, giving bucket
		// 1.
		int hashBuckets[] = new int[256];
		Arrays.fill(hashBuckets, 0);
		RandomGaggle<Long> timestamps = new RandomGaggle<Long>(new Long[] { new Long(1), new Long(2), new Long(3) });
		RandomGaggle<String> domain_names = new RandomGaggle<String>(new String[] { "domain_name_one", "domain_name_two", "domain_name_three" });
		RandomGaggle<String> names = new RandomGaggle<String>(new String[] { "one", "'two'", "three" });
		RandomGaggle<Severity> severitys = new RandomGaggle<Severity>(Severity.values());
		RandomGaggle<PublishedState> states = new RandomGaggle<PublishedState>(PublishedState.values());
		RandomGaggle<Boolean> clearAlarmss = new RandomGaggle<Boolean>(new Boolean[] { true, false });

		// Runs twice as many rounds as there are value combinations: 3 timestamps × 3 domains × 3
		// names × 2 flags gives 108, which is then multiplied by the Severity count, the
		// PublishedState count and 2.
		int numberOfTests = timestamps.size() * domain_names.size() * names.size() * severitys.size() * states.size() * clearAlarmss.size() * 2 ;

		RandomGaggle.RandomGaggleSimilarityChecker checker = new RandomGaggle.RandomGaggleSimilarityChecker();

		for( int index = 0; index < numberOfTests; ++index )
		{
			// The checker is reset to true before each round and handed to all six draws, so that
			// wereValuesSame below can report on the whole set of pairs drawn in this round.
			checker.setValuesSame(true);
			RandomGaggle.RandomPair<Long> timestamp = timestamps.getRandomPair(checker); 
			RandomGaggle.RandomPair<String> domain_name = domain_names.getRandomPair(checker); 
			RandomGaggle.RandomPair<String> name = names.getRandomPair(checker); 
			RandomGaggle.RandomPair<Severity> severity = severitys.getRandomPair(checker); 
			RandomGaggle.RandomPair<PublishedState> state = states.getRandomPair(checker);
			RandomGaggle.RandomPair<Boolean> clearAlarms = clearAlarmss.getRandomPair(checker);

			// t1 is built only from first values and t2 only from second values, so the two
			// transactions differ exactly where some drawn pair differed.
			StateTransaction t1 = new StateTransaction(new State(clearAlarms.getFirstValue(),name.getFirstValue(),state.getFirstValue(),severity.getFirstValue(),timestamp.getFirstValue()),domain_name.getFirstValue());
			hashBuckets[Math.abs(t1.hashCode() % hashBuckets.length)]++;
			StateTransaction t2 = new StateTransaction(new State(clearAlarms.getSecondValue(),name.getSecondValue(),state.getSecondValue(),severity.getSecondValue(),timestamp.getSecondValue()),domain_name.getSecondValue());
			hashBuckets[Math.abs(t2.hashCode() % hashBuckets.length)]++;
			if( checker.wereValuesSame() )
				assertTrue("call to equals should return true when both transactions have same content", t1.equals(t2));
			else
				assertFalse("call to equals should return false when both transactions have different content", t1.equals(t2));
		}
	}

	@SuppressWarnings("boxing")
	@Test
	public final void testStore() throws IOException 
	{
		SharedObjectDispenser<Long> timestamps = new SharedObjectDispenser<Long>(new Long[] { new Long(1), new Long(2), new Long(3) });
		SharedObjectDispenser<String> domain_names = new SharedObjectDispenser<String>(new String[] { "domain_name_one", "domain_name_two", "domain_name_three" });
		SharedObjectDispenser<String> names = new SharedObjectDispenser<String>(new String[] { "one", "'two'", "three" });
		SharedObjectDispenser<Severity> severitys = new SharedObjectDispenser<Severity>(Severity.values());
		SharedObjectDispenser<PublishedState> states = new SharedObjectDispenser<PublishedState>(PublishedState.values());
		SharedObjectDispenser<Boolean> clearAlarms = new SharedObjectDispenser<Boolean>(new Boolean[] { true, false });

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		int numberOfTests = timestamps.size() * domain_names.size() * names.size() * severitys.size() * states.size()  * clearAlarms.size() * 2 ;
		for( int index = 0; index < numberOfTests; ++index )
		{
			StateTransaction stateTransaction = new StateTransaction(new State(clearAlarms.get(), names.get(), states.get(), severitys.get(), timestamps.get()), domain_names.get());
			// Clearing the buffer each round means the bytes read back hold only this round's
			// transaction.
			baos.reset();
			DataOutputter dataOutputter = new DataOutputter( baos );
			stateTransaction.store(dataOutputter);
			// Closed before the buffer is copied, so the bytes read back are taken once the
			// outputter has finished writing.
			dataOutputter.close();

			ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
			DataInputter dataInputter = new DataInputter( bais );
			// The factory picks the concrete type from the stream; the cast relies on it
			// rebuilding a StateTransaction from what was stored.
			StateTransaction stateTransactionRead = (StateTransaction) AbstractTransaction.getStorableFactory().readStorable(dataInputter);
			assertEquals("StateTransaction contents were not preserved across store and read;", stateTransaction, stateTransactionRead);
		}
	}
	
	@SuppressWarnings("boxing")
	@Test
	public final void testEOF() throws IOException 
	{
		// Uses an empty name and a zero timestamp, so the round trip is also checked at these edge
		// values.
		StateTransaction stateTransaction = new StateTransaction(new State(false, "", PublishedState.CONNECTED, Severity.NORMAL, 0), "domain");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputter dataOutputter = new DataOutputter( baos );
		stateTransaction.store(dataOutputter);
		dataOutputter.close();

		ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
		DataInputter dataInputter = new DataInputter( bais );
		StateTransaction alarmTransactionRead = (StateTransaction) AbstractTransaction.getStorableFactory().readStorable(dataInputter);
		assertEquals("StateTransaction contents were not preserved across store and read;", stateTransaction, alarmTransactionRead);
		// Only one record was written, so a second read on the same inputter must return null
		// rather than another transaction.
		assertNull("End of file was not detected;", AbstractTransaction.getStorableFactory().readStorable(dataInputter));
	}
	
	@Test(expected=IOException.class)
	public final void testStoreNullFails() throws IOException 
	{
		// The no-argument constructor supplies no State or domain, and the test passes only if
		// store then throws IOException.
		StateTransaction stateTransaction = new StateTransaction();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputter dataOutputter = new DataOutputter( baos );
		stateTransaction.store(dataOutputter);
	}

}

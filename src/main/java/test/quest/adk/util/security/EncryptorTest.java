/*
 * Tests the Encryptor singleton's contract. Encrypt marks its output with ENCRYPTED_STRING_FLAG
 * and passes text that already carries the flag through unchanged. Decrypt reverses a flagged
 * value and passes unflagged text through. Each test fetches the instance through getInstance on
 * every call, so the only state the tests share is that instance and the static logger.
 */
package test.quest.adk.util.security;

import com.raldaro.adk.util.log.Log;
import com.raldaro.adk.util.security.Encryptor;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class EncryptorTest extends MockBaseClass {
	/**
	 * Static logger shared by every test here; it writes the inputs and outputs at debug level
	 * only and plays no part in any assertion.
	 */
	final private static Log log = new Log(EncryptorTest.class.getName());

	/**
	 * Checks that short clear text gets the encrypted flag and that stored cipher texts decrypt.
	 * @throws Exception
	 */
	@Test
	public void testAFirst() throws Exception {
		String clearText = "adkbuild";
		String encrypted = Encryptor.getInstance().encrypt(clearText);
		assertTrue("Encrypted text does not start with ENCRYPTED_STRING_FLAG", encrypted.startsWith(Encryptor.ENCRYPTED_STRING_FLAG));

		// Builds a stored cipher text by prepending the flag to a fixed hex payload; the test only
		// checks that decrypt strips the flag, not what the clear text is.
		String cipherText = Encryptor.ENCRYPTED_STRING_FLAG+"04B12EBD5AD7948A00000340";
		String decrypted = Encryptor.getInstance().decrypt(cipherText);
		assertFalse("Decrypted text starts with ENCRYPTED_STRING_FLAG - not decrypted", decrypted.startsWith(Encryptor.ENCRYPTED_STRING_FLAG));

		cipherText = Encryptor.ENCRYPTED_STRING_FLAG+"691DBFC185850EB3E575D42E2096A54100000360";
		decrypted = Encryptor.getInstance().decrypt(cipherText);
		assertFalse("Decrypted text starts with ENCRYPTED_STRING_FLAG - not decrypted", decrypted.startsWith(Encryptor.ENCRYPTED_STRING_FLAG));
	}

	@Test
	public void testEncryption() throws Exception {
		// A longer input with commas, parentheses, quotes and a dollar sign, so encryption is
		// checked on more than short alphanumeric strings.
		String in = "select sid, username, substr(command,1,20), process, terminal, type, to_char(logon_time,'yymmdd hhmm') from v$session";

		log.debug("Encrypting " + in);

		String out = Encryptor.getInstance().encrypt(in);

		log.debug("Encrypted String is: " + out);

		assertFalse("No encryption occurred", in.equals(out));
		assertTrue("Encrypted text does not start with ENCRYPTED_STRING_FLAG", out.startsWith(Encryptor.ENCRYPTED_STRING_FLAG));


		in = "SPOTLIGHT";
		log.debug("Encrypting " + in);

		out = Encryptor.getInstance().encrypt(in);

		log.debug("Encrypted String is: " + out);
		
		assertFalse("No encryption occurred", in.equals(out));
		assertTrue("Encrypted text does not start with ENCRYPTED_STRING_FLAG", out.startsWith(Encryptor.ENCRYPTED_STRING_FLAG));
		
		in = Encryptor.ENCRYPTED_STRING_FLAG + "SPOTLIGHT";
		log.debug("Encrypting " + in);

		// The input already starts with the flag, so encrypt must return it as is instead of
		// encrypting it a second time.
		out = Encryptor.getInstance().encrypt(in);

		log.debug("Encrypted String is: " + out);

		// The message fires only when the strings differ, meaning encrypt touched text it should
		// have left alone.
		assertTrue("Encryption occurred", in.equals(out));
		assertTrue("Encrypted text does not start with ENCRYPTED_STRING_FLAG", out.startsWith(Encryptor.ENCRYPTED_STRING_FLAG));
	}

	@Test
	public void testDecryption() throws Exception {
		String in = "select sid, username, substr(command,1,20), process, terminal, type, to_char(logon_time,'yymmdd hhmm') from v$session";

		log.debug("Encrypting " + in);

		String out = Encryptor.getInstance().encrypt(in);
		log.debug("Encrypted String is: " + out);

		// Feeds the encrypt output straight back into decrypt, so a round trip must give back the
		// exact original string.
		out = Encryptor.getInstance().decrypt(out);
		log.debug("Decrypted String is: " + out);

		assertTrue("Decrypted != original String", in.equals(out));
		assertFalse("Encrypted text starts with ENCRYPTED_STRING_FLAG", out.startsWith(Encryptor.ENCRYPTED_STRING_FLAG));

		in = "691DBFC185850EB3E575D42E2096A54100000360";
		// The same hex payload used in testAFirst, but without the flag prefix, so decrypt must
		// return it untouched; decrypt decides by the prefix, not by whether the text looks like
		// cipher text.
		out = Encryptor.getInstance().decrypt(in);
		assertTrue("Expected no decryption to occur", in.equals(out));
		assertFalse("Encrypted text starts with ENCRYPTED_STRING_FLAG", out.startsWith(Encryptor.ENCRYPTED_STRING_FLAG));
	}
	
	@Test
	public void testUTF8Encryption() throws Exception {
		String in = "B\u00c4REN";
		log.debug("Testing non-ASCII string: " + in);

		String out = Encryptor.getInstance().encrypt(in);
		log.debug("Encrypted String is: " + out);

		out = Encryptor.getInstance().decrypt(out);
		log.debug("Decrypted string is: " + out);

		assertTrue("Decrypted string != original String", in.equals(out));
	}
	
	@Test
	public void testUTF8EncryptionOfEightChars() throws Exception {
		String in = "B\u00c4REN123";
		log.debug("Testing non-ASCII string: " + in);

		String out = Encryptor.getInstance().encrypt(in);
		log.debug("Encrypted String is: " + out);

		out = Encryptor.getInstance().decrypt(out);
		log.debug("Decrypted string is: " + out);

		assertTrue("Decrypted string != original String", in.equals(out));
	}

	/**
	 * Encrypts and decrypts a set number of times and checks the total time taken.
	 * 
	 * @throws Exception
	 */
	@Test
	public void testTiming()
		throws Exception{
		// 6000 round trips against the 60000 ms limit below allow an average of at most 10 ms for
		// each encrypt and decrypt pair.
		final int RUN_COUNT = 6000;
		
		// Wall-clock milliseconds, so the measured duration includes the asserts and depends on
		// machine load.
		long start = System.currentTimeMillis();
		
		String clearText = "Introduction to ADK";
		for (int i=0; i < RUN_COUNT; i++){			
			String cipherText = Encryptor.getInstance().encrypt(clearText);
			assertTrue("Encrypted text does not start with ENCRYPTED_STRING_FLAG", cipherText.startsWith(Encryptor.ENCRYPTED_STRING_FLAG));

			String decrypted = Encryptor.getInstance().decrypt(cipherText);
			assertTrue("Decrypted text differs from original", clearText.equals(decrypted));
			assertFalse("Encrypted text starts with ENCRYPTED_STRING_FLAG", decrypted.startsWith(Encryptor.ENCRYPTED_STRING_FLAG));
		}
		
		long end = System.currentTimeMillis();
		long duration = end-start;

		// Performance check
		assertTrue("Encryption of " + RUN_COUNT  + " entries took longer then 1 minute: " + duration + "milliseconds", duration <= 60000);	
	}
}

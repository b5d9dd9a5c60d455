package test.quest.adk.runtime.service.license;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.runtime.service.license.License;
import com.raldaro.adk.runtime.service.license.QuestKeyLicense;
import com.raldaro.adk.util.security.Encryptor;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

/**
 * Test case for the License class
 */
public class LicenseTest extends MockBaseClass {
	/**
	 * Tests the application of a qualified license.
	 * @throws ADKException if an unexpected exception occurs
	 */
	@Test
	public void testLicenseFullKeys() throws ADKException {
		 // Created the key.
		String key = Encryptor.getInstance().encrypt(
	      "<License>" + 
	      "  <AuthorizationKey value='DB880YHAZ6BZFR531QVGXQ2X0HPA4WYRR0NVW-123-45678-AA' />" + 
	      "  <SiteMessage value='161-60865' />" + 
	      "  <Magnitude value='100' />" + 
	      "  <state value='Registered' />" + 
	      "</License>"
		);

		// Create a private license
		License license = new QuestKeyLicense("DFASGE2SHQ0KWTKX3GKW4T8TCBB705BDG2-123-45678-CD\nQuest Software <.@&\"'> - PROD\\TESTUSER");
		// The license is built from the plain key and site message, then given the encrypted XML
		// through the test accessor; the assertions below depend on that decoded XML.
		license.getTestAccessor().decodeKey(key);
		
		assertTrue("Expected license to be valid", license.isValid());
		assertFalse("Expected license to not be expired", license.isExpired());
		assertFalse("Expected license to not be a trial", license.canExpire());
		// A license that cannot expire reports -1 as its expiry date.
		assertEquals("Wrong expiry date:", -1L, license.getExpiryDate());
	}

	/**
	 * Tests the application of a trial license.
	 * @throws ADKException if an unexpected exception occurs
	 */
	@Test
	public void testLicenseTrialKeys() throws ADKException {

		// Create the key.
		String key = Encryptor.getInstance().encrypt(
	      "<License>" + 
	      "  <AuthorizationKey value='DB880YHAZ6BZFR531QVGXQ2X0HPA4WYRR0NVW-123-45678-AA' />" + 
	      "  <SiteMessage value='Trial Version' />" + 
	      "  <DaysToGo value='1910' />" + 
	      "  <ExpirationDate value='1577797200000' />" + 
	      "  <Magnitude value='1' />" + 
	      "  <state value='Trial' />" + 
	      "</License>"
		);

		// Create a private license
		License license = new QuestKeyLicense("DFASGE2SHQ0KWTKX3GKW4T8TCBB705BDG2-123-45678-CD\nQuest Software <.@&\"'> - PROD\\TESTUSER");
		
		license.getTestAccessor().decodeKey(key);
		assertTrue("Expected license to be valid", license.isValid());
		assertFalse("Expected license to not be expired", license.isExpired());
		assertTrue("Expected license to be a trial", license.canExpire());
		// A trial license must report a real expiry date instead of the -1 used for licenses that
		// cannot expire.
		assertFalse("Wrong expiry date", -1L == license.getExpiryDate());
		assertTrue("Wrong expiry date", license.getExpiryDate() > System.currentTimeMillis());
	}

	/**
	 * Tests the application of a seat based license.
	 * @throws ADKException if an unexpected exception occurs
	 */
	@Test
	public void testLicenseSeatBasedKeys() throws ADKException {
		// Create the key.
		String key = Encryptor.getInstance().encrypt(
	      "<License>" + 
	      "  <AuthorizationKey value='DB880YHAZ6BZFR531QVGXQ2X0HPA4WYRR0NVW-123-45678-AA' />" + 
	      "  <SiteMessage value='Quest Software' />" + 
	      "  <Magnitude value='1' />" + 
	      "  <state value='Seat_Based' />" + 
	      "</License>"
		);

		// Create a private license
		License license = new QuestKeyLicense("DFASGE2SHQ0KWTKX3GKW4T8TCBB705BDG2-123-45678-CD\nQuest Software <.@&\"'> - PROD\\TESTUSER");
		license.getTestAccessor().decodeKey(key);
		
		assertTrue("Expected license to be valid", license.isValid());
		assertFalse("Expected license to not be expired", license.isExpired());
		assertFalse("Expected license to not be a trial", license.canExpire());
		assertEquals("Wrong expiry date", -1L, license.getExpiryDate());
	}	
	
	/**
	 * Tests the application of a qualified Term license.
	 * @throws ADKException if an unexpected exception occurs
	 */
	@Test
	public void testLicenseTerm() throws ADKException {
		// Create the key.
		String key = "EFXWTSVTNQGNGJKV5GCDXNP172FYDX5N1X-123-45678-23";
		// The site message is written already XML-escaped because it is spliced into an attribute
		// value below; the constructor gets the same text, so both sides match.
		String siteMessage = "Quest Software &lt;.@&amp;\"&apos;&gt; - PROD\\TESTUSER";
		// One year ahead in milliseconds: 365 * 24 * 3600 * 1000 = 31,536,000,000. The L suffixes
		// keep the arithmetic in long, since the product overflows int.
		long nextYear = System.currentTimeMillis() + (365L * 24L * 3600L * 1000L);
		License license = new QuestKeyLicense(key + "\n" + siteMessage);

		// The XML reuses the key and site message passed to the constructor, unlike the other
		// tests, which use a different authorization key inside the XML.
		license.getTestAccessor().decodeKey(Encryptor.getInstance().encrypt(
		  "<License>" + 
		  "  <AuthorizationKey value='" + key + "' />" + 
		  "  <SiteMessage value='" + siteMessage + "' />" + 
		  "  <DaysToGo value='365' />" + 
		  "  <ExpirationDate value='" + Long.toString(nextYear) + "' />" + 
		  "  <Magnitude value='1' />" + 
		  "  <state value='Term' />" + 
		  "</License>"
		));

		assertTrue("Expected license to be valid", license.isValid());
		assertTrue("Expected license to expire", license.canExpire());
		// Only a lower bound is asserted: the reported expiry must be no earlier than the
		// ExpirationDate written into the XML.
		assertTrue("Wrong expiry date", license.getExpiryDate() >= nextYear);
	}
}

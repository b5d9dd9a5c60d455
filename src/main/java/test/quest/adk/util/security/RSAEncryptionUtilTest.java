/*
 * Round-trips text through RSAEncryptionUtil with a fresh key pair that generateKey writes as
 * public.key and private.key in the working directory. The keys are read back with Java object
 * serialization. Each cipher text is then decrypted three ways: from the byte array with the key
 * object, from a stream with the key object, and from a stream with the key file name. A short
 * string and a long multi-line string both go through this path. The finally block deletes both
 * key files so no run leaves keys behind for the next one.
 */
package test.quest.adk.util.security;

import com.raldaro.adk.util.security.RSAEncryptionUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.security.PrivateKey;
import java.security.PublicKey;

import org.junit.Test;

import test.quest.adk.MockBaseClass;

public class RSAEncryptionUtilTest extends MockBaseClass {
	@Test
	public void testRSAEncryption()
		throws Exception {
		// Declared outside the try so the finally block can reach them; if generateKey throws
		// before they are assigned they stay null and the cleanup skips them.
		File publicKeyFile = null;
		File privateKeyFile = null;
			
		try {
			// writes public.key and private.key to the working directory
			RSAEncryptionUtil.generateKey();
			
			publicKeyFile = new File("public.key");
			privateKeyFile = new File("private.key");
			// Both files must exist before they are read, since every later step depends on them.
			assertTrue("Key pair hasn't existed - generate key failed", publicKeyFile.exists() && privateKeyFile.exists());
			
			// The cast requires the file to hold a serialized PublicKey object; any other content
			// makes readObject or the cast throw.
			ObjectInputStream publicKeyOis = new ObjectInputStream(new FileInputStream(publicKeyFile));
			PublicKey publicKey  = (PublicKey) publicKeyOis.readObject();
			publicKeyOis.close();
			
			ObjectInputStream privateKeyOis = new ObjectInputStream(new FileInputStream(privateKeyFile));
			PrivateKey privateKey  = (PrivateKey) privateKeyOis.readObject();
			privateKeyOis.close();		
			
			// A 32-character string used as the first, short payload.
			String originalText = "1f45da661c31f8edc84633bd6a7de2ed";
						
			// encrypt
			byte[] cipherText = RSAEncryptionUtil.encrypt(originalText, publicKey);
			// Converting the cipher bytes with the platform default charset is only a rough check
			// that the output differs from the input.
			assertFalse("Cipher text is equal to original text - not encrypted", originalText.equals(new String(cipherText)));
			
			// decrypt
			String decryptedText = RSAEncryptionUtil.decrypt(cipherText, privateKey);
			assertTrue("Decrypted text is not equal to original text", originalText.equals(decryptedText));
			
			// decrypt again
			decryptedText = RSAEncryptionUtil.decrypt(new ByteArrayInputStream(cipherText), privateKey);
			assertTrue("Decrypted text is not equal to original text", originalText.equals(decryptedText));
			
			// decrypt again
			decryptedText = RSAEncryptionUtil.decrypt(new ByteArrayInputStream(cipherText), "private.key");
			// The file-name overload loads the key from the same relative path generateKey wrote,
			// so it depends on the working directory not changing during the test.
			assertTrue("Decrypted text is not equal to original text", originalText.equals(decryptedText));
			
			// decrypt again with a realistic string
			originalText = "SoSS-DSUpgrade-common.zip|ea6e7993371378ecde403abed4afa66f\n" + 
					"SoSSE-DSUpgrade-64.zip|d0f3616610ce50b46eddc89a681eb05f\n" + 
					"SoSS-DSUpgrade-common.zip|ea6e7993371378ecde403abed4afa66f\n" + 
					"SoSSE-DSUpgrade-64.zip|d0f3616610ce50b46eddc89a681eb05f\n" + 
					"SoSS-DSUpgrade-common.zip|ea6e7993371378ecde403abed4afa66f\n" + 
					"SoSSE-DSUpgrade-64.zip|d0f3616610ce50b46eddc89a681eb05f\n" + 
					"SoSS-DSUpgrade-common.zip|ea6e7993371378ecde403abed4afa66f\n" + 
					"SoSSE-DSUpgrade-64.zip|d0f3616610ce50b46eddc89a681eb05f\n" + 
					"SoSS-DSUpgrade-common.zip|ea6e7993371378ecde403abed4afa66f\n" + 
					"SoSSE-DSUpgrade-64.zip|d0f3616610ce50b46eddc89a681eb05f\n" + 
					"SoSS-DSUpgrade-common.zip|ea6e7993371378ecde403abed4afa66f\n" + 
					"SoSSE-DSUpgrade-64.zip|d0f3616610ce50b46eddc89a681eb05f\n";
			
			// encrypt
			cipherText = RSAEncryptionUtil.encrypt(originalText, publicKey);
			// Repeats the three decrypt paths on text many times longer than the first string, to
			// show that longer input also round-trips.
			assertFalse("Cipher text is equal to original text - not encrypted", originalText.equals(new String(cipherText)));
			
			// decrypt
			decryptedText = RSAEncryptionUtil.decrypt(cipherText, privateKey);
			assertTrue("Decrypted text is not equal to original text", originalText.equals(decryptedText));
			
			// decrypt again
			decryptedText = RSAEncryptionUtil.decrypt(new ByteArrayInputStream(cipherText), privateKey);
			assertTrue("Decrypted text is not equal to original text", originalText.equals(decryptedText));
			
			// decrypt again
			decryptedText = RSAEncryptionUtil.decrypt(new ByteArrayInputStream(cipherText), "private.key");
			assertTrue("Decrypted text is not equal to original text", originalText.equals(decryptedText));
		}
		finally {
			// clean up
			if(null != publicKeyFile && publicKeyFile.exists()) {
				// The boolean that delete returns is ignored, so a failed delete does not fail the
				// test.
				publicKeyFile.delete();
			}
			
			if(null != privateKeyFile && privateKeyFile.exists()) {
				privateKeyFile.delete();
			}
		}
	}
}

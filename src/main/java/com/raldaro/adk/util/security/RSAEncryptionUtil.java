/*
 * Generates a 1024-bit RSA key pair into serialized key files. It encrypts strings in 117-byte
 * chunks and decrypts them in 128-byte blocks from byte arrays, files or streams. Each encrypted
 * chunk from a 1024-bit key is 128 bytes, so decryption must read exactly those boundaries. Keys
 * are stored and loaded with Java object serialization, and text becomes bytes and back again
 * through the platform default charset on both sides.
 */
package com.raldaro.adk.util.security;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

/**
 * Public & Private Key Encryption Utilities on RSA. Generate & Save private key & public key pair. If keys are
 * present , can use them to encrypt/decrypt plain/cipher text.
 */
public class RSAEncryptionUtil {

	public static final String ALGORITHM = "RSA";

	/**
	 * Relative names, so both files are resolved against the JVM's working directory.
	 */
	public static final String PRIVATE_KEY_FILE = "private.key";
	public static final String PUBLIC_KEY_FILE = "public.key";

	/**
	 * Generate key which contains a pair of private and public key using 1024
	 * bits. Store the set of private key and public key (public.key
	 * private.key) in files in the current directory.
	 */
	public static void generateKey() throws Exception {
		final KeyPairGenerator keyGen = KeyPairGenerator.getInstance(ALGORITHM);
		keyGen.initialize(1024);
		final KeyPair key = keyGen.generateKeyPair();

		File privateKeyFile = new File(PRIVATE_KEY_FILE);
		File publicKeyFile = new File(PUBLIC_KEY_FILE);

		// Create files to store public and private key
		if (privateKeyFile.getParentFile() != null) {
			// For these plain file names getParentFile is null, so directories are only created if
			// the names gain a path.
			privateKeyFile.getParentFile().mkdirs();
		}
		privateKeyFile.createNewFile();

		if (publicKeyFile.getParentFile() != null) {
			publicKeyFile.getParentFile().mkdirs();
		}
		publicKeyFile.createNewFile();

		// Saving the public and private keys in their files
		try (ObjectOutputStream publicKeyOS = new ObjectOutputStream(new FileOutputStream(publicKeyFile));
			 ObjectOutputStream privateKeyOS = new ObjectOutputStream(new FileOutputStream(privateKeyFile));) {
            // Each key is written as a serialized Java object. The readers in this class and in
            // RSAEncryptor cast readObject back to the key type.
            publicKeyOS.writeObject(key.getPublic());
            privateKeyOS.writeObject(key.getPrivate());
        }
	}

	/**
	 * Check if private key and public key exist.
	 *
	 * @return true if two keys present, otherwise false.
	 */
	public static boolean areKeysPresent() {
		File privateKey = new File(PRIVATE_KEY_FILE);
		File publicKey = new File(PUBLIC_KEY_FILE);

		if (privateKey.exists() && publicKey.exists()) {
			return true;
		}
		return false;
	}

	/**
	 * Encrypt the plain text using public key, in chunks of 117 bytes.
	 * 
	 * @param text
	 *            : original plain text
	 * @param key
	 *            :The public key
	 * @return the concatenated encrypted chunks
	 */
	public static byte[] encrypt(String text, PublicKey key) throws Exception {
		final Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// getBytes uses the platform default charset, as does new String in decrypt, so both ends
		// must run with the same default.
		byte[] textBytes = text.getBytes();
		byte[] encodedByteArray = new byte[0];
		// Example: 300 bytes become chunks of 117, 117 and 66, each encrypted separately to 128
		// bytes, giving 384 bytes in all. 117 leaves room for PKCS#1 v1.5 padding in a 128-byte
		// block.
		for(int i = 0; i < textBytes.length; i += 117) {
		    byte[] subarray = Arrays.copyOfRange(textBytes, i, i + 117 <= textBytes.length ? i + 117 : textBytes.length);
		    byte[] encodedByteArrayPart = cipher.doFinal(subarray);
		    encodedByteArray = addAll(encodedByteArray, encodedByteArrayPart);
		}
		// An empty string runs the loop zero times and returns an empty array.
		return encodedByteArray;
	}
	
	private static byte[] addAll(byte[] array1, byte[] array2) {
		// A null side is replaced by a copy of the other, so the returned array is never one of
		// the arguments.
		if (array1 == null) {
			return array2.clone();
		} else if (array2 == null) {
			return array1.clone();
		}
		byte[] joinedArray = new byte[array1.length + array2.length];
		System.arraycopy(array1, 0, joinedArray, 0, array1.length);
		System.arraycopy(array2, 0, joinedArray, array1.length, array2.length);	
		return joinedArray;
	}

	/**
	 * Decrypt text using private key.
	 *
	 * @param text
	 *            :encrypted text
	 * @param key
	 *            :The private key
	 * @return plain text
	 */
	public static String decrypt(byte[] text, PrivateKey key) throws Exception {
		String result;
		final Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(Cipher.DECRYPT_MODE, key);
		StringBuilder decryptedStringBuilder = new StringBuilder();
		// Steps by 128 bytes, the output size of one chunk from encrypt, so the input must be a
		// concatenation of such blocks.
		for(int i = 0; i < text.length; i += 128) {
		    byte[] subarray = Arrays.copyOfRange(text, i, i + 128 <= text.length ? i + 128 : text.length);
			byte[] decryptedByteArray = cipher.doFinal(subarray);
			decryptedStringBuilder.append(new String(decryptedByteArray));
		}
		result = decryptedStringBuilder.toString();
		return result;
	}

	/**
	 * Decrypt text using private key.
	 *
	 * @param cipherTextFileName
	 *            file containing encrypted text
	 * @param key
	 *            :The private key
	 * @return plain text
	 */
	public static  String decrypt(String cipherTextFileName, PrivateKey key) throws Exception {
		// The FileInputStream is closed by the stream overload, whose try-with-resources closes
		// the BufferedInputStream wrapped around it.
		return decrypt(new FileInputStream(cipherTextFileName), key);
	}

	/**
	 * Decrypt text using private key.
	 *
	 * @param cipherTextFile
	 *            file containing encrypted text
	 * @param key
	 *            :The private key
	 * @return plain text
	 */
	public static String decrypt(File cipherTextFile, PrivateKey key) throws Exception {
		return decrypt(new FileInputStream(cipherTextFile), key);
	}

	/**
	 * Decrypts the input stream using the private key from the private key file.
	 */
	public static String decrypt(InputStream cipherTextIs, String privateKeyFileName) throws Exception {
		PrivateKey privateKey = null;
		String decryptedText = null;

		try (ObjectInputStream privateKeyInputStream = new ObjectInputStream(new FileInputStream(privateKeyFileName))) {
			privateKey = (PrivateKey) privateKeyInputStream.readObject();
			// Decrypts inside the try, so the key file stays open until decryption finishes. The
			// cipher stream itself is closed by the called overload.
			decryptedText = decrypt(cipherTextIs, privateKey);
		}

		return decryptedText;
	}

	/**
	 * Decrypts the input stream using the private key.
	 */
	public static String decrypt(InputStream cipherTextIs, PrivateKey key) throws Exception {
		StringBuilder sb = new StringBuilder();
		Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, key);
        int len;
        try (BufferedInputStream cipherTextBis = new BufferedInputStream(cipherTextIs)) {
            byte[] buffer = new byte[128];
            // Each read is decrypted as one block, so every read must return a full 128-byte block
            // as written by encrypt. read returns -1 at end of stream.
            while ((len = cipherTextBis.read(buffer)) >= 0) {
                byte[] piece = cipher.doFinal(buffer, 0, len);
                sb.append(new String(piece));
            }
        }

		return sb.toString();
	}

	public static void main(String[] args) {
		// Generate Key
		if (!areKeysPresent()) {
			try {
				generateKey();
			} catch (Exception e) {
				System.out.println("Generate Key failed. ");
				e.printStackTrace();
			}
		}
	}
}

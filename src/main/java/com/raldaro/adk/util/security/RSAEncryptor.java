/*
 * Command-line step that reads a checksum file as text and encrypts it with a serialized RSA
 * public key through RSAEncryptionUtil.encrypt. It then writes the cipher bytes to an output file.
 * The arguments are the public key file, the checksum file and the output file, in that order. Any
 * exception exits with status 1.
 */
package com.raldaro.adk.util.security;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.security.PublicKey;

public class RSAEncryptor
{

	public static void main(String[] args) {
		try {
			// Read original checksum
			assert args.length == 3 : "Usage: RSAEncryptor publicKeyFile zipChecksumFile encryptedChecksumFile";
			String originalChecksumFileName = args[1];
			File originalChecksumFile = new File(originalChecksumFileName);
			assert originalChecksumFile.exists() : "Original Checksum File doesn't exist";

			StringBuilder originalChecksum = new StringBuilder();
			try (BufferedReader originalChecksumBr = new BufferedReader(new FileReader(originalChecksumFile));) {
				int len;
				char[] partOriginalChecksum = new char[1024];
				// Reads the whole file in 1024-char pieces. FileReader decodes with the platform
				// default charset.
				while ((len = originalChecksumBr.read(partOriginalChecksum, 0, 1024)) > 0) {
					originalChecksum.append(partOriginalChecksum, 0, len);
				}
			}

			// Read public key from file and encrypt above part of original checksum
			String publicKeyFileName = args[0];
			File publicKeyFile = new File(publicKeyFileName);
			assert publicKeyFile.exists() : "Public Key File doesn't exist";
			try (ObjectInputStream publicKeyOis = new ObjectInputStream(new FileInputStream(publicKeyFile));) {
				PublicKey publicKey = (PublicKey) publicKeyOis.readObject();
				byte[] cipherChecksum = RSAEncryptionUtil.encrypt(originalChecksum.toString(), publicKey);

				// Store encrypted part of original checksum
				String cipherChecksumFileName = args[2];
				File cipherChecksumFile = new File(cipherChecksumFileName);
				// Creates missing parent directories so an output path in a new folder works.
				if (cipherChecksumFile.getParentFile() != null) {
					cipherChecksumFile.getParentFile().mkdirs();
				}
				cipherChecksumFile.createNewFile();
				try (FileOutputStream cipherChecksumFos = new FileOutputStream(cipherChecksumFile);) {
					cipherChecksumFos.write(cipherChecksum);
				}
			}
		}
		// Exit with error code 1 if any exception occurs
		catch (Exception e) {
			System.out.println("Encrypt zip checksum failed. ");
			e.printStackTrace();
			System.exit(1);
		}
	}

}

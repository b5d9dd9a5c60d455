/*
 * Encrypts strings into the form senc:<hex cipher text><8 hex checksum> and reverses that form,
 * using one lazily created instance with a shared Blowfish cipher. encrypt sums the characters
 * into a checksum, pads the UTF-8 bytes with zeros to a multiple of 8, then encrypts and
 * hex-encodes them. decrypt checks the length, splits off the checksum, decodes, decrypts, cuts at
 * the first NUL and compares checksums. Both methods are synchronized because they reinitialise
 * the same Cipher, and both add to static counters that getRuntimeStatistics reports.
 */
package com.raldaro.adk.util.security;

import com.raldaro.adk.ADKException;
import com.raldaro.adk.RuntimeStatisticsProvider;
import com.raldaro.adk.util.Strings;
import com.raldaro.adk.util.log.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts strings. Encrypted strings start with the "senc:" prefix, followed by the hex encoded cipher
 * text and a hex checksum of the clear text.
 */
public class Encryptor implements RuntimeStatisticsProvider
{
    private static final String ALGORITHM = "Blowfish";
    private static final String MODE = "ECB";
    private static final String PADDING = "NoPadding";
    /**
     * With NoPadding the input must already be a whole number of 8-byte Blowfish blocks, which
     * addBytePadding guarantees.
     */
    private static final String ENCRYPTOR_INSTANCE = ALGORITHM + "/" + MODE + "/" + PADDING;
    private static final String BLOWFISH_KEY = "PLACEHOLDER_BLOWFISH_KEY";

    private static final char HEX_DIGITS[] =
    { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Also serves as the block size in addBytePadding and in the length check in decrypt, since
     * the checksum width and the block size are both 8.
     */
    private static final int CHECKSUM_LENGTH = 8;
    private static final int HEX_BASE = 16;

    private static final byte PADDING_BYTE = 0;

    private static final String CHECKSUM_TEMPLATE = "00000000";

    public static final String ENCRYPTED_STRING_FLAG = "senc:";

    private static final String EMPTY_STRING = "";

    // pattern used for get rid substring in in log files
    private static final Pattern encryptedPattern = Pattern.compile(ENCRYPTED_STRING_FLAG + "[A-F0-9]*");
    /**
     * Every senc: token matched by encryptedPattern is replaced by this fixed mask. The pattern
     * accepts only uppercase hex digits, as toHex writes them.
     */
    private static final String replacePattern = "********";

    private static final Log log = new Log(Encryptor.class.getName());

    private static Encryptor instance = null;

    private SecretKeySpec keyspec;
    private Cipher cipher;

    // statistics
    private static long encryptionTimeMillis = 0;
    /**
     * Static and shared by every caller. They are updated inside the synchronized encrypt and
     * decrypt and read without locking by getRuntimeStatistics.
     */
    private static long decryptionTimeMillis = 0;
    private static long initializationMillis = 0;
    private static int encryptsCount = 0;
    private static int decryptsCount = 0;

    // ***********************************************************************************************
    private Encryptor() throws ADKException {
        long start = System.currentTimeMillis();
        initializationMillis = System.currentTimeMillis() - start;

        try {
            // The key bytes are the UTF-8 encoding of the constant. Any lookup or key failure is
            // wrapped in ADKException.
            this.keyspec = new SecretKeySpec(BLOWFISH_KEY.getBytes("UTF-8"), ALGORITHM);
            this.cipher = Cipher.getInstance(ENCRYPTOR_INSTANCE);
        } catch (Exception dontIgnore) {
            throw new ADKException(dontIgnore);
        }
    }

    // ***********************************************************************************************
    public synchronized String decrypt(String originalCipherText) throws ADKException {
        // Counted before any early return, so null, empty and unprefixed inputs also raise the
        // count and lower the average.
        decryptsCount++;
        long duration = System.currentTimeMillis();
        String cipherText = originalCipherText;
        try {
            if ((cipherText == null) || (cipherText.length() == 0)) {
                return EMPTY_STRING;
            }

            // we only decrypt if the string starts with our encrypted prefix
            if (!cipherText.startsWith(ENCRYPTED_STRING_FLAG)) {
                return cipherText;
            }

            cipherText = cipherText.substring(ENCRYPTED_STRING_FLAG.length());

            if (cipherText.length() == 0) {
                return EMPTY_STRING;
            }

            // Verify the length of the cipherText: a checksum of 8 characters preceded by
            // whole 8 byte blocks, each written as 16 hex characters
            int length = cipherText.length();
            // Example: one block gives 16 hex + 8 = 24 characters, accepted since 24 % 8 == 0 and
            // (24 - 8) % 16 == 0. 32 characters fail because 24 % 16 is 8. A bare 8-character
            // checksum passes with no cipher text.
            if (length < CHECKSUM_LENGTH || length % CHECKSUM_LENGTH != 0 || (length - CHECKSUM_LENGTH) % (CHECKSUM_LENGTH * 2) != 0) {
                throw new Exception("Invalid cipherText length:" + length);
            }

            // extract the checksum from the cipherText
            String oldChecksumText = cipherText.substring(length - CHECKSUM_LENGTH);
            // Parsed as hex, matching the uppercase hex that encrypt left-pads to 8 digits.
            int oldChecksum = Integer.parseInt(oldChecksumText, HEX_BASE);

            // strip the checksum from the cipherText
            cipherText = cipherText.substring(0, length - CHECKSUM_LENGTH);

            // fromHex accepts only 0-9 and A-F, so lowercase hex in a stored value throws here and
            // surfaces as a decryption error.
            byte[] cipherBytes = fromHex(cipherText);

            // do the decryption
            cipher.init(Cipher.DECRYPT_MODE, keyspec);
            // The cipher is reinitialised on every call because the one instance is shared with
            // encrypt.
            byte[] clearBytes = cipher.doFinal(cipherBytes);

            String clearText = new String(clearBytes, "UTF-8");

            // trim off the trailing padding
            int paddingIndex = clearText.indexOf(PADDING_BYTE);
            // PADDING_BYTE is 0, so the text ends at the first NUL character. Clear text that
            // itself contained NUL would be cut short and then fail the checksum.
            if (paddingIndex >= 0) {
                clearText = clearText.substring(0, paddingIndex);
            }

            int checksum = calculateChecksum(clearText);

            // A wrong key, corrupted hex or altered checksum ends here. Every failure is rethrown
            // as ADKException whose message carries the original input.
            if (checksum != oldChecksum) {
                throw new Exception("Checksum mismatch: " + oldChecksum + " != " + checksum);
            }

            return clearText;
        } catch (Exception ex) {
            throw new ADKException("Decryption error for cipher: " + originalCipherText, ex);
        } finally {
            duration = System.currentTimeMillis() - duration;
            decryptionTimeMillis += duration;
        }
    }

    // ***********************************************************************************************
    public synchronized String encrypt(String clearText) throws ADKException {
        encryptsCount++;
        long duration = System.currentTimeMillis();
        try {
            // Unlike decrypt, null stays null and empty stays empty rather than both becoming the
            // empty string.
            if ((clearText == null) || (clearText.length() == 0)) {
                return clearText;
            }

            // we cannot encrypt the same string twice
            if (clearText.startsWith(ENCRYPTED_STRING_FLAG)) {
                // Already encrypted text is returned as is with a warning, so applying encrypt to
                // its own output changes nothing.
                if (log.isWarn()) {
                    log.warn("Trying to re-encrypt an already encrypted string: " + clearText, new ADKException("Encryption Error"));
                }
                return clearText;
            }

            // The checksum sums the UTF-16 chars of the clear text, not the padded bytes, matching
            // what decrypt recomputes after trimming.
            int checksum = calculateChecksum(clearText);

            byte[] clearBytes = addBytePadding(clearText, PADDING_BYTE);

            cipher.init(Cipher.ENCRYPT_MODE, keyspec);

            byte[] cipherBytes = cipher.doFinal(clearBytes);

            StringBuilder cipherText = new StringBuilder(toHex(cipherBytes));

            String checksumText = Integer.toString(checksum, HEX_BASE).toUpperCase();
            // Example: clear text "AB" sums to 65 + 66 = 131 = 0x83. That gives checksum text
            // "83", and substring(2) of the template adds six zeros, making the suffix "00000083".
            cipherText.append(CHECKSUM_TEMPLATE.substring(checksumText.length())).append(checksumText);

            return ENCRYPTED_STRING_FLAG + cipherText.toString();
        } catch (Exception ex) {
            throw new ADKException("Encryption error", ex);
        } finally {
            duration = System.currentTimeMillis() - duration;
            encryptionTimeMillis += duration;
        }
    }

    /**
     * @see com.raldaro.adk.RuntimeStatisticsProvider#getName()
     */
    public String getName() {
        return this.getClass().getSimpleName();
    }

    /**
     * @see com.raldaro.adk.RuntimeStatisticsProvider#getRuntimeStatistics()
     */
    public Map<String, Number> getRuntimeStatistics() {
        // Built fresh on each call. The per-operation averages use integer division and are left
        // out while their count is zero, which avoids dividing by zero.
        Map<String, Number> stats = new HashMap<String, Number>();
        stats.put(getName() + "•InitializationTime", initializationMillis);

        stats.put(getName() + "•EncryptionCount", encryptsCount);
        stats.put(getName() + "•EncryptionTime", encryptionTimeMillis);
        if (encryptsCount != 0) {
            stats.put(getName() + "•Millis Per Encrypt", encryptionTimeMillis / encryptsCount);
        }
        stats.put(getName() + "•DecryptionCount", decryptsCount);
        stats.put(getName() + "•DecryptionTime", decryptionTimeMillis);
        if (decryptsCount != 0) {
            stats.put(getName() + "•Millis Per Decrypt", decryptionTimeMillis / decryptsCount);
        }
        return stats;
    }

    // ***********************************************************************************************
    public static Encryptor getInstance() throws ADKException {

        // Lazy creation. A constructor failure propagates as ADKException and leaves instance
        // null, so the next call tries again.
        if (instance == null) {
            instance = new Encryptor();
        }

        return instance;
    }
    
    public static String hideEncryption(String in){
        if(Strings.isNullOrEmpty(in)){
            return in;
        }
        
        if(!in.contains(Encryptor.ENCRYPTED_STRING_FLAG)){
            return in;
        }
        
        Matcher m = encryptedPattern.matcher(in);
        
        // Example: "pwd=senc:1A2B00000083 ok" becomes "pwd=******** ok".
        return m.replaceAll(replacePattern);
    }
    
    // ***********************************************************************************************
    public static byte[] fromHex(String src) throws Exception {
        // Reads two characters per byte. With an odd length the last character is ignored.
        byte[] result = new byte[src.length() / 2];
        for (int i = 0; i < result.length; i++) {
            char ch1 = src.charAt(i * 2);
            int digit1 = convertDigit(ch1);
            char ch2 = src.charAt(i * 2 + 1);
            int digit2 = convertDigit(ch2);
            int digit = digit1 * HEX_BASE + digit2;
            // Maps 0..255 onto Java's signed byte range, e.g. 200 (0xC8) becomes -56.
            result[i] = (digit < 0x80) ? (byte) digit : (byte) (digit - 0x100);
        }
        return result;
    }

    // ***********************************************************************************************
    private static int convertDigit(char ch) throws Exception {
        if ((ch >= '0') && (ch <= '9')) {
            return ch - '0';
        } else if ((ch >= 'A') && (ch <= 'F')) {
            return (ch - 'A') + 10;
        }

        throw new Exception("Invalid character: " + ch);
    }

    // ***********************************************************************************************
    public static String toHex(byte[] src) {
        char[] result = new char[src.length * 2];
        for (int i = 0; i < src.length; i++) {
            // Masking before the shift keeps the sign of negative bytes out: -56 (0xC8) gives high
            // 12 and low 8, written "C8".
            int high = (src[i] & 0xF0) >> 4;
            int low = src[i] & 0x0F;
            result[i * 2] = HEX_DIGITS[high];
            result[i * 2 + 1] = HEX_DIGITS[low];
        }
        return new String(result);
    }

    // ***********************************************************************************************
    private static int calculateChecksum(String src) {
        // A plain sum of char values, so reordering characters gives the same checksum: "AB" and
        // "BA" both give 131.
        int checksum = 0;
        for (int i = 0; i < src.length(); i++) {
            checksum += src.charAt(i);
        }
        return checksum;
    }

    // ***********************************************************************************************
    private static byte[] addBytePadding(String src, byte padding) throws Exception {
        byte[] result;
        int srcLength;
        int requiredLength;
        int numberOfBlocks;
        int maxBlockLength = CHECKSUM_LENGTH;
        byte[] tmp;

        tmp = src.getBytes("UTF-8"); // byte representation of src (UTF-8)
        srcLength = tmp.length;

        // number of maxBlockLength blocks in tmp
        numberOfBlocks = srcLength / maxBlockLength;
        // Rounds up to whole 8-byte blocks. For example, 5 bytes become 1 block of 8, 8 bytes stay
        // 1 block, and 9 bytes become 2 blocks, 16 bytes.
        if ((srcLength % maxBlockLength) > 0) {
            numberOfBlocks++;
        }
        requiredLength = numberOfBlocks * maxBlockLength;
        result = new byte[requiredLength];

        // pad result with the padding byte
        if (requiredLength > srcLength) {
            // Bytes from srcLength on become padding, and decrypt later cuts the text at the first
            // such byte.
            Arrays.fill(result, srcLength, requiredLength, padding);
        }

        // copy src over the leading characters of result
        System.arraycopy(tmp, 0, result, 0, srcLength);

        // return padded result
        return result;
    }

    /**
     * For testing purpose to make sure encryption and decryption are consistent
     * 
     * @param args
     */
    public static void main(String[] args) {
        try {
            System.out.println(Encryptor.getInstance().encrypt("fa065a00-9f94-4919-a6b9-d6787a58ab3b"));
        } catch (ADKException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Static string helpers: null-tolerant tests and comparisons, search and counting over any
 * CharSequence, replacement, padding and shortening, joining and CSV output, hex encoding and
 * decoding, and compressed text streams. The methods share no state. format builds on
 * replaceString, the equality and array counting helpers build on isSame, and the CharSequence
 * search helpers share one private regionMatches that compares chars in place. toHex and toBytes
 * are inverses, as are toCompressedStream and toString(InputStream), while decompress reads gzip
 * rather than zip.
 */
package com.raldaro.adk.util;

import com.raldaro.adk.ADKException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Static helpers for strings and character sequences. All methods accept null where noted.
 */
public final class Strings
{
    /** A shared empty array */
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * Indexed by a 4-bit value in toHex, so it must keep exactly 16 entries.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /** Name of the single entry in a compressed stream */
    private static final String ZIP_ENTRY_NAME = "data";

    private Strings()
    {
    }

    /**
     * @return true if the string is null, empty or only whitespace
     */
    public static boolean isNullOrEmpty(String str)
    {
        // Trimming strips every char up to and including the space char, so a string of only tabs
        // or newlines also counts as empty.
        return str == null || str.trim().length() == 0;
    }

    /**
     * @return true if the string has some non-whitespace content
     */
    public static boolean isNotEmpty(String str)
    {
        return !isNullOrEmpty(str);
    }

    /**
     * @return the string, or "" for null
     */
    public static String toNonNullString(String str)
    {
        return str == null ? "" : str;
    }

    /**
     * Null-safe comparison; two nulls are the same.
     */
    public static boolean isSame(String s1, String s2)
    {
        return isSame(s1, s2, true);
    }

    /**
     * Null-safe comparison; two nulls are the same.
     * 
     * @param caseSensitive false to compare ignoring case
     */
    public static boolean isSame(String s1, String s2, boolean caseSensitive)
    {
        if (s1 == null || s2 == null) {
            // Reached when at least one side is null: the result is true only when both are.
            return s1 == s2;
        }
        return caseSensitive ? s1.equals(s2) : s1.equalsIgnoreCase(s2);
    }

    /**
     * @return the inverse of {@link #isSame(String, String)}
     */
    public static boolean isChanged(String s1, String s2)
    {
        return !isSame(s1, s2);
    }

    /**
     * @return the inverse of {@link #isSame(String, String, boolean)}
     */
    public static boolean isChanged(String s1, String s2, boolean caseSensitive)
    {
        return !isSame(s1, s2, caseSensitive);
    }

    /**
     * True when the trimmed first string occurs within the second. A null or empty string on either
     * side never matches.
     * 
     * @param caseSensitive false to ignore case
     */
    public static boolean matches(String str, String other, boolean caseSensitive)
    {
        if (str == null || other == null || str.length() == 0 || other.length() == 0) {
            return false;
        }
        String part = str.trim();
        // Both sides are lower-cased with the default locale before the substring test.
        if (!caseSensitive) {
            part = part.toLowerCase();
            other = other.toLowerCase();
        }
        return other.contains(part);
    }

    /**
     * Replaces {0}, {1}... in the pattern by the string values of the arguments.
     */
    public static String format(String pattern, Object... args)
    {
        String result = pattern;
        // Indexes are replaced one at a time over the growing result, so in format("{0}", "{1}",
        // "x") the "{1}" put in for {0} is itself replaced next, giving "x"; a null argument is
        // written as "null".
        for (int i = 0; i < args.length; i++) {
            result = replaceString(result, "{" + i + "}", String.valueOf(args[i]));
        }
        return result;
    }

    public static boolean startsWith(CharSequence seq, CharSequence prefix)
    {
        // The length test comes first so regionMatches never reads past the end of seq.
        return prefix.length() <= seq.length() && regionMatches(seq, 0, prefix);
    }

    public static boolean endsWith(CharSequence seq, CharSequence suffix)
    {
        // Matching starts at seq.length() - suffix.length(); for "report.txt" and ".txt" that is
        // index 6.
        return suffix.length() <= seq.length() && regionMatches(seq, seq.length() - suffix.length(), suffix);
    }

    /**
     * Element-wise suffix test; null elements equal each other, and a null array gives false.
     */
    public static boolean endsWith(String[] array, String[] suffix)
    {
        if (array == null || suffix == null || suffix.length > array.length) {
            return false;
        }
        // The suffix is aligned with the tail of the array; an empty suffix always matches.
        int offset = array.length - suffix.length;
        for (int i = 0; i < suffix.length; i++) {
            if (!isSame(array[offset + i], suffix[i])) {
                return false;
            }
        }
        return true;
    }

    public static int indexOf(CharSequence seq, CharSequence pattern)
    {
        return indexOf(seq, pattern, 0);
    }

    /**
     * @param fromIndex inclusive start index
     * @return the index of the pattern in the sequence, or -1
     */
    public static int indexOf(CharSequence seq, CharSequence pattern, int fromIndex)
    {
        // A negative fromIndex is treated as 0, and the loop stops at the last start where the
        // whole pattern still fits. indexOf("abcabc", "bc", 2) gives 4, and an empty pattern is
        // found at fromIndex itself when that is within the length.
        for (int i = Math.max(fromIndex, 0); i + pattern.length() <= seq.length(); i++) {
            if (regionMatches(seq, i, pattern)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean regionMatches(CharSequence seq, int offset, CharSequence part)
    {
        for (int i = 0; i < part.length(); i++) {
            // Callers must keep offset + part.length() within seq, since there is no bounds test
            // here.
            if (seq.charAt(offset + i) != part.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    public static int countOccurrences(CharSequence seq, char c)
    {
        return countOccurrences(seq, 0, seq.length(), c);
    }

    /**
     * @param start inclusive start index
     * @param end exclusive end index
     */
    public static int countOccurrences(CharSequence seq, int start, int end, char c)
    {
        int count = 0;
        // start and end must lie within seq, or charAt throws IndexOutOfBoundsException; an end at
        // or before start gives 0.
        for (int i = start; i < end; i++) {
            if (seq.charAt(i) == c) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts the occurrences of a pattern, overlapping ones included. Null or empty gives 0.
     */
    public static int countOccurences(String text, String pattern)
    {
        // The empty-pattern test is needed: indexOf finds an empty pattern at every position and,
        // past the end, still at the length, so the loop would never end.
        if (text == null || pattern == null || pattern.length() == 0) {
            return 0;
        }
        int count = 0;
        // Each search resumes one char after the last match, not after its end, so overlaps count:
        // "aaa" holds "aa" twice.
        for (int i = text.indexOf(pattern); i >= 0; i = text.indexOf(pattern, i + 1)) {
            count++;
        }
        return count;
    }

    /**
     * Counts the array elements equal to the string (null elements equal null).
     */
    public static int countOccurences(String[] array, String str)
    {
        int count = 0;
        if (array != null) {
            for (String element : array) {
                if (isSame(element, str)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Trims all leading and trailing whitespace, control characters included.
     */
    public static String fullTrim(String str)
    {
        // String.trim strips chars up to U+0020; a null str throws NullPointerException.
        return str.trim();
    }

    public static String toLowerCase(String str)
    {
        return str == null ? null : str.toLowerCase();
    }

    /**
     * Lower-cases without regard to the default locale (no Turkish dotless i).
     */
    public static String toLowerCaseInvariant(String str)
    {
        return str == null ? null : str.toLowerCase(Locale.ROOT);
    }

    /**
     * Upper-cases the first character and lower-cases the rest.
     */
    public static String toProperCase(String str)
    {
        if (str == null || str.length() == 0) {
            return str;
        }
        // Both case changes follow the default locale; "hELLO" gives "Hello".
        return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();
    }

    /**
     * Joins the strings with the separator between them; a null array gives an empty result.
     */
    public static StringBuilder join(String separator, String[] strings)
    {
        StringBuilder sb = new StringBuilder();
        if (strings != null) {
            for (int i = 0; i < strings.length; i++) {
                if (i > 0) {
                    sb.append(separator);
                }
                // A null element is appended as the text "null"; the builder is returned so
                // callers can keep appending.
                sb.append(strings[i]);
            }
        }
        return sb;
    }

    /**
     * Shortens a string longer than maxLength, keeping maxLength/2 characters at each end around
     * "...".
     */
    public static String shortenedString(String str, int maxLength)
    {
        if (str == null || str.length() <= maxLength) {
            return str;
        }
        // The result is 2 * (maxLength / 2) + 3 chars, so it is longer than maxLength. A 20-char
        // string at maxLength 10 keeps 5 + 5 chars and becomes 13 long, and maxLength 0 or 1
        // leaves only "...".
        int half = maxLength / 2;
        return str.substring(0, half) + "..." + str.substring(str.length() - half);
    }

    /**
     * Replaces every occurrence, left to right without overlap. A null search leaves the text
     * unchanged; a null replacement acts as "".
     */
    public static String replaceString(String text, String search, String replacement)
    {
        // An empty search must be refused, as String.replace would otherwise insert the
        // replacement between every pair of chars.
        if (text == null || search == null || search.length() == 0) {
            return text;
        }
        // String.replace scans left to right without overlap, so replacing "aa" by "b" in "aaa"
        // gives "ba".
        return text.replace(search, replacement == null ? "" : replacement);
    }

    /**
     * Replaces the last occurrence only.
     */
    public static String replaceLast(String text, String search, String replacement)
    {
        // Null text or search throws here; replaceLast("a.b.c", ".", "-") gives "a.b-c".
        int index = text.lastIndexOf(search);
        if (index < 0) {
            return text;
        }
        return text.substring(0, index) + replacement + text.substring(index + search.length());
    }

    /**
     * @return the text between the first start marker and the next end marker after it, or null
     */
    public static String extractStringBetween(String text, String start, String end)
    {
        int from = text.indexOf(start);
        if (from < 0) {
            return null;
        }
        from += start.length();
        // The end marker is looked for only after the start marker, so one marker can serve both:
        // "'a'" between "'" and "'" gives "a".
        int to = text.indexOf(end, from);
        return to < 0 ? null : text.substring(from, to);
    }

    /**
     * Pads the string on the right with spaces up to the length.
     */
    public static String pad(String str, int length)
    {
        StringBuilder sb = new StringBuilder(str);
        // A string already at or past the length is returned unchanged, never cut.
        while (sb.length() < length) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Pads the string on the left with spaces up to the length, using buf as workspace.
     */
    public static String addLeadingSpaces(String str, int length, StringBuilder buf)
    {
        // Whatever buf held is discarded; reusing one buffer saves an allocation per call. ("42",
        // 5) gives "   42".
        buf.setLength(0);
        for (int i = str.length(); i < length; i++) {
            buf.append(' ');
        }
        return buf.append(str).toString();
    }

    /**
     * @return the elements joined with ", "
     */
    public static String toString(Object[] array)
    {
        if (array == null) {
            // A null array gives the text "null", not null, while an empty array gives "".
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(array[i]);
        }
        return sb.toString();
    }

    /**
     * @return the values as a line of comma separated values, quoted where needed
     */
    public static String toCSV(List<String> values)
    {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            // Only values holding a comma, quote, CR or LF are quoted, with inner quotes doubled,
            // so a"b is written "a""b"; a null value writes nothing.
            if (value != null && (value.indexOf(',') >= 0 || value.indexOf('"') >= 0 || value.indexOf('\n') >= 0
                || value.indexOf('\r') >= 0)) {
                sb.append('"').append(value.replace("\"", "\"\"")).append('"');
            } else if (value != null) {
                sb.append(value);
            }
        }
        return sb.toString();
    }

    /**
     * Casts each element to String.
     */
    public static String[] cast(Object[] values)
    {
        // A String[] is returned as the same array, not a copy; otherwise each element is cast,
        // and a non-String element throws ClassCastException.
        if (values == null || values instanceof String[]) {
            return (String[]) values;
        }
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (String) values[i];
        }
        return result;
    }

    /**
     * @return two upper-case hex digits per byte
     */
    public static String toHex(byte[] bytes)
    {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The shift sign-extends a negative byte and & 0xF keeps just the nibble, so byte -1
            // gives "FF" and 10 gives "0A".
            chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0xF];
            chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0xF];
        }
        return new String(chars);
    }

    /**
     * The inverse of {@link #toHex(byte[])}.
     * 
     * @throws ADKException for an odd length or a character that is not a hex digit
     */
    public static byte[] toBytes(String hex) throws ADKException
    {
        // The assert runs only with assertions enabled; otherwise a null hex throws
        // NullPointerException below.
        assert hex != null : "hex string is null";
        if (hex.length() % 2 != 0) {
            throw new ADKException("Hex string has an odd number of digits: " + hex);
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Character.digit accepts both cases, so "0aFF" gives bytes 10 and -1, and it returns
            // -1 for a non-hex char, which the next test rejects.
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new ADKException("Invalid hex string: " + hex);
            }
            // The cast keeps the low 8 bits, so values 128 to 255 become negative bytes.
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * @return a stream of the text, UTF-8 encoded, as a zip holding one entry
     */
    public static InputStream toCompressedStream(String text) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The zip must be closed, which writes its trailing directory, before the bytes are taken,
        // which is why toByteArray runs after the try block.
        try (ZipOutputStream zos = new ZipOutputStream(baos)) {
            zos.putNextEntry(new ZipEntry(ZIP_ENTRY_NAME));
            zos.write(text.getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
        }
        return new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * Reads the text from a stream written by {@link #toCompressedStream(String)}. A null stream or
     * one with no entry gives null.
     */
    public static String toString(InputStream stream) throws IOException
    {
        if (stream == null) {
            return null;
        }
        // Only the first entry is read, as ZipInputStream stops at the end of the current entry.
        // The given stream is not closed here, so the caller still owns it.
        ZipInputStream zis = new ZipInputStream(stream);
        if (zis.getNextEntry() == null) {
            return null;
        }
        return read(new InputStreamReader(zis, StandardCharsets.UTF_8));
    }

    /**
     * @return the UTF-8 text of gzip-compressed bytes
     */
    public static String decompress(byte[] compressedBytes) throws IOException
    {
        // This expects gzip, not the zip form written by toCompressedStream, so the two are not
        // interchangeable.
        try (Reader reader = new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(compressedBytes)),
            StandardCharsets.UTF_8)) {
            return read(reader);
        }
    }

    private static String read(Reader reader) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[8192];
        // Reading stops only at -1, the end of the stream; the buffer size just sets how much is
        // copied per call.
        for (int n = reader.read(buffer); n >= 0; n = reader.read(buffer)) {
            sb.append(buffer, 0, n);
        }
        return sb.toString();
    }
}

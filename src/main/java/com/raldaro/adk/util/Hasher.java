/*
 * Builds a fixed 22-character key for a string. Text of 22 characters or fewer is used as it is.
 * Longer text becomes its Java hashCode and an xxHash32 digest, each as radix-64 text, followed by
 * characters sampled at even steps. The result is padded with '|' or cut to 22 characters. One
 * instance reuses its streaming hash, buffer and timer across calls.
 */
package com.raldaro.adk.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import net.jpountz.xxhash.StreamingXXHash32;
import net.jpountz.xxhash.XXHashFactory;

public class Hasher {
    private static final int SEED = 0x9747b28c;
    private static final String PADDING = "||||||||||||||||||||||";
    private static final XXHashFactory factory = XXHashFactory.fastestInstance();
    private StreamingXXHash32 hash32 = factory.newStreamingHash32(SEED);
    private MillisecondTimer timer = new MillisecondTimer("hash generation");
    private byte[] buffer = new byte[65536];

    public String hash(String text) throws IOException {
        timer.start();
        StringBuilder hash = new StringBuilder(44);
        if (text.length() <= 22) {
            hash.append(text);
        } else {
            hash.append(NumberUtils.toStringRadix64(text.hashCode()));
            hash32.reset();
            ByteArrayInputStream in = new ByteArrayInputStream(text.getBytes("UTF-8"));
            for (int bytesRead = in.read(buffer); bytesRead > 0; bytesRead = in.read(buffer)) {
                hash32.update(buffer, 0, bytesRead);
            }
            hash.append(NumberUtils.toStringRadix64(hash32.getValue()));
            // Example: 40 characters give an interval of 5 and samples at 4, 9, ... 39, which is
            // eight characters; 23 characters give an interval of 2 and eleven samples, and any
            // excess is cut off by setLength.
            int sampleInterval = text.length() / 8;
            for (int ci = sampleInterval - 1; ci < text.length(); ci += sampleInterval) {
                char c = text.charAt(ci);
                if ((c >= 0x20 && c <= 0xd7ff) || c == 0x09 || c == 0x0A || c == 0x0D || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10ffff)) {
                    hash.append(c);
                }
            }
        }
        hash.append(PADDING);
        hash.setLength(22);
        timer.stop();
        return hash.toString();
    }

    public void printHashTiming() {
        System.out.println(timer.toString());
    }

    public static void main(String[] args) {
        System.out.println(NumberUtils.toStringRadix64(Integer.MAX_VALUE).length());
        System.out.println(NumberUtils.toStringRadix64(Integer.MIN_VALUE).length());
    }
}

package com.calbevex.hookup.util;

import java.security.SecureRandom;

/**
 * Random strings for message, contribution and reference ids.
 */
public class RandomStringUtils {

    private static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String NUMBERS = "0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * count characters drawn from letters and/or digits; with neither, from printable ASCII.
     */
    public static String random(int count, boolean letters, boolean numbers) {
        String chars = (letters ? LETTERS : "") + (numbers ? NUMBERS : "");
        StringBuilder builder = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            if (chars.length() == 0) {
                builder.append((char) (32 + random.nextInt(95)));
            } else {
                builder.append(chars.charAt(random.nextInt(chars.length())));
            }
        }
        return builder.toString();
    }
}

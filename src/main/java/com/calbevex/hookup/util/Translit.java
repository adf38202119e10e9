package com.calbevex.hookup.util;

import java.util.HashMap;

/**
 * Latin transliteration of Cyrillic text, so that a filter typed in one script finds names written
 * in the other.
 */
public class Translit {

    private static final String CYRILLIC = "\u0430\u0431\u0432\u0433\u0434\u0435\u0451\u0436\u0437\u0438\u0439\u043a\u043b\u043c\u043d\u043e\u043f\u0440\u0441\u0442\u0443\u0444\u0445\u0446\u0447\u0448\u0449\u044a\u044b\u044c\u044d\u044e\u044f\u0456\u0457\u0454\u0491";
    private static final String[] LATIN = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y",
            "k", "l", "m", "n", "o", "p", "r", "s", "t", "u", "f", "kh", "ts", "ch", "sh", "shch", "",
            "y", "", "e", "yu", "ya", "i", "yi", "ye", "g"};

    private static final HashMap<Character, String> table = new HashMap<Character, String>();

    static {
        for (int i = 0; i < CYRILLIC.length(); i++) {
            table.put(CYRILLIC.charAt(i), LATIN[i]);
        }
    }

    /**
     * Characters without a transliteration are kept; the result is lower case.
     */
    public static String translitText(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(text.length());
        String lower = text.toLowerCase();
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            String latin = table.get(c);
            builder.append(latin != null ? latin : String.valueOf(c));
        }
        return builder.toString();
    }
}

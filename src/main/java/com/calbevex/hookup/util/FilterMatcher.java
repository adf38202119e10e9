/*
 * Matches and highlights a search query in display text, comparing the lowercased text against
 * both the lowercased query and its Translit form. Both checks look only at word starts, where a
 * word begins the text or follows a space.
 */
package com.calbevex.hookup.util;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

public class FilterMatcher {

    private String query;
    private String queryLo;
    private String queryLoTranslit;

    public FilterMatcher(String query) {
        this.query = query;
        this.queryLo = query.toLowerCase();
        this.queryLoTranslit = Translit.translitText(queryLo);
    }

    public String getQuery() {
        return this.query;
    }

    /**
     * Empty text matches anything; otherwise any space-separated word that starts with either form
     * counts, so "john smith" matches the query "sm".
     */
    public boolean isMatched(String text) {
        if (text.length() == 0 || query == null)
            return true;

        text = text.toLowerCase();

        for (String part : text.split(" ")) {
            if (part.startsWith(queryLo) || part.startsWith(queryLoTranslit))
                return true;
        }

        return false;
    }

    public void highlight(Context context, SpannableString sp) {
        if (queryLo.length() == 0)
            return;

        int start;
        int length;
        String text = sp.toString().toLowerCase();
        // Each pass moves past the last hit: with "ann anna" and the query "an", the hits at 0 and
        // 4 are colored. The Translit form is tried only when the plain query has no further hit.
        for (int index = 0; index < text.length(); index = start + length) {
            start = text.indexOf(queryLo, index);
            length = queryLo.length();

            if (start < 0) {
                if (queryLoTranslit.length() > 0) {
                    start = text.indexOf(queryLoTranslit, index);
                    length = queryLoTranslit.length();
                }
                if (start < 0)
                    return;
            }

            if (start == 0 || text.charAt(start - 1) == ' ')
                sp.setSpan(new ForegroundColorSpan(0xFF1274C9), start, start + length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

    }

}

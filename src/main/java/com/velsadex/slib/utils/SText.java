/*
 * Small text helpers: a word counter that falls back to character length for code points outside a
 * few ranges, a loose email check, the name part of an address, and the range tests the counter
 * relies on.
 */
package com.velsadex.slib.utils;

import android.util.Log;

public class SText {
    private static final String TAG = SText.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static void log(String msg) {
        if (DEBUG) {
            Log.i(TAG, msg);
        }
    }

    public static int count(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }

        log("LENGTH " + text.length());
        log("codePointCount " + text.codePointCount(0, text.length()));
        // The start of the text counts as whitespace, so each word is counted where it begins.
        boolean afterWhitespace = true;

        int count = 0;
        // Steps by code point so a surrogate pair is examined once; for example, "hi there" counts
        // 2.
        for (int i = 0, c; i < text.length(); i += Character.charCount(c)) {
            c = text.codePointAt(i);
            log("[" + i + "] " + c);

            if (isLatinChar(c) || isRussianChar(c) || isEmojiChar(c)) {
                if (Character.isWhitespace(c)) {
                    afterWhitespace = true;
                } else {
                    if (afterWhitespace) {
                        count++;
                        afterWhitespace = false;
                    }
                }
            } else {
                // Any code point outside the three tests makes the result the string's UTF-16
                // length, counting each char rather than words.
                count = text.length();
                break;
            }
        }

        // Only an all-whitespace text ends with count 0 here, and it reports 1.
        if (count == 0 && afterWhitespace) {
            count = 1;
        }

        log("COUNT " + count);
        return count;
    }

    public static boolean validEmailAddr(String addr) {
        boolean ret = false;
        if (addr == null || addr.isEmpty()) {
            return ret;
        }
        addr = addr.trim();
        int i = addr.indexOf('@');
        int j = addr.lastIndexOf('@');
        boolean one = j >= 0 && j == i;
        boolean noSpace = addr.indexOf(' ') < 0;
        if (one && noSpace) {
            ret = true;
        }
        return ret;
    }

    public static String getNameFromEmailAddr(String email) {
        if (email == null || email.isEmpty()) {
            return "";
        }

        String name = "";
        int i = email.indexOf("@");
        if (i <= 0) {
            return name;
        }
        name = email.substring(0, i);
        return name;
    }

    public static boolean isEmojiChar(int c) {
        // Compares the 256-code-point block (c >> 8) against a fixed list.
        int p = c >> 8;

        return p == 0x0020 || p == 0x0021 || p == 0x0023 || p == 0x0025 ||
                p == 0x0027 || p == 0x0029 ||
                p == 0x002B || p == 0x01F0 || p == 0x01F1 || p == 0x01F3 ||
                p == 0x01F4 || p == 0x01F5 || p == 0x01F6 || p == 0x01F9 ||
                p == 0x01FA;
    }

    public static boolean isLatinChar(int c) {
        // Covers every code point below 256, including the ASCII space and control characters.
        return c < 256;
    }

    public static boolean isRussianChar(int c) {
        // True when bits 8–15 equal 0x04, for example 0x0410.
        return (c & 0xFF00) == 0x0400;
    }
}

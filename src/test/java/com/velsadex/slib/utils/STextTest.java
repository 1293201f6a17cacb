/*
 * Checks that SText.count splits words on spaces, that an emoji counts as one word, and that a
 * space at either end adds no empty word.
 */
package com.velsadex.slib.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class STextTest {
    @Test
    public void countsWordsWithEmojiAndSpaceAtEitherEnd() {
        assertEquals(2, SText.count("hello world"));
        assertEquals(2, SText.count("\uD83D\uDE00 hi"));
        assertEquals(1, SText.count(" hello"));
        assertEquals(2, SText.count("hello world "));
    }
}

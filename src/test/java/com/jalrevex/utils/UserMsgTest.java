/*
 * Checks the search-keyword history that SaveUserMsg writes and GetUserMsg reads back through the
 * application context.
 */
package com.jalrevex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class UserMsgTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keyWordsKeepOrderSkipRepeatsAndStopAtTwelve() {
        assertTrue(GetUserMsg.getKeyWords(context).isEmpty());
        SaveUserMsg.saveKeyWords(context, "火锅");
        SaveUserMsg.saveKeyWords(context, "奶茶");
        // Saving 火锅 again neither adds nor moves it: the order stays as first saved.
        SaveUserMsg.saveKeyWords(context, "火锅");
        assertEquals(Arrays.asList("火锅", "奶茶"), GetUserMsg.getKeyWords(context));
        for (int i = 0; i < 11; i++) {
            SaveUserMsg.saveKeyWords(context, "w" + i);
        }
        assertEquals(12, GetUserMsg.getKeyWords(context).size());
        // Two words and eleven more make thirteen; twelve are kept, so the oldest, 火锅, is gone, 奶茶
        // comes first and w10 last.
        assertEquals("奶茶", GetUserMsg.getKeyWords(context).get(0));
        assertEquals("w10", GetUserMsg.getKeyWords(context).get(11));
    }

}

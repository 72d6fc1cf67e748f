package com.renvetro.ss.common;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.renvetro.ss.teamnote_chatt.ui.activity.info.ChatInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A typed emoji is sent as its cheat-sheet name and shown again as the emoji, as the chat
 * screens' doSendPlain and ChatInfo's display do it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EmojiMapUtilTest {
    @Test
    public void sentEmojiIsShownAgain() {
        String typed = "Nice game \uD83D\uDC4D\u26BD see you 10:30";
        String raw = new ChatInfo.PlainBody(EmojiMapUtil.replaceUnicodeEmojis(typed)).toRawBody();
        assertEquals("Nice game :thumbsup::soccer: see you 10:30", raw);

        StringBuilder shown = new StringBuilder();
        ChatInfo.BodyFactory.create(raw).outputPlain(shown, RuntimeEnvironment.getApplication());
        assertEquals(typed, shown.toString());
        // A name the map does not know stays as it was typed.
        assertEquals(":not_an_emoji:", EmojiMapUtil.replaceCheatSheetEmojis(":not_an_emoji:"));
    }
}

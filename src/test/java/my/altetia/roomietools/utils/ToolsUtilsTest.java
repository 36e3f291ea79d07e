package my.altetia.roomietools.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.SpannedString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of ToolsUtils that sign-in and chat input rest on: the emoji filter and the device uuid header. */
@RunWith(RobolectricTestRunner.class)
public class ToolsUtilsTest {

    private static String filter(String typed) {
        // Filter the whole text as if it were typed into an empty field. Under InputFilter, null
        // means the input is kept as is.
        CharSequence out = new ToolsUtils.EmojiExcludeFilter().filter(typed, 0, typed.length(), new SpannedString(""), 0, 0);
        return out == null ? null : out.toString();
    }

    @Test
    public void emojiFilterDropsEmojiAndKeepsTheRestOfTheText() {
        // Accented letters and the degree sign are not emoji, so the text passes unchanged (null).
        assertNull(filter("Room 12, café ° ok"));
        // Both surrogates of one emoji go together, and the spaces on either side of it stay.
        assertEquals("Hi  there", filter("Hi \uD83D\uDE00 there"));
        // skin tone, keycap, flag and a joined family leave nothing behind
        assertEquals("ok 1", filter("ok\uD83D\uDC4D\uD83C\uDFFD 1\uFE0F\u20E3\uD83C\uDDF2\uD83C\uDDFE\uD83D\uDC68\u200D\uD83D\uDC69\u200D\uD83D\uDC67"));
        // a joiner between letters (as Malayalam writes) is not an emoji
        assertNull(filter("\u0D28\u0D4D\u200D"));
        // A lone symbol in the basic plane, with no variation selector, still counts as emoji.
        assertTrue(ToolsUtils.containsEmoji("abc\u2764"));
        assertFalse(ToolsUtils.containsEmoji("room 12"));
    }

    @Test
    public void deviceUuidIsMadeOnceAndKept() {
        Context context = RuntimeEnvironment.getApplication();
        String first = ToolsUtils.generateUUID(context);
        // 36 characters is the canonical UUID form, with four hyphens.
        assertEquals(36, first.length());
        assertEquals(first, ToolsUtils.generateUUID(context));
        // The UUID is stored under uuid in quickSettings, so later calls and restarts reuse it.
        assertEquals(first, context.getSharedPreferences("quickSettings", Context.MODE_PRIVATE).getString("uuid", null));
    }
}

package my.altetia.roomietools.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.DisplayMetrics;

import my.altetia.roomietools.core.AltetiaApplication;
import my.altetia.roomietools.service.MyWakefulBroadcastReceiver;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

public class ToolsUtils {

    /**
     * How often the keep-alive alarm wakes MyWakefulBroadcastReceiver.
     */
    private static final long ALARM_INTERVAL_MILLIS = AlarmManager.INTERVAL_FIFTEEN_MINUTES;

    /**
     * Upper-cases the first letter and leaves the rest as it is; null and empty text come back
     * unchanged.
     */
    public static String capital(String s) {
        if (s == null || s.isEmpty()) {
            return s;
        }
        // toUpperCase() follows the default locale's case rules; only the first char is changed
        // and the rest keeps its case.
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    /**
     * Scales by densityDpi / 160 (DENSITY_DEFAULT), so 10 dp on a 480 dpi screen gives 30 px; the
     * result is not rounded.
     */
    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * The device id sent with every request: made once, then kept in the "quickSettings" preferences
     * so every later call (and every later start of the app) returns the same id.
     */
    public static synchronized String generateUUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("quickSettings", Context.MODE_PRIVATE);
        String uuid = prefs.getString("uuid", null);
        // A stored empty string counts as no id and is replaced.
        if (uuid == null || uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            // apply() writes to disk later but updates the in-memory preferences at once, so with
            // synchronized a second caller in this process reads the same id.
            prefs.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    /**
     * Yesterday's date in the given SimpleDateFormat pattern, in the device's time zone.
     */
    public static String getYesterdayDate(String pattern) {
        Calendar cal = Calendar.getInstance();
        // Calendar rolls across months and years, so on 1 March this gives the last day of
        // February.
        cal.add(Calendar.DATE, -1);
        // A new formatter on each call keeps one from being shared between threads; it uses the
        // default locale.
        return new SimpleDateFormat(pattern).format(cal.getTime());
    }

    /**
     * Copies everything from the input to the output; neither stream is closed.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        IOUtils.copy(is, os);
    }

    /**
     * Sets (or moves forward) the keep-alive alarm: in ALARM_INTERVAL_MILLIS it wakes the device and
     * broadcasts to MyWakefulBroadcastReceiver, which calls this again while a session is stored.
     * There is only ever one such alarm; each call replaces it.
     */
    public static void startAlarmClock() {
        Context context = AltetiaApplication.getInstance().getAppContext();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) {
            return;
        }
        Intent intent = new Intent(context, MyWakefulBroadcastReceiver.class);
        // The same request code (0) and the same intent give back the same PendingIntent, which is
        // why a new set() replaces the previous alarm instead of adding one.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23, and Android 12 and later reject a PendingIntent
            // that has no mutability flag.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
        // elapsedRealtime keeps counting in deep sleep and ignores wall-clock changes, as
        // ELAPSED_REALTIME_WAKEUP expects.
        long triggerAt = SystemClock.elapsedRealtime() + ALARM_INTERVAL_MILLIS;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Plain set() may be held back while the device dozes, but this alarm may still fire
            // then. The system can delay it, so the interval is not exact.
            alarmManager.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAt, pendingIntent);
        }
    }

    public static boolean containsEmoji(String s) {
        if (s == null) {
            return false;
        }
        // Steps by code point, so a surrogate pair is tested as one character.
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            if (isEmoji(cp)) {
                return true;
            }
            i += Character.charCount(cp);
        }
        return false;
    }

    /**
     * Emoji pictographs and the marks that only build emoji (variation selector 16, keycap, tags),
     * plus lone surrogate halves. A zero-width joiner counts only inside an emoji sequence (see
     * EmojiExcludeFilter), as scripts such as Malayalam need it.
     */
    private static boolean isEmoji(int cp) {
        return (cp >= 0x1F000 && cp <= 0x1FAFF)
                || (cp >= 0x2600 && cp <= 0x27BF)
                || cp == 0x231A || cp == 0x231B || cp == 0x2328 || cp == 0x23CF
                || (cp >= 0x23E9 && cp <= 0x23F3) || (cp >= 0x23F8 && cp <= 0x23FA)
                || (cp >= 0x2B05 && cp <= 0x2B07) || cp == 0x2B1B || cp == 0x2B1C || cp == 0x2B50 || cp == 0x2B55
                || cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299
                || cp == 0xFE0F || cp == 0x20E3 || (cp >= 0xE0020 && cp <= 0xE007F)
                || (cp >= Character.MIN_SURROGATE && cp <= Character.MAX_SURROGATE);
    }

    /**
     * Drops emoji from typed or pasted text and keeps everything else; text without emoji is
     * accepted as it is (null).
     */
    public static class EmojiExcludeFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            SpannableStringBuilder kept = null;
            // Walks backwards so the deletions do not shift what is still to be checked.
            int i = end;
            while (i > start) {
                int cp = Character.codePointBefore(source, i);
                // codePointBefore can read a high surrogate before start. The min keeps the
                // deletion inside start..end.
                int n = Math.min(Character.charCount(cp), i - start);
                // A lone joiner is kept; it is dropped only when an emoji is next to it.
                boolean drop = isEmoji(cp) || (cp == 0x200D && joinsEmoji(source, start, end, i - n, i));
                if (drop) {
                    if (kept == null) {
                        // The copy is made only on the first drop, so text with no emoji returns
                        // null and the input is accepted unchanged.
                        kept = new SpannableStringBuilder(source, start, end);
                    }
                    // The builder holds only source[start, end), so offsets are taken relative to
                    // start.
                    kept.delete(i - n - start, i - start);
                }
                i -= n;
            }
            return kept;
        }

        private static boolean joinsEmoji(CharSequence s, int start, int end, int from, int to) {
            // Only the inserted text is checked. A joiner typed just after an emoji already in the
            // field is kept.
            return (from > start && isEmoji(Character.codePointBefore(s, from)))
                    || (to < end && isEmoji(Character.codePointAt(s, to)));
        }
    }
}

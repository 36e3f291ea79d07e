package my.altetia.roomietools;

import android.content.Context;
import android.preference.PreferenceManager;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

import my.altetia.roomietools.core.AltetiaApplication;

/**
 * The real Application for app tests (named in robolectric.properties), with ACRA switched off the
 * way ACRA reads it: the default preference acra.disable=true, written before the Application
 * attaches. Otherwise ACRA answers any uncaught exception on any thread with System.exit.
 */
public class TestAltetiaApplication extends AltetiaApplication {
    @Override
    protected void attachBaseContext(Context base) {
        // commit writes the value at once, so it is stored before super.attachBaseContext, where
        // ACRA reads it.
        PreferenceManager.getDefaultSharedPreferences(base).edit().putBoolean("acra.disable", true).commit();
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        // A device creates the Application once per process; Robolectric creates one per test in
        // the same classes, and Picasso accepts its singleton only once.
        try {
            // Clearing the static field lets super.onCreate install Picasso's singleton again in
            // each test. A renamed field ends the test with IllegalStateException.
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}

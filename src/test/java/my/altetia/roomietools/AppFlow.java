package my.altetia.roomietools;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.lorvevio.chat.LorvevioChatService;

import my.altetia.roomietools.activity.HomeActivity;
import my.altetia.roomietools.activity.Splash;
import my.altetia.roomietools.core.CallSetting;
import my.altetia.roomietools.core.Core;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import stubs.backend.BackendServer;
import stubs.cloud.CloudServer;

/**
 * Drives the app in tests as a user does: the stand-ins started from their seed, screens opened with
 * the intents the app started them with, and bounded waits that run the main looper while the app's
 * background threads work. Call closeAll() after each test.
 */
public final class AppFlow {

    /**
     * Holds every controller open() built, in order; closeAll() tears each one down and clears the
     * list.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();
    /** A home screen was opened for a hotel with calls, so it started the SDK chat login. */
    private static boolean sdkLogin;

    private AppFlow() {
    }

    /**
     * The backend and cloud stand-ins, from their seed; the app's process state (Core) dropped; the
     * device's networks named as a device names them (Robolectric leaves the names the app reads
     * empty), so the app sees itself online on mobile data; and a camera, which the QR scanner needs.
     */
    public static void startServers() {
        BackendServer.start();
        // Puts the backend back to its seed after starting it.
        BackendServer.reset();
        CloudServer.start();
        Core.deleteCore();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo ni : cm.getAllNetworkInfo()) {
            // Wi-Fi networks are named WIFI and all others MOBILE.
            ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        }
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // A device has been up a while (Robolectric's clock starts 0.1 s after boot; the app
        // throttles some refreshes by time since boot).
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
    }

    /** Runs the main looper, its clock moving as time passes, until done holds; fails after 20 s. */
    public static void waitUntil(String what, BooleanSupplier done) {
        // The deadline is wall-clock time, because idleFor moves the looper's clock and cannot
        // bound the wait.
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            // Each round moves the looper clock 20 ms, so posted delays and timeouts come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) return;
            // This is checked after done, so a condition that holds on the last round still
            // passes.
            if (System.currentTimeMillis() > deadline) fail("Waited 20 s for: " + what);
            try {
                // A real sleep gives the app's background threads time to run between rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens a screen with this intent (create, start, resume, visible). */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // The controller is recorded before setup(), so closeAll() still reaches it if setup
        // throws.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        opened.add(controller);
        T activity = controller.setup().get();
        // Only a home screen showing the voice call starts the SDK chat login, which closeAll()
        // then has to end.
        if (activity instanceof HomeActivity && ((HomeActivity) activity).tm.getVoicecall().isShow()) sdkLogin = true;
        return activity;
    }

    /** Waits until the app starts this screen (skipping others it started) and opens it with that intent. */
    public static <T extends Activity> T next(Class<T> screen) {
        // A one-slot array lets the lambda hand the intent out.
        final Intent[] found = new Intent[1];
        waitUntil(screen.getSimpleName() + " started", () -> {
            Intent i;
            // Drains the started intents; those for other screens are dropped and not seen again.
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // An implicit intent has a null component; matches compare the full class name.
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        // The screen opens with the app's own intent, so its extras reach it.
        return open(screen, found[0]);
    }

    /** Starts the app from the launcher, signs in on the login screen and opens the screen it leads to. */
    public static <T extends Activity> T signIn(String user, String password, Class<T> landsOn) {
        open(Splash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        typeSignIn(next(my.altetia.roomietools.activity.LoginSlideShowActivity.class), user, password);
        return next(landsOn);
    }

    /** Types the user name and password on the login screen and taps sign in. */
    public static void typeSignIn(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_edit_user)).setText(user);
        ((EditText) login.findViewById(R.id.login_edit_passwd)).setText(password);
        login.findViewById(R.id.login_submit_btn).performClick();
    }

    /** The first shown TextView under root with exactly this text, or null. */
    public static TextView withText(View root, String text) {
        // isShown also excludes views under a hidden parent, and the text must match exactly.
        if (root instanceof TextView && root.isShown() && ((TextView) root).getText().toString().equals(text)) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            // The search is depth-first with children in order, so the first match in layout order
            // wins.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Destroys every screen the test opened, so their sockets and threads end with the test, and
     * ends the SDK chat login home started (the SDK's chat is one per JVM, as it is one per process).
     */
    public static void closeAll() {
        for (ActivityController<?> controller : opened) {
            // Each step runs on its own, so one that throws because the screen is already past it
            // does not stop the rest.
            for (Runnable step : new Runnable[]{controller::pause, controller::stop, controller::destroy}) {
                try {
                    step.run();
                } catch (RuntimeException ignored) {
                    // a step the screen already went through
                }
            }
        }
        // The list is cleared so the next test's closeAll does not reach these screens again.
        opened.clear();
        if (sdkLogin) {
            sdkLogin = false;
            // A login in flight holds CallSetting's lock until it succeeds; destroy() then logs out
            // and unregisters the SDK's network receiver from this test's Application.
            waitUntil("home's SDK chat login", () -> LorvevioChatService.getInstance().isLoggedIn()
                    || !(Boolean) ReflectionHelpers.getStaticField(CallSetting.class, "lorvevioLoginLock"));
            // Destroy waits until no login is in flight.
            LorvevioChatService.getInstance().destroy();
            // This ends once the chat is logged out and the network checker field is null, meaning
            // its receiver is gone.
            waitUntil("the SDK chat ended", () -> !LorvevioChatService.getInstance().isLoggedIn()
                    && ReflectionHelpers.getStaticField(LorvevioChatService.class, "networkConnectionChecker") == null);
        }
        // Runs what destroy posted to the main looper before the next test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The SDK's chat is logged in and CallSetting's login has finished: calls can be made and received. */
    public static boolean readyForCalls() {
        // The private static lock is read by reflection, so the field must stay a Boolean named
        // lorvevioLoginLock.
        return LorvevioChatService.getInstance().isLoggedIn() && !(Boolean) ReflectionHelpers.getStaticField(CallSetting.class, "lorvevioLoginLock");
    }

    /**
     * The row (list_menu_item) of the popup this screen shows that holds this name; the toolbar
     * menu is opened first when main is true. The popup's list is measured and laid out here, as
     * Robolectric does not lay popups out.
     */
    public static View menuRow(my.altetia.roomietools.activity.SearchBarActivity screen, boolean main, String name) {
        // With main false, the popup already shown is read.
        if (main) screen.findViewById(R.id.dropDowmImageBtn).performClick();
        View menu = screen.popupWindow.getContentView();
        // The list is laid out 800 px wide with a height up to 2000, so its rows get sizes and
        // positions.
        menu.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        menu.layout(0, 0, 800, menu.getMeasuredHeight());
        View row = withText(menu, name);
        while (row.getId() != R.id.list_menu_item) row = (View) row.getParent();
        return row;
    }

    /** Taps the nearest view with a click listener that holds the shown text under root (a list row, a button). */
    public static void tap(View root, String text) {
        View v = withText(root, text);
        if (v == null) fail("No shown text: " + text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** Takes the device's networks down (false) or brings them back (true). */
    public static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (NetworkInfo ni : cm.getAllNetworkInfo()) {
            // All networks change together, so none is left in the other state.
            shadowOf(ni).setConnectionStatus(online ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        }
    }

    /**
     * Calls onAvailable of the network callbacks the app registered once it has registered one: a
     * device does so at once for a network that is up; Robolectric never does.
     */
    public static void networkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The app registers its callback later, from its own threads or looper, so this waits for
        // one.
        waitUntil("a network callback", () -> !shadowOf(cm).getNetworkCallbacks().isEmpty());
        // The callbacks are copied first, so one that registers or removes callbacks inside
        // onAvailable does not break the loop.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onAvailable(cm.getActiveNetwork());
        }
    }

    /**
     * A OneSignal push as a device gets it (additional data, title, body; a new notification id).
     * Deliver it with push(...) or open it with pushOpened(...).
     */
    public static org.json.JSONObject pushPayload(org.json.JSONObject data, String title, String body) {
        try {
            // "custom" holds a JSON string, not an object, with the id under "i", random on each
            // call so every payload is a new notification, and the data under "a".
            return new org.json.JSONObject().put("custom", new org.json.JSONObject().put("i", java.util.UUID.randomUUID().toString()).put("a", data).toString())
                    .put("title", title).put("alert", body);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The push arrives: OneSignal's receiver hands it to the app's extender service (registered for
     * com.onesignal.NotificationExtender) and the library processes it: the app's own notification
     * or OneSignal's, then the Application's received handler. Returns once that work is done.
     */
    public static void push(org.json.JSONObject payload) throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        // This finds the app's own service for the extender action; get(0) throws if the app
        // declares none.
        String extender = app.getPackageManager().queryIntentServices(new Intent("com.onesignal.NotificationExtender")
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA).get(0).serviceInfo.name;
        Intent work = new Intent().setClassName(app, extender)
                .putExtra("json_payload", payload.toString()).putExtra("timestamp", System.currentTimeMillis() / 1000);
        org.robolectric.android.controller.ServiceController<?> service = Robolectric.buildService(
                Class.forName(extender).asSubclass(android.app.Service.class), work);
        service.create().startCommand(0, 1);
        // The work counts as done once the service stops itself.
        waitUntil("the push processed", () -> shadowOf(service.get()).isStoppedBySelf());
    }

    /** The additional data of a hotel 1 live-chat push for this chat and guest. */
    public static org.json.JSONObject liveChat(String chatId, String guestId) throws org.json.JSONException {
        // guest_type is a number, while all the other values are strings.
        return new org.json.JSONObject().put("module", "Live Chat").put("chat_id", chatId).put("guest_id", guestId)
                .put("hotel_id", "1").put("profile", "room").put("guest_type", 0);
    }

    /** The user taps the push's notification: OneSignal hands it to the Application's opened handler. */
    public static void pushOpened(org.json.JSONObject payload) {
        // The payload goes in as a one-element array.
        com.onesignal.OneSignal.handleNotificationOpen(RuntimeEnvironment.getApplication(), new org.json.JSONArray().put(payload), false, null);
        // Runs what the opened handler posted before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen goes behind another the app opened over it (paused, stopped). */
    public static void cover(Activity screen) {
        // The screen is only paused and stopped, not destroyed, so uncover can bring it back.
        controllerOf(screen).pause().stop();
    }

    /** The screen comes to the front again (restarted, resumed), as when it is brought back. */
    public static void uncover(Activity screen) {
        controllerOf(screen).restart().resume();
    }

    private static ActivityController<?> controllerOf(Activity screen) {
        for (ActivityController<?> c : opened) if (c.get() == screen) return c;
        // Only screens opened through open() or next() have a controller here.
        throw new IllegalArgumentException(screen + " was not opened by AppFlow");
    }
}

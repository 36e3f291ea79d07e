package my.altetia.roomietools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.backend.BackendServer;

/**
 * The start, not a test (surefire's default includes skip it; the README runs it with -Dtest=StartApp):
 * starts the stand-in servers, launches the app as Android does (the Application, then the activity the
 * launcher intent resolves to), follows the screens it starts until the launch screen has moved on or shown
 * its outcome and no screen has started for 3 s, then prints the visible texts of the screen it settled on and
 * writes target/start/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    static final File SCREENSHOT = new File("target/start/screen.png");

    @Test
    public void start() throws Exception {
        AppFlow.startServers();
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        // The launcher intent names the activity class the way a device resolves it, so the app
        // starts where a user's tap would start it.
        Activity launched = AppFlow.open(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        // This is the launch screen's text while it is still loading. The loop treats the screen
        // as settled once its text differs from this.
        String loading = texts(launched.getWindow().getDecorView());
        Activity screen = launched;
        // The loop stops after 3 s with no new screen and no loading text, or after 60 s at most.
        // Each new screen or loading pass restarts the 3 s.
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 60000;
        long clock = quietSince;
        while (System.currentTimeMillis() - quietSince < 3000 && System.currentTimeMillis() < deadline) {
            // The main looper's clock moves with real time, as a device's does (animations, delayed posts)
            long now = System.currentTimeMillis();
            // The looper moves on by the real time since the last pass. For example, a 20 ms sleep
            // plus 5 ms of work idles it for about 25 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            // Each started intent is handed out once, so every screen the app starts is opened and
            // followed in turn.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                screen = AppFlow.open(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
                quietSince = System.currentTimeMillis();
            } else if (screen == launched && texts(screen.getWindow().getDecorView()).equals(loading)) {
                // still loading: the launch screen settles once it moves on or shows its outcome
                quietSince = System.currentTimeMillis();
            }
            // The pause gives the server and network threads time to answer between looper passes.
            Thread.sleep(20);
        }
        // This runs whatever is due at the settled moment before the screen is read and drawn.
        shadowOf(Looper.getMainLooper()).idle();

        View decor = screen.getWindow().getDecorView();
        StringBuilder out = new StringBuilder("Screen: " + screen.getClass().getSimpleName() + "\n");
        out.append(texts(decor));
        // The bitmap takes the decor's laid-out size, for example 720x1280 for w360dp-h640dp at
        // xhdpi.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // Taking the absolute file first gives the relative path a parent directory to create.
        SCREENSHOT.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream png = new FileOutputStream(SCREENSHOT)) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            shot.compress(Bitmap.CompressFormat.PNG, 100, png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        out.append("Screenshot (").append(shot.getWidth()).append('x').append(shot.getHeight()).append("): ").append(SCREENSHOT.getAbsolutePath());
        System.out.println(out);
        System.out.flush();
        // Surefire ends its JVM after the run (a System.exit here would fail the build as a crashed fork)
        BackendServer.stop();
    }

    /** Each shown TextView's text (an empty field's hint in brackets), one a line, in layout order. */
    private static String texts(View v) {
        // A view that is not shown adds nothing, and neither do its children.
        if (!v.isShown()) return "";
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0) {
                out.append("  ").append(t.getText()).append('\n');
            } else if (v instanceof EditText && t.getHint() != null && t.getHint().length() > 0) {
                out.append("  [").append(t.getHint()).append("]\n");
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.append(texts(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out.toString();
    }
}

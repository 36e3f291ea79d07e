package my.altetia.roomietools.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import my.altetia.roomietools.utils.Quadruple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FakeAsyncTaskTest {

    @Test
    public void resultReachesOnCompleteOnTheMainThreadAndAFailureGivesNull() throws Exception {
        final List<Object> results = new ArrayList<>();
        final List<Looper> loopers = new ArrayList<>();
        final List<Thread> workers = new ArrayList<>();
        FakeAsyncTask.Callback callback = result -> {
            results.add(result);
            loopers.add(Looper.myLooper());
        };
        FakeAsyncTask task = new FakeAsyncTask();
        task.executeAsync(() -> {
            workers.add(Thread.currentThread());
            return new Quadruple<>("model", 24, 200, null);
        }, callback);
        task.executeAsync(() -> {
            throw new IllegalStateException("no network");
        }, callback);

        long deadline = System.currentTimeMillis() + 10000;
        while (results.size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, results.size());
        Quadruple ok = (Quadruple) (results.get(0) != null ? results.get(0) : results.get(1));
        assertEquals("model", ok.getFirst());
        assertEquals(200, ok.getThird());
        assertNull(results.get(0) != null ? results.get(1) : results.get(0));
        assertSame(Looper.getMainLooper(), loopers.get(0));
        assertSame(Looper.getMainLooper(), loopers.get(1));
        assertNotSame(Looper.getMainLooper().getThread(), workers.get(0));
    }
}

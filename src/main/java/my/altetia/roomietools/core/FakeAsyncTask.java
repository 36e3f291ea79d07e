package my.altetia.roomietools.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import my.altetia.roomietools.utils.Quadruple;

/**
 * Runs a screen's requests (ShareActivity.LongRunningTask) on its own worker threads and hands each
 * result to the callback on the main thread, where the views can be touched. A task that throws
 * delivers null. Safe to call from any thread; after threadPoolExecutor.shutdownNow() new tasks are
 * dropped.
 */
public class FakeAsyncTask {

    /**
     * At most four tasks run at once. Any more wait in the queue and start in the order they were
     * submitted.
     */
    private static final int THREADS = 4;

    public final ThreadPoolExecutor threadPoolExecutor;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface Callback {
        void onComplete(Object result);
    }

    public FakeAsyncTask() {
        // Core and maximum are equal and the queue has no bound, so the pool never grows past four
        // threads. execute only rejects a task once the pool is shut down.
        threadPoolExecutor = new ThreadPoolExecutor(THREADS, THREADS, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Idle workers end after 30 seconds, so a quiet screen holds no threads.
        threadPoolExecutor.allowCoreThreadTimeOut(true);
    }

    public void executeAsync(final Callable<Quadruple> callable, final Callback callback) {
        try {
            threadPoolExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Quadruple result;
                    try {
                        result = callable.call();
                    } catch (Exception e) {
                        // Any Exception becomes a null result, so callbacks must handle null. An
                        // Error is not caught, and no callback runs for it.
                        result = null;
                    }
                    final Quadruple finalResult = result;
                    // The callback is posted to the main looper even when its screen has already
                    // gone.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onComplete(finalResult);
                        }
                    });
                }
            });
        } catch (RejectedExecutionException e) {
            // shut down with its screen
        }
    }
}

package library.socialshare.util;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

/**
 * Starts an AsyncTask on the chosen executor where the API level allows it.
 */
public class AsyncTaskExecutionHelper {

    public static <P> void executeParallel(AsyncTask<P, ?, ?> task, P... params) {
        execute(task, true, params);
    }

    public static <P> void executeSerial(AsyncTask<P, ?, ?> task, P... params) {
        execute(task, false, params);
    }

    private static <P> void execute(AsyncTask<P, ?, ?> task, boolean parallel, P... params) {
        // executeOnExecutor only exists from Honeycomb on. Below it, plain execute is used and the
        // parallel flag has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            HoneycombExecutionHelper.execute(task, parallel, params);
        } else {
            task.execute(params);
        }
    }

    /**
     * AsyncTask#executeOnExecutor() in API level 11+.
     */
    static class HoneycombExecutionHelper {

        /**
         * Wrapper of AsyncTask#executeOnExecutor(Executor, Object...).
         *
         * @param task
         * @param parallel {@code true} runs on the thread pool, {@code false} on a single serial thread
         * @param params
         * @see AsyncTask#THREAD_POOL_EXECUTOR
         * @see AsyncTask#SERIAL_EXECUTOR
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public static <P> void execute(AsyncTask<P, ?, ?> task, boolean parallel, P... params) {
            task.executeOnExecutor(
                    parallel ? AsyncTask.THREAD_POOL_EXECUTOR : AsyncTask.SERIAL_EXECUTOR,
                    params);
        }
    }
}

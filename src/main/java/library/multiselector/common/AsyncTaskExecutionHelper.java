/*
 * Starts an AsyncTask either on the shared thread pool or one at a time on the serial executor,
 * choosing the path by API level. From API 11 the choice is made through executeOnExecutor. On
 * older versions plain execute is used and the parallel flag has no effect.
 */
package library.multiselector.common;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

public class AsyncTaskExecutionHelper {

    public static <P> void executeParallel(AsyncTask<P, ?, ?> asyncTask,
                                           P... params) {
        execute(asyncTask, true, params);
    }

    public static <P> void executeSerial(AsyncTask<P, ?, ?> asyncTask,
                                         P... params) {
        execute(asyncTask, false, params);
    }

    private static <P> void execute(AsyncTask<P, ?, ?> asyncTask, boolean parallel, P... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            HoneycombExecutionHelper.execute(asyncTask, parallel, params);
        } else {
            asyncTask.execute(params);
        }
    }

    /* for Android 3.0 or later */
    static class HoneycombExecutionHelper {

        /**
         * executeOnExecutor exists only from API 11; execute calls this only after its version
         * check has passed.
         */
        @TargetApi(11)
        public static <P> void execute(AsyncTask<P, ?, ?> asyncTask, boolean parallel, P... params) {
            asyncTask.executeOnExecutor(parallel ?
                    AsyncTask.THREAD_POOL_EXECUTOR :
                    AsyncTask.SERIAL_EXECUTOR, params);
        }
    }
}

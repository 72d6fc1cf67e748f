package com.renvetro.ss.common;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

/**
 * {@link AsyncTask } を並列または直列で実行するヘルパー
 */
public class AsyncTaskExecutionHelper {

    /**
     * API Level 11 (Honeycomb) 以上で、並列または直列の Executor を指定して呼び出す薄いラッパー
     */
    static class HoneycombExecutionHelper {
        /**
         * Kept in a nested class so executeOnExecutor is only reached on API 11 and later.
         */
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public static <P> void execute(AsyncTask<P, ?, ?> task, /* parallelize? */
                            boolean par, P... params) {
            // THREAD_POOL_EXECUTOR runs tasks concurrently; SERIAL_EXECUTOR runs them one at a
            // time in submission order.
            task.executeOnExecutor(
                    par ? AsyncTask.THREAD_POOL_EXECUTOR
                            : AsyncTask.SERIAL_EXECUTOR, params);
        }
    }

    /**
     * Execute the task in parallel with other tasks on API Level 11+ devices.
     *
     * @param task the task
     * @param params the parameters to execute the task with
     * @param <P> the parameter type, e.g. {@code String[] } for a task with
     *            {@code doInBackground(String... urls) }
     */
    public static <P> void executeParallel(AsyncTask<P, ?, ?> task, P... params) {
        execute(task, true, params);
    }

    /**
     * Execute the task serially on API Level 11+ devices.
     *
     * @param task the task
     * @param params the parameters to execute the task with
     * @param <P> the parameter type, e.g. {@code String[] } for a task with
     *            {@code doInBackground(String... urls) }
     */
    public static <P> void executeSerial(AsyncTask<P, ?, ?> task, P... params) {
        execute(task, false, params);
    }

    private static <P> void execute(
            AsyncTask<P, ?, ?> task, boolean parallel, P... params) {
        // Below Honeycomb, plain execute is used and the parallel flag has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            HoneycombExecutionHelper.execute(task, parallel, params);
        } else {
            task.execute(params);
        }
    }

}

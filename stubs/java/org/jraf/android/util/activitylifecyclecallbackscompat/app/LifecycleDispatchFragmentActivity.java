// Stand-in for a class of the android-activitylifecyclecallbacks-compat library, outside code that no registry serves: written from
// this app's calls, with the members they use.
package org.jraf.android.util.activitylifecyclecallbackscompat.app;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * A FragmentActivity that reports each of its lifecycle events through a LifecycleDispatcher, so that
 * registered activity lifecycle callbacks also see it on platforms without them.
 */
public class LifecycleDispatchFragmentActivity extends FragmentActivity {
    private final LifecycleDispatcher mLifecycleDispatcher = new LifecycleDispatcher(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLifecycleDispatcher.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mLifecycleDispatcher.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLifecycleDispatcher.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mLifecycleDispatcher.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mLifecycleDispatcher.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mLifecycleDispatcher.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mLifecycleDispatcher.onDestroy();
    }
}

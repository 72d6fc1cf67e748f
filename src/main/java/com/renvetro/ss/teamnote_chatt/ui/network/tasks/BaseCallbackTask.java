/*
 * Runs the request a subclass builds in processAction through processSubscribe and forwards each
 * non-null item to onSuccessful. The listener's onSuccess therefore receives it with null headers.
 * Loading is off by default.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.observers.DisposableObserver;

public abstract class BaseCallbackTask<T> extends BaseCallback<T> {

    public BaseCallbackTask(Context context) {
        this(context, false);
    }
    public BaseCallbackTask(Context context, boolean isShowLoading) {
        super(context, isShowLoading);
    }
    /**
     * Stores the listener before subscribing, so callbacks fired during subscription, such as the
     * offline report, reach it. Each call builds a fresh request through processAction.
     */
    public DisposableObserver observable(
            OnFinishCallbackListener finishCallbackListener) {
        mOnFinishCallbackListener = finishCallbackListener;
        return processSubscribe(processAction()).subscribeWith(new DisposableObserver<T>() {
            @Override
            public void onNext(T value) {
                Log.d("onNext", "value = " + value.toString());
                if (value != null) {
                    onSuccessful(value);
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e("error", "ERROR =============");
            }

            @Override
            public void onComplete() {
                Log.e("complete", "onComplete =============");
            }
        });
    }

    @Override
    public void onServerError() {
        super.onServerError();
        observable(mOnFinishCallbackListener);
    }

    protected abstract Observable<T> processAction();
}

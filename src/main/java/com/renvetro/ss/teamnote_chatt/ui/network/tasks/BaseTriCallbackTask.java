/*
 * Runs three requests concurrently, each through processSubscribe, and passes their results
 * together to an OnCombineCallbackListener once all three have produced one. Loading is on by
 * default. All three share this callback's dialog, state fields and error handling, so the first
 * request to terminate dismisses the dialog.
 */
package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.functions.Function3;

public abstract class BaseTriCallbackTask<T1, T2, T3> extends BaseCallback {

    public BaseTriCallbackTask(Context context) {
        this(context, true);
    }

    public BaseTriCallbackTask(Context context, boolean isShowLoading) {
        super(context, isShowLoading);
    }

    /**
     * BUFFER holds items from a faster request until zip can pair them with the others.
     */
    private Flowable flowable(Observable observable) {
        return processSubscribe(observable).toFlowable(BackpressureStrategy.BUFFER);
    }

    public interface OnCombineCallbackListener {
        void combineResult(Object result1, Object result2, Object result3);
    }

    private OnCombineCallbackListener mOnCombineCallbackListener;

    /**
     * Setting the listener also starts a new round of all three requests. If any request fails or
     * the device is offline, that request yields no item, so zip completes without calling
     * combineResult.
     */
    public void setOnCombineCallbackListener(
            OnCombineCallbackListener combineCallbackListener) {
        mOnCombineCallbackListener = combineCallbackListener;
        Flowable.zip(flowable(processAction1()), flowable(processAction2()), flowable(processAction3()),
                new Function3<Object, Object, Object, Object>() {
                    @Override
                    public Object apply(Object value1, Object value2, Object value3) throws Exception {
                        if(mOnCombineCallbackListener != null){
                            mOnCombineCallbackListener.combineResult(value1, value2, value3);
                        }
                        // The combined value is not used. zip only needs a non-null return value.
                        return "";
                    }
                })//
                .subscribe();
    }

    public abstract Observable<T1> processAction1();

    public abstract Observable<T2> processAction2();

    public abstract Observable<T3> processAction3();
}

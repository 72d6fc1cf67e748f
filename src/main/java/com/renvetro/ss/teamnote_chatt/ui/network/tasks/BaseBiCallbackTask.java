package com.renvetro.ss.teamnote_chatt.ui.network.tasks;

import android.content.Context;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.functions.BiFunction;

/**
 * Runs two requests and hands their first results to one listener, the two-request twin of
 * BaseTriCallbackTask. Loading is on by default.
 */
public abstract class BaseBiCallbackTask<T1, T2> extends BaseCallback {

    public BaseBiCallbackTask(Context context) {
        this(context, true);
    }

    public BaseBiCallbackTask(Context context, boolean isShowLoading) {
        super(context, isShowLoading);
    }

    private Flowable flowable(Observable observable) {
        return processSubscribe(observable).toFlowable(BackpressureStrategy.BUFFER);
    }

    public interface OnCombineCallbackListener {
        void combineResult(Object result1, Object result2);
    }

    private OnCombineCallbackListener mOnCombineCallbackListener;

    /**
     * Setting the listener starts both requests. zip calls combineResult only after each has
     * emitted, so one failed or offline request means it never runs.
     */
    public void setOnCombineCallbackListener(OnCombineCallbackListener combineCallbackListener) {
        mOnCombineCallbackListener = combineCallbackListener;
        Flowable.zip(flowable(processAction1()), flowable(processAction2()),
                new BiFunction<Object, Object, Object>() {
                    @Override
                    public Object apply(Object value1, Object value2) throws Exception {
                        if (mOnCombineCallbackListener != null) {
                            mOnCombineCallbackListener.combineResult(value1, value2);
                        }
                        return "";
                    }
                })//
                .subscribe();
    }

    public abstract Observable<T1> processAction1();

    public abstract Observable<T2> processAction2();
}

package com.renvetro.ss.teamnote_chatt.util;

import io.reactivex.Flowable;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;

/**
 * App-wide event bus: every object sent reaches the subscribers of asFlowable() at that time.
 */
public class RxBus {
    private final FlowableProcessor<Object> mBus = PublishProcessor.create().toSerialized();

    public void send(Object event) {
        mBus.onNext(event);
    }

    public boolean hasObservers() {
        return mBus.hasSubscribers();
    }

    public Flowable<Object> asFlowable() {
        return mBus;
    }
}

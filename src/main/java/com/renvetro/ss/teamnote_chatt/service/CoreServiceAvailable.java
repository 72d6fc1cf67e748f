package com.renvetro.ss.teamnote_chatt.service;

/**
 * CoreServiceを操作するインターフェースです。
 */
public interface CoreServiceAvailable {
    /**
     * CoreServiceを取得します。
     * @return CoreService
     */
    public CoreService getCoreService();
}

package com.renvetro.ss.stubserver;

import java.io.IOException;

/**
 * Test helper: data put on the stand-in server by test code alone. What only a paid purchase gives
 * (billing never pays there): coins and a premium course; and a file that a chat has uploaded.
 */
public final class Seeds {

    private Seeds() {
    }

    /** Gives username coins (amount) and bonus coins (amount_sub). */
    public static void coins(String username, long amount, long amountSub) throws IOException {
        Store.Account account = StubServer.start(0).store.account(username);
        account.set("amount", String.valueOf(amount));
        account.set("amount_sub", String.valueOf(amountSub));
    }

    /** Makes username premium until limit (yyyy-MM-dd). */
    public static void premium(String username, String limit) throws IOException {
        StubServer.start(0).store.account(username).set("premium_limit", limit);
    }

    /** Stores a file as an upload of a chat does, and answers its fid. */
    public static String upload(String name, String type, byte[] bytes) throws IOException {
        return StubServer.start(0).store.putFile(name, type, bytes);
    }
}

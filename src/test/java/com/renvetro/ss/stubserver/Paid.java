package com.renvetro.ss.stubserver;

import java.io.IOException;

/**
 * Test helper: what only a paid purchase gives, set on the stand-in server by test code alone
 * (billing never pays there): coins and a premium course.
 */
public final class Paid {

    private Paid() {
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
}

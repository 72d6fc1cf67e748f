/*
 * A TransferResult with one extra string field, thumbBase64. Both constructors defer entirely to
 * TransferResult.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity.chat;

public class TransferResultMultiple
        extends TransferResult
{
    public String thumbBase64;

    public TransferResultMultiple()
    {
        super();
    }

    public TransferResultMultiple(String jsonResult)
    {
        super(jsonResult);
    }

}

/*
 * Holds one status string, filled by Gson from the JSON key status.
 */
package com.renvetro.ss.teamnote_chatt.ui.response;

import com.google.gson.annotations.SerializedName;

public class AccountResponse {
    @SerializedName("status")
    private String status;

}

/*
 * Empty type with no fields or methods, so it carries no data.
 */
package com.renvetro.ss.teamnote_chatt.ui.response;

public class ApprovedPendingResponse {

}

/*
 * Delivers the body of a version request, or error text.
 */
package com.zaltavex.updater;

public interface VolleyCallback {
    void onSuccess(String result);

    void onErrorResponse(String result);
}

/*
 * A pair of callbacks that receive a web call's response body as text, one for success and one for
 * failure.
 */
package com.velvetro.cdg.general;

public interface CallWebApiDelegate {
    void onSuccess(String response);
    void onFailure(String response);
}

/*
 * Receives an operation's outcome: its response string, or the exception that stopped it.
 */
package com.obsarel.ppycrm;

public interface ResultCallback {
    void onSuccess(String response);
    void onFailure(Exception exception);
}

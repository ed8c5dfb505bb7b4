/*
 * Receives an operation's outcome: success, user cancel, or failure code.
 */
package com.misarel.tsumtsum.util;

public interface CommonCallback {
    public void onSuccess(String content);

    public void onCancel(String content);

    public void onFail(String errorCode);
}

/*
 * Callbacks a platform's logout flow uses to report its outcome.
 */
package com.misarel.tsumtsum.platform;

public interface LogoutListener {
    void onConfirm();
    void onCancel();
    void onSetForced();
}

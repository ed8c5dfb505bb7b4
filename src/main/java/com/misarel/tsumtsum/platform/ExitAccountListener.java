/*
 * Callback for an account exit; LoginPlatform keeps one registered instance in a static field.
 */
package com.misarel.tsumtsum.platform;

public interface ExitAccountListener {
    public void exitAccount();
}

// Stand-in for Unity's player class (com.unity3d.player.UnityPlayer): only the call that sends a
// message to a script object of the game. The message is printed on one line to System.out.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String arg) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + " " + arg);
    }
}

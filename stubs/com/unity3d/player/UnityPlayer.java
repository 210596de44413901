// Stand-in for the Unity host (com.unity3d.player.UnityPlayer). It is not the vendor's class: it
// holds only the two members the Unity bridge (co.midalor.unity) uses. Messages for the game go to
// android.util.Log under the tag "Unity", so a run prints them and tests read them from ShadowLog.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * The Unity host: the game's current activity and the message channel to the game's scripts.
 */
public class UnityPlayer {

    /** The activity the game runs in; the host (or a test) sets it. */
    public static Activity currentActivity;

    /**
     * Sends a message to a method of a game object. Logged as "gameObject.method: message" under
     * the tag "Unity".
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Nothing reaches a game object; it is only logged.
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}

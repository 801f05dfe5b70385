// Stand-in for Unity's UnityPlayer (the engine that hosts the plugin): it holds the host's
// Activity and logs each message for the C# side under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** Set by the host to the Activity the plugin draws on. */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i("Unity", gameObject + "." + methodName + " " + message);
    }
}

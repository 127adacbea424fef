/*
 * Stand-in for Unity's UnityPlayer (the Unity engine cannot be had here). It is a plain
 * FrameLayout that holds the game's views; UnitySendMessage records and logs each message
 * that the Java side sends to the C# side, instead of handing it to the engine.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    /** Every message sent to Unity, in order, as "object.method(message)". */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public UnityPlayer(Context context) {
        super(context);
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + "(" + message + ")";
        messages.add(line);
        Log.i("Unity", "UnitySendMessage " + line);
    }
}

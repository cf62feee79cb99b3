/**
 * Stand-in for the Unity engine's player class: instead of delivering messages to game objects,
 * prints and records every UnitySendMessage call.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

    /**
     * Every message sent so far, in order, as "obj.method msg". Safe to read from any thread;
     * iterate inside synchronized (messages).
     */
    public static final List<String> messages = Collections.synchronizedList(new ArrayList<String>());

    public static void UnitySendMessage(String obj, String method, String msg) {
        System.out.println("UnitySendMessage " + obj + "." + method + ": " + msg);
        messages.add(obj + "." + method + " " + msg);
    }
}

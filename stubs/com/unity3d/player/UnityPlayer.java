/*
 * Stand-in for the Unity player of the game's Unity jar, which is not on the SDK's class path:
 * it keeps and prints the messages the SDK sends to the game's Unity objects.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    /** Each message as {object, method, message}. */
    public static final List<String[]> messages = new ArrayList<String[]>();

    public static void UnitySendMessage(String object, String method, String message) {
        messages.add(new String[]{object, method, message});
        System.out.println("[unity] " + object + "." + method + "(" + message + ")");
    }
}

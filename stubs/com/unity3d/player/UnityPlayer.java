// Stand-in for the Unity engine's Android player (not served by any registry): the game's current activity, and
// UnitySendMessage, which calls a method on a named GameObject with a string. The game (an example or test)
// adds its GameObjects with addGameObject; a message to a GameObject that does not exist is dropped, as Unity does.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UnityPlayer {
    public interface GameObject {
        void receive(String method, String message);
    }

    public static Activity currentActivity;

    private static final Map<String, GameObject> GAME_OBJECTS = new ConcurrentHashMap<>();

    public static void addGameObject(String name, GameObject gameObject) {
        GAME_OBJECTS.put(name, gameObject);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        GameObject target = GAME_OBJECTS.get(gameObject);
        if (target == null) {
            Log.w("Unity", "SendMessage: object " + gameObject + " not found");
        } else {
            target.receive(method, message);
        }
    }
}

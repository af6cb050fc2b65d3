package com.beldavel.LLMoPubManager;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class MoPubUtils {

    /**
     * The game's running activity: the Unity player's current activity.
     */
    public static Activity getMainActivity() {
        return UnityPlayer.currentActivity;
    }
}

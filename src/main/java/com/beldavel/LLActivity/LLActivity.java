package com.beldavel.LLActivity;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class LLActivity {

    /**
     * The game's running activity: the Unity player's current activity.
     */
    public static Activity getSelfInstance() {
        return UnityPlayer.currentActivity;
    }
}

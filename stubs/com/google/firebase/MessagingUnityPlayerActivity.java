/*
 * Stand-in for Firebase's Unity messaging activity (Firebase's Unity plug-in is not here): the Unity
 * player activity, unchanged.
 */
package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

public class MessagingUnityPlayerActivity extends UnityPlayerActivity {
}

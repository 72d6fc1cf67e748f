package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity player's activity (Unity is the host program that would start the
 * reward-ad bridge; it is not part of this app): a plain activity with nothing of its own.
 */
public class UnityPlayerNativeActivity extends Activity {
}

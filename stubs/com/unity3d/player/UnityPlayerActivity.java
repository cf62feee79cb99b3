/**
 * Stand-in for the Unity engine's host activity: a plain activity for the game's main activity to
 * extend.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Unity's own UnityPlayerActivity creates a UnityPlayer, shows it as its content view and passes
 * lifecycle calls on to it; this one has an empty body and does none of that.
 */
public class UnityPlayerActivity extends Activity {
}

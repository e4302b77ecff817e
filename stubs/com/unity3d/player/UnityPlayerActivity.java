// Stand-in for the game's own start activity, which the game engine provides in the real APK.
// It is a bare Activity so that RestoreActivity has something to start.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}

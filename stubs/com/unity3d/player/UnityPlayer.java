// Stand-in for the Unity engine's UnityPlayer (not rebuilt here): only the static current activity
// that the project reads.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /** The activity the engine runs in; set when the Unity player activity is created. */
    public static Activity currentActivity;
}

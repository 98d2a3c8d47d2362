// Stand-in for the Unity engine's activity (the engine is not rebuilt here): it only makes itself
// UnityPlayer.currentActivity, as the engine's activity does when it is created.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerNativeActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}

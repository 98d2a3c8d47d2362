// Stand-in for the Unity engine's player class (the engine is not rebuilt here): only the members
// this project calls. The real engine delivers UnitySendMessage to a script; this one only logs it.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.d("UnityPlayer", "UnitySendMessage: " + gameObject + "." + method + "(" + message + ")");
	}
}

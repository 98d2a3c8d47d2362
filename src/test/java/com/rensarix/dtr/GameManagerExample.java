/*
 * Runs the startup sequence the engine's GameManager would drive and prints each answer: language,
 * startup config, billing error, OnInit and keep-screen-on. It then registers a notification,
 * fires its alarm and prints what was posted. Nothing is asserted; the printed output is the
 * result.
 */
package com.rensarix.dtr;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The start: Android launches BaseActivity, then this does what the engine's GameManager does. */
@RunWith(RobolectricTestRunner.class)
public class GameManagerExample
{
	@Test
	public void run()
	{
		// Sends Robolectric's captured log to standard output, so the UnitySendMessage line from
		// Init appears among the printed answers.
		ShadowLog.stream = System.out;
		BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		System.out.println("GetLang: " + activity.GetLang());
		System.out.println("GetStartupConfig: " + Arrays.toString(activity.GetStartupConfig()));
		System.out.println("GetIabError: " + activity.GetIabError());
		activity.Init("start");
		activity.SetScreenKeep(true);
		System.out.println("SetScreenKeep(true): keep screen on = " + ((activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));

		UnityNotificationManager.RegisterNotification(1, "Fuel is full", "Your tanks are ready for battle.", "Fuel is full", 1, 0, 0, "app_icon", "app_icon", 0xff1e88e5, BaseActivity.class.getName());
		// Delay is in milliseconds, and an interval of 0 makes the alarm fire once without
		// repeating.
		UnityNotificationManager.SetNotification(1, 1000, 0);
		ShadowAlarmManager alarms = shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE));
		System.out.println("Scheduled alarms: " + alarms.getScheduledAlarms().size());
		// Alarms are fired by hand here: the earliest is fired and the main looper drained so the
		// receiver runs and posts notification 1 before it is read.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
		Notification posted = shadowOf((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		// The small icon comes back as a resource id, turned back into its entry name for
		// printing.
		System.out.println("Notification: " + posted.extras.getString(Notification.EXTRA_TITLE) + " / " + posted.extras.getString(Notification.EXTRA_TEXT)
			+ " (small icon " + activity.getResources().getResourceEntryName(posted.getSmallIcon().getResId()) + ")");
	}
}

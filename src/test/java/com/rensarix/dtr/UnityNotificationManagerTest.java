/*
 * Tests UnityNotificationManager end to end: registering and scheduling a notification, the fired
 * alarm posting it, rescheduling after boot, and clearing. Each test gets a fresh activity and
 * checks three shared places: the alarm manager's scheduled alarms, the posted notifications, and
 * the preferences store, where each scheduled id is kept under its decimal string as JSON holding
 * time and interval. Alarms are fired by hand and the main looper drained so receivers finish
 * before the assertions.
 */
package com.rensarix.dtr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class UnityNotificationManagerTest
{
	/**
	 * One minute in milliseconds, the unit that delays and intervals take.
	 */
	private static final long MINUTE = 60000;
	private BaseActivity activity;
	private ShadowAlarmManager alarms;
	private ShadowNotificationManager shown;
	/**
	 * The preferences file the manager writes to; tests read entries from it and plant broken ones
	 * in it.
	 */
	private SharedPreferences store;

	@Before
	public void launch()
	{
		activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
		alarms = shadowOf((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE));
		shown = shadowOf((NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE));
		store = activity.getSharedPreferences("com.rensarix.scifi.panzer.battle.notification", Context.MODE_PRIVATE);
	}

	/**
	 * The same flag goes into all three option switches: 1 gives the posted notification sound,
	 * vibration and a green LED, 2 leaves all three off.
	 */
	private static void schedule(int id, String ticker, int flag, String lIcon, long delay, long interval)
	{
		UnityNotificationManager.RegisterNotification(id, "Title " + id, "Message " + id, ticker, flag, flag, flag, lIcon, "app_icon", Color.RED, BaseActivity.class.getName());
		UnityNotificationManager.SetNotification(id, delay, interval);
	}

	private void fireNext()
	{
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Throws when the id has no entry, since a null string cannot be parsed.
	 */
	private long stored(int id, String key) throws Exception
	{
		return new JSONObject(store.getString(Integer.toString(id), null)).getLong(key);
	}

	@Test
	public void setNotificationSchedulesOneShotOrRepeatingAndStoresIt() throws Exception
	{
		// Interval -1 yields a one-shot alarm whose interval is 0, yet the store keeps -1 as
		// passed.
		schedule(1, "t", 1, "app_icon", MINUTE, -1);
		schedule(2, "t", 1, "app_icon", 2 * MINUTE, 5 * MINUTE);
		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		assertEquals(0, scheduled.get(0).getIntervalMs());
		assertEquals(5 * MINUTE, scheduled.get(1).getIntervalMs());
		// The stored time is the absolute trigger time handed to the alarm manager.
		assertEquals(stored(2, "time"), scheduled.get(1).getTriggerAtMs());
		assertEquals(-1, stored(1, "interval"));
		assertEquals(5 * MINUTE, stored(2, "interval"));
	}

	@Test
	public void firedAlarmPostsTheNotificationAndDropsAOneShot()
	{
		// Registering id 3 again replaces the first entry, so the posted ticker is the second
		// one's.
		schedule(3, "Old", 1, "app_icon", MINUTE, 0);
		schedule(3, "Ticker", 1, "app_icon", 0, 0);
		fireNext();
		Notification posted = shown.getNotification(3);
		assertEquals("Title 3", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Message 3", posted.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Ticker", posted.tickerText);
		assertEquals(Color.RED, posted.color);
		assertEquals("app_icon", activity.getResources().getResourceEntryName(posted.getSmallIcon().getResId()));
		assertNotNull(posted.getLargeIcon());
		assertNotNull(posted.sound);
		assertNotNull(posted.vibrate);
		// The LED is green whatever accent was passed; Color.RED shows up only as the notification
		// colour.
		assertEquals(Color.GREEN, posted.ledARGB);
		assertEquals(BaseActivity.class.getName(), shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());
		// A fired one-shot removes its store entry.
		assertTrue(store.getAll().isEmpty());
	}

	@Test
	public void alarmReceiverSkipsEmptyAndUnsetOptionsAndKeepsARepeatingEntry()
	{
		// An empty ticker and an empty large icon count as absent, and flag 2 turns off sound,
		// vibration and LED.
		schedule(4, "", 2, "", 0, MINUTE);
		fireNext();
		Notification posted = shown.getNotification(4);
		assertNull(posted.tickerText);
		assertNull(posted.getLargeIcon());
		assertNull(posted.sound);
		assertNull(posted.vibrate);
		assertEquals(0, posted.ledARGB);
		assertTrue(store.contains("4"));
	}

	@Test
	public void bootReschedulesStoredAlarmsMovingAPastRepeatingStartForward() throws Exception
	{
		// Id 5 started ten minutes ago and repeats hourly; id 6 was due five minutes ago and does
		// not repeat; null ticker and icon are accepted.
		schedule(5, "t", 1, "app_icon", -10 * MINUTE, 60 * MINUTE);
		schedule(6, null, 1, null, -5 * MINUTE, 0);
		// An unparsable entry that boot handling must skip without losing the two valid ones.
		store.edit().putString("4", "{").commit();
		// Cancels every alarm, as a reboot does, leaving only the store to rebuild from.
		for(ScheduledAlarm alarm: alarms.getScheduledAlarms())
		{
			((AlarmManager)activity.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		}
		// A package-replaced broadcast schedules nothing, so the receiver acts on boot completion
		// and not on this action.
		new UnityNotificationManager.DeviceBootReceiver().onReceive(activity, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		// Goes through the manifest-registered receiver; draining the looper delivers it.
		activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(2, scheduled.size());
		// A past one-shot keeps its stored time. With now at T, id 5, stored at T-10min, is moved
		// one interval ahead to T+50min, while its stored time stays unchanged.
		assertEquals(stored(6, "time"), scheduled.get(0).getTriggerAtMs());
		assertEquals(stored(5, "time") + 60 * MINUTE, scheduled.get(1).getTriggerAtMs());
		assertEquals(60 * MINUTE, scheduled.get(1).getIntervalMs());
	}

	@Test
	public void clearNotificationCancelsAlarmsStoreAndShownNotifications()
	{
		schedule(7, "t", 1, "app_icon", 0, MINUTE);
		fireNext();
		UnityNotificationManager.ClearNotification();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(store.getAll().isEmpty());
		// Posted notifications are removed as well as scheduled ones.
		assertEquals(0, shown.size());
	}

	@Test
	public void clearNotificationGoesPastAnUnparsableEntry()
	{
		// A broken entry for id 8 must not stop id 9's alarm from being cancelled or the store
		// from being emptied.
		store.edit().putString("8", "{").commit();
		schedule(9, null, 1, null, MINUTE, 0);
		UnityNotificationManager.ClearNotification();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertTrue(store.getAll().isEmpty());
	}

	@Test
	public void cancelAllRemovesShownNotificationsButKeepsAlarms()
	{
		schedule(9, "t", 1, "app_icon", 0, MINUTE);
		fireNext();
		assertEquals(1, shown.size());
		// Removes only posted notifications: the repeating alarm for id 9 stays scheduled.
		UnityNotificationManager.CancelAll();
		assertEquals(0, shown.size());
		assertEquals(1, alarms.getScheduledAlarms().size());
	}
}

/*
 * Schedules local notifications through AlarmManager and keeps a persistent copy of each one.
 * RegisterNotification caches an Intent of extras by id. SetNotification stores that intent as
 * JSON in shared preferences, with its trigger time and interval, and sets an RTC_WAKEUP alarm
 * whose request code is the id. AlarmReceiver posts the notification and drops one-shot entries.
 * DeviceBootReceiver re-creates the alarms from the stored entries after a reboot, and
 * ClearNotification cancels them and empties the store.
 */
package com.rensarix.dtr;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityNotificationManager
{
	private static final String TAG = "NAUUNM";
	/**
	 * Each key is a notification id in decimal, and each value is that notification's JSON from
	 * FromIntentToJson.
	 */
	private static final String mPreferenceName = "com.rensarix.scifi.panzer.battle" + ".notification";
	/**
	 * This cache lives only in memory, so SetNotification needs a RegisterNotification for the
	 * same id earlier in the same process.
	 */
	private static Map<Integer, Intent> mIntents = new HashMap<Integer, Intent>();

	/**
	 * Cancels the alarm of each stored entry, then empties the preferences and removes all posted
	 * notifications.
	 */
	public static void ClearNotification()
	{
		Log.d(TAG, "ClearNotification");
		Activity unityActivity = UnityPlayer.currentActivity;
		AlarmManager am = (AlarmManager)unityActivity.getSystemService(Context.ALARM_SERVICE);
		SharedPreferences pref = unityActivity.getSharedPreferences(mPreferenceName, Context.MODE_PRIVATE);
		Map<String, ?> map = pref.getAll();
		// An unparsable entry is skipped, and the stored entries are still cleared below.
		for(Map.Entry<String, ?> entry: map.entrySet())
		{
			try
			{
				JSONObject object = new JSONObject((String)entry.getValue());
				// The rebuilt intent matches the scheduled one on the AlarmReceiver component and
				// the id request code. Extras take no part in PendingIntent matching.
				Intent intent = new Intent(unityActivity, AlarmReceiver.class);
				FromJsonToIntent(object, intent);
				PendingIntent pending = PendingIntent.getBroadcast(unityActivity, object.getInt("id"), intent, 0);
				am.cancel(pending);
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();
		NotificationManager nm = (NotificationManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}

	/**
	 * Flags arrive as ints and count as true only when exactly 1, so 2 means off. Registering an
	 * id again replaces its cached intent, and nothing is scheduled until SetNotification.
	 */
	public static void RegisterNotification(int id, String title, String message, String ticker, int sound, int vibrate, int lights, String lIcon, String sIcon, int color, String activity)
	{
		Log.d(TAG, "RegisterNotification: " + id);
		Intent intent = new Intent(UnityPlayer.currentActivity, AlarmReceiver.class);
		intent.putExtra("ticker", ticker);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		intent.putExtra("id", id);
		intent.putExtra("color", color);
		intent.putExtra("sound", sound == 1);
		intent.putExtra("vibrate", vibrate == 1);
		intent.putExtra("lights", lights == 1);
		intent.putExtra("l_icon", lIcon);
		intent.putExtra("s_icon", sIcon);
		intent.putExtra("activity", activity);
		mIntents.put(id, intent);
	}

	public static void SetNotification(int id, long delay, long interval)
	{
		Log.d(TAG, "SetNotification: " + id);
		Activity unityActivity = UnityPlayer.currentActivity;
		AlarmManager am = (AlarmManager)unityActivity.getSystemService(Context.ALARM_SERVICE);
		Intent intent = mIntents.get(id);
		// Delay and interval are milliseconds on wall-clock time; a delay of 60000 fires one
		// minute from now.
		long time = System.currentTimeMillis() + delay;
		try
		{
			SharedPreferences pref = unityActivity.getSharedPreferences(mPreferenceName, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			// The entry is written before the alarm is set so that a reboot can restore it. Any
			// earlier entry for the same id is overwritten.
			editor.putString(Integer.toString(id), FromIntentToJson(intent, time, interval));
			editor.commit();
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		// A positive interval repeats, while zero or a negative value fires once.
		// FLAG_UPDATE_CURRENT puts the new extras on an existing PendingIntent for the same id.
		if(interval > 0)
		{
			am.setRepeating(AlarmManager.RTC_WAKEUP, time, interval, PendingIntent.getBroadcast(unityActivity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		else
		{
			am.set(AlarmManager.RTC_WAKEUP, time, PendingIntent.getBroadcast(unityActivity, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
	}

	/**
	 * Removes posted notifications only; the alarms and stored entries stay and will fire again.
	 */
	public static void CancelAll()
	{
		NotificationManager nm = (NotificationManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}

	/**
	 * The absolute trigger time and the interval are stored next to the extras for
	 * DeviceBootReceiver.
	 */
	private static String FromIntentToJson(Intent intent, long time, long interval) throws JSONException
	{
		JSONObject object = new JSONObject();
		object.put("ticker", intent.getStringExtra("ticker"));
		object.put("title", intent.getStringExtra("title"));
		object.put("message", intent.getStringExtra("message"));
		object.put("id", intent.getIntExtra("id", 0));
		object.put("color", intent.getIntExtra("color", 0));
		object.put("sound", intent.getBooleanExtra("sound", false));
		object.put("vibrate", intent.getBooleanExtra("vibrate", false));
		object.put("lights", intent.getBooleanExtra("lights", false));
		object.put("l_icon", intent.getStringExtra("l_icon"));
		object.put("s_icon", intent.getStringExtra("s_icon"));
		object.put("activity", intent.getStringExtra("activity"));
		object.put("time", time);
		object.put("interval", interval);
		return object.toString();
	}

	/**
	 * Ticker and icons use optString because JSONObject.put drops a key whose value is null. Any
	 * other missing key throws JSONException.
	 */
	private static void FromJsonToIntent(JSONObject object, Intent intent) throws JSONException
	{
		intent.putExtra("ticker", object.optString("ticker", null));
		intent.putExtra("title", object.getString("title"));
		intent.putExtra("message", object.getString("message"));
		intent.putExtra("id", object.getInt("id"));
		intent.putExtra("color", object.getInt("color"));
		intent.putExtra("sound", object.getBoolean("sound"));
		intent.putExtra("vibrate", object.getBoolean("vibrate"));
		intent.putExtra("lights", object.getBoolean("lights"));
		intent.putExtra("l_icon", object.optString("l_icon", null));
		intent.putExtra("s_icon", object.optString("s_icon", null));
		intent.putExtra("activity", object.getString("activity"));
	}

	public static class AlarmReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d(TAG, "AlarmReceiver.onReceive: " + intent.getIntExtra("id", 0));
			NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			String ticker = intent.getStringExtra("ticker");
			String title = intent.getStringExtra("title");
			String message = intent.getStringExtra("message");
			String sIcon = intent.getStringExtra("s_icon");
			String lIcon = intent.getStringExtra("l_icon");
			int color = intent.getIntExtra("color", 0);
			String activity = intent.getStringExtra("activity");
			boolean sound = intent.getBooleanExtra("sound", false);
			boolean vibrate = intent.getBooleanExtra("vibrate", false);
			boolean lights = intent.getBooleanExtra("lights", false);
			int id = intent.getIntExtra("id", 0);
			Resources resources = context.getResources();
			Class<?> actClass = null;
			try
			{
				actClass = Class.forName(activity);
			}
			catch(ClassNotFoundException e)
			{
				e.printStackTrace();
			}
			// Tapping the notification opens the activity named by the class-name extra.
			PendingIntent pending = PendingIntent.getActivity(context, 0, new Intent(context, actClass), 0);
			Notification.Builder builder = new Notification.Builder(context);
			builder.setContentIntent(pending).setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentTitle(title).setContentText(message);
			// setColor exists only from API 21 onward.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			{
				builder.setColor(color);
			}
			if(ticker != null && ticker.length() > 0)
			{
				builder.setTicker(ticker);
			}
			// Icons are drawable names, resolved through getIdentifier in the app's package.
			if(sIcon != null && sIcon.length() > 0)
			{
				builder.setSmallIcon(resources.getIdentifier(sIcon, "drawable", context.getPackageName()));
			}
			if(lIcon != null && lIcon.length() > 0)
			{
				builder.setLargeIcon(BitmapFactory.decodeResource(resources, resources.getIdentifier(lIcon, "drawable", context.getPackageName())));
			}
			if(sound)
			{
				builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			}
			if(vibrate)
			{
				// Waits 1000 ms, then vibrates for 1000 ms.
				builder.setVibrate(new long[]{1000, 1000});
			}
			if(lights)
			{
				builder.setLights(Color.GREEN, 3000, 3000);
			}
			Notification notification = builder.build();
			// Posting under the id replaces any shown notification with the same id.
			nm.notify(id, notification);
			SharedPreferences pref = context.getSharedPreferences(mPreferenceName, Context.MODE_PRIVATE);
			try
			{
				String idString = Integer.toString(id);
				// A missing entry parses as {}, so getLong throws and nothing is removed.
				// Repeating entries are kept for the boot receiver.
				JSONObject object = new JSONObject(pref.getString(idString, "{}"));
				if(object.getLong("interval") <= 0)
				{
					SharedPreferences.Editor editor = pref.edit();
					editor.remove(idString);
					editor.commit();
				}
			}
			catch(JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * AlarmManager alarms do not survive a reboot, so this receiver re-sets them from the stored
	 * entries.
	 */
	public static class DeviceBootReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Log.d(TAG, "DeviceBootReceiver.onReceive: " + intent.getAction());
			if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
			{
				AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				SharedPreferences pref = context.getSharedPreferences(mPreferenceName, Context.MODE_PRIVATE);
				Map<String, ?> map = pref.getAll();
				for(Map.Entry<String, ?> entry: map.entrySet())
				{
					try
					{
						JSONObject object = new JSONObject((String)entry.getValue());
						Intent alarmIntent = new Intent(context, AlarmReceiver.class);
						FromJsonToIntent(object, alarmIntent);
						int id = object.getInt("id");
						long time = object.getLong("time");
						long interval = object.getLong("interval");
						if(interval > 0)
						{
							// Moves the start forward by whole intervals until it is at least one
							// minute ahead. For example, time 1000, interval 600 and earliest 2500
							// step through 1600 and 2200 to 2800.
							long earliest = System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS;
							while(time < earliest)
							{
								time += interval;
							}
							am.setRepeating(AlarmManager.RTC_WAKEUP, time, interval, PendingIntent.getBroadcast(context, id, alarmIntent, 0));
						}
						else
						{
							// A one-shot entry keeps its stored time, even when that time has
							// already passed.
							am.set(AlarmManager.RTC_WAKEUP, time, PendingIntent.getBroadcast(context, id, alarmIntent, 0));
						}
					}
					catch(JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
	}
}

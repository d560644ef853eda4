/*
 * Schedules a local notification when the game sends the notification_schedule command. OnCommand
 * hands the JSON text and the delay to scheduleNotification. That method packs the id, message,
 * sound and the two resource ids into an Intent aimed at NotificationReceiver, then sets a wakeup
 * alarm that many seconds ahead. The life-cycle callbacks do nothing, and the only state is the
 * two ids given to the constructor. A parse or lookup failure is logged through
 * NativeBridge.LogError and sets no alarm.
 */
package com.alsano;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Schedules local notifications: an alarm whose broadcast NotificationReceiver turns into a
 * notification.
 */
public class NotificationPlugin extends BasePlugin
{
	/**
	 * BaseActivity.runCommand routes a command here only if this id was registered; OnCommand
	 * checks it again.
	 */
	private static final String SCHEDULE_COMMAND	= "notification_schedule";

	/**
	 * Copied into every alarm intent as the icon and app_name extras.
	 */
	private int m_IconID;
	private int m_AppNameID;

	public NotificationPlugin(int icon_id, int app_name_id)
	{
		m_IconID = icon_id;
		m_AppNameID = app_name_id;

		// Without this, hasCommand is false and NativeBridge.PluginCommand logs the command as
		// unregistered.
		registerCommand(SCHEDULE_COMMAND);
	}

	public void OnActivityCreate(BaseActivity activity)
	{
	}

	public void OnActivityDestroy(BaseActivity activity)
	{
	}

	public void OnActivityStart(BaseActivity activity)
	{
	}

	public void OnActivityStop(BaseActivity activity)
	{
	}

	public void OnActivityPause(BaseActivity activity)
	{
	}

	public void OnActivityResume(BaseActivity activity)
	{
	}

	/**
	 * str_value is {"id": "...", "message": "...", "sound": "ding.wav"}, int_value the delay in
	 * seconds.
	 */
	public boolean OnCommand(BaseActivity activity, String command_id, String str_value, int int_value)
	{
		// A direct call with any other id returns false and schedules nothing.
		if(!command_id.equals(SCHEDULE_COMMAND))
			return false;

		scheduleNotification(activity, str_value, int_value);
		return true;
	}

	private void scheduleNotification(BaseActivity activity, String json_data, int delay_seconds)
	{
		try
		{
			// nextValue returns whatever JSON value the text starts with, so an array makes the
			// cast throw ClassCastException. getString throws when id is missing. The catch logs
			// either case and no alarm is set.
			JSONObject node = (JSONObject) new JSONTokener(json_data).nextValue();
			String id = node.getString("id");

			Intent intent = new Intent(activity, NotificationReceiver.class);
			// The data makes one pending alarm per id, so a later schedule of the same id
			// replaces it.
			intent.setData(Uri.fromParts("alarm", id, null));
			intent.putExtra("alarm_id", id);
			// A missing message becomes an empty string; a missing sound puts a null extra.
			intent.putExtra("alarm_message", node.optString("message"));
			intent.putExtra("alarm_sound", node.optString("sound", null));
			intent.putExtra("icon", m_IconID);
			intent.putExtra("app_name", m_AppNameID);

			// Request code 0 is shared by every id; the per-id data Uri keeps their PendingIntents
			// apart. FLAG_UPDATE_CURRENT replaces the extras of an existing one.
			PendingIntent pending = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
			// The 1000L makes the product long, so a delay of 3000000 seconds gives 3000000000 ms
			// instead of an int overflow; 60 gives 60000 ms after now.
			alarms.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delay_seconds * 1000L, pending);
		}
		catch (Exception e)
		{
			// Logs the raw input together with the exception.
			NativeBridge.LogError("NotificationPlugin::scheduleNotification(" + json_data + ") failed, error=" + e);
		}
	}
}

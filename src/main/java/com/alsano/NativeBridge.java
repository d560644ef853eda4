package com.alsano;

import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The calls between the plugins and the game's native code.
 */
public class NativeBridge
{
	private static final String TAG = "NativeBridge";

	/**
	 * A notify from a plugin to the game.
	 */
	public static class Notify
	{
		public final String notify_id;
		public final String str_value;
		public final int int_value;

		Notify(String notify_id, String str_value, int int_value)
		{
			this.notify_id = notify_id;
			this.str_value = str_value;
			this.int_value = int_value;
		}

		@Override
		public String toString()
		{
			return notify_id + "|" + str_value + "|" + int_value;
		}
	}

	private static final ConcurrentLinkedQueue<Notify> s_Notifies = new ConcurrentLinkedQueue<Notify>();

	public static void LogMessage(String message)
	{
		Log.i(TAG, message);
	}

	public static void LogError(String message)
	{
		Log.e(TAG, message);
	}

	/**
	 * Queues a notify for the game. Safe from any thread.
	 */
	public static void PluginNotify(String notify_id, String str_value, int int_value)
	{
		s_Notifies.add(new Notify(notify_id, str_value, int_value));
	}

	/**
	 * The game takes the notifies in the order they were sent. Null when none waits.
	 */
	public static Notify PollNotify()
	{
		return s_Notifies.poll();
	}

	/**
	 * Runs a command of the game on the plugin of the running activity that registered it.
	 */
	public static boolean PluginCommand(String command_id, String str_value, int int_value)
	{
		BaseActivity activity = BaseActivity.s_Running;
		if (activity != null && activity.runCommand(command_id, str_value, int_value))
			return true;

		LogError("PluginCommand( " + command_id + " ) failed: no plugin registered it");
		return false;
	}
}

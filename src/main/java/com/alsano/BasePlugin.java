package com.alsano;

import android.content.Intent;

import java.util.ArrayList;

/**
 * A plugin of BaseActivity: it answers the commands that it registers and follows the activity's
 * life cycle.
 */
public abstract class BasePlugin
{
	protected static final boolean DEBUG_MODE = false;

	private final ArrayList<String> m_Commands = new ArrayList<String>();

	protected void registerCommand(String command_id)
	{
		m_Commands.add(command_id);
	}

	boolean hasCommand(String command_id)
	{
		return m_Commands.contains(command_id);
	}

	public abstract void OnActivityCreate(BaseActivity activity);

	public abstract void OnActivityDestroy(BaseActivity activity);

	public abstract void OnActivityStart(BaseActivity activity);

	public abstract void OnActivityStop(BaseActivity activity);

	public abstract void OnActivityPause(BaseActivity activity);

	public abstract void OnActivityResume(BaseActivity activity);

	public void OnActivityWindowFocusChanged(BaseActivity activity, boolean hasFocus)
	{
	}

	/**
	 * Returns true when the result was for a request of this plugin.
	 */
	public boolean OnChildActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent intentData)
	{
		return false;
	}

	public abstract boolean OnCommand(BaseActivity activity, String command_id, String str_value, int int_value);
}

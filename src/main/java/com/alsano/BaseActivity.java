package com.alsano;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sydatro.CommonPlugin;

import java.util.ArrayList;

/**
 * Activity that hosts the plugins: it hands them its life cycle, the results of the activities
 * they start and the game's commands.
 */
public class BaseActivity extends Activity
{
	/**
	 * The created activity that NativeBridge.PluginCommand sends commands to.
	 */
	static BaseActivity s_Running;

	private final ArrayList<BasePlugin> m_Plugins = new ArrayList<BasePlugin>();
	private int m_LastRequestID = 0;

	/**
	 * Registers the plugins that every game has. Subclasses add theirs after calling this.
	 */
	protected void initPlugins()
	{
		registerPlugin(new CommonPlugin());
	}

	public void registerPlugin(BasePlugin plugin)
	{
		m_Plugins.add(plugin);
	}

	/**
	 * Hands out a request code for startActivityForResult, never 0 and never the same twice.
	 */
	public int reserveRequestID()
	{
		return ++m_LastRequestID;
	}

	/**
	 * Runs the command on the UI thread through the plugin that registered it. Returns false when
	 * no plugin did.
	 */
	boolean runCommand(final String command_id, final String str_value, final int int_value)
	{
		for (final BasePlugin plugin : m_Plugins)
		{
			if (plugin.hasCommand(command_id))
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						plugin.OnCommand(BaseActivity.this, command_id, str_value, int_value);
					}
				});
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		s_Running = this;

		initPlugins();
		for (BasePlugin plugin : m_Plugins)
			plugin.OnActivityCreate(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		for (BasePlugin plugin : m_Plugins)
			plugin.OnActivityStart(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		for (BasePlugin plugin : m_Plugins)
			plugin.OnActivityResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		for (BasePlugin plugin : m_Plugins)
			plugin.OnActivityPause(this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		for (BasePlugin plugin : m_Plugins)
			plugin.OnActivityStop(this);
	}

	@Override
	protected void onDestroy()
	{
		for (BasePlugin plugin : m_Plugins)
			plugin.OnActivityDestroy(this);
		if (s_Running == this)
			s_Running = null;

		super.onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		for (BasePlugin plugin : m_Plugins)
			plugin.OnActivityWindowFocusChanged(this, hasFocus);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		for (BasePlugin plugin : m_Plugins)
		{
			if (plugin.OnChildActivityResult(this, requestCode, resultCode, data))
				break;
		}
	}
}

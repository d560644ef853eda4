/*
 * Handles two string commands from the host: one shares text as plain text through the system
 * chooser, the other opens a string as a URI with a view intent. The constructor registers both
 * ids with the base plugin, and OnCommand sends a matching id to its private handler, returning
 * false for any other id. The lifecycle callbacks do nothing apart from a debug log on create.
 */
package com.sydatro;

import android.content.Intent;
import android.net.Uri;

import com.alsano.BaseActivity;
import com.alsano.BasePlugin;
import com.alsano.NativeBridge;

public class CommonPlugin extends BasePlugin
{
	private static final String SHARE_TEXT_COMMAND		= "share_text";
	private static final String OPEN_LINK_COMMAND		= "open_link";

	public CommonPlugin()
	{
		registerCommand(SHARE_TEXT_COMMAND);
		registerCommand(OPEN_LINK_COMMAND);
	}
	
    //
    // OnActivityXXXXX ...
    //
    
    public void OnActivityCreate(BaseActivity activity)
    {
    	if(DEBUG_MODE) NativeBridge.LogMessage("SharingPlugin prepared");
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

    public void OnActivityWindowFocusChanged(BaseActivity activity, boolean hasFocus)
    {
    	
    }

	public boolean OnCommand(BaseActivity activity, String command_id, String str_value, int int_value)
	{
		// Stays true for either known id even if launching fails, because each handler catches and
		// logs its own exceptions.
		boolean result = true;
		
		if(command_id.equals(SHARE_TEXT_COMMAND))
		{
			doShareText(activity, str_value);
		}
		else if(command_id.equals(OPEN_LINK_COMMAND))
		{
			doOpenLink(activity, str_value);
		}
		else
			result = false;
		
		return result;
	}
	
	private void doShareText(BaseActivity activity, String text_to_share)
	{
		try
		{
			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Share Text");
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, text_to_share);
			
			// Wrapping the intent in createChooser shows the app picker every time instead of
			// going straight to a default app.
			activity.startActivity(Intent.createChooser(sharingIntent, "Share Message"));
		}
		catch (Exception e)
		{
			NativeBridge.LogError("doShareText failed, error=" + e);
		}
	}

	private void doOpenLink(BaseActivity activity, String url)
	{
		try
		{
			// Uri.parse does not validate the string, so a bad or scheme-less url usually fails at
			// startActivity and ends up in the catch below.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(browserIntent);
		}
		catch (Exception e)
		{
			NativeBridge.LogError("doOpenLink failed, error=" + e);
		}
	}
}

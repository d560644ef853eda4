/*
 * Forwards screen views and events from two string commands to a Google Analytics tracker. The
 * tracker is created in OnActivityCreate with advertising ID collection turned on, and it stays
 * null if creation throws. Each command goes through a wrapper that logs the call in debug mode.
 * The wrapper turns any exception from the worker, such as bad JSON or a null tracker, into a
 * logged error and a false result. Events arrive as a JSON object string and pages as a plain
 * screen name.
 */
package com.alsano.analytics;

import com.alsano.BaseActivity;
import com.alsano.BasePlugin;
import com.alsano.NativeBridge;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

//---------------------------------------------------------------------------------
//
//---------------------------------------------------------------------------------
public class AnalyticsPlugin extends BasePlugin
{
	private static final String  TRACK_EVENT_COMMAND = "analytics_track_event";
	private static final String  TRACK_PAGE_COMMAND  = "analytics_track_page";

	private String			m_TrackingID;
    /**
     * This is null until OnActivityCreate runs and stays null if creation failed; the worker
     * methods then throw, and their wrappers log the failure.
     */
    private Tracker 		m_Tracker;

    //---------------------------------------------------------------------------------
    public AnalyticsPlugin(String analytics_id)
    {
    	m_TrackingID = analytics_id;
    	
    	registerCommand(TRACK_PAGE_COMMAND);
    	registerCommand(TRACK_EVENT_COMMAND);
    }
    
    //---------------------------------------------------------------------------------
    @Override
    public void OnActivityCreate(BaseActivity activity)
    {
        if(DEBUG_MODE)
        	NativeBridge.LogMessage("AnalyticsPlugin preparing with id:"+m_TrackingID);
        
        // Create tracker
        try
        {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(activity);
        	m_Tracker = analytics.newTracker(m_TrackingID);
        	
        	// Advertising ID collection
        	m_Tracker.enableAdvertisingIdCollection(true);
        }
        catch(Exception e)
        {
        	NativeBridge.LogError("Analytics tracker creation failed, error="+e);
        	// This reset also covers a tracker that was created before
        	// enableAdvertisingIdCollection threw, so a half set up tracker is never used.
        	m_Tracker = null;
        }
    }

    //---------------------------------------------------------------------------------
    @Override
    public void OnActivityDestroy(BaseActivity activity)
    {
    }

    //---------------------------------------------------------------------------------
    @Override
    public void OnActivityStart(BaseActivity activity)
    {
    }

    //---------------------------------------------------------------------------------
    @Override
    public void OnActivityStop(BaseActivity activity)
    {
    }

    //---------------------------------------------------------------------------------
    @Override
    public void OnActivityPause(BaseActivity activity)
    {
    }

    //---------------------------------------------------------------------------------
    @Override
    public void OnActivityResume(BaseActivity activity)
    {
    }

    //---------------------------------------------------------------------------------
    @Override
    public void OnActivityWindowFocusChanged(BaseActivity activity, boolean hasFocus)
    {
    }
    
    //---------------------------------------------------------------------------------
	@Override
	public boolean OnCommand(BaseActivity activity,String command_id,String str_value,int int_value)
	{
		// Other command names return false; the true or false result of the track call itself is
		// not passed on.
		boolean handled = true;
		if(command_id.equals(TRACK_PAGE_COMMAND))
		{
			trackPage(str_value);
		}
		else if(command_id.equals(TRACK_EVENT_COMMAND))
		{
			trackEvent(str_value);
		}
		else
			handled = false;
		return handled;
	}

    //---------------------------------------------------------------------------------
	private boolean doTrackEvent(String json_string)throws JSONException
	{
		// The cast throws ClassCastException when the text is not a JSON object, for example an
		// array, and trackEvent catches that just as it catches a parse error.
		JSONObject global_node = (JSONObject) new JSONTokener(json_string).nextValue();
				
		// Create event
		HitBuilders.EventBuilder ev_builder = new HitBuilders.EventBuilder();

		// Category and action are required: getString throws JSONException if either one is
		// missing.
		ev_builder.setCategory(global_node.getString("category"));
		ev_builder.setAction(global_node.getString("action"));
		// Label and value are optional, so {"category":"ui","action":"tap"} sends label "" and
		// value 0.
		ev_builder.setLabel(global_node.optString("label"));
		ev_builder.setValue(global_node.optInt("value",0));
		
		// Send event
		m_Tracker.send(ev_builder.build());
		// This is always true when reached, because failures leave the method by exception
		// instead.
		return true;
	}

    //---------------------------------------------------------------------------------
	private boolean trackEvent(String json_data)
	{
        if(DEBUG_MODE)
        	NativeBridge.LogMessage("AnalyticsPlugin::trackEvent( "+json_data+" )");

        boolean success;
		try
		{
			success = doTrackEvent(json_data);
		}
		catch(Exception e)
		{
			// The raw JSON is included so that a rejected payload can be read in the log.
			NativeBridge.LogError("AnalyticsPlugin("+json_data+" ) failed, error="+e);
			success = false;
		}
		return success;
	}

    //---------------------------------------------------------------------------------
	private boolean doTrackPage(String name)
	{
        // The screen name is set on the tracker itself, so it stays attached to later hits sent
        // through it until the next page call.
        m_Tracker.setScreenName(name);
        m_Tracker.send(new HitBuilders.ScreenViewBuilder().build());
        
        return true;
	}

    //---------------------------------------------------------------------------------
	private boolean trackPage(String name)
	{
        if(DEBUG_MODE)
        	NativeBridge.LogMessage("egAnalytics::trackPage( "+name+" )");

        boolean success;
		try
		{
			// A null tracker or a failed send surfaces here as an exception and becomes a false
			// result.
			success = doTrackPage(name);
		}
		catch(Exception e)
		{
			NativeBridge.LogError("trackPage("+name+" ) failed, error="+e);
			success = false;
		}
		return success;
	}	
	
}

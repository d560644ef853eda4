/*
 * Shows AdMob rewarded videos on command and reports the outcome back through NativeBridge
 * notifications. A first load starts as soon as the activity is created, and another starts after
 * each close or failed show, so a later show can find an ad ready. onRewarded records the reward
 * while the video plays. onRewardedVideoAdClosed turns that record into a success notification
 * carrying the reward type and amount, or into a cancel notification if no reward arrived. Load
 * failures and shows with no ready ad both send the failed notification.
 */
package com.alsano.admob;

import com.alsano.BaseActivity;
import com.alsano.BasePlugin;
import com.alsano.NativeBridge;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

//---------------------------------------------------------------------------------
//
//---------------------------------------------------------------------------------
public class ADMobRewardedAdPlugin extends BasePlugin implements RewardedVideoAdListener
{
	// Commands
	private static final String  AD_SHOW_COMMAND    = "admob_rewarded_ad_show";
	
	// Notifications
	private static final String  AD_SUCCESS_NOTIFY  = "admob_rewarded_ad_success";
	/**
	 * Failed is sent both when a load fails and when a show finds no ad ready, so it can arrive
	 * without any show request, for example after the first load.
	 */
	private static final String  AD_CANCEL_NOTIFY   = "admob_rewarded_ad_cancel";
	private static final String  AD_FAILED_NOTIFY   = "admob_rewarded_ad_failed";

	private String 				m_UnitID;
	private RewardedVideoAd 	m_Ad;
	/**
	 * This is set only by onRewarded and cleared before each show and load, so a reward cannot
	 * carry over from an earlier video.
	 */
	private boolean				m_Rewarded;
	private RewardItem 			m_RewardItem;
	
    //---------------------------------------------------------------------------------
    public ADMobRewardedAdPlugin(String unit_id)
    {
    	m_Rewarded = false;
    	m_UnitID   = unit_id;
    	
    	registerCommand(AD_SHOW_COMMAND);
    }
    
    //---------------------------------------------------------------------------------
    @Override
    public void OnActivityCreate(BaseActivity activity)
    {
        if(DEBUG_MODE)
        	NativeBridge.LogMessage("ADMobRewardedAdPlugin preparing with ID:"+m_UnitID);
        
        // Prepare Rewarded ad
        m_Ad = MobileAds.getRewardedVideoAdInstance(activity);
        // The plugin is its own listener, so the SDK callbacks below produce all three
        // notifications.
        m_Ad.setRewardedVideoAdListener(this);
        
        // First load
        loadRewardedVideoAd();
    }

	//---------------------------------------------------------------------------------
	private boolean showRewardedVideo()
	{
		// With no loaded ad, the failed notify is sent at once, nothing is shown and a new load starts.
		if(m_Ad.isLoaded())
		{
			// Not rewarded yet
			m_Rewarded   = false;
			// These are cleared here so that closing this video without a reward sends cancel even
			// if the previous video paid out.
			m_RewardItem = null;
			
			// Show
			m_Ad.show();
			
			return true;
		}
		else
		{
			NativeBridge.PluginNotify(AD_FAILED_NOTIFY,"",0);
			// This load can follow a failed show at once, so the next show command may find an ad
			// ready.
			loadRewardedVideoAd();
		}
		return false;
	}

	//---------------------------------------------------------------------------------
	private void loadRewardedVideoAd()
	{
		// The load is skipped while an ad is ready, so calls from a close or a failed show never
		// replace an ad that has already loaded.
		if(!m_Ad.isLoaded())
		{
			m_Ad.loadAd(m_UnitID, new AdRequest.Builder().build());
			m_Rewarded = false;
		}
	}

	//---------------------------------------------------------------------------------
	@Override
	public boolean OnCommand(BaseActivity activity,String command_id,String str_value,int int_value)
	{
		boolean handled = true;
		if(command_id.equals(AD_SHOW_COMMAND))
		{
			showRewardedVideo();
		}
		else
			handled = false;
		return handled;
	}


    //---------------------------------------------------------------------------------
    @Override
    public void OnActivityDestroy(BaseActivity activity)
    {
    	// This releases the SDK's resources tied to this activity.
    	m_Ad.destroy(activity);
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
    public void onRewardedVideoAdFailedToLoad(int errorCode)
    {
		// The error code is not passed on; the native side sees only the failed name with an empty
		// string and 0.
		NativeBridge.PluginNotify(AD_FAILED_NOTIFY,"",0);
    }

	//---------------------------------------------------------------------------------
    @Override
    public void onRewarded(RewardItem reward)
    {
    	m_Rewarded   = true;
    	m_RewardItem = reward;
    }

	//---------------------------------------------------------------------------------
    @Override
    public void onRewardedVideoStarted()
    {
    }

  //---------------------------------------------------------------------------------
    @Override
	public void onRewardedVideoAdLoaded()
	{
	}

  //---------------------------------------------------------------------------------
    @Override
	public void onRewardedVideoAdOpened()
	{
	}

  //---------------------------------------------------------------------------------
    @Override
	public void onRewardedVideoAdClosed()
	{
    	// Both must hold because onRewarded sets them together; a video closed before the reward
    	// leaves them cleared and sends cancel with "" and 0.
    	if(m_Rewarded && m_RewardItem != null)
    	{
    		// The reward's type string and integer amount travel as the notification's string and
    		// int values.
    		NativeBridge.PluginNotify(AD_SUCCESS_NOTIFY,m_RewardItem.getType(),m_RewardItem.getAmount()); 
    	}
    	else
    	{
    		NativeBridge.PluginNotify(AD_CANCEL_NOTIFY,"",0); 
    	}
    	
    	// Reload
    	loadRewardedVideoAd();
	}

  //---------------------------------------------------------------------------------
    @Override
	public void onRewardedVideoAdLeftApplication()
	{
	}
}

/*
 * Wraps an AdMob interstitial behind two string commands: one starts loading an ad and the other
 * shows it once loading has finished. OnActivityCreate must run first, because it creates the ad
 * object the command handlers use. It does not start a load, so the first ad comes only from a
 * prepare command. After each ad is closed, the listener loads the next one, so repeated show
 * commands work after a single prepare.
 */
package com.alsano.admob;

import com.alsano.BaseActivity;
import com.alsano.BasePlugin;
import com.alsano.NativeBridge;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

//---------------------------------------------------------------------------------
//
//---------------------------------------------------------------------------------
public class ADMobInterstitialPlugin extends BasePlugin
{
	/**
	 * These are the command names OnCommand matches; the constructor registers the same strings.
	 */
	private static final String  INTERSTITIAL_PREPARE_COMMAND = "interstitial_prepare";
	private static final String  INTERSTITIAL_SHOW_COMMAND    = "interstitial_show";

	/**
	 * The ad unit id is given at construction and applied only when OnActivityCreate builds the ad
	 * object.
	 */
	private String 			m_admobID;
	private InterstitialAd 	m_adInterstitial;

    //---------------------------------------------------------------------------------
    public ADMobInterstitialPlugin(String admob_id)
    {
    	m_admobID = admob_id;
    	
    	registerCommand(INTERSTITIAL_PREPARE_COMMAND);
    	registerCommand(INTERSTITIAL_SHOW_COMMAND);
    }
    
    //---------------------------------------------------------------------------------
    @Override
    public void OnActivityCreate(BaseActivity activity)
    {
        if(DEBUG_MODE)
        	NativeBridge.LogMessage("ADMobInterstitialPlugin preparing with id:"+m_admobID);
        
        // Create interstitial
        m_adInterstitial = new InterstitialAd(activity);
        m_adInterstitial.setAdUnitId(m_admobID);
        // The listener is needed for the automatic reload after each close; without it, every show
        // would need its own prepare.
        m_adInterstitial.setAdListener(new Listener());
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
		// Any other command returns false, which tells the caller that this plugin did not handle
		// it.
		boolean handled = true;
		if(command_id.equals(INTERSTITIAL_PREPARE_COMMAND))
		{
			requestInterstitial();
		}
		else if(command_id.equals(INTERSTITIAL_SHOW_COMMAND))
		{
			showInterstitial();
		}
		else
			handled = false;
		return handled;
	}

    //---------------------------------------------------------------------------------
	private void showInterstitial()
	{
        if(DEBUG_MODE)
        	NativeBridge.LogMessage("ADMobInterstitialPlugin::showInterstitial( )");
        
        // A show that comes before loading has finished, or with no load started, does nothing and
        // reports nothing back.
        if(m_adInterstitial.isLoaded())
        {
            m_adInterstitial.show();
        }		
	}

    //---------------------------------------------------------------------------------
	private void requestInterstitial()
	{
        if(DEBUG_MODE)
        	NativeBridge.LogMessage("ADMobInterstitialPlugin::requestInterstitial( )");
        
        // Prepare request
        AdRequest.Builder ad_builder = new AdRequest.Builder();

        // Requests from the devices registered here are served test ads instead of live ones.
        ad_builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");  
        ad_builder.addTestDevice("373A3BBDCEC57DE05592D0434CB659FF");
        ad_builder.addTestDevice("785C00BD7F2CA552063D2C84D05F8475");
        
        // Loading is asynchronous, so isLoaded stays false until the ad arrives and a show in the
        // meantime is ignored.
        m_adInterstitial.loadAd(ad_builder.build());
	}

    //---------------------------------------------------------------------------------
    private class Listener extends AdListener
    {
		/**
		 * As an inner class, the listener calls requestInterstitial on the owning plugin and
		 * reuses its single ad object.
		 */
		@Override
		public void onAdClosed()
		{
	        if(DEBUG_MODE)
	        	NativeBridge.LogMessage("ADMobInterstitialPlugin::onAdClosed( )");
	        
	        // Prepare new one
	        requestInterstitial();
		}
    }
    
    
}

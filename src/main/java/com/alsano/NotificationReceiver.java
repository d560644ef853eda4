/*
 * Builds and posts a system notification when an alarm broadcast arrives, using the message, sound
 * name, icon and title resource carried in the intent extras. onReceive wraps doPopNotification so
 * that a failure there is logged through NativeBridge instead of escaping the receiver.
 * doPopNotification has a second catch of its own around building and posting the notification.
 * Tapping the notification opens the app's launch activity and dismisses the notification.
 */
package com.alsano;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class NotificationReceiver extends BroadcastReceiver
{
	public NotificationReceiver()
	{
	}
    @Override
    public void onReceive(Context context, Intent intent)
    {
    	Log.e("Notification received","Notification received");
        try
        {
        	doPopNotification(context,intent);
        }
        catch (Exception e)
        {
        	NativeBridge.LogError("egNotification::onReceive failed, error="+e);
        }
   }

    private void doPopNotification(Context context, Intent intent)
    {
    	// The extras supply alarm_id, alarm_message, alarm_sound, icon and app_name; a string key
    	// that is absent reads as null.
    	Bundle bundle = intent.getExtras();
    	
    	String package_id = context.getApplicationContext().getPackageName();
    	
    	String id   = bundle.getString("alarm_id"); 
    	String text = bundle.getString("alarm_message"); 
    	String sound = bundle.getString("alarm_sound"); 
    	
		// Raw resources are addressed without their file extension, so only the text from the last
		// dot on is dropped: "chime.ogg" becomes "chime" and "a.b.wav" becomes "a.b".
		if(sound != null && sound.contains("."))
			sound = sound.substring(0, sound.lastIndexOf('.'));
    	
		int icon_id = bundle.getInt("icon");
    	int string_id = bundle.getInt("app_name");
    	
    	String notification_title = package_id;
    	// getInt returns 0 for a missing key, and 0 is never a valid resource id, so the package
    	// name stays as the title.
    	if(string_id != 0)
    	{
    		notification_title = context.getResources().getString(string_id);
    	}

    	try
    	{
	    	Notification.Builder builder = new Notification.Builder(context);
	         
	        builder.setContentTitle(notification_title);
	        builder.setTicker(text);
	        builder.setContentText(text);
	        builder.setStyle(new Notification.BigTextStyle().bigText(text));

	        // A null sound, or one that was only an extension (".ogg" becomes ""), falls back to
	        // the default notification tone.
	        if(sound != null && !sound.isEmpty())
	        {
	        	builder.setSound(Uri.parse("android.resource://"+package_id+"/raw/"+sound));
	        }
	        else
	        {
	        	builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
	        }
	       
	        Intent launch_intent = context.getPackageManager().getLaunchIntentForPackage(package_id);
	        builder.setContentIntent(PendingIntent.getActivity(context,0,launch_intent,0));
	        
	        builder.setSmallIcon(icon_id);

	        builder.setAutoCancel(true);
	        builder.setPriority(Notification.PRIORITY_HIGH);
	        
	        Notification notification = builder.build();
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;

	        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	        // The alarm id is the tag and 0 is the id, so a second alarm with the same id replaces
	        // the shown notification while distinct ids stack.
	        manager.notify(id, 0, notification);
    	}
    	catch (Exception e)
    	{
    		NativeBridge.LogError("doPopNotification failed, error="+e);
    	}
    }    
}

/*
 * Connects an activity to the device's in-app billing service through a bound service connection,
 * and turns four string commands into purchase, consume, restore and price queries whose outcomes
 * go back as NativeBridge notifications. OnActivityCreate binds the service and reserves two
 * request codes. onServiceConnected stores the service interface, and while it is still null the
 * command handlers notify failure or the end of a restore, or defer a price request. Every service
 * call is made on a newly started thread, and purchase screens report back through
 * OnChildActivityResult, which routes by request code. Consumables are consumed before buying and
 * again after a successful purchase, and m_Service is shared by all these threads.
 */
package com.sydatro.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.alsano.BaseActivity;
import com.alsano.BasePlugin;
import com.alsano.NativeBridge;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The same instance is passed to bindService and unbindService, and its connection callbacks set
 * and clear m_Service, which every command handler reads to decide whether the service is usable.
 */
public class BillingPlugin extends BasePlugin implements ServiceConnection {

	// commands 
	private static final String PURCHASE_ENTITLEMENT_COMMAND		= "billing_purchase_entitlement"; 
	/**
	 * These names are matched in OnCommand. The string argument carries a product id for the two
	 * purchase commands and a JSON object for the price request, and it is ignored for restore.
	 */
	private static final String PURCHASE_CONSUMABLE_COMMAND			= "billing_purchase_consumable"; 
	private static final String RESTORE_PURCHASES_COMMAND			= "billing_restore_purchases"; 
	private static final String REQUEST_PRICES_COMMAND				= "billing_request_prices";

	
	// Notifications
	private static final String IAP_SUCCESS_NOTIFY					= "billing_iap_success";
	/**
	 * Sent through NativeBridge.PluginNotify. Success and restored carry a product id, prices
	 * carries a JSON object of formatted prices, and failed and restoring-over carry an empty
	 * string. The integer argument is always 0.
	 */
	private static final String IAP_FAILED_NOTIFY					= "billing_iap_failed";
	private static final String IAP_RESTORED_NOTIFY					= "billing_iap_restored";
	private static final String IAP_PRICES_NOTIFY					= "billing_iap_prices";
	private static final String RESTORING_OVER_NOTIFY				= "billing_restoring_over";
	
	// pending ids for results
	private int m_ConsumableRequestID 								= 0;
	/**
	 * Both stay 0 until OnActivityCreate reserves them. They are passed to
	 * startIntentSenderForResult, and OnChildActivityResult compares incoming request codes
	 * against them to route the result.
	 */
	private int m_EntitlementRequestID 								= 0;
	
	// private consts..
	
	private static final String IAP_PURCHASE_TYPE					= "inapp";
	/**
	 * Passed as the first argument of every service call. Every query and purchase also uses the
	 * "inapp" type above.
	 */
	private static final int IAP_VERSION							= 3;
	
	// constants for interpreting the various response codes
	
	private static final int BILLING_RESPONSE_RESULT_OK             = 0;
	/**
	 * Besides service replies, ERROR is returned locally by doConsumePurchaseBySKU when the SKU is
	 * not found, and by doConsume when parsing or the call throws.
	 */
	private static final int BILLING_RESPONSE_RESULT_ERROR          = 6;
	private static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	
	// intent names for getting the SKU details (aka prices request )
	private static final String GET_SKU_DETAILS_ITEM_LIST           = "ITEM_ID_LIST";
	/**
	 * Keys read from service reply bundles and result intents. ITEM_ID_LIST is the only key
	 * written, as the query list for getSkuDetails.
	 */
	private static final String RESPONSE_CODE						= "RESPONSE_CODE";
	private static final String RESPONSE_GET_SKU_DETAILS_LIST       = "DETAILS_LIST";
	private static final String RESPONSE_BUY_INTENT					= "BUY_INTENT";
	private static final String RESPONSE_INAPP_PURCHASE_DATA		= "INAPP_PURCHASE_DATA";
	private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST 	= "INAPP_PURCHASE_DATA_LIST";
	
	
	// restore

	private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	/**
	 * Used for paging getPurchases. A non-null token in a reply is passed to the next call, and
	 * null ends the loop in both restore and consume-by-SKU.
	 */
	private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	
	// members
	
	private IInAppBillingService	m_Service;
	/**
	 * Holds a single price request made before the service connected. A second such request
	 * overwrites the first, and onServiceConnected replays and clears it.
	 */
	private BaseActivity			m_RequestOnConnectActivity;
	private String					m_RequestOnConnectJSON;
	
	// constructor 
	
	public BillingPlugin() {
		// register to get called on commands ..
		registerCommand(PURCHASE_CONSUMABLE_COMMAND);
		// Registers the four command names that OnCommand dispatches on. OnCommand returns false
		// for any other name.
		registerCommand(PURCHASE_ENTITLEMENT_COMMAND);
		registerCommand(RESTORE_PURCHASES_COMMAND);
		registerCommand(REQUEST_PRICES_COMMAND);
		
	}
	

	// ~~~~~~~~~~~~~~~~~~~~~~~ ServiceConnection implementation ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
	/**
	 * called when the service connection is established
	 * 
	 */
	public void onServiceConnected(ComponentName name, IBinder service) {
		if ( DEBUG_MODE ) { NativeBridge.LogMessage("BillingPlugin::onServiceConnected( )"); }
		
		// Set before the replay below, so that requestPrices finds a service and starts the query
		// instead of parking the request again.
		m_Service = IInAppBillingService.Stub.asInterface(service);
		// Replays only when both parts were stored. Clearing them afterwards keeps a later
		// reconnect from resending the same request.
		if ( m_RequestOnConnectActivity != null && m_RequestOnConnectJSON != null ) {
			requestPrices(m_RequestOnConnectActivity, m_RequestOnConnectJSON);
			m_RequestOnConnectActivity = null;
			m_RequestOnConnectJSON = null;
		}
	}

	/**
	 * called when the service connection is lost 
	 * 
	 */
	public void onServiceDisconnected(ComponentName name) {
		if ( DEBUG_MODE ) { NativeBridge.LogMessage("BillingPlugin::onServiceDisconnected( )"); }
		

		// With the reference cleared, later purchases notify failure at once, a restore reports
		// its end at once, and price requests are parked until the next connection.
		m_Service = null;
	}

	
	// ~~~~~~~~~~~~~~~~~ Life Cycle ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
	
	/**
 	*  called by Activity’s onCreate method
 	* 
 	**/
	@Override 
	public void OnActivityCreate(BaseActivity activity)
	{
		if ( DEBUG_MODE ) { NativeBridge.LogMessage("BillingPlugin preparing.."); }
		try {
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			// Binding is asynchronous, so m_Service stays null until onServiceConnected runs. The
			// explicit package limits the bind to com.android.vending. An exception here is only
			// logged, which leaves the plugin in the no-service state.
			activity.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);	
		} catch ( Exception e ) {
			NativeBridge.LogMessage("egBilling::prepareBilling( ) failed, error = " + e);
		}
		// get ids..
		m_ConsumableRequestID = activity.reserveRequestID();
		// The ids are reserved even when binding failed. Two separate ids let consumable and
		// entitlement results be told apart.
		m_EntitlementRequestID = activity.reserveRequestID();
	}
	
	
	@Override 
	public void OnActivityDestroy(BaseActivity activity) {
		if ( DEBUG_MODE ) { NativeBridge.LogMessage("BillingPlugin::OnActivityDestroy( )"); }
		try {
			// Unbinds with the same connection object used for binding. A failure is logged rather
			// than propagated, so activity teardown continues.
			activity.unbindService(this);
		} catch (Exception e) {
			NativeBridge.LogMessage("BillingPlugin::OnActivityDestroy( ) failed, error = " + e);	
		}
	}
	
	@Override
	public void OnActivityStart(BaseActivity activity)
	{}

	@Override 
	public void OnActivityStop(BaseActivity activity)
	{}
	
	@Override 
	public void OnActivityPause(BaseActivity activity)
	{}
	
	@Override 
	public void OnActivityResume(BaseActivity activity)
	{}
	
	@Override
	public void OnActivityWindowFocusChanged(BaseActivity activity, boolean hasFocus )
	{}
	
	@Override 
	public boolean OnChildActivityResult(BaseActivity activity, int requestCode, int resultCode, Intent intentData ) 
	{
		boolean handled = true;
		// Returns false for any request code other than the two reserved ids, telling the caller
		// the result was not for this plugin.
		if ( requestCode == m_ConsumableRequestID )
			onBuyConsumableResult( activity, resultCode, intentData );
		else if ( requestCode == m_EntitlementRequestID )
			onBuyEntitlementResult( resultCode, intentData );
		else
			handled = false;
		
		return handled;
	}
	
	
	/**
	 * called to execute the specific command
	 * 
	 * @param [in] command_id : the command name
	 * @param [in] str_value  : the string parameter passed to the command
	 * @param [in] int_value  : the integer parameter passed to the command
	 * 
	 * @return true if the command was handled by this plugin
	 **/
	@Override 
	public boolean OnCommand(BaseActivity activity, String command_id, String str_value, int int_value )
	{
		boolean handled = true;
		// Each handler returns quickly, and the work runs on background threads whose outcome
		// arrives later as notifications. "handled" therefore only means the name matched.
		if ( command_id.equals(PURCHASE_CONSUMABLE_COMMAND)) {
			purchaseConsumable( activity, str_value );
		} else if ( command_id.equals(PURCHASE_ENTITLEMENT_COMMAND)) {
			purchaseEntitlement( activity, str_value );
		} else if ( command_id.equals(RESTORE_PURCHASES_COMMAND) ) {
			restorePurchases( activity );
		} else if ( command_id.equals(REQUEST_PRICES_COMMAND) ) {
			requestPrices( activity, str_value );
		} else {
			handled = false;
		}
		
		return handled;
	}

	
	// ~~~~~~~~~~~~~~~~~ Billing Callbacks ~~~~~~~~~~~~~~~~~~~~~~~~~~~
		
	private int GetResponseCodeFromIntent(Intent cb_intent)
	{
		// Uses the same Integer or Long handling as the bundle variant, applied to the result
		// intent's extras.
		Bundle extras = cb_intent.getExtras( );
		return GetResponseCodeFromBundle(extras);	
	}
	
	private int GetResponseCodeFromBundle(Bundle bundle)
	{
		// -1 marks a missing or unrecognised code. It equals none of the response constants, so
		// callers treat it as not OK. Both Integer and Long values are accepted, and a Long is
		// narrowed with intValue.
		int response_code = -1;
		Object response_raw = bundle.get(RESPONSE_CODE);
		if ( response_raw == null ) {
			NativeBridge.LogMessage("BillingPlugin::GetResponseCodeFromBundle( ). Intent with no response code");
		} else if ( response_raw instanceof Integer) {
			response_code = (Integer)response_raw;
		} else if ( response_raw instanceof Long ) {
			response_code = ((Long)response_raw).intValue();
		} else {
			NativeBridge.LogMessage("BillingPlugin::GetResponseCodeFromBundle( ). Unexpected type for intent response code: " + response_raw.getClass().getName());
		}
		
		return response_code;
	}
	
	private void onItemRestored( String product_id ) {
		NativeBridge.LogMessage("BillingPlugin::onItemRestored( " + product_id + ")");		
		NativeBridge.PluginNotify(IAP_RESTORED_NOTIFY, product_id, 0);
	}
	
	/**
	 * Sends an empty payload and carries only the signal that no more restored notifications
	 * follow.
	 */
	private void onRestoreOver() {
		NativeBridge.LogMessage("BillingPlugin::onRestoreOver( )");		
		NativeBridge.PluginNotify(RESTORING_OVER_NOTIFY, "", 0);
	}

	/**
	 * Returns true so the purchase paths can use it directly as their own result.
	 */
	private boolean onItemBought( String product_id ) {
		NativeBridge.LogMessage("BillingPlugin::onItemBuySuccess( " + product_id + ")");		
		NativeBridge.PluginNotify(IAP_SUCCESS_NOTIFY, product_id, 0);
		return true;
	}

	/**
	 * Returns false so callers can return it as their result, as the purchase methods do when no
	 * service is bound.
	 */
	private boolean OnPurchaseFailed() {
		NativeBridge.LogMessage("BillingPlugin::OnPurchaseFailed( )");
		NativeBridge.PluginNotify(IAP_FAILED_NOTIFY, "", 0);
		return false;
	}

	
	// ~~~~~~~~~~~~~~~~~~~ Restore Purchases  ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
	private void restorePurchases(final BaseActivity activity) {
		if ( DEBUG_MODE ) { NativeBridge.LogMessage("BillingPlugin::restorePurchases( )"); }
		
		// Without a service, the restore is reported as finished immediately, so a caller waiting
		// for the end notification is not left waiting.
		if ( m_Service == null )  {
			onRestoreOver();
			return;
		}
		
		// Runs the paged query off the calling thread. Restoring-over is sent once whether the
		// loop finishes or throws, and always after any restored notifications.
		Thread th = new Thread() {
			public void run() {
				try {
					doRestorePurchases( activity );
					onRestoreOver();
				}
				catch ( Exception e ) {
					onRestoreOver();
					NativeBridge.LogMessage("BillingPlugin::restorePurchases( ) error:" + e);
					e.printStackTrace();
				}
			}
		};

		th.start();
	}
	
	private void doRestorePurchases(BaseActivity activity) throws RemoteException {
		if ( DEBUG_MODE ) { NativeBridge.LogMessage("BillingPlugin::doRestorePurchases( )"); }
		
		String continueToken = null;
		
		do {
	        // A null token on the first call asks for the first page, and each later call passes
	        // the token from the previous page.
	        Bundle ownedItems = m_Service.getPurchases(IAP_VERSION, activity.getPackageName(), IAP_PURCHASE_TYPE, continueToken);

	        int response = ownedItems.getInt(RESPONSE_CODE);
	        // A non-OK page ends the loop quietly. Items already reported stay reported, and the
	        // caller still gets the end notification.
	        if ( response != BILLING_RESPONSE_RESULT_OK ) {
	        	break;
	        }
	        
	        ArrayList<String> itemList = ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);  
	        
	        if ( itemList != null ) {  
	        	 for (int i = 0; i < itemList.size(); ++i) {  
	        		 // get the sku id of the item
	        		 String sku = itemList.get(i);
	        		 onItemRestored(sku);	     
	        	} 
	        } 
	          
	        // For example, if the first page returns token T and the call with T returns no token,
	        // the loop runs twice and reports the items of both pages.
	        continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);  
	   	} while (continueToken != null);
	}

	
	// ~~~~~~~~~~~~~~~~~~~~ Purchase Entitlement  ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
	private boolean purchaseEntitlement( final BaseActivity activity, String product_id  ) {
		if ( DEBUG_MODE ) { NativeBridge.LogMessage("BillingPlugin::purchaseEntitlement(" + product_id + ")"); }
		
		// With no service, the failure notification is sent synchronously and false is returned
		// without starting a thread.
		if ( m_Service == null )
			return OnPurchaseFailed();
		
		Thread th = new Thread() {
		    public void run() {
		    	try {
		    		doPurchaseEntitlement( activity, product_id );
		    	}
		    	catch (Exception e) {
		    		OnPurchaseFailed();
					NativeBridge.LogMessage("BillingPlugin::purchaseEntitlement(" + product_id + ") failed, exception=" + e);
					e.printStackTrace();
		    	}
		    }
		  };

		th.start();
		
		// true only means the attempt started. The outcome arrives later as a success or failed
		// notification.
		return true;
	}

	private boolean doPurchaseEntitlement( BaseActivity activity, String product_id ) throws RemoteException, IntentSender.SendIntentException {
		if ( DEBUG_MODE ) { NativeBridge.LogMessage("BillingPlugin::doPurchaseEntitlement( " + product_id + ")"); }	

		boolean result;
		// get the buy intent, with HIS OWN ID as the developer id 
		
		Bundle buyIntentBundle = m_Service.getBuyIntent(
			IAP_VERSION, 
			activity.getPackageName(),
			product_id, 
			IAP_PURCHASE_TYPE, 
			product_id);
		
		// product_id is passed to getBuyIntent both as the SKU and as the final developer payload
		// argument.
		if ( DEBUG_MODE ) { NativeBridge.LogMessage("getBuyIntent RESPONSE_CODE=" + buyIntentBundle.getInt(RESPONSE_CODE)); }
		
		// check the result...
		switch ( buyIntentBundle.getInt(RESPONSE_CODE))  {

    	// Java matches case labels regardless of order, so an ALREADY_OWNED reply jumps straight
    	// to its own case below default. OK falls into default only when no pending intent came
    	// back.
    	case BILLING_RESPONSE_RESULT_OK: { 
        	// start the intent it gave us ...
            Intent new_intent = new Intent();

            // Launches the purchase screen tagged with m_EntitlementRequestID, so the result
            // returns through OnChildActivityResult to onBuyEntitlementResult.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            if (pendingIntent != null) {
            	activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 
            		m_EntitlementRequestID, 
                    new_intent, 0, 0, 0 );
            	 result = true;
            	 break;
            }
            // intentional fallthrough if we did not start an activity for the result..
    	}

    	// Any other code, such as ERROR, sends the failure notification and returns false.
    	default :
    		result = OnPurchaseFailed( );
	    	break;

    	// An entitlement that is already owned is reported as bought without opening the purchase
    	// screen.
    	case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: {
			// item is owned already.. consider it bought
    		result = onItemBought( product_id );
    		break;
    	}
		};

		return result;
	}
	
	
	// ~~~~~~~~~~~~~~~~~~~~~~ Purchase Consumable  ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
	private boolean purchaseConsumable( final BaseActivity activity, String product_id ) {
		if ( DEBUG_MODE ) { NativeBridge.LogMessage("BillingPlugin::purchaseConsumable(" + product_id + ")"); }
		
		if ( m_Service == null ) {
			return OnPurchaseFailed();
		}

		// Follows the same threading as the entitlement path, except that the worker first
		// consumes any earlier purchase of the same SKU.
		Thread th = new Thread() {
		    public void run() {
		    	try {
		    		doPurchaseConsumable( activity, product_id );
		    	}
		    	catch (Exception e) {
		    		OnPurchaseFailed();
					NativeBridge.LogMessage("BillingPlugin::purchaseConsumable(" + product_id + ") failed, exception=" + e);
					e.printStackTrace();
		    	}
		    }
		  };

		th.start();
		
		return true;
	}
	
	/** 
	 * Generates a pending intent for a consumable product, and forwards it to 
	 * startIntentSenderForResult
	 * 
	 * A previous purchase of the same item has to be consumed before it can
	 * be bought again, which is why the first thing we do here is we try to
	 * consume the product...
	 * 
	 * @param activity 
	 * 	the BaseActivity which owns the plugin
	 * @param product_id
	 * 	the product id (sku) passed in with the command
	 * 
	 * @returns true if the purchase flow was started or the item was already owned, false otherwise
	 **/
	private boolean doPurchaseConsumable( BaseActivity activity, String product_id ) throws RemoteException, IntentSender.SendIntentException {
		if ( DEBUG_MODE ) { NativeBridge.LogMessage("BillingPlugin::doPurchaseConsumable( " + product_id + ")"); }	
		
		// try to consume ...
		NativeBridge.LogMessage("BillingPlugin::trying to consume first .. ");
		// The result is only logged. ERROR here may just mean no earlier purchase was found, and
		// the buy intent is requested either way.
		int consume_response = doConsumePurchaseBySKU( activity, product_id );
		NativeBridge.LogMessage("BillingPlugin::trying to consume, resulted in " + consume_response);
		
		boolean result;
		// get the buy intent, with HIS OWN ID as the developer id 
		
		Bundle buyIntentBundle = m_Service.getBuyIntent(
			IAP_VERSION, 
			activity.getPackageName(),
			product_id, 
			IAP_PURCHASE_TYPE, 
			product_id);
		
		if ( DEBUG_MODE ) { NativeBridge.LogMessage("getBuyIntent RESPONSE_CODE=" + buyIntentBundle.getInt(RESPONSE_CODE)); }
		
		// check the result...
		switch ( buyIntentBundle.getInt(RESPONSE_CODE))  {

    	// Uses the same label ordering as in doPurchaseEntitlement: OK falls into default only
    	// without a pending intent, and ALREADY_OWNED is matched directly.
    	case BILLING_RESPONSE_RESULT_OK: { 
        	// start the intent it gave us ...
            Intent new_intent = new Intent();

            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            if (pendingIntent != null) {
            	// Tagged with m_ConsumableRequestID, so OnChildActivityResult routes the reply to
            	// onBuyConsumableResult, which then consumes the new purchase.
            	activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 
            		m_ConsumableRequestID, 
                    new_intent, 0, 0, 0 );
            	 result = true;
            	 break;
            }
            // intentional fallthrough if we did not start an activity for the result..
    	}

    	default :
    		result = OnPurchaseFailed( );
	    	break;

    	case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: {
			// item is owned already.. we can't buy until we consume it first
			if ( DEBUG_MODE ) { NativeBridge.LogMessage("BillingPlugin::doPurchaseConsumable( " + product_id + " ) -- BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, consuming .. "); }
			// consume the item and report it as bought ...
			doConsumePurchaseBySKU( activity, product_id );
			// Reached when the service still reports the item as owned after the first consume
			// attempt. It is consumed again and reported as bought without a payment screen.
			result = onItemBought(product_id );
			break;
    	}
		};

		return result;
	}
	

	/**
	 * attempt to consume a purchase identified by SKU, this would be used 
	 * with consumables. 
	 * 
	 * @param activity 
	 * 	the BaseActivity which owns the plugin
	 * @param target_sku
	 * 	the product id (sku) passed in with the command
	 * 
	 * @returns the response code of the consume call, or BILLING_RESPONSE_RESULT_ERROR if the item was not found
	 **/
	private int doConsumePurchaseBySKU(BaseActivity activity, String target_sku) throws RemoteException {
		if ( DEBUG_MODE ) { NativeBridge.LogMessage("BillingPlugin::doConsumePurchaseBySKU( " + target_sku + " )"); }
		
		String continueToken = null;
		
		// get a list of all the items..
		do {
	        // Pages through purchases as restore does, but reads both the SKU list and the
	        // purchase data list from each page.
	        Bundle ownedItems = m_Service.getPurchases(IAP_VERSION, activity.getPackageName(), IAP_PURCHASE_TYPE, continueToken); 

	        // get the response code out 
	        int response = ownedItems.getInt(RESPONSE_CODE);
	        if ( response != BILLING_RESPONSE_RESULT_OK ) {
	        	// stop trying if we had a bad response on the last request
	        	break;
	        }
	        	        
	        ArrayList<String> skuList = ownedItems.getStringArrayList(RESPONSE_INAPP_ITEM_LIST);
	        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
			
	        if ( purchaseDataList != null && skuList != null ) {
	        	
		        // The two lists are walked in step by index. Taking the shorter size keeps get(i)
		        // in range; for example, 3 data entries and 2 SKUs give 2 iterations.
		        int length_to_use = purchaseDataList.size( );
		        if ( length_to_use > skuList.size() )
		        	length_to_use = skuList.size();
		        
		        if ( DEBUG_MODE ) { NativeBridge.LogMessage("BillingPlugin::doConsumePurchaseBySKU( " + target_sku + " ) -- " + 
		        			"dataList.size = " + purchaseDataList.size() + " skuList.size = " + skuList.size()
		        ); 
		        }
	        
				for ( int i = 0; i < length_to_use; ++i ) {
					
					if ( DEBUG_MODE ) { NativeBridge.LogMessage(String.format(Locale.US,"BillingPlugin::doConsumePurchaseBySKU( %s ) / %d / SKU=%s , DATA=%s",
						target_sku,
				        i,
						skuList.get(i),
						purchaseDataList.get(i))); 
				    }	
	
					String current_sku_id = skuList.get(i);
					// Only the first matching SKU is consumed. The method returns that call's
					// response code at once, without reading later pages.
					if ( target_sku.equals(current_sku_id) ) {
						return doConsume(activity.getPackageName(), purchaseDataList.get(i));
					} 
				}
	        }
	        // A null token means the last page was scanned without a match, which ends the loop.
	        continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);  
		} while (continueToken != null);
		
		if ( DEBUG_MODE ) { NativeBridge.LogMessage("BillingPlugin::doConsumePurchaseBySKU( " + target_sku + " ) failed, item not found in purchases list?!"); }
		// Reached when every page was scanned without a match, or when a page came back not OK.
		return BILLING_RESPONSE_RESULT_ERROR;
	}
	
	private int doConsume( String package_name, String purchase_data ) {
		if ( DEBUG_MODE ) { NativeBridge.LogMessage("BillingPlugin::doConsume( " + package_name + " , " + purchase_data + " )"); }

		try {
			JSONObject jo = new JSONObject(purchase_data);
			String purchaseToken = jo.getString("purchaseToken");
			
			// The token comes from the purchaseToken field of the purchase JSON. A parse failure
			// or a missing field throws and is handled below.
			if ( DEBUG_MODE ) { NativeBridge.LogMessage("Calling consume(" + IAP_VERSION + " , " + package_name + "," + purchaseToken + ")" ); }

			// consume ...
			return m_Service.consumePurchase(IAP_VERSION, package_name, purchaseToken);
		}
		catch (Exception e) {
			NativeBridge.LogMessage("purchaseConsumableItem failed, exception=" + e);
			e.printStackTrace();
			// Any exception, including a RemoteException from consumePurchase, becomes ERROR, so
			// callers receive a code instead of an exception.
			return BILLING_RESPONSE_RESULT_ERROR;
		}
	}
	
	private void onBuyEntitlementResult( int resultCode, Intent cb_intent )  {
		if ( DEBUG_MODE ) { NativeBridge.LogMessage("BillingPlugin::onBuyEntitlementResult( )"); }
		
		try {
			int response_code = GetResponseCodeFromIntent( cb_intent );
			
			// Success needs both an OK activity result and an OK billing code. The product id
			// comes from the returned purchase JSON, not from the command argument.
			if ( resultCode == Activity.RESULT_OK && response_code == BILLING_RESPONSE_RESULT_OK ) {
				String purchase_data = cb_intent.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);	
				if ( DEBUG_MODE ) { NativeBridge.LogMessage("BillingPlugin::onBuyEntitlementResult( ) -- INAPP_PURCHASE_DATA = " + purchase_data); }
					
				JSONObject jo = new JSONObject(purchase_data);
				String product_id = jo.getString("productId");
				onItemBought(product_id);
			} else {
				// The billing code is logged only when the screen itself returned OK. A cancelled
				// screen goes straight to the failure notification.
				if ( resultCode == Activity.RESULT_OK ) {
					NativeBridge.LogMessage("BillingPlugin::onBuyEntitlementResult( ): " +
						"billing response is not ok: " + response_code
					);
				}
				
				OnPurchaseFailed();
			}
		}
		catch ( Exception e ) {
			NativeBridge.LogMessage("BillingPlugin::onBuyEntitlementResult error:" + e);
			e.printStackTrace();
			OnPurchaseFailed();
		}	
	}
	
	private void onBuyConsumableResult(final BaseActivity activity, int resultCode, Intent cb_intent )  {
		if ( DEBUG_MODE ) { NativeBridge.LogMessage("BillingPlugin::onBuyConsumableResult( )"); }
		
		try { 
			// Here the activity result alone decides success. The purchase JSON supplies both the
			// product id and the token to consume.
			if ( resultCode == Activity.RESULT_OK )  {
			
				String purchase_data = cb_intent.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			
				if ( DEBUG_MODE ) { NativeBridge.LogMessage("BillingPlugin::onBuyConsumableResult( ) -- INAPP_PURCHASE_DATA = " + purchase_data); }
			
				JSONObject jo = new JSONObject(purchase_data);
				final String json_product_id = jo.getString("productId");
				final String purchaseToken = jo.getString("purchaseToken");
					
				// Success is announced before the consume, which runs on its own thread, so a
				// consume error is only logged and never becomes a failed notification. The next
				// purchase of this SKU tries to consume it first anyway.
				onItemBought(json_product_id);
				doConsumeProduct(activity, purchaseToken, json_product_id);
			} else {
				OnPurchaseFailed();
			}
		}
		catch ( Exception e ) {
			NativeBridge.LogMessage("BillingPlugin::onBuyConsumableResult error:" + e);
			e.printStackTrace();
			OnPurchaseFailed();
		}	
	}
	
	private void doConsumeProduct(final BaseActivity activity, final String purchaseToken, final String product_id) {
		
		if ( DEBUG_MODE ) { NativeBridge.LogMessage("BillingPlugin::doConsumeProduct( " + purchaseToken + " , " + product_id + " )"); }

		// Without a service, the consume is skipped silently. The purchase stays owned until
		// doPurchaseConsumable consumes it on the next buy.
		if ( m_Service == null ) {
			return;
		}
		
		Thread th = new Thread() {
		    public void run() {
		    try {
		    	// The response code of consumePurchase is discarded. Only exceptions are logged.
		    	m_Service.consumePurchase(IAP_VERSION, activity.getPackageName(), purchaseToken);
		    } catch ( Exception e ) {
				NativeBridge.LogMessage("BillingPlugin::doConsumeProduct( " + purchaseToken + " , " + product_id + " ) error:" + e);
				e.printStackTrace();
		    }
			}
		};

		th.start();
	}
	

	// ~~~~~~~~~~~~~~~~~~~~~ Request Prices  ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~
	
	private void requestPrices(BaseActivity activity, String json_items) {
		if ( DEBUG_MODE ) { NativeBridge.LogMessage("BillingPlugin::requestPrices( " + json_items + " )"); }
		
		// Before the connection exists, the request is parked for onServiceConnected to replay,
		// and no notification is sent in the meantime.
		if ( m_Service == null ) {
			m_RequestOnConnectActivity = activity;
			m_RequestOnConnectJSON = json_items;
		} else {
			try {
				// Parsing and the service query both happen on the worker started by
				// doRequestPrices, so this call returns at once.
				doRequestPrices(activity, json_items);
			} catch ( Exception e ) {
				NativeBridge.LogError("BillingPlugin::requestPrices(" + json_items + " ) failed, error=" + e);
			}
		}
	}
	
	private void doRequestPrices(final BaseActivity activity, final String json_items) throws JSONException {
		
		// each entry of the details list is a JSON object holding at least
		// "productId", "price_amount_micros" and "price_currency_code"
		
		Thread th = new Thread( new Runnable( ) {
			 public void run( ) {
				try {
					NativeBridge.LogMessage("Request prices thread started.");
					// The worker parses the request, queries the service and sends one prices
					// notification. Any exception, including malformed JSON, is logged and no
					// notification is sent.
					ArrayList<String> json_data = GetSkuDetails(activity,json_items);
					SendPrices(json_data);
				} catch ( Exception e ) {
					NativeBridge.LogError("BillingPlugin::doRequestPrices( ) failed, error=" + e);
				}
			 }	
		});

		th.start();
	}
	
	private ArrayList<String> GetSkuDetails(BaseActivity activity, String json_items) throws RemoteException, JSONException  {
		 NativeBridge.LogMessage("Request prices :: 1 .");
    
        // json_items must be a JSON object such as {"items":["a","b"]}. A top-level array fails
        // the cast with a ClassCastException, which the worker's catch logs.
        JSONObject o = (JSONObject)new JSONTokener(json_items).nextValue();
        ArrayList<String> skuList = new ArrayList<String> ();
        
       // Each array element is read as a string and added to the query list in the same order.
       JSONArray json_array = o.getJSONArray("items");
       for ( int x = 0; x < json_array.length(); ++x ) 
    	   skuList.add(json_array.getString(x));
        
       NativeBridge.LogMessage("Request prices :: 2 .");
       
       Bundle querySkus = new Bundle();
       querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, skuList);
       // Queries details for all listed SKUs in a single synchronous binder call, which is why it
       // runs on the worker thread.
       Bundle skuDetails = m_Service.getSkuDetails(IAP_VERSION,
                         activity.getPackageName(), IAP_PURCHASE_TYPE, querySkus);
       
       NativeBridge.LogMessage("Request prices :: 3 .");
       
       // Without a details list, the reply is only logged, separating a failure code from an OK
       // reply with no list. The lookup below then returns null.
       if (!skuDetails.containsKey(RESPONSE_GET_SKU_DETAILS_LIST)) {
    	   int response = GetResponseCodeFromBundle(skuDetails);
    	   if ( response != BILLING_RESPONSE_RESULT_OK ) 
    		   NativeBridge.LogMessage("BillingPlugin::doRequestPrices( ) :getSkuDetails( ) failed");
    	   else 
    		   NativeBridge.LogMessage("BillingPlugin::doRequestPrices( ) getSkuDetails() returned a bundle with neither an error nor a detail list.");
       }
       
       return skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
	}
	
	private void SendPrices(ArrayList<String> json_data) throws JSONException {
		// the end result shall be a dictionary in this form 
		// {  "<product id>" => "$2.99", ... }
		
		JSONObject result = new JSONObject( );
		
		// Each entry becomes one key in the result. A repeated productId keeps the later price,
		// because put overwrites.
		for ( String sku_json : json_data ) {
			
			JSONObject o = (JSONObject)new JSONTokener(sku_json).nextValue();
	        
	        // parse the stuff..
	        String currency_code = o.getString("price_currency_code");
	        // For example, price_amount_micros 2990000 with currency code USD becomes 2990000 /
	        // 1000000.0 = 2.99, which is formatted as "$2.99".
	        double price_micros = o.getDouble("price_amount_micros");
	        
	        // format the price in the item's currency ...
	        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
	        // The US locale fixes separators and symbol placement while the currency comes from
	        // each item, so the device locale does not change the output. An unknown currency code
	        // throws and aborts the whole notification.
	        format.setCurrency(Currency.getInstance(currency_code));
	        String formatted_price = format.format(price_micros/1000000.0);
	       
	        // add to the end result ...
	        result.put(o.getString("productId"), formatted_price);
		}

		// Sends every price in one notification as a JSON object string, for example
		// {"a":"$2.99"}.
		NativeBridge.PluginNotify(IAP_PRICES_NOTIFY, result.toString(), 0);
	}

}

/*
 * Tests the billing plugin against an InAppBillingStore that gets two products before each test.
 * It covers prices, entitlement and consumable purchases, restore, and running with no store at
 * all. command starts the game on first use with the current store, so a test may replace store
 * before its first command. answer plays the purchase screen: it checks the started intent is the
 * store's purchase action, returns the given result and collects the notifies that follow.
 */
package com.sydatro.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.InAppBillingStore;
import com.synonex.runandgun.GameRun;
import com.synonex.runandgun.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingPluginTest {
    /**
     * unknown is not in the store, so it must be left out of the price map.
     */
    private static final String PRICES = "{\"items\":[\"coins_100\",\"no_ads\",\"unknown\"]}";
    /**
     * The notify every failed purchase is expected to send: empty text and 0.
     */
    private static final String FAILED = "billing_iap_failed||0";

    private InAppBillingStore store;
    private MainActivity activity;

    @Before
    public void setUp() {
        store = new InAppBillingStore(RuntimeEnvironment.getApplication());
        // Prices are given in micros: 990000 is 0.99 and 1990000 is 1.99.
        store.addProduct("coins_100", 990000, "USD");
        store.addProduct("no_ads", 1990000, "EUR");
    }

    private List<String> command(String command_id, String sku) {
        // Started lazily, so the game sees whatever store is set at the first command, including
        // null.
        if (activity == null)
            activity = GameRun.start(store).get();
        return GameRun.command(command_id, sku, 0);
    }

    /** Answers the purchase screen that the plugin started as the player would. */
    private List<String> answer(int result_code, Intent data) {
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(InAppBillingStore.PURCHASE_ACTION, screen.intent.getAction());
        shadowOf(activity).receiveResult(screen.intent, result_code, data);
        GameRun.settle();
        return GameRun.notifies();
    }

    private static Intent paid(int response_code, String purchase_data) {
        // RESPONSE_CODE 0 marks a successful purchase; any other code is a refusal.
        return new Intent().putExtra("RESPONSE_CODE", response_code).putExtra("INAPP_PURCHASE_DATA", purchase_data);
    }

    @Test
    public void pricesOfTheSkusThatTheStoreKnows() {
        // Each price is formatted with its currency's symbol.
        assertEquals(Arrays.asList("billing_iap_prices|{\"coins_100\":\"$0.99\",\"no_ads\":\"€1.99\"}|0"),
                command("billing_request_prices", PRICES));
    }

    @Test
    public void pricesAskedBeforeTheStoreConnectsAreSentOnConnect() {
        // The game starts with no store, so the plugin built here has no service yet. Its price
        // request is held and answered only once onServiceConnected hands it the store.
        activity = GameRun.start(null).get();
        BillingPlugin plugin = new BillingPlugin();

        plugin.OnCommand(activity, "billing_request_prices", PRICES, 0);
        List<String> before = GameRun.notifies();
        plugin.onServiceConnected(null, store);
        GameRun.settle();

        assertEquals(0, before.size());
        assertEquals(1, GameRun.notifies().size());
    }

    @Test
    public void entitlementIsBoughtOnTheScreenOrWhenOwned() {
        // The purchase screen starts, so no notify comes until answer returns RESULT_OK with code
        // 0.
        assertEquals(0, command("billing_purchase_entitlement", "no_ads").size());
        assertEquals(Arrays.asList("billing_iap_success|no_ads|0"), answer(Activity.RESULT_OK, paid(0, store.addPurchase("no_ads"))));

        // Once owned, the entitlement succeeds at once without a screen; an unknown sku fails.
        assertEquals(Arrays.asList("billing_iap_success|no_ads|0"), command("billing_purchase_entitlement", "no_ads"));
        assertEquals(Arrays.asList(FAILED), command("billing_purchase_entitlement", "unknown"));
    }

    @Test
    public void entitlementFailsWhenTheScreenIsClosedOrTheStoreRefuses() {
        command("billing_purchase_entitlement", "no_ads");
        assertEquals(Arrays.asList(FAILED), answer(Activity.RESULT_CANCELED, null));

        command("billing_purchase_entitlement", "no_ads");
        // A refusal code fails the purchase even when the screen returns RESULT_OK.
        assertEquals(Arrays.asList(FAILED), answer(Activity.RESULT_OK, paid(6, "{\"productId\":\"no_ads\"}")));
    }

    @Test
    public void consumableIsConsumedBeforeAndAfterItIsBought() {
        // A coins_100 already owned is consumed before the screen starts, and the bought one is
        // consumed after success, so the store stops owning it both times.
        store.addPurchase("coins_100");

        command("billing_purchase_consumable", "coins_100");
        assertFalse(store.owns("coins_100"));
        assertEquals(Arrays.asList("billing_iap_success|coins_100|0"), answer(Activity.RESULT_OK, paid(0, store.addPurchase("coins_100"))));
        assertFalse(store.owns("coins_100"));

        command("billing_purchase_consumable", "coins_100");
        assertEquals(Arrays.asList(FAILED), answer(Activity.RESULT_CANCELED, null));
    }

    @Test
    public void restoreSendsEachOwnedItemThenOver() {
        store.addPurchase("no_ads");
        store.addPurchase("coins_100");

        // Restore sends one notify per owned item in store order, then the over notify. It
        // consumes nothing, as no_ads stays owned.
        assertEquals(Arrays.asList("billing_iap_restored|no_ads|0", "billing_iap_restored|coins_100|0",
                "billing_restoring_over||0"),
                command("billing_restore_purchases", ""));
        assertTrue(store.owns("no_ads"));
    }

    @Test
    public void withoutAStorePurchasesFailAndRestoreIsOver() {
        // With no store, every purchase fails at once and restore ends at once.
        store = null;

        assertEquals(Arrays.asList(FAILED), command("billing_purchase_entitlement", "no_ads"));
        assertEquals(Arrays.asList(FAILED), command("billing_purchase_consumable", "coins_100"));
        assertEquals(Arrays.asList("billing_restoring_over||0"), command("billing_restore_purchases", ""));
    }
}

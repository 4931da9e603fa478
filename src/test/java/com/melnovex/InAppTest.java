package com.melnovex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.melnovex.HdOv3.AppDelegate;
import com.skymobi.pay.sdk.SkyPayServer;
import com.tstore.billing.TStoreBilling;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

public class InAppTest extends GameTestBase {
    /**
     * The engine calls recorded for a purchase or restore that succeeded, and for one that failed.
     */
    private static final String OK = "OnInternalEvent 13 0", FAILED = "OnInternalEvent 14 1";

    @Before
    public void unpaid() {
        PurchasingManager.setPaidForTests(false);
        SkyPayServer.setPaidForTests(false);
        TStoreBilling.setPaidForTests(false);
        JNILib.tstore_inAppPurchase = false;
        JNILib.tstore_inAppPurchaseResume = false;
    }

    private static AppDelegate start(int store) {
        AppDelegate game = startGame();
        // Clearing here drops the startup calls, so only what the store selection and later
        // requests produce is compared.
        ShadowJNILib.calls.clear();
        JNILib.onFreemiumResume(store);
        return game;
    }

    private static void engineGets(String... events) {
        // Idling first lets answers posted to the main looper reach the engine; clearing
        // afterwards makes each check see only new calls.
        idle();
        assertEquals(Arrays.asList(events), ShadowJNILib.calls);
        ShadowJNILib.calls.clear();
    }

    @Test
    public void amazon() {
        start(1);
        JNILib.onFreemiumBuyFull(0);
        JNILib.onFreemiumRestore(0);
        engineGets(FAILED, FAILED);
        PurchasingManager.setPaidForTests(true);
        JNILib.onFreemiumBuyFull(0);
        JNILib.onFreemiumRestore(0);
        engineGets(OK, OK);
        // The Amazon path does not claim an activity result with request code 10001.
        assertFalse(JNILib.handleInAppActivityResult(10001, Activity.RESULT_OK, null));
    }

    @Test
    public void tStore() throws Exception {
        start(3);
        JNILib.onFreemiumBuyFull(0);
        Activity store = startNextActivity();
        engineGets(FAILED);
        // After a failed purchase the store activity is finishing and the purchase flag is false
        // again.
        assertTrue(store.isFinishing() && !JNILib.tstore_inAppPurchase);
        TStoreBilling.setPaidForTests(true);
        JNILib.onFreemiumBuyFull(0);
        startNextActivity();
        engineGets(OK);
        JNILib.onFreemiumRestore(0);
        startNextActivity();
        engineGets(OK);
        assertFalse(JNILib.tstore_inAppPurchaseResume || JNILib.handleInAppActivityResult(10001, Activity.RESULT_OK, null));
    }

    @Test
    public void east2West() {
        start(5);
        JNILib.onFreemiumBuyFull(0);
        engineGets(FAILED);
        SkyPayServer.setPaidForTests(true);
        JNILib.onFreemiumBuyFull(0);
        JNILib.onFreemiumRestore(0);
        engineGets(OK, OK);
    }

    @Test
    public void googlePlay() {
        AppDelegate game = start(2);
        // With no billing service installed, store 2 sends this event at once, and a purchase then
        // sends nothing and starts no activity.
        engineGets("OnInternalEvent 12 0");
        JNILib.onFreemiumBuyFull(0);
        engineGets();
        ShadowActivity host = shadowOf(game);
        assertNull(host.getNextStartedActivityForResult());

        ComponentName billing = new ComponentName("com.android.vending", "Billing");
        // A service with the billing bind action lets the package manager resolve billing, so the
        // next onFreemiumResume finds it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(billing);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForService(billing,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        JNILib.onFreemiumResume(2);
        JNILib.onFreemiumBuyFull(0);
        Intent purchase = host.getNextStartedActivityForResult().intent;
        // The same purchase intent carries every later result; a cancelled one maps to FAILED.
        host.receiveResult(purchase, Activity.RESULT_CANCELED, null);
        engineGets(FAILED);
        JNILib.onFreemiumBuyFull(0);
        host.receiveResult(purchase, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
        engineGets(OK);
        JNILib.onFreemiumRestore(0);
        assertFalse(JNILib.handleInAppActivityResult(1, Activity.RESULT_OK, null));
        // On restore a RESPONSE_CODE of 7 is reported as OK.
        host.receiveResult(purchase, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 7));
        engineGets(OK);
        JNILib.onFreemiumBuyFull(0);
        // After shutdown a pending purchase's result is dropped and no engine call follows.
        JNILib.onFreemiumShutdown();
        host.receiveResult(purchase, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
        engineGets();
    }

    @Test
    public void ktMakesNoStore() {
        start(4);
        JNILib.onFreemiumBuyFull(0);
        JNILib.onFreemiumRestore(0);
        engineGets();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}

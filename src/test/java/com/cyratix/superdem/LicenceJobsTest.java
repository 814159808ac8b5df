package com.cyratix.superdem;

import static com.cyratix.superdem.MapJobsTest.start;
import static com.cyratix.superdem.MapJobsTest.idle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The review prompt, the trial/activation gate and buying or restoring the subscription. */
@RunWith(RobolectricTestRunner.class)
public class LicenceJobsTest {

    /** Opens the menu of a top-bar button and taps the row with this label. */
    private static void tapMenuRow(MapsActivity maps, int buttonId, String label) {
        maps.findViewById(buttonId).performClick();
        idle();
        DialogFragment menu = (DialogFragment) maps.getFragmentManager().findFragmentByTag("G");
        View row = find(menu.getDialog().getWindow().getDecorView(), label);
        assertNotNull(label, row);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        idle();
    }

    private static View find(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), label);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** The first launch was 6 days ago; a stored activation record (any bytes) comes along. */
    private static void installedSixDaysAgoWithRecord(MapsActivity maps) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(maps);
        JSONArray record = new JSONArray();
        for (int b : new int[]{'Q', 0, 0, 1, 0x90, 0, 0, 0, 0}) record.put(b);
        sp.edit().putLong("UserActivity.appStartDate", System.currentTimeMillis() - 6 * 24 * 3600 * 1000L)
                .putString("UserActivity.activation", record.toString()).commit();
        maps.app.userActivity.init();   // reads the stored start date and activation record
    }

    /** Inside the 5-day trial a gated item shows the days left, then runs; the reminder waits 10 h. */
    @Test
    public void trialAllowsGatedItemAfterReminder() {
        MapsActivity maps = start();
        UserActivity ua = maps.app.userActivity;
        assertTrue(ua.isFirstLaunch());
        assertTrue(ua.checkAccessSilently());
        assertTrue(ua.isIdle());
        assertFalse(ua.isUnlocked());   // the trial lifts no feature limit

        tapMenuRow(maps, R.id.menuToolButton, "断面図一覧");
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("試用期間中", shadowOf(reminder).getTitle().toString());
        assertTrue(shadowOf(reminder).getMessage().toString().contains("残り4日"));
        assertNull(shadowOf(maps).getNextStartedActivity());
        reminder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(SectionDataViewActivity.class.getName(), shadowOf(maps).getNextStartedActivity().getComponent().getClassName());

        boolean[] ran = {false};
        ShadowAlertDialog.reset();
        assertTrue(ua.checkAccess(maps, false, () -> ran[0] = true));
        assertTrue(ran[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** After the trial the gated item is refused with the licence prompt; a stored activation record does not unlock. */
    @Test
    public void afterTrialGatedItemIsRefusedAndRecordDoesNotUnlock() {
        MapsActivity maps = start();
        installedSixDaysAgoWithRecord(maps);
        UserActivity ua = maps.app.userActivity;
        assertFalse(ua.isActivated());
        assertFalse(ua.checkAccessSilently());
        assertFalse(ua.isIdle());

        tapMenuRow(maps, R.id.menuToolButton, "断面図一覧");
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("機能制限", shadowOf(prompt).getTitle().toString());
        assertNull(shadowOf(maps).getNextStartedActivity());

        boolean[] ran = {false};
        assertFalse(ua.checkAccess(maps, true, () -> ran[0] = true));
        assertFalse(ran[0]);

        // a first launch before the fixed trial start: the trial has ended
        PreferenceManager.getDefaultSharedPreferences(maps).edit().putLong("UserActivity.appStartDate", 1546300800000L).commit();
        ua.init();
        assertFalse(ua.checkAccess(maps, false, () -> ran[0] = true));
        assertEquals("試用期間の終了", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(ran[0]);
    }

    /** The review prompt is for activated users only: no activation (even with a stored record), no prompt. */
    @Test
    public void reviewPromptNeedsActivation() {
        ActivityController<MapsActivity> c = Robolectric.buildActivity(MapsActivity.class, MapsActivityTest.launcherIntent()).setup();
        idle();
        installedSixDaysAgoWithRecord(c.get());
        c.pause().resume();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(c.get()).contains("UserActivity.timewhenreview"));
    }

    /** Opens the purchase screen the way the licence prompt's 購入ご案内 button does. */
    private static ActivityController<PurchaseViewActivity> openPurchaseFromPrompt(MapsActivity maps) {
        installedSixDaysAgoWithRecord(maps);
        maps.app.userActivity.checkAccess(maps, false, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = shadowOf(maps).getNextStartedActivity();
        assertEquals(PurchaseViewActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PurchaseViewActivity.class, intent);
    }

    /** The store holds no purchase, so the screen shows no paid status and the app stays locked. */
    @Test
    public void purchaseScreenStaysUnpaidByDefault() {
        MapsActivity maps = start();
        PurchaseViewActivity purchase = openPurchaseFromPrompt(maps).setup().get();
        idle();
        assertEquals("", ((TextView) purchase.findViewById(R.id.purchaseviewStatus)).getText().toString());
        assertFalse(maps.app.userActivity.isActivated());
        assertFalse(maps.app.userActivity.checkAccessSilently());
        purchase.findViewById(R.id.googleplayButton).performClick();
        assertEquals("https://play.google.com/store/account/subscriptions", shadowOf(purchase).getNextStartedActivity().getDataString());
    }

    /** A store purchase without a valid signature is refused by the app's signature check and unlocks nothing. */
    @Test
    public void unsignedPurchaseDoesNotUnlock() throws Exception {
        MapsActivity maps = start();
        Purchase bought = new Purchase("{\"productId\":\"1003\",\"purchaseState\":1,\"purchaseToken\":\"t1\","
                + "\"purchaseTime\":" + System.currentTimeMillis() + "}", "bm90IGEgc2lnbmF0dXJl");
        BillingClient.setTestPurchases(Collections.singletonList(bought));
        try {
            ActivityController<PurchaseViewActivity> screen = openPurchaseFromPrompt(maps);
            // this build carries no store key, so the check refuses every signature by throwing
            RuntimeException refused = assertThrows(RuntimeException.class, screen::setup);
            assertTrue(refused.getMessage(), refused.getMessage().contains("public key"));
            PurchaseViewActivity purchase = screen.get();
            assertFalse(((TextView) purchase.findViewById(R.id.purchaseviewStatus)).getText().toString().startsWith("購入済"));
            assertFalse(maps.app.userActivity.isActivated());
            assertFalse(maps.app.userActivity.checkAccessSilently());
        } finally {
            BillingClient.setTestPurchases(new ArrayList<Purchase>());
        }
    }
}

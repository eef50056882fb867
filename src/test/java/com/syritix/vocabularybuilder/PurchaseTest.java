/*
 * Robolectric tests of the remove-ads purchase path on the home screen, with the screen size and
 * density fixed by @Config. The tests find the upgrade card by its title text and go through the
 * offer dialog. buy passes purchases straight to onPurchasesUpdated, and the assertions read
 * Utility's ad and premium flags, the toasts, restarts and the payment record in Firebase Realtime
 * Database. await advances the main looper's clock in steps, because dialogs are posted late.
 * dialog and paymentRecord read what the app left behind.
 */
package com.syritix.vocabularybuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.syritix.vocabularybuilder.alert.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PurchaseTest {

    /** Runs the main looper, clock included (dialogs come 1.5 s late), until the condition holds. */
    private static void await(java.util.function.BooleanSupplier condition) {
        // The condition is checked before each step, so at most 200 steps of 100 ms give up to 20
        // s of looper time. The final assertTrue fails the test if the condition never held.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The home screen's upgrade card (titled "Remove Ads"), or null. */
    private static View upgradeCard(View view) {
        // Depth-first search of the view tree: it returns the parent of the first TextView whose
        // text is exactly "Remove Ads". The loop re-checks instanceof on every pass, so leaves end
        // the search at once.
        if (view instanceof TextView && "Remove Ads".contentEquals(((TextView) view).getText())) return (View) view.getParent();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = upgradeCard(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static DialogFragment dialog(ActivityHome home) {
        // The tag home uses for its dialog fragments; the result is null when none is added.
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog_fragment");
    }

    /** Hands the app a purchase the way the billing client would (test code only). */
    private static Purchase buy(ActivityHome home, String sku, boolean acknowledged) throws Exception {
        // The purchase is parsed from JSON with the given product id and acknowledged flag. The
        // order id and token are fixed, so every call gives the same order and the same record
        // key.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1234-5678\",\"productId\":\"" + sku
                + "\",\"purchaseToken\":\"token-1\",\"acknowledged\":" + acknowledged + "}", "signature");
        home.onPurchasesUpdated(Collections.singletonList(purchase));
        // Runs the work onPurchasesUpdated posted to the main looper before the caller checks
        // flags or toasts.
        shadowOf(Looper.getMainLooper()).idle();
        return purchase;
    }

    private static String paymentRecord() {
        AtomicReference<String> value = new AtomicReference<>();
        // The key is buy's order id with the dot written as an underscore.
        FirebaseDatabase.getInstance().getReference().child("www_user_payments/GPA_1234-5678")
                .addValueEventListener(new ValueEventListener() {
                    public void onDataChange(DataSnapshot snapshot) {
                        value.set(snapshot.getValue(String.class));
                    }

                    public void onCancelled(DatabaseError error) {
                    }
                });
        // Read as soon as the listener is added, so the result is only what onDataChange has set
        // by then. It is null if the listener has not run or there is no value. The listener is
        // never removed.
        return value.get();
    }

    @Test
    public void offerFlowUnpaidAnswerAndATestPurchase() throws Exception {
        ActivityHome home = AppDriver.startHome().get();
        View root = home.getWindow().getDecorView();
        await(() -> upgradeCard(root) != null);
        // The footer hangs under the card's parent, one level above the view upgradeCard returns.
        TextView buyNow = ((View) upgradeCard(root).getParent()).findViewById(R.id.footer);
        assertEquals("Buy Now", buyNow.getText().toString());

        buyNow.performClick();
        await(() -> AppDriver.dialogId(home) == 127);
        // Kept so the next wait can tell that a new fragment, with the same dialog id, replaced
        // it.
        Object cancelled = dialog(home);
        dialog(home).getDialog().findViewById(R.id.positiveButton).performClick();
        await(() -> dialog(home) != cancelled && AppDriver.dialogId(home) == 127);
        // Answering the dialog made no purchase, so ads still show.
        assertTrue(Utility.shouldShowAds(home));

        // An acknowledged purchase turns ads off, stores a record equal to the purchase's JSON,
        // shows the applying toast and finishes home for a restart.
        Purchase paid = buy(home, "remove_ads", true);
        assertFalse(Utility.shouldShowAds(home));
        assertEquals(paid.getOriginalJson(), paymentRecord());
        assertEquals(home.getString(R.string.applying_purchase), ShadowToast.getTextOfLatestToast());
        assertTrue(home.isFinishing());
        // The restart is built from the intent the old home started. Once its "Basic Words" card
        // shows, it must have no upgrade card and a GONE ad view.
        ActivityHome again = Robolectric.buildActivity(ActivityHome.class, shadowOf(home).getNextStartedActivity()).setup().get();
        AppDriver.waitUntil(() -> AppDriver.texts(again.getWindow().getDecorView()).contains("Basic Words"), 20000);
        assertNull(upgradeCard(again.getWindow().getDecorView()));
        assertEquals(View.GONE, again.findViewById(R.id.ad_view).getVisibility());
    }

    /** Ads go, and the premium themes open, only with both flags that a purchase sets. */
    @Test
    public void premiumThemesNeedBothPurchaseFlags() {
        ActivityHome home = AppDriver.startHome().get();
        // Drawer item 10 opens the screen holding the theme buttons, which the wait looks for.
        home.onDrawerItemClick(null, 10);
        AppDriver.waitUntil(() -> home.findViewById(R.id.switchThemeButtonGreen) != null, 5000);
        // With the premium flag alone, ads still show; the green theme gives dialog 129 and no
        // restart.
        Utility.setPremiumUser(home, true);
        assertTrue(Utility.shouldShowAds(home));
        home.findViewById(R.id.switchThemeButtonGreen).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(129, AppDriver.dialogId(home));
        assertFalse(home.isFinishing());
        Utility.setPremiumUser(home, false);
        // With the not-configured flag alone, ads still show. Only with both flags set do ads go
        // and the green theme apply, which finishes the activity.
        Utility.setNotConfigured(home, true);
        assertTrue(Utility.shouldShowAds(home));

        Utility.setPremiumUser(home, true);
        assertFalse(Utility.shouldShowAds(home));
        home.findViewById(R.id.switchThemeButtonGreen).performClick();
        assertEquals("green", Utility.getCurrentTheme(home));
        assertTrue(home.isFinishing());
    }

    /** No network: the wait toast, no flow. Only an acknowledged purchase counts; consuming it brings ads back. */
    @Test
    public void waitWithoutNetworkAndOnlyAnOwnedPurchaseCounts() throws Exception {
        ActivityHome home = AppDriver.startHome().get();
        View root = home.getWindow().getDecorView();
        await(() -> upgradeCard(root) != null);
        // With no active network, a click on the card shows only the wait toast. Three seconds of
        // looper time pass the dialog delay, and dialog id 0 means none appeared.
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        upgradeCard(root).performClick();
        assertEquals(home.getString(R.string.please_wait_billing_client_not_ready), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, AppDriver.dialogId(home));

        // An unacknowledged purchase leaves ads on and writes no record; the acknowledged one then
        // turns them off.
        buy(home, "remove_ads", false);
        assertTrue(Utility.shouldShowAds(home));
        assertNull(paymentRecord());
        buy(home, "remove_ads", true);
        assertFalse(Utility.shouldShowAds(home));
        // After drawer item 14 and an idle pass, shouldShowAds is true again.
        home.onDrawerItemClick(null, 14);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Utility.shouldShowAds(home));
    }
}

package com.syritix.vocabularybuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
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
    private static final String ORDER = "GPA.1234-5678-9012-34567";

    /** Runs the main looper, clock included (dialogs come 1.5 s late), until the condition holds. */
    private static void await(java.util.function.BooleanSupplier condition) {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.getAsBoolean());
    }

    private static View viewWithText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = viewWithText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static DialogFragment dialog(ActivityHome home) {
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog_fragment");
    }

    private static Purchase purchase(String sku, boolean acknowledged) throws Exception {
        return new Purchase("{\"orderId\":\"" + ORDER + "\",\"productId\":\"" + sku
                + "\",\"purchaseToken\":\"token-1\",\"acknowledged\":" + acknowledged + "}", "signature");
    }

    private static String payment() {
        AtomicReference<String> value = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference().child("www_user_payments").child(ORDER.replace('.', '_'))
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        value.set(snapshot.getValue(String.class));
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        shadowOf(Looper.getMainLooper()).idle();
        return value.get();
    }

    /** Offer → flow → the stand-in's unpaid answer → try again; then a purchase handed in as billing would. */
    @Test
    public void offerFlowUnpaidAnswerAndATestPurchase() throws Exception {
        ActivityHome home = AppDriver.startHome().get();
        View root = home.getWindow().getDecorView();
        await(() -> viewWithText(root, "Remove Ads") != null);
        assertTrue(AppDriver.texts(root).contains("Buy Now"));

        ((View) viewWithText(root, "Remove Ads").getParent()).performClick();
        await(() -> AppDriver.dialogId(home) == 127);
        Object cancelled = dialog(home);
        dialog(home).getDialog().findViewById(R.id.positiveButton).performClick();
        await(() -> dialog(home) != cancelled && AppDriver.dialogId(home) == 127);
        assertTrue(Utility.shouldShowAds(home));

        Purchase paid = purchase("remove_ads", true);
        home.onPurchasesUpdated(Collections.singletonList(paid));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Utility.shouldShowAds(home));
        assertEquals(paid.getOriginalJson(), payment());
        assertEquals(home.getString(R.string.applying_purchase), ShadowToast.getTextOfLatestToast());
        assertTrue(home.isFinishing());

        Intent restart = shadowOf(home).getNextStartedActivity();
        ActivityHome again = Robolectric.buildActivity(ActivityHome.class, restart).setup().get();
        AppDriver.waitUntil(() -> AppDriver.texts(again.getWindow().getDecorView()).contains("Basic Words"), 20000);
        assertNull(viewWithText(again.getWindow().getDecorView(), "Remove Ads"));
        assertEquals(View.GONE, again.findViewById(R.id.ad_view).getVisibility());
    }

    /** Ads go (and premium themes open) only with both flags that a purchase sets. */
    @Test
    public void premiumThemesNeedBothPurchaseFlags() {
        ActivityHome home = AppDriver.startHome().get();
        home.onDrawerItemClick(null, 10);
        AppDriver.waitUntil(() -> home.findViewById(R.id.switchThemeButtonGreen) != null, 5000);
        for (boolean premium : new boolean[] {true, false}) {
            Utility.setPremiumUser(home, premium);
            Utility.setNotConfigured(home, !premium);
            assertTrue(Utility.shouldShowAds(home));
            home.findViewById(R.id.switchThemeButtonGreen).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(129, AppDriver.dialogId(home));
            assertFalse(home.isFinishing());
            dialog(home).dismiss();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Utility.setPremiumUser(home, true);
        Utility.setNotConfigured(home, true);
        assertFalse(Utility.shouldShowAds(home));
        home.findViewById(R.id.switchThemeButtonGreen).performClick();
        assertEquals("green", Utility.getCurrentTheme(home));
        assertTrue(home.isFinishing());
    }

    /** No network: the wait toast, no flow. Only an acknowledged remove_ads purchase counts; consuming it brings ads back. */
    @Test
    public void waitWithoutNetworkAndOnlyAnOwnedPurchaseCounts() throws Exception {
        ActivityHome home = AppDriver.startHome().get();
        View root = home.getWindow().getDecorView();
        await(() -> viewWithText(root, "Remove Ads") != null);
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ((View) viewWithText(root, "Remove Ads").getParent()).performClick();
        assertEquals(home.getString(R.string.please_wait_billing_client_not_ready), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, AppDriver.dialogId(home));

        home.onPurchasesUpdated(Collections.singletonList(purchase("other_item", true)));
        home.onPurchasesUpdated(Collections.singletonList(purchase("remove_ads", false)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Utility.shouldShowAds(home));
        assertNull(payment());

        home.onPurchasesUpdated(Collections.singletonList(purchase("remove_ads", true)));
        assertFalse(Utility.shouldShowAds(home));
        home.onDrawerItemClick(null, 14);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Utility.shouldShowAds(home));
    }
}

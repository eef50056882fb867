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

    private static void clickDialogYes(ActivityHome home) {
        android.support.v4.app.DialogFragment dialog = (android.support.v4.app.DialogFragment)
                home.getSupportFragmentManager().findFragmentByTag("dialog_fragment");
        dialog.getDialog().findViewById(R.id.positiveButton).performClick();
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

    @Test
    public void offerFlowUnpaidAnswerAndATestPurchase() throws Exception {
        ActivityHome home = AppDriver.startHome().get();
        View root = home.getWindow().getDecorView();
        await(() -> viewWithText(root, "Remove Ads") != null);
        assertTrue(AppDriver.texts(root).toString(), AppDriver.texts(root).contains("Buy Now"));

        ((View) viewWithText(root, "Remove Ads").getParent()).performClick();
        await(() -> AppDriver.dialogId(home) == 127);
        clickDialogYes(home);
        await(() -> AppDriver.dialogId(home) == 127);
        assertTrue(Utility.shouldShowAds(home));

        home.onPurchasesUpdated(Collections.singletonList(purchase("remove_ads", true)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Utility.shouldShowAds(home));
        assertEquals(purchase("remove_ads", true).getOriginalJson(), payment());
        assertEquals(home.getString(R.string.applying_purchase), ShadowToast.getTextOfLatestToast());
        assertTrue(home.isFinishing());
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityHome.class.getName(), restart.getComponent().getClassName());
    }
}

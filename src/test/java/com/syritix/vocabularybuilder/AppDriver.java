package com.syritix.vocabularybuilder;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the app the way Android does (the manifest's launcher intent, after
 * Robolectric has created MyApplication from the manifest) and runs the main looper while
 * loaders work on their background threads.
 */
public final class AppDriver {
    private AppDriver() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    public static ActivityController<ActivityHome> startHome() {
        Intent launch = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        ActivityController<ActivityHome> controller = Robolectric.buildActivity(ActivityHome.class, launch).setup();
        waitUntil(() -> texts(controller.get().getWindow().getDecorView()).stream().anyMatch(t -> t.matches("\\d+ of \\d+.*")), 20000);
        return controller;
    }

    /** Runs the main looper until the condition holds; fails after the deadline. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached in " + timeoutMillis + " ms");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The id of the AlertDialogFragment shown under the app's dialog tag, or 0 for none. */
    public static int dialogId(android.support.v4.app.FragmentActivity activity) {
        android.support.v4.app.Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog_fragment");
        return dialog == null || dialog.getArguments() == null ? 0 : dialog.getArguments().getInt("id");
    }

    /** The texts of the shown text views below the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}

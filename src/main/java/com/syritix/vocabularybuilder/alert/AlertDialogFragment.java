/*
 * Shows a themed alert built from factory arguments and reports the user's choice to the hosting
 * activity. newInstance packs the title, body, button labels, an alert ID and optionally a word ID
 * into the fragment arguments. onCreateView inflates the layout, and bindViews reads those
 * arguments back, picks a single button or a two-button row, and sets an icon by matching the
 * title. Clicks and cancellation go to the activity, which must implement AlertDialogListener,
 * keyed by the alert ID or, when it is positive, the word ID.
 */
package com.syritix.vocabularybuilder.alert;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syritix.vocabularybuilder.R;

public class AlertDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Set from the host activity in onCreateView and used by onClick and onCancel.
     */
    private AlertDialogListener listener;
    /**
     * Filled in by bindViews from the "id" argument, so it is 0 until the view has been bound.
     */
    private int alertId;
    /**
     * Stays -1 unless the six-argument factory supplied a word ID; onClick treats only values
     * above 0 as a word alert.
     */
    private int wordId = -1;

    public AlertDialogFragment() {

    }

    /**
     * This overload stores no "wordId" key, so bindViews later reads the default of -1 and
     * callbacks use the alert ID.
     */
    public static AlertDialogFragment newInstance(String title, String body, String positive, String negative, int id) {
        AlertDialogFragment dialogFragment = new AlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("body",body);
        bundle.putString("positive",positive);
        bundle.putString("negative",negative);
        bundle.putInt("id",id);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    public static AlertDialogFragment newInstance(String title, String body, String positive, String negative, int id, int wordId) {
        AlertDialogFragment dialogFragment = new AlertDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("body",body);
        bundle.putString("positive",positive);
        bundle.putString("negative",negative);
        bundle.putInt("id",id);
        bundle.putInt("wordId",wordId);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast throws if the host activity does not implement AlertDialogListener.
        listener = (AlertDialogListener) getActivity();

        Dialog dialog = getDialog();
        if(dialog != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // A transparent window background leaves only the inflated card visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCanceledOnTouchOutside(false);
        }
        View view = inflater.inflate(R.layout.fragment_alert, container, false);
        // This must run before the check below, because bindViews is what loads alertId from the
        // arguments.
        bindViews(view);

        // only alert 101 may be cancelled by the user
        if(alertId != 101) {
            this.setCancelable(false);
        }
        return view;
    }

    private void bindViews(View view) {
        LinearLayout alertHolder = view.findViewById(R.id.alert);
        Utility.applyCardBackground(getActivity(), alertHolder);
        TextView title, body;
        String titleText = null;
        TextView positive;
        // dividers take the theme color for these themes
        String theme = Utility.getCurrentTheme(getActivity());
        // The theme is compared case-sensitively, so other themes keep the layout's default
        // divider color.
        if (theme.equals("yellow") || theme.equals("orange") || theme.equals("red") || theme.equals("purple")) {
            Utility.logDebug("AlertDialogFragment", "setDataOnView change divider color theme = " + theme);
            View divider1 = view.findViewById(R.id.divider1);
            View divider2 = view.findViewById(R.id.divider2);
            View divider3 = view.findViewById(R.id.divider3);
            int dividerColor = Utility.getAccentColorForTheme(getActivity(), theme);
            divider1.setBackgroundColor(dividerColor);
            divider2.setBackgroundColor(dividerColor);
            divider3.setBackgroundColor(dividerColor);
        }
        title = view.findViewById(R.id.alert_title);
        body = view.findViewById(R.id.alert_body);
        positive = view.findViewById(R.id.positive);
        Bundle bundle = getArguments();
        if (bundle != null) {
            alertId = bundle.getInt("id");
            wordId = bundle.getInt("wordId",-1);
            titleText = bundle.getString("title");
            title.setText(titleText);
            body.setText(bundle.getString("body"));
            String posText = bundle.getString("positive");
            String negText = bundle.getString("negative");

            // check if this is neutral or two button alert
            if (!TextUtils.isEmpty(negText)) {
                TextView positiveButton = view.findViewById(R.id.positiveButton);
                TextView negativeButton = view.findViewById(R.id.negativeButton);
                LinearLayout buttonLayout = view.findViewById(R.id.alert_button_holder);

                negativeButton.setText(negText);
                negativeButton.setOnClickListener(this);

                positiveButton.setText(posText);
                positiveButton.setOnClickListener(this);

                positive.setVisibility(View.GONE);
                buttonLayout.setVisibility(View.VISIBLE);
            }

            if (!TextUtils.isEmpty(posText)) {
                positive.setText(posText);
                positive.setOnClickListener(this);
            } else {
                positive.setVisibility(View.GONE);
            }
        }

        // set icon
        if(titleText != null) {
            ImageView icon = view.findViewById(R.id.dialog_icon);
            setIconForTitle(icon, titleText);
        }
    }

    // set icon only for the fields which are known
    private void setIconForTitle(ImageView icon, String title) {
        // Titles are compared case-insensitively with localized strings, and a title that matches
        // none leaves the icon unchanged.
        if(title.equalsIgnoreCase(getString(R.string.text_locked))) {
            setIcon(icon, R.drawable.lock);
        } else if(title.equalsIgnoreCase(getString(R.string.quit_test))) {
            setIcon(icon, R.drawable.error);
        } else if(title.equalsIgnoreCase(getString(R.string.rate))) {
            setIcon(icon, R.drawable.rate_review);
        } else if(title.equalsIgnoreCase(getString(R.string.share_title))) {
            setIcon(icon, R.drawable.share);
        } else if(title.equalsIgnoreCase(getString(R.string.take_test_card_text_congratulations))) {
            setIcon(icon, R.drawable.happy);
        }
    }

    private void setIcon(ImageView icon, int imageRes) {
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(imageRes);
        // The icon is tinted dark orange in night mode and white otherwise.
        if(Utility.isNightMode(getContext())) {
            icon.setColorFilter(Utility.getColorCompat(getContext() ,android.R.color.holo_orange_dark));
        } else {
            icon.setColorFilter(Utility.getColorCompat(getContext(), R.color.white));
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }

    @Override
    public void onClick(View buttonView) {
        // The dialog is dismissed before any callback runs, so the listener acts after the alert
        // has closed.
        dismiss();
        if (listener == null) {
            dismiss();
            return;
        }

        // For example, with wordId 42 a positive click calls onPositiveWordClick(42). With wordId
        // -1 and alertId 7, it calls onPositiveClick(7).
        if (buttonView.getId() == R.id.positiveButton || buttonView.getId() == R.id.positive) {
            if(wordId > 0) {
                listener.onPositiveWordClick(wordId);
            } else {
                listener.onPositiveClick(alertId);
            }
        } else if (buttonView.getId() == R.id.negativeButton) {
            // A negative click on a word alert sends no callback at all.
            if(wordId <= 0) {
                listener.onNegativeClick(alertId);
            }
        }
    }

    /**
     * Implemented by the host activity to receive the results of the alert.
     */
    public interface AlertDialogListener {
        public void onPositiveClick(int alertId);

        public void onNegativeClick(int alertId);

        public void onPositiveWordClick(int wordId);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancellation is reported as a negative click with the alert ID, even when a word ID was
        // given. It can only come from the back button, since touches outside are ignored and only
        // alert 101 stays cancelable.
        super.onCancel(dialog);
        if(listener != null) {
            listener.onNegativeClick(alertId);
        }
    }
}

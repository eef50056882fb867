/*
 * Builds a chat-like column of text bubbles inside a given LinearLayout, each one appended below
 * the last in call order. Left-aligned bubbles get the left background with a trailing margin, and
 * right-aligned ones the mirror image. The Spanned variant makes text selectable and leaves a
 * wider gap on the far side.
 */
package com.syritix.vocabularybuilder.viewpager;

import android.content.Context;
import android.text.Spanned;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syritix.vocabularybuilder.R;

/**
 * The inflater and margins are resolved once in the constructor, so each add call only inflates a
 * view and appends it.
 */
public class WordCardView {
    private final LayoutInflater inflater;
    private final LinearLayout container;
    private final Context context;
    private final int marginSmall;
    private final int marginMedium;

    public WordCardView(Context context, LinearLayout container) {
        inflater = LayoutInflater.from(context);
        this.container = container;
        this.context = context;
        // Dimensions are truncated to whole pixels by the int cast.
        marginSmall = (int) context.getResources().getDimension(R.dimen.margin_small);
        marginMedium = (int) context.getResources().getDimension(R.dimen.margin_medium);

    }

    public void addSpannedText(boolean alignTextLeft, boolean isImportant, Spanned text) {
        // isImportant picks the bold layout. Inflating with a null parent means the layout params
        // must be passed to addView explicitly.
        TextView textView = (TextView) inflater.inflate((isImportant) ? R.layout.customtextview_bold : R.layout.customtextview, null);

        textView.setText(text);
        textView.setTextIsSelectable(true);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        if (alignTextLeft) {
            params.gravity = Gravity.START;
            // The medium margin on the opposite side keeps the bubble away from the far edge.
            params.setMargins(0, marginSmall, marginMedium, 0);
            textView.setBackground(context.getDrawable(R.drawable.white_background_left));
        } else {
            params.gravity = Gravity.END;
            params.setMargins(marginMedium, marginSmall, 0, 0);
            textView.setBackground(context.getDrawable(R.drawable.white_background_right));
        }

        container.addView(textView, params);
    }

    public void addText(boolean alignTextLeft, boolean isImportant, String text) {
        // Plain string, not selectable, with the small margin used on both the top and the far
        // side.
        TextView textView = (TextView) inflater.inflate((isImportant) ? R.layout.customtextview_bold : R.layout.customtextview, null);

        textView.setText(text);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        if (alignTextLeft) {
            params.gravity = Gravity.START;
            params.setMargins(0, marginSmall, marginSmall, 0);
            textView.setBackground(context.getDrawable(R.drawable.white_background_left));
        } else {
            params.gravity = Gravity.END;
            params.setMargins(marginSmall, marginSmall, 0, 0);
            textView.setBackground(context.getDrawable(R.drawable.white_background_right));
        }

        container.addView(textView, params);
    }
}

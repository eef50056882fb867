/*
 * Contract between the card holders of MasteredAdapter and their host, separating taps on the card
 * body from taps on the footer and supplying the host activity.
 */
package com.syritix.vocabularybuilder.g;

import android.support.v4.app.FragmentActivity;

import com.syritix.vocabularybuilder.alert.HomeItem;

public interface CardActionListener {
    void onItemClick(int position, HomeItem item);

    void onFooterClick(int position, HomeItem item);

    FragmentActivity getActivity();


}

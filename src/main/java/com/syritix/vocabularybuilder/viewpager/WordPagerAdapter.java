/*
 * Shows one pager page per word entry, and in mode 0, until a test is taken, one extra last page
 * offering a test. Word pages get the word, a speak button, a favorite star and details bound
 * through Utility. The test page's texts depend on whether ads are shown, the network is up and
 * billing is enabled. Clicks on speak and on both test buttons go to the shared onClick, which
 * hands them to the callback. Each page's view is also its key object, and every page is rebuilt
 * whenever the data set is changed.
 */
package com.syritix.vocabularybuilder.viewpager;

import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syritix.vocabularybuilder.R;
import com.syritix.vocabularybuilder.alert.Utility;
import com.syritix.vocabularybuilder.alert.WordEntry;

import java.util.List;

public class WordPagerAdapter extends PagerAdapter implements View.OnClickListener {

    private ViewPagerCallback callback;
    private List<WordEntry> words;
    /**
     * Mode 0 adds the trailing test page when no test is taken; mode 4 hides the favorite star;
     * other modes show only word pages.
     */
    private int mode ;
    private LayoutInflater inflater;
    /**
     * When true, mode 0 drops the trailing test page; getCount and instantiateItem both read it,
     * so they stay in step.
     */
    private boolean testTaken = false;

    /**
     * The list is stored by reference, not copied, so changes to the caller's list appear after
     * notifyDataSetChanged.
     */
    public WordPagerAdapter(ViewPagerCallback activity, List words, int mode, boolean testTaken) {
        this.callback = activity;
        this.words = words;
        this.mode = mode;
        this.testTaken = testTaken;
        inflater = LayoutInflater.from(activity.getContext());
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated view itself, so an identity check matches a view to
        // its key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (inflater == null) {
            inflater = LayoutInflater.from(callback.getContext());
        }
        ViewGroup itemView;
        Utility.logDebug("WordPagerAdapter", "instantiateItem position " + position + ", size " + words.size());
        //If we show the page at the end of all words.
        if (mode == 0 && position == words.size() && !testTaken) {
            Utility.logDebug("WordPagerAdapter", "instantiateItem take test " + position );
            itemView = (ViewGroup) inflater.inflate(R.layout.take_test_card, container, false);
            TextView start = (TextView) itemView.findViewById(R.id.takeTestYes);
            start.setOnClickListener(this);
            TextView cancel = (TextView) itemView.findViewById(R.id.takeTestNo);
            cancel.setOnClickListener(this);
            // With ads and network, body, start and cancel get ad texts; billing then overrides
            // body and cancel with purchase texts, and start shows watch-ad only with network.
            // Without billing and network, the buttons read yes and no. Without ads, the layout's
            // own texts stay.
            if(Utility.shouldShowAds(callback.getContext())) {
                TextView body = (TextView) itemView.findViewById(R.id.takeTestBody);
                boolean isNetworkAvailable = Utility.isNetworkAvailable(callback.getContext());
                if (isNetworkAvailable) {
                    body.setText(R.string.take_test_card_text_ad);
                    start.setText(R.string.take_test_card_text_watch_ad);
                    cancel.setText(R.string.take_test_card_text_yes);
                }
                if(Utility.config.isBillingEnabled()) {// show purchase text over ad text.
                    body.setText(R.string.take_test_card_text_purchase);
                    cancel.setText(R.string.take_test_card_text_i_purchase);
                    if(isNetworkAvailable) {
                        start.setText(R.string.take_test_card_text_watch_ad);
                    }else{
                        start.setText(R.string.take_test_card_text_yes);
                    }
                }else{
                    if(!isNetworkAvailable) {
                        start.setText(R.string.take_test_card_text_yes);
                        cancel.setText(R.string.no);
                    }
                }
            }
            // The thumbs-up image is shown on every test card, whatever the texts.
            ImageView thumb = (ImageView)itemView.findViewById(R.id.thumb_up);
            thumb.setVisibility(View.VISIBLE);
            thumb.setImageResource(R.drawable.thumb_up);
        }else{
            itemView = (ViewGroup) inflater.inflate(R.layout.layout_viewpager, container, false);
            WordEntry holder = null;
            // A position past the list end, or an entry with an empty word, leaves the page
            // inflated but unbound, with only a log line.
            if (words != null && words.size() > position) {
                holder = words.get(position);
            }
            if (holder != null && !TextUtils.isEmpty(holder.getWord())) {
                bindWordCard(itemView, holder);

                ScrollView scrollView = (ScrollView) itemView.findViewById(R.id.scrollView);
                scrollView.setVisibility(View.VISIBLE);
                final LinearLayout statsBlock = (LinearLayout) itemView.findViewById(R.id.linearLayoutViewPager);
                // The page position and the application's shared native ads go to the detail
                // binder with the entry.
                Utility.bindWordDetails(callback.getContext(), statsBlock, holder, callback.getMyApplication().nativeAds, position);

            } else {
                Utility.logDebug("WordPagerAdapter", "VocabularyHolder is null");
            }
        }
        container.addView(itemView);
        return itemView;
    }

    private void bindWordCard(ViewGroup itemView, final WordEntry holder) {
        final RelativeLayout wordLayout = (RelativeLayout) itemView.findViewById(R.id.wordLayout);
        wordLayout.setVisibility(View.VISIBLE);
        ((TextView) itemView.findViewById(R.id.mainWord)).setText(holder.getWord());

        final ImageView star = (ImageView) itemView.findViewById(R.id.star);
        final ImageView speak = (ImageView) itemView.findViewById(R.id.speak);
        speak.setColorFilter(callback.getHighlightColor());
        speak.setImageResource(R.drawable.speak);
        // The star is drawn from the entry's current state when the page is built.
        updateFavoriteIcon(star, holder.getState());
        star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon is re-read from holder.getState() only when canToggleFavorite returns
                // true, so it changes only if that call has already changed the state.
                if (callback.canToggleFavorite()) {
                    updateFavoriteIcon(star, holder.getState());
                }
            }
        });
        // Speak clicks go to the adapter's onClick, which switches on the view id.
        speak.setOnClickListener(this);
    }

    private void updateFavoriteIcon(ImageView star, int state) {
        // Mode 4 hides the star whatever the state; otherwise state 1 draws it filled and any
        // other value draws it empty.
        if (mode == 4) {
            star.setVisibility(View.GONE);
        } else if(state == 1) {
            star.setImageResource(R.drawable.favorite);
        } else {
            star.setImageResource(R.drawable.un_favorite);
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // For example, 10 words in mode 0 before the test gives 11 pages; after the test, or in
        // another mode, 10.
        return (mode == 0 && !testTaken)? words.size()+1: words.size();
    }

    @Override
    public void onClick(View v) {
        // Without a callback, clicks are ignored.
        if (callback == null) {
            return;
        }
        int id = v.getId();
        switch (id) {
            case R.id.speak:
                callback.speakWord(200);
                break;
            case R.id.takeTestYes:// start
                // When ads are shown and the network is up, start only calls setTestStarted(false)
                // and returns; otherwise it calls showAd.
                if(Utility.shouldShowAds(callback.getContext()) && Utility.isNetworkAvailable(callback.getContext())) {//watch ad
                    callback.setTestStarted(false);
                    return;
                }
                callback.showAd();
                break;
            case R.id.takeTestNo:
                // The cancel button opens the purchase dialog if ads and billing are on, shows an
                // ad if ads are on and the network is up, and otherwise starts the test.
                if(Utility.shouldShowAds(callback.getContext())) {
                    if (Utility.config.isBillingEnabled()) { //I will purchase.
                        callback.showPurchaseDialog();
                        return;
                    }else if(Utility.isNetworkAvailable(callback.getContext())) {
                        callback.showAd();
                        return;
                    }
                }
                callback.startTest();
                break;
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager destroy and re-instantiate every page on
        // notifyDataSetChanged, so the test page and stars follow the new mode and list.
        return POSITION_NONE;
    }
}

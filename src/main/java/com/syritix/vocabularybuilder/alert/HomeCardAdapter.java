/*
 * Feeds a RecyclerView whose list mixes home cards (HomeItem) and native ads (UnifiedNativeAd) in
 * one List of Objects. getItemViewType maps each entry to a view type, 10 for ads and otherwise
 * the item's own type, and onCreateViewHolder inflates a card or ad layout from that type.
 * onBindViewHolder then fills the holder after checking the entry's class again, so both methods
 * must agree. Card clicks and app resources go through the HomeHost, and the mode field changes
 * footer colours and the recommended-for line.
 */
package com.syritix.vocabularybuilder.alert;

import android.databinding.DataBindingUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.syritix.vocabularybuilder.R;
import com.syritix.vocabularybuilder.databinding.ItemProgressBinding;

import java.util.List;

public class HomeCardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
    private HomeHost host;

    private LayoutInflater inflater;
    private List<Object> items;
    /**
     * Position last passed to onBindViewHolder, -1 before any bind; rows bind as they scroll into
     * view, so this tracks the most recently bound row. findFirstUnlockedPosition falls back to
     * it.
     */
    private int selectedPosition = -1;
    /**
     * With 0, footer labels can turn red for the take-test label and the recommended-for line may
     * show; any other value hides that line and only colours the mastered label.
     */
    private int mode = 0;

    public HomeCardAdapter(HomeHost host, List<Object> items, int mode) {
        super();
        this.host = host;
        // The inflater comes from the host's activity and is used for card layouts.
        this.inflater = LayoutInflater.from(host.getHomeActivity());
        this.items = items;
        this.mode = mode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A view type other than 1, 2 or 10 leaves this null, and null is returned.
        RecyclerView.ViewHolder viewholder = null;

        // view types 1 and 2 are home cards, 10 is a native ad
        if(viewType == 1 || viewType == 2) {
            // Cards use data binding, so the holder keeps the ItemProgressBinding rather than a
            // bare view.
            ItemProgressBinding binding = DataBindingUtil.inflate(inflater, R.layout.layout_card, parent, false);
            viewholder = new CardHolder(binding);

        } else if(viewType == 10) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.ad_unified_adapter, parent, false);
            viewholder =  new AdHolder(view);
        }
        return viewholder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Recorded on every bind, including ad rows.
        selectedPosition = position;
        Object item = items.get(position);

        // Ad entries are cast inside a try, so a failure is logged and reported instead of thrown
        // out of binding.
        if (item instanceof UnifiedNativeAd) {
            UnifiedNativeAd nativeAd = (UnifiedNativeAd) item;
            try {
                AdHolder adHolder = (AdHolder) holder;
                bindAd(nativeAd, adHolder.getAdView());
            } catch (Exception e) {
                Utility.logErrorWithThrowable("FragmentAdapter", "onBindViewHolder " + e.getMessage(), e);
                Utility.reportException(e, "FragmentAdapter", "onBindViewHolder " + e.getMessage());
            }

        } else {
            // Every entry that is not an ad is cast to HomeItem; only types 1 and 2 are bound, and
            // any other type leaves the holder untouched.
            HomeItem homeItem = (HomeItem)item;
            if(homeItem.getItemType() == 2 || homeItem.getItemType() == 1) {
                CardHolder cardHolder = (CardHolder) holder;
                cardHolder.bind(homeItem);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, an ad returns 10 and a HomeItem with type 2 returns 2, which
        // onCreateViewHolder turns into a card holder.
        Object object = items.get(position);
        if(object instanceof UnifiedNativeAd) {
            return 10;
        }

        return ((HomeItem) object).getItemType();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Scans for the first HomeItem that is unlocked but not completed. The index counts every
     * entry, ads included, so the result is an adapter position. For example, with [completed
     * item, ad, unlocked unfinished item] the result is 2. With a null list or no match,
     * selectedPosition is returned instead.
     */
    public int findFirstUnlockedPosition() {
        if(items != null) {
            int index = 0;

            for (Object item : items) {
                if(item instanceof HomeItem) {
                    HomeItem homeItem = (HomeItem) item;
                    if(!homeItem.isCompleted() && homeItem.isUnlocked()) {
                        return index;
                    }
                }
                index++;
            }
        }
        return selectedPosition;
    }

    /**
     * Holds one card binding and the HomeItem last bound to it; the holder itself is the click
     * listener, so onClick reads item to know which level was tapped.
     */
    class CardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ItemProgressBinding binding;
        HomeItem item;

        public CardHolder(ItemProgressBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
            // Listeners are attached once per holder; bind only swaps the item, so recycled
            // holders keep working.
            binding.footer.setOnClickListener(this);
            binding.fragmentLayout.setOnClickListener(this);

            // The progress bar is styled once when the holder is created, not on every bind.
            Utility.styleProgressBar(host.getApp(), binding.progressBar);
        }

        public void bind(HomeItem item) {
            this.item = item;

            // Any exception while binding is reported and logged rather than thrown.
            try {
                // variable id 1 holds the card's item
                binding.setVariable(1, item);
                // executePendingBindings applies the new variable at once, so the card shows the
                // current item before the label and visibility steps below.
                binding.executePendingBindings();
                bindLabel(item);
                bindRecommendedFor(item);

                // The progress bar follows the item's visible flag, which defaults to true in
                // HomeItem.
                if (!item.isVisible()) {
                    binding.progressBar.setVisibility(View.GONE);
                } else {
                    binding.progressBar.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                Utility.reportException(e, "FragmentAdapter", "Exception in bind ");
                Utility.logError("FragmentAdapter", e.getMessage());
            }
        }

        /**
         * The colour is chosen by comparing the label text with string resources. For example, a
         * label equal to take_test turns red when mode is 0 but gets the secondary colour in any
         * other mode; level_mastered is green in both.
         */
        private void bindLabel(HomeItem item) {
            if(mode == 0) {
                if (item.getLabel().equals(host.getApp().getString(R.string.take_test))) {
                    binding.footer.setTextColor(Utility.getColorCompat(host.getApp(), R.color.colorRed));
                } else if (item.getLabel().equals(host.getApp().getString(R.string.level_mastered))) {
                    binding.footer.setTextColor(Utility.getColorCompat(host.getApp(), R.color.colorGreen));
                } else {
                    binding.footer.setTextColor(Utility.getColorCompat(host.getApp(), R.color.secondary_text_color));
                }
            } else {
                if (item.getLabel().equals(host.getApp().getString(R.string.level_mastered))) {
                    binding.footer.setTextColor(Utility.getColorCompat(host.getApp(), R.color.colorGreen));
                } else {
                    binding.footer.setTextColor(Utility.getColorCompat(host.getApp(), R.color.secondary_text_color));
                }
            }

            // The text is set after the colour, whatever branch was taken.
            binding.footer.setText(item.getLabel());
        }

        /**
         * In mode 0 the title is matched against home_item1 to home_item4. The first three set
         * matching text; home_item4 only makes the view visible, so it shows whatever text the
         * view already holds. Any other title, or any other mode, hides the view.
         */
        private void bindRecommendedFor(HomeItem item) {
            if(mode == 0) {
                if (item.getTitle().equals(host.getApp().getString(R.string.home_item1))) {
                    binding.recommendedFor.setVisibility(View.VISIBLE);
                    binding.recommendedFor.setText(host.getApp().getString(R.string.basic_words_for));

                } else if (item.getTitle().equals(host.getApp().getString(R.string.home_item2))) {
                    binding.recommendedFor.setVisibility(View.VISIBLE);
                    binding.recommendedFor.setText(host.getApp().getString(R.string.intermediate_words_for));

                } else if (item.getTitle().equals(host.getApp().getString(R.string.home_item3))) {
                    binding.recommendedFor.setVisibility(View.VISIBLE);
                    binding.recommendedFor.setText(host.getApp().getString(R.string.advance_words_for));

                } else if (item.getTitle().equals(host.getApp().getString(R.string.home_item4))) {
                    binding.recommendedFor.setVisibility(View.VISIBLE);

                } else {
                    binding.recommendedFor.setVisibility(View.GONE);
                }

            } else {
                binding.recommendedFor.setVisibility(View.GONE);
            }
        }

        /**
         * A tap on the card layout starts the level. A tap on the footer opens the word list,
         * except for type-1 items, where it also starts the level. Exceptions are reported with
         * the list size.
         */
        @Override
        public void onClick(View view) {

            try {
                switch (view.getId()) {

                    case R.id.fragmentRelativeLayout:
                        Utility.logDebug("FragmentAdapter", "levelType " + item.getLevelNumber());
                        host.startLevel(item.getLevelNumber(), item);
                        break;

                    case R.id.footer:
                        if (item.getItemType() != 1) {
                            host.openWordList(item.getLevelNumber(), item);
                        } else {
                            host.startLevel(item.getLevelNumber(), item);
                        }
                        break;
                }

            } catch (Exception e) {
                Utility.reportException(e, "FragmentAdapter", "onClick " + items.size());
            }
        }
    }

    /**
     * Registers each asset view with the UnifiedNativeAdView once at creation, so bindAd can reach
     * them through the view's getters.
     */
    private class AdHolder extends RecyclerView.ViewHolder {
        private UnifiedNativeAdView adView;

        AdHolder(View view) {
            super(view);
            adView = (UnifiedNativeAdView) view.findViewById(R.id.ad_view);

            // The media view is found inside the ad view, not the outer row view.
            adView.setMediaView((MediaView) adView.findViewById(R.id.ad_media));

            // Register the view used for each individual asset.
            adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
            adView.setBodyView(adView.findViewById(R.id.ad_body));
            adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
            adView.setIconView(adView.findViewById(R.id.ad_icon));
            adView.setPriceView(adView.findViewById(R.id.ad_price));
            adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
            adView.setStoreView(adView.findViewById(R.id.ad_store));
            adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        }

        public UnifiedNativeAdView getAdView() {
            return adView;
        }
    }

    /**
     * Populates a {@link UnifiedNativeAdView} object with data from a given
     * {@link UnifiedNativeAd}.
     *
     * @param nativeAd the object containing the ad's assets
     * @param adView          the view to be populated
     */
    private void bindAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        // Optional assets are hidden when missing.
        NativeAd.Image icon = nativeAd.getIcon();

        // Missing optional assets are set INVISIBLE rather than GONE, so they keep their space and
        // the ad layout does not shift between ads.
        if (icon == null) {
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(icon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(nativeAd.getPrice());
        }

        if (nativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(nativeAd.getStore());
        }

        // The star rating is a Double and is converted to float for the RatingBar.
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (nativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        // Called after every asset view is filled, linking this ad object to the view.
        adView.setNativeAd(nativeAd);


    }


}

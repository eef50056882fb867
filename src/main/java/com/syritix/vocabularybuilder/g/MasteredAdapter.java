/*
 * RecyclerView adapter that renders each HomeItem as a data-bound progress card and forwards taps
 * to a CardActionListener. getItemViewType returns the item's own type, and only type 2 yields a
 * holder, so every item must be set to type 2 (as CardListFragment does) before the list is shown.
 * The same items list is read when binding and again when a click resolves its position. Each
 * holder styles its progress bar once when created, and bind sets footer visibility and color by
 * comparing progress with maxProgress.
 */
package com.syritix.vocabularybuilder.g;

import android.databinding.DataBindingUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syritix.vocabularybuilder.R;
import com.syritix.vocabularybuilder.alert.HomeItem;
import com.syritix.vocabularybuilder.alert.Utility;
import com.syritix.vocabularybuilder.databinding.ItemProgressBinding;

import java.util.List;

public class MasteredAdapter extends RecyclerView.Adapter {


    private CardActionListener listener;
    private List<HomeItem> items;
    private LayoutInflater inflater;

    public MasteredAdapter(CardActionListener listener, List<HomeItem> items) {
        this.listener = listener;
        // The inflater comes from the listener's activity, so the listener must already be
        // attached to one when the adapter is built.
        this.inflater = LayoutInflater.from(listener.getActivity());
        this.items = items;
    }

    public CardViewHolder createCardViewHolder(ViewGroup parent, int viewType) {
        // Only viewType 2 is inflated, from layout_card; for any other type the method returns
        // null.
        CardViewHolder holder = null;
        if (viewType == 2) {
            ItemProgressBinding binding = DataBindingUtil.inflate(inflater, R.layout.layout_card, parent, false);
            holder = new CardViewHolder(binding);
        }
        return holder;
    }

    public void bindViewHolder(CardViewHolder cardViewHolder, int position) {

        HomeItem item = items.get(position);
        // Items of any other type are left unbound.
        if (item.getItemType() == 2) {
            cardViewHolder.bind(item);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCardViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because createCardViewHolder only ever builds CardViewHolder instances.
        bindViewHolder((CardViewHolder) viewHolder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is carried by the item itself rather than derived from its position.
        return items.get(position).getItemType();
    }

    class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ItemProgressBinding binding;

        public CardViewHolder(ItemProgressBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
            // Only the card layout gets its click listener here; the footer gets one in bind, and
            // only when it is shown.
            binding.fragmentLayout.setOnClickListener(this);
            Utility.styleProgressBar(listener.getActivity(), binding.progressBar);

        }


        public void bind(HomeItem item) {
            try {
                binding.setVariable(1, item);
                // Applies the new item at once, so a recycled holder does not briefly draw the
                // previous item's values.
                binding.executePendingBindings();
                // Worked thresholds: progress 5 hides the footer, 30 of 50 shows the label in red,
                // and 50 of 50 shows it in green. Progress above maxProgress matches no branch and
                // leaves the footer as it was.
                if (item.getProgress() < 10) {
                    binding.footer.setVisibility(View.GONE);
                } else if (item.getProgress() < item.getMaxProgress()) {
                    binding.footer.setVisibility(View.VISIBLE);
                    binding.footer.setText(item.getLabel());
                    binding.footer.setOnClickListener(this);
                    binding.footer.setTextColor(Utility.getColorCompat(listener.getActivity(), R.color.colorRed));
                } else if (item.getProgress() == item.getMaxProgress()) {
                    binding.footer.setVisibility(View.VISIBLE);
                    binding.footer.setText(item.getLabel());
                    binding.footer.setOnClickListener(this);
                    binding.footer.setTextColor(Utility.getColorCompat(listener.getActivity(), R.color.colorGreen));

                }
                // recommendedFor is hidden for every card in this list.
                binding.recommendedFor.setVisibility(View.GONE);
            } catch (Exception e) {
                // A failure while binding is reported and logged instead of propagating to the
                // RecyclerView.
                Utility.reportException(e, "MasteredAdapter", "Exception in bind " + "");
                Utility.logError("MasteredAdapter", e.getMessage());
            }
        }

        @Override
        public void onClick(View v) {

            // getAdapterPosition() can be NO_POSITION while the layout is updating; such a tap is
            // ignored.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // The item is looked up again by its current position, so the listener receives the
            // entry now at that position.
            HomeItem item = items.get(position);
            int itemId = v.getId();
            // The clicked view's id picks the callback: the footer goes to onFooterClick and the
            // card layout to onItemClick; any other id does nothing.
            switch (itemId) {
                case R.id.footer:
                    listener.onFooterClick(position, item);
                    break;
                case R.id.fragmentRelativeLayout:
                    listener.onItemClick(position, item);
                    break;
            }

        }

    }


}

/*
 * Binds WordEntry rows for CustomFragment's RecyclerView over a List it receives by reference, so
 * removals here also shorten the fragment's list. Swipes arrive through scheduleRemoval, which
 * marks an item pending and posts its removal after three seconds, or through removeItem, which
 * removes it at once. The fragment's getSwipeDirs asks isPending so a pending row cannot be swiped
 * twice. Row clicks go back to the host as adapter positions, and the host's mode decides whether
 * a level label is set.
 */
package com.syritix.vocabularybuilder.custom;

import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syritix.vocabularybuilder.R;
import com.syritix.vocabularybuilder.alert.WordEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomWordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater inflater;
    private List<WordEntry> items;
    /**
     * Items waiting for their delayed removal; they are found with List.contains, so the test
     * depends on WordEntry.equals.
     */
    private List pendingItems;
    private CustomFragmentHost owner;
    /**
     * Holds each posted removal Runnable under the item's word text.
     */
    HashMap<String, Runnable> pendingRemovals = new HashMap<>();
    /**
     * Built with no Looper argument, so it posts to the looper of the thread that creates the
     * adapter, which is the main thread when updateView creates it.
     */
    private Handler handler = new Handler();
    private boolean undoEnabled;

    public CustomWordAdapter(CustomFragmentHost owner, List items) {
        this.owner = owner;
        this.inflater = LayoutInflater.from(owner.getContext());
        this.items = items;
        this.pendingItems = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = this.inflater.inflate(R.layout.layout_custom_adapter, parent, false);
        return new CustomWordViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final WordEntry wordEntry = this.items.get(position);
        ((CustomWordViewHolder) holder).bind(wordEntry);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public boolean isUndoEnabled() {
        return this.undoEnabled;
    }

    /**
     * A second call for an item that is already pending does nothing. When the Runnable fires it
     * finds the item again with indexOf, because rows above it may have been removed during the
     * 3000 ms delay.
     */
    public void scheduleRemoval(int position) {
        final WordEntry item = this.items.get(position);
        if (!this.pendingItems.contains(item)) {
            this.pendingItems.add(item);
            this.notifyItemChanged(position);
            Runnable pendingRemovalRunnable = new Runnable() {
                @Override
                public void run() {
                    removeItem(items.indexOf(item));
                }
            };
            handler.postDelayed(pendingRemovalRunnable, 3000);
            pendingRemovals.put(item.getWord(), pendingRemovalRunnable);
        }
    }

    /**
     * Returns the removed entry so the caller can update the database, and drops the item from the
     * pending list first so isPending no longer reports it.
     */
    public WordEntry removeItem(int position) {
        final WordEntry item = this.items.get(position);
        if (this.pendingItems.contains(item)) {
            this.pendingItems.remove(item);
        }
        if (this.items.contains(item)) {
            this.items.remove(position);
            this.notifyItemRemoved(position);
        }
        return item;
    }

    public boolean isPending(int position) {
        final WordEntry item = this.items.get(position);
        return this.pendingItems.contains(item);
    }

    class CustomWordViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView card;
        TextView wordView;
        TextView meaningView;
        TextView levelView;

        public CustomWordViewHolder(View itemView) {
            super(itemView);
            this.card = (CardView) itemView.findViewById(R.id.customCardView);
            this.wordView = (TextView) itemView.findViewById(R.id.customWord);
            this.meaningView = (TextView) itemView.findViewById(R.id.customMeaning);
            this.levelView = (TextView) itemView.findViewById(R.id.levelTypeText);
            this.card.setOnClickListener(this);
        }

        public void bind(WordEntry entry) {
            this.wordView.setText(entry.getWord());
            this.meaningView.setText(entry.getMeaning());
            // The level label is set only in mode 1: priority 1, 2 and 3 map to the basic,
            // intermediate and advance strings, so a priority of 2 gives the intermediate one.
            if (CustomWordAdapter.this.owner.getMode() == 1) {
                switch (entry.getPriority() - 1) {
                    case 0:
                        this.levelView.setText(CustomWordAdapter.this.owner.getContext().getString(R.string.basic));
                        break;

                    case 1:
                        this.levelView.setText(CustomWordAdapter.this.owner.getContext().getString(R.string.intermediate));
                        break;

                    case 2:
                        this.levelView.setText(CustomWordAdapter.this.owner.getContext().getString(R.string.advance));
                        break;
                }
            }
        }

        @Override
        public void onClick(View v) {
            // Sends the adapter position, which the fragment turns into a 1-based index for the
            // viewer.
            int position = getAdapterPosition();
            CustomWordAdapter.this.owner.onWordClick(position);
        }
    }
}

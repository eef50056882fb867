/*
 * Binds one progress row layout to a HomeItem. The constructor maps the inflated view tree into
 * typed fields, setItem stores the item and marks it dirty, and executeBindings later copies the
 * item's maximum, progress and two texts into the progress bar and text views. A long dirty-flag
 * word, guarded by synchronizing on the binding, records what must be refreshed: bit 0x1 means the
 * item changed and bit 0x2 means everything must be redrawn. executeBindings snapshots and clears
 * the flags before touching views, so a change made during a rebind raises a flag again and
 * schedules another pass.
 */
package com.syritix.vocabularybuilder.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syritix.vocabularybuilder.R;
import com.syritix.vocabularybuilder.alert.HomeItem;

public class ItemProgressBinding extends ViewDataBinding {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view ids to slots in the bindings array built by mapBindings; only slots 4 to 6 are
     * found by id, while slots 0 to 3 hold the views that carry binding expressions.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.fragmentRelativeLayout, 4);
        sViewsWithIds.put(R.id.recommendedFor, 5);
        sViewsWithIds.put(R.id.footer, 6);
    }
    // views
    public final TextView footer;

    public final RelativeLayout fragmentLayout;
    private final LinearLayout rootLayout;
    public final ProgressBar progressBar;
    public final TextView recommendedFor;
    public final TextView titleText;
    public final TextView meaningText;
    // variables
    private HomeItem vocabularyItem;

    /**
     * Starts with every bit set, so hasPendingBindings reports true even before the constructor's
     * invalidateAll runs.
     */
    private long dirtyFlags = -1;

    public ItemProgressBinding(DataBindingComponent bindingComponent, View root) {

        super(bindingComponent, root, 0);
        // The slot count 7 must cover every index used in the puts above and the casts below.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds);

        this.footer = (TextView) bindings[6];
        this.fragmentLayout = (RelativeLayout) bindings[4];
        this.rootLayout = (LinearLayout) bindings[0];
        // The views that take bound values have their tags cleared once mapped, because setRootTag
        // then stores the binding on the root view.
        this.rootLayout.setTag(null);
        this.progressBar = (ProgressBar) bindings[3];
        this.progressBar.setTag(null);
        this.recommendedFor = (TextView) bindings[5];
        this.titleText = (TextView) bindings[2];
        this.titleText.setTag(null);
        this.meaningText = (TextView) bindings[1];
        this.meaningText.setTag(null);

        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs, so any pending item bit is replaced; executeBindings tests
            // the mask 0x3, so either bit still causes a full refresh.
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return
                    dirtyFlags != 0;
        }
    }

    public boolean setVariable(int variableId, Object variable) {
        // Variable id 1 is the only one this binding accepts; any other id returns false so the
        // caller knows it was not handled.
        if (1 == variableId) {
            setItem((HomeItem) variable);
            return true;
        }
        return false;
    }

    public void setItem(HomeItem item) {
        this.vocabularyItem = item;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        // Schedules executeBindings, which reads the item stored above after taking its snapshot
        // of the flags.
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        String itemTitle = null;
        String itemSubtitle = null;
        int progress = 0;
        int maxProgress = 0;
        // A local copy keeps one item for the whole pass even if setItem runs again meanwhile.
        HomeItem item = this.vocabularyItem;

        // With a null item the locals keep their defaults, so the row is cleared to 0 of 0 with
        // null texts rather than left with old values.
        if ((dirtyFlags & 0x3L) != 0) {
            if (item != null) {
                progress = item.getProgress();
                itemTitle = item.getTitle();
                itemSubtitle = item.getSubtitle();
                maxProgress = item.getMaxProgress();
            }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            // The maximum is set before the progress because ProgressBar clamps progress to the
            // current max; with an old max of 10, progress 30 of a new max 50 would otherwise end
            // at 10.
            this.progressBar.setMax(maxProgress);
            this.progressBar.setProgress(progress);
            // The title view receives the item's subtitle and the meaning view receives its title.
            TextViewBindingAdapter.setText(this.titleText, itemSubtitle);
            TextViewBindingAdapter.setText(this.meaningText, itemTitle);
        }
    }
}

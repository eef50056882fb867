/*
 * Feeds the navigation drawer's RecyclerView. Each DrawerItem becomes one row holding a title and
 * a tinted icon, and the icon is chosen by matching the row's title against string resources
 * rather than by position. The adapter keeps the list it was given, so toggleSignLabel can rewrite
 * one entry's title in place and then ask the view to rebind every row, which also reselects that
 * row's icon.
 */
package com.syritix.vocabularybuilder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syritix.vocabularybuilder.alert.Utility;

import java.util.List;

public class DrawerAdapter extends RecyclerView.Adapter {
    private Context context;
    List<DrawerItem> items;
    /**
     * Index into items of the entry whose label flips between sign-in and log-out. toggleSignLabel
     * uses it unchecked, so a list of fewer than seven entries makes items.get throw
     * IndexOutOfBoundsException.
     */
    private int signInPosition = 6;
    private LayoutInflater inflater;

    /**
     * The inflater is created once here and shared by every onCreateViewHolder call. items is kept
     * by reference, so later changes to that list appear after a notify call.
     */
    public DrawerAdapter(Context context, List<DrawerItem> items){
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public DrawerRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        try {
            view = inflater.inflate(R.layout.nav_drawer_row, parent, false);
        } catch (Exception e) {
            Utility.reportException(e, "NavigationDrawerAdapter", "onCreateViewHolder");
            // An inflate failure is rethrown with its own cause.
            throw e;
        }

        return new DrawerRowHolder(view);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DrawerRowHolder rowHolder = (DrawerRowHolder) holder;
        // position indexes items directly, so the list's order is the drawer's order.
        rowHolder.bind(items.get(position));

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class DrawerRowHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        ImageView iconView;

        public DrawerRowHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            iconView = (ImageView)itemView.findViewById(R.id.nav_icon);
        }

        public void bind(DrawerItem item) {
            // Rows are recycled, so both branches must set visibility. Without the VISIBLE resets
            // in the else branch, a row reused from a header would keep its title and icon hidden.
            if (item.getHeader()) {
                titleView.setVisibility(View.GONE);
                iconView.setVisibility(View.GONE);
            } else {
                titleView.setVisibility(View.VISIBLE);
                iconView.setVisibility(View.VISIBLE);
                titleView.setText(item.getTitle());
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(iconForTitle(item.getTitle()));
                // Every icon is tinted with favourite_color through Utility.getColorCompat, so all
                // drawables show in one colour.
                iconView.setColorFilter(Utility.getColorCompat(context, R.color.favourite_color));
            }
        }

        /**
         * Compares title case-insensitively against each string resource in turn and returns the
         * first match's drawable, falling back to home when none matches. The sign-in and log-out
         * labels share sign_in, so a row keeps its icon after toggleSignLabel changes its text.
         */
        private int iconForTitle(String title) {
            if (title.equalsIgnoreCase(context.getString(R.string.drawer_item1))) {
                return R.drawable.take_test;
            } else if (title.equalsIgnoreCase(context.getString(R.string.drawer_item2))) {
                return R.drawable.favorite;
            } else if (title.equalsIgnoreCase(context.getString(R.string.drawer_item3))) {
                return R.drawable.custom;
            } else if (title.equalsIgnoreCase(context.getString(R.string.drawer_item4))) {
                return R.drawable.share;
            }else if (title.equalsIgnoreCase(context.getString(R.string.drawer_item5))) {
                return R.drawable.rate_review;
            }else if(title.equalsIgnoreCase(context.getString(R.string.drawer_item6)) ||
                    title.equalsIgnoreCase(context.getString(R.string.drawer_log_out))){
                return R.drawable.sign_in;
            }else if(title.equalsIgnoreCase(context.getString(R.string.drawer_item7))){
                return R.drawable.mastered;
            }else if(title.equalsIgnoreCase(context.getString(R.string.drawer_item8))){
                return R.drawable.idioms;
            }else if(title.equalsIgnoreCase(context.getString(R.string.drawer_item9))){
                return R.drawable.dictionary;
            }else if(title.equalsIgnoreCase(context.getString(R.string.drawer_item10))){
                return R.drawable.settings;
            }else if(title.equalsIgnoreCase(context.getString(R.string.drawer_item11))){
                return R.drawable.feedback;
            }else if(title.equalsIgnoreCase(context.getString(R.string.drawer_item12))){
                return R.drawable.privacy;
            }else if(title.equalsIgnoreCase(context.getString(R.string.drawer_item13))){
                return R.drawable.exit;
            }
            else if(title.equalsIgnoreCase(context.getString(R.string.drawer_item14))){
                return R.drawable.remove;
            }
            else {
                return R.drawable.home;
            }

        }
    }


    /**
     * Reads Utility.isLoggedIn at call time, writes the matching label into the shared DrawerItem
     * and calls notifyDataSetChanged, which rebinds all rows rather than only the changed one. The
     * adapter does not watch login state itself, so this must be called after each change.
     */
    public void toggleSignLabel(){
        DrawerItem signItem = items.get(signInPosition);

        Utility.logDebug("NavigationDrawerAdapter","toggleSign " + signItem.getTitle());
        if(Utility.isLoggedIn() == true){
            signItem.setTitle(context.getString(R.string.drawer_log_out));
        }else{
            signItem.setTitle(context.getString(R.string.drawer_item6));
        }
        notifyDataSetChanged();
    }
}

/*
 * Builds and drives the navigation drawer fragment. onCreate loads the title array, onCreateView
 * turns it into DrawerItems for a DrawerAdapter and wires row taps to the host's DrawerCallback,
 * and setUp binds the fragment to the activity's DrawerLayout and toolbar. The host must call
 * setCallback and setUp before a row can be tapped or the drawer opened, because the tap handler
 * and setDrawerOpen use callback, drawerLayout and containerView without null checks. Open and
 * close events update drawerOpen, notify the callback and refresh the options menu.
 */
package com.syritix.vocabularybuilder;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.syritix.vocabularybuilder.alert.Utility;

import java.util.ArrayList;
import java.util.List;

public class FragmentDrawer extends Fragment {
    private static String logTag = "FragmentDrawer";
    private View containerView;
    /**
     * Static, so it is shared by all instances and refilled on each onCreate. buildDrawerItems
     * reads it and therefore needs onCreate to have run first.
     */
    private static String[] drawerTitles;
    private DrawerCallback callback;
    private RecyclerView drawerList;
    private DrawerAdapter adapter;

    private TextView versionText;
    private LinearLayout headerContainer;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private boolean drawerOpen;

    public interface DrawerCallback {
        void onDrawerItemClick(View view, int position);
        void onDrawerStateChanged();
    }


    public FragmentDrawer() {
    }

    public void setCallback(DrawerCallback callback) {
        this.callback = callback;
    }

    /**
     * Walks drawerTitles in order and drops the entry equal to drawer_item14. When Firebase
     * reports a signed-in user, it relabels the drawer_item6 entry to drawer_log_out. If the
     * dropped title is in the array, every entry after it sits one position earlier in the adapter
     * than in the array. Needs an attached fragment, since getContext is called on each pass.
     */
    public List<DrawerItem> buildDrawerItems() {
        List<DrawerItem> items = new ArrayList<>();

        for (int i = 0; i < drawerTitles.length; i++) {
            DrawerItem item = new DrawerItem();
            String title = drawerTitles[i];
            item.setTitle(title);
            if(!title.equalsIgnoreCase(getContext().getString(R.string.drawer_item14))) {
                if (title.equalsIgnoreCase(getContext().getString(R.string.drawer_item6))
                        && FirebaseAuth.getInstance().getCurrentUser() != null) {
                    item.setTitle(getContext().getString(R.string.drawer_log_out));
                }
                items.add(item);
            }
        }
        return items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        drawerTitles = getActivity().getResources().getStringArray(R.array.drawer_array);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        versionText = (TextView) layout.findViewById(R.id.app_version);
        versionText.setText("V 2.4 - 83");

        drawerList = (RecyclerView) layout.findViewById(R.id.drawerList);
        headerContainer = (LinearLayout) layout.findViewById(R.id.nav_header_container);
        applyHeaderColor(headerContainer);
         // The list is built once here, so a later login change shows only if something updates
         // the adapter, as toggleSignLabel does.
         adapter = new DrawerAdapter(getActivity(), buildDrawerItems());
        drawerList.setAdapter(adapter);
        drawerList.setLayoutManager(new LinearLayoutManager(getActivity()));
        drawerList.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), drawerList, new ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position passed on is the adapter position, which follows the filtered list
                // from buildDrawerItems, not the raw title array. Closing the drawer afterwards
                // needs setUp to have set drawerLayout and containerView.
                callback.onDrawerItemClick(view, position);
                drawerLayout.closeDrawer(containerView);
            }

            @Override
            public void onItemLongClick(View view, int position) {

            }
        }));

        return layout;
    }

    public void setDrawerVisibility(int visibility){
        if(drawerLayout != null){
            drawerLayout.setVisibility(visibility);
        }
    }

    /**
     * Must be called once the activity's views exist. fragmentId locates the drawer's own
     * container, which the row tap handler later closes.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, final Toolbar toolbar) {
        containerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
         drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                 R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // setDrawerOpen also notifies the callback; invalidateOptionsMenu then lets the
                // activity rebuild its menu for the new state.
                setDrawerOpen(true);
                getActivity().invalidateOptionsMenu();
            }
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                setDrawerOpen(false);
                getActivity().invalidateOptionsMenu();
            }
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // Fades the toolbar to half opacity as the drawer opens: slideOffset 0 gives alpha
                // 1, 0.5 gives 0.75, and a fully open drawer at 1 gives 0.5.
                toolbar.setAlpha(1 - slideOffset / 2);
            }
        };

        this.drawerLayout.setDrawerListener(drawerToggle);
         // syncState is posted to the view's message queue rather than run at once, so it matches
         // the toggle icon to the drawer's state after the current pending work has finished.
         this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });
    }

    public boolean getDrawerOpen() {
        return drawerOpen;
    }

    /**
     * Both drawer callbacks route through here, so callback must be set before the drawer first
     * opens or closes.
     */
    public void setDrawerOpen(boolean drawerOpen) {
        this.drawerOpen = drawerOpen;
        callback.onDrawerStateChanged();
    }


    /**
     * Both open and close do nothing until setUp has supplied drawerLayout.
     */
    public void openDrawer(){
        if(drawerLayout != null){
            drawerLayout.openDrawer(Gravity.START);
        }
    }
    public void closeDrawer(){
        if(drawerLayout != null){
            drawerLayout.closeDrawers();
        }
    }
    public static interface ItemClickListener {
        public void onItemClick(View view, int position);
        public void onItemLongClick(View view, int position);
    }

    /**
     * Turns raw touches on the drawer list into item clicks. A touch is handed to the
     * GestureDetector only when a row lies under it, and the listener is told once the detector
     * recognises a single tap-up.
     */
    static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private GestureDetector gestureDetector;
        private FragmentDrawer.ItemClickListener listener;


        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final FragmentDrawer.ItemClickListener listener) {
            this.listener = listener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true makes gestureDetector.onTouchEvent report the tap-up, which
                    // is the signal onInterceptTouchEvent waits for.
                    return true;
                }
                @Override
                public void onLongPress(MotionEvent e) {
                    // Long presses use the same row lookup; the listener FragmentDrawer passes in
                    // ignores them.
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && listener != null) {
                        listener.onItemLongClick(child, recyclerView.getChildPosition(child));
                    }
                }
            });

        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {

            View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Returning true on a recognised tap intercepts that event so the RecyclerView does
            // not handle it as well. All other events return false and reach the list normally.
            if (child != null && listener != null && gestureDetector.onTouchEvent(e)) {
                listener.onItemClick(child, rv.getChildPosition(child));
                return true;
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }

    /**
     * Paints the header with the colour from Utility.getPrimaryColor, which needs the fragment to
     * be attached to an activity.
     */
    public void applyHeaderColor(View headerContainer){
        headerContainer.setBackgroundColor(Utility.getPrimaryColor(getActivity()));
    }

    public DrawerAdapter getAdapter() {
        return adapter;
    }
}

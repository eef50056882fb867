/*
 * Shows a tutorial overlay chosen by the int tutorial argument and, for some overlays, reports the
 * dismissing tap to the host activity. Mode 1 shows the learn overlay with a swipe animation. Mode
 * 3 shows the same overlay with the swipe hint hidden. Any other value shows the swipe-delete
 * overlay.
 */
package com.syritix.vocabularybuilder.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syritix.vocabularybuilder.R;
import com.syritix.vocabularybuilder.alert.StatusListener;
import com.syritix.vocabularybuilder.alert.Utility;

public class TutorialFragment extends Fragment implements View.OnClickListener {

    /**
     * Stays 0 when no tutorial argument was given, which selects the swipe-delete overlay.
     */
    private int mode;

    public static Fragment newInstance(int tutorialType) {
        Fragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        args.putInt("tutorial", tutorialType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey("tutorial")) {
                mode = arguments.getInt("tutorial");
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        RelativeLayout tutLayout = null;

        if (mode == 1) {
            //learn tutorial fragment
            view = inflater.inflate(R.layout.fragment_tutorial_learn, container, false);

            tutLayout = view.findViewById(R.id.tutLayout);

            LinearLayout tutSwipeRightLayout = view.findViewById(R.id.tutSwipeRightLayoutLearn);

            Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.tut_swipe_left_delete);
            tutSwipeRightLayout.startAnimation(animation);

        } else if (mode == 3) {
            //prepare layout for search result activity
            view = inflater.inflate(R.layout.fragment_tutorial_learn, container, false);
            tutLayout = view.findViewById(R.id.tutLayout);

            LinearLayout tutSwipeRightLayout = view.findViewById(R.id.tutSwipeRightLayoutLearn);
            tutSwipeRightLayout.setVisibility(View.GONE);
        } else {
            view = inflater.inflate(R.layout.fragment_tutorial_swipe_delete, container, false);
            tutLayout = view.findViewById(R.id.tutDeleteLayout);
        }

        tutLayout.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        Utility.logDebug("TutorialFragment", "onClick fragment mode " + mode);
        // The cast throws ClassCastException if the host activity does not implement
        // StatusListener.
        StatusListener listener = (StatusListener) getActivity();
        // Only modes 1 and 3 report the tap; in any other mode the tap is just logged. onMessage
        // comes first so the host removes this fragment before onDone continues, for example to
        // the share hint in SearchResultActivity.
        if (listener != null && (mode == 1 || mode == 3)) {
            listener.onMessage("TutorialFragment");
            listener.onDone();
        }
    }

}

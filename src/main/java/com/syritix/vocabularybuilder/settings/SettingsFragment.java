/*
 * Runs the settings screen: switches for app options, five seek bars that cap how many
 * derivatives, meanings, examples, synonyms and antonyms are shown, and a grid of theme buttons.
 * onCreateView binds the views, restores stored values through Utility, and only then registers
 * this fragment as the listener. Each callback dispatches on the view id. Seek bar values are
 * clamped and written to int preferences as they change, and onPause hands them on through
 * Utility.config.updateMaxSettings. Options gated by isPremiumAllowed may open the account dialog
 * on ActivityHome instead. onResume and refreshAll show or hide the donate link and the optional
 * theme rows according to Utility.config.
 */
package com.syritix.vocabularybuilder.settings;

import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TableRow;
import android.widget.TextView;

import com.syritix.vocabularybuilder.ActivityHome;
import com.syritix.vocabularybuilder.R;
import com.syritix.vocabularybuilder.alert.Utility;

/**
 * One instance listens for clicks, switch changes and seek bar moves alike, so every handler has
 * to tell its views apart by getId(), and ids that match no case are ignored.
 */
public class SettingsFragment extends Fragment implements View
        .OnClickListener, CompoundButton.OnCheckedChangeListener, SeekBar
        .OnSeekBarChangeListener {

    /**
     * Their ids also choose both the clamp limit in setSeekBarValue and the preference key in
     * updateMaxText.
     */
    private SeekBar derivativesSeekBar;
    private SeekBar meaningSeekBar;
    private SeekBar exampleSeekBar;
    private SeekBar synonymsSeekBar;
    private SeekBar antonymsSeekBar;

    /**
     * Each label shows the current maximum of the matching seek bar and is rewritten by
     * updateMaxText whenever that value is stored.
     */
    private TextView derivativesMaxText;
    private TextView meaningMaxText;
    private TextView exampleMaxText;
    private TextView synonymsMaxText;
    private TextView antonymsMaxText;

    private Switch vibrationSwitch;
    private Switch wordSuggestionSwitch;
    private Switch nightModeSwitch;
    private Switch addSearchToFavSwitch;
    private Switch autoNextSwitch;
    private Switch synonymsDuringTestSwitch;
    private TextView donateTextView;

    /**
     * These are kept as fields because their click listeners are attached only in the row update
     * methods, and only when the matching row is enabled.
     */
    private Button greyButton;
    private Button purpleButton;
    private Button yellowButton;
    private Button orangeButton;
    private Button tealButton;
    private Button brownButton;

    private TableRow purpleGreyRow;
    private TableRow yellowOrangeRow;
    private TableRow tealBrownRow;

    /**
     * Starts true and is cleared by the first accepted user drag, so the hint toast appears at
     * most once per fragment instance.
     */
    private boolean seekbarHintPending = true;

    public static Fragment newInstance() {
        return new SettingsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        Button notifySettings = ((Button) view.findViewById(R.id.notification_settings));
        notifySettings.setOnClickListener(this);

        vibrationSwitch = (Switch) view.findViewById(R.id.vibration_switch);
        wordSuggestionSwitch = (Switch) view.findViewById(R.id.word_suggestion_switch);
        synonymsDuringTestSwitch = (Switch) view.findViewById(R.id.synonyms_during_test);
        autoNextSwitch = (Switch) view.findViewById(R.id.auto_next_switch);
        nightModeSwitch = (Switch) view.findViewById(R.id.night_mode_switch);
        addSearchToFavSwitch = (Switch) view.findViewById(R.id.add_search_to_fav);
        TextView selectThemeText = (TextView) view.findViewById(R.id.selectThemeTitle);

        //Set base color to switch text
        boolean isNight = Utility.isNightMode(getContext()) ;
        // In night mode, holo_orange_dark colours the switch labels and the theme title. Otherwise
        // only the title is tinted, with the theme's primary colour, and the switch text keeps its
        // layout colour.
        int color;
        if (isNight) {
            color = Utility.getColorCompat(getContext(), R.color.holo_orange_dark);
            vibrationSwitch.setTextColor(color);
            wordSuggestionSwitch.setTextColor(color);
            synonymsDuringTestSwitch.setTextColor(color);
            autoNextSwitch.setTextColor(color);
            nightModeSwitch.setTextColor(color);
            addSearchToFavSwitch.setTextColor(color);

        } else {
            showNightMode(isNight);
            Utility.setNightMode(getContext(), false);
            color = Utility.getPrimaryColor(getActivity());
        }
        setTextColor(selectThemeText, color);

        // The switch states are restored before any checked-change listener is attached, so these
        // setChecked calls fire no onCheckedChanged and write nothing back to storage.
        showVibration(Utility.isVibrationOn(getContext()));
        showWordSuggestion(Utility.isWordSuggestionOn(getContext()));
        showSynonymsDuringTest(Utility.isSynonymsDuringTest(getContext()));
        showAutoNext(Utility.isJumpAutoNext(getContext()));
        showNightMode(isNight);
        showSearchToFav(Utility.isSearchedFavorite(getContext()));

        // Listeners are registered only after the initial states are set. From here on, every
        // setChecked that changes a state reaches onCheckedChanged.
        vibrationSwitch.setOnCheckedChangeListener(this);
        wordSuggestionSwitch.setOnCheckedChangeListener(this);
        synonymsDuringTestSwitch.setOnCheckedChangeListener(this);
        autoNextSwitch.setOnCheckedChangeListener(this);
        nightModeSwitch.setOnCheckedChangeListener(this);
        addSearchToFavSwitch.setOnCheckedChangeListener(this);

        derivativesSeekBar = (SeekBar) view.findViewById(R.id.seekbar_derivatives);
        meaningSeekBar = (SeekBar) view.findViewById(R.id.seekbar_meaning);
        exampleSeekBar = (SeekBar) view.findViewById(R.id.seekbar_example);
        synonymsSeekBar = (SeekBar) view.findViewById(R.id.seekbar_synonyms);
        antonymsSeekBar = (SeekBar) view.findViewById(R.id.seekbar_antonyms);

        // Seek bar listeners go on before loadSeekBarValues runs, so loading can trigger
        // onProgressChanged with fromUser false.
        derivativesSeekBar.setOnSeekBarChangeListener(this);
        meaningSeekBar.setOnSeekBarChangeListener(this);
        exampleSeekBar.setOnSeekBarChangeListener(this);
        synonymsSeekBar.setOnSeekBarChangeListener(this);
        antonymsSeekBar.setOnSeekBarChangeListener(this);

        // This has to follow the findViewById calls above, because it uses all five seek bar
        // fields.
        applyDarkProgressDrawables();

        // The labels are bound before loadSeekBarValues, so that updateMaxText can fill every
        // label on the first load.
        derivativesMaxText = (TextView) view.findViewById(R.id.max_derivatives);
        meaningMaxText = (TextView) view.findViewById(R.id.max_meaning);
        exampleMaxText = (TextView) view.findViewById(R.id.max_example);
        synonymsMaxText = (TextView) view.findViewById(R.id.max_synonyms);
        antonymsMaxText = (TextView) view.findViewById(R.id.max_antonyms);

        loadSeekBarValues();

        // One accent colour tints both the seek bar thumbs and the theme divider.
        int colorAccent = Utility.getAccentColor(getActivity());
        tintSeekBarThumbs(colorAccent);

        View themeDivider = view.findViewById(R.id.divider_theme);
        themeDivider.setBackgroundColor(colorAccent);

        donateTextView = (TextView) view.findViewById(R.id.donateTextView);

        // The blue, pink, green, red, blue-grey and pink-blue-grey buttons get their listeners
        // here. Grey, purple, yellow, orange, teal and brown are wired later by the row update
        // methods, and only when Utility.config enables their row.
        Button blueButton = (Button) view.findViewById(R.id.switchThemeButtonBlue);
        Button pinkButton = (Button) view.findViewById(R.id.switchThemeButtonPink);
        Button greenButton = (Button) view.findViewById(R.id.switchThemeButtonGreen);
        Button redButton = (Button) view.findViewById(R.id.switchThemeButtonRed);
        greyButton = (Button) view.findViewById(R.id.switchThemeButtonGrey);
        purpleButton = (Button) view.findViewById(R.id.switchThemeButtonPurple);
        tealButton = (Button) view.findViewById(R.id.switchThemeButtonTeal);
        yellowButton = (Button) view.findViewById(R.id.switchThemeButtonYellow);
        orangeButton = (Button) view.findViewById(R.id.switchThemeButtonOrange);
        brownButton = (Button) view.findViewById(R.id.switchThemeButtonBrown);

        Button blueGreyButton = (Button) view.findViewById(R.id.switchThemeButtonBlueGrey);
        Button pinkBlueGreyButton = (Button) view.findViewById(R.id.switchThemeButtonPinkBlueGrey);

        donateTextView.setOnClickListener(this);
        blueButton.setOnClickListener(this);
        pinkButton.setOnClickListener(this);
        greenButton.setOnClickListener(this);
        redButton.setOnClickListener(this);
        blueGreyButton.setOnClickListener(this);
        pinkBlueGreyButton.setOnClickListener(this);

        purpleGreyRow = (TableRow) view.findViewById(R.id.purple_grey);
        yellowOrangeRow = (TableRow) view.findViewById(R.id.yellow_orange);
        tealBrownRow = (TableRow) view.findViewById(R.id.teal_brown);

        return view;
    }

    /**
     * Nothing is written to outState. The visible state is rebuilt from stored preferences each
     * time onCreateView runs.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Each stored value passes through setSeekBarValue, which clamps it and writes the result
     * back. A stored 0, for example, is shown and saved as 1. These keys must match the ones in
     * updateMaxText.
     */
    private void loadSeekBarValues() {

        setSeekBarValue(derivativesSeekBar,Utility.getIntPref(getContext(), "max_derivatives"));
        setSeekBarValue(meaningSeekBar, Utility.getIntPref(getContext(), "max_meanings"));
        setSeekBarValue(exampleSeekBar, Utility.getIntPref(getContext(), "max_examples"));
        setSeekBarValue(synonymsSeekBar, Utility.getIntPref(getContext(), "max_synonyms"));
        setSeekBarValue(antonymsSeekBar, Utility.getIntPref(getContext(), "max_antonyms"));
    }

    /**
     * Visibility is worked out again on every resume, so changes to Utility.config appear when the
     * user returns to this screen.
     */
    @Override
    public void onResume() {
        super.onResume();

        updateDonateView();
        updateGreyPurpleRow();
        updateYellowOrangeRow();
        updateTealBrownRow();
    }

    @Override
    public void onPause() {
        super.onPause();

        // By this point the seek bar values are already in preferences, because updateMaxText
        // saves each one as it changes.
        Utility.config.updateMaxSettings(getContext());
    }


    // Clamps the value to 1..30 for synonyms/antonyms and 1..10 for the others
    private void setSeekBarValue(SeekBar seekBar, int prefValue) {
        // Starting at 1 covers every value below 1, including zero and negative numbers.
        int limit = 1;
        if (prefValue >= 1) {
            if (seekBar.getId() == R.id.seekbar_antonyms || seekBar.getId() == R.id
                    .seekbar_synonyms)
                limit = 30;
            else
                limit = 10;
            // Some traces: synonyms stored as 45 gives limit 30, and since 45 > 30 the limit stays
            // 30. Meaning stored as 7 gives limit 10, and since 7 <= 10 the limit becomes 7.
            if (prefValue <= limit)
                limit = prefValue;
        }
        // The value is saved first. If setProgress then changes the progress, onProgressChanged
        // runs with fromUser false and reloads all five bars. The reload sets the same values, so
        // SeekBar does not notify again and the loop ends.
        updateMaxText(seekBar.getId(), limit);
        seekBar.setProgress(limit);
    }

    /**
     * This both formats the label and saves the value, so any value that is shown is also stored.
     * An id outside the five bars saves nothing and leaves textView null, which skips setText.
     */
    private void updateMaxText(int seekBarId, int progress) {
        String maxText = null;
        TextView textView = null;
        switch (seekBarId) {
            case R.id.seekbar_derivatives:
                textView = derivativesMaxText;
                maxText = getString(R.string.settings_max_derivatives, progress);
                Utility.setIntPref(getContext(), "max_derivatives", progress);
                break;
            case R.id.seekbar_meaning:
                textView = meaningMaxText;
                maxText = getString(R.string.settings_max_meaning, progress);
                Utility.setIntPref(getContext(), "max_meanings", progress);
                break;
            case R.id.seekbar_example:
                textView = exampleMaxText;
                maxText = getString(R.string.settings_max_example, progress);
                Utility.setIntPref(getContext(), "max_examples", progress);
                break;
            case R.id.seekbar_synonyms:
                textView = synonymsMaxText;
                maxText = getString(R.string.settings_max_synonyms, progress);
                Utility.setIntPref(getContext(), "max_synonyms", progress);
                break;
            case R.id.seekbar_antonyms:
                textView = antonymsMaxText;
                maxText = getString(R.string.settings_max_antonyms, progress);
                Utility.setIntPref(getContext(), "max_antonyms", progress);
                break;
        }
        if (textView != null)
            textView.setText(maxText);

    }


    @Override
    public void onClick(View v) {
        // Theme buttons do nothing when their theme is already current. Blue is the only theme
        // that skips isPremiumAllowed. Because of && ordering, the premium check runs first, so
        // tapping the current premium theme can still open the account dialog.
        switch (v.getId()) {
            case R.id.switchThemeButtonBlue:
                if (!Utility.getCurrentTheme(getActivity()).equals("blue") )
                 changeTheme("blue");
                break;
            case R.id.switchThemeButtonRed:
                if (isPremiumAllowed() && !Utility.getCurrentTheme(getActivity()).equals("red"))
                 changeTheme("red");
                break;
            case R.id.switchThemeButtonGreen:
                if (isPremiumAllowed() && !Utility.getCurrentTheme(getActivity()).equals("green"))
                 changeTheme("green");
                break;
            case R.id.switchThemeButtonPink:
                if (isPremiumAllowed() && !Utility.getCurrentTheme(getActivity()).equals("pink"))
                 changeTheme("pink");
                break;
            // The donation page is opened through Utility.launchUrl with the hosting activity.
            case R.id.donateTextView:
                Utility.launchUrl("https://www.paypal.me/sampledonor",getActivity());
                break;
            case R.id.notification_settings:
                Utility.openNotificationSettings(getContext());
                break;
            case R.id.switchThemeButtonOrange:
                if (isPremiumAllowed() && !Utility.getCurrentTheme(getActivity()).equals("orange"))
                 changeTheme("orange");
                break;
            case R.id.switchThemeButtonGrey:
                if (isPremiumAllowed() && !Utility.getCurrentTheme(getActivity()).equals("grey"))
                 changeTheme("grey");
                break;
            case R.id.switchThemeButtonPurple:
                if (isPremiumAllowed() && !Utility.getCurrentTheme(getActivity()).equals("purple")) {
                     changeTheme("purple");
                }
                break;
            case R.id.switchThemeButtonYellow:
                if (isPremiumAllowed() && !Utility.getCurrentTheme(getActivity()).equals("yellow"))
                 changeTheme("yellow");
                break;
            case R.id.switchThemeButtonTeal:
                if (isPremiumAllowed() && !Utility.getCurrentTheme(getActivity()).equals("teal"))
                 changeTheme("teal");
                break;
            case R.id.switchThemeButtonBrown:
                if (isPremiumAllowed() && !Utility.getCurrentTheme(getActivity()).equals("brown"))
                 changeTheme("brown");
                break;
            case R.id.switchThemeButtonBlueGrey:
                if (isPremiumAllowed() && !Utility.getCurrentTheme(getActivity()).equals("blue_grey"))
                 changeTheme("blue_grey");
                break;
            case R.id.switchThemeButtonPinkBlueGrey:
                if (isPremiumAllowed() &&
                        !Utility.getCurrentTheme(getActivity()).equals("pink_blue_grey"))
                 changeTheme("pink_blue_grey");
                break;
        }
    }

    // While ads are shown and billing is enabled, shows the upgrade prompt and returns false.
    private boolean isPremiumAllowed() {
        // getActivity() must be an ActivityHome here, or the cast throws ClassCastException.
        if (Utility.shouldShowAds(getContext()) && Utility.config.isBillingEnabled()) {
            ((ActivityHome) getActivity()).showAccountDialog();
            return false;
        }
        return true;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Fires both for taps and for setChecked calls from the show methods. A setChecked that
        // leaves the state unchanged does not fire it.
        if (buttonView.getId() == R.id.vibration_switch) {
            showVibration(isChecked);
            Utility.setVibrationOn(getContext(), isChecked);
        }

        else if (buttonView.getId() == R.id.word_suggestion_switch) {
            // The value is stored before showWordSuggestion, because that method then calls
            // Utility.updateWordSuggestionNotification, which therefore runs after the new value
            // is saved.
            Utility.setWordSuggestionOn(getContext(), isChecked);
            showWordSuggestion(isChecked);
            // A separate event resource is logged for on and for off, each with "switch" as its
            // value.
            if (isChecked) {
               Utility.notifyActivityTab(R.string
                        .firebase_event_daily_reminder_settings_on, "switch",getActivity());

            } else {
                Utility.notifyActivityTab(R.string
                        .firebase_event_daily_reminder_settings_off, "switch",getActivity());

            }
        }

        else if (buttonView.getId() == R.id.night_mode_switch) {
            // Turning night mode on applies the "black" theme. Turning it off reapplies whatever
            // Utility.getCurrentTheme reports. The change is marked before the new theme is
            // applied.
            Utility.markThemeChanged(getContext());
            Utility.setNightMode(getContext(), isChecked);
            showNightMode(isChecked);
            if (isChecked) {
                Utility.changeTheme(getActivity(), "black", true);
            } else
                Utility.changeTheme(getActivity(), Utility.getCurrentTheme(getContext()), true);
        }

        else if (buttonView.getId() == R.id.add_search_to_fav) {
            showSearchToFav(isChecked);
            Utility.setSearchedFavorite(getContext(), isChecked);
        }

        else if (buttonView.getId() == R.id.auto_next_switch) {
            // Turning it off needs no premium. When premium is denied, the switch is forced back
            // off; a setChecked from within this listener does not fire it again.
            if (!isChecked || isPremiumAllowed()) {
                showAutoNext(isChecked);
                Utility.setJumpAutoNext(getContext(), isChecked);
            } else
                showAutoNext(false);
        }

        else if (buttonView.getId() == R.id.synonyms_during_test) {
            // Follows the same pattern as auto-next: turning it off is always accepted, and a
            // denied turn-on puts the switch back to off.
            if (!isChecked || isPremiumAllowed()) {
                showSynonymsDuringTest(isChecked);
                Utility.setSynonymsDuringTest(getContext(), isChecked);
            } else
                showSynonymsDuringTest(false);
        }
    }


    /**
     * Both the checked state and the label text follow the value, so the label always reads on or
     * off to match.
     */
    private void showVibration(boolean check) {
        if (check) {
            vibrationSwitch.setChecked(true);
            vibrationSwitch.setText(getString(R.string.settings_vibration_on));
        }
        else {
            vibrationSwitch.setChecked(false);
            vibrationSwitch.setText(getString(R.string.settings_vibration_off));
        }

    }

    /**
     * Utility.updateWordSuggestionNotification runs on every call, including the initial restore
     * in onCreateView.
     */
    private void showWordSuggestion(boolean check) {
        if (check) {
            wordSuggestionSwitch.setChecked(true);
            wordSuggestionSwitch.setText(getString(R.string.settings_word_of_day_on));
        }
        else {
            wordSuggestionSwitch.setChecked(false);
            wordSuggestionSwitch.setText(getString(R.string.settings_word_of_day_off));
        }

        Utility.updateWordSuggestionNotification(getContext());
    }

    private void showSynonymsDuringTest(boolean check) {
        if (check) {
            synonymsDuringTestSwitch.setChecked(true);
        }
        else {
            synonymsDuringTestSwitch.setChecked(false);
        }
    }

    private void showAutoNext(boolean check) {
        if (check) {
            autoNextSwitch.setChecked(true);
        }
        else {
            autoNextSwitch.setChecked(false);
        }
    }

    /**
     * As with vibration, the label text changes together with the checked state.
     */
    private void showNightMode(boolean check) {
        if (check) {
            nightModeSwitch.setChecked(true);
            nightModeSwitch.setText(getString(R.string.settings_night_mode_on));
        }
        else {
            nightModeSwitch.setChecked(false);
            nightModeSwitch.setText(getString(R.string.settings_night_mode_off));
        }

    }

    private void showSearchToFav(boolean check) {
        if (check) {
            addSearchToFavSwitch.setChecked(true);
        }
        else {
            addSearchToFavSwitch.setChecked(false);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        // Only user drags that pass isPremiumAllowed are kept. A programmatic change, or a drag
        // that is denied, reloads all five bars from storage, which undoes the drag. That reload
        // fires again with fromUser false and settles once the values stop changing.
        if (fromUser && isPremiumAllowed()) {
            setSeekBarValue(seekBar, progress);
            // The toast appears only on the first accepted change. The flag is not saved, so a
            // recreated fragment shows it again.
            if (seekbarHintPending) {
                seekbarHintPending = false;
                Utility.showToast(getContext(), getString(R.string.settings_seekbar_change));
            }
        } else {
            loadSeekBarValues();
        }

    }

    /**
     * Left empty, since each value is handled as it changes in onProgressChanged.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * While night mode is on, a theme pick only shows a toast and changes nothing. Otherwise the
     * event is logged with the theme name, the change is marked, and the theme is applied.
     */
    private void changeTheme(String newTheme) {

        if (Utility.isNightMode(getContext())) {
            Utility.showToast(getContext(), getString(R.string.change_night_mode));
        } else {
            Utility.notifyActivityTab(R.string.firebase_event_change_theme, newTheme, getActivity
                    ());
            Utility.markThemeChanged(getContext());
            Utility.changeTheme(getActivity(), newTheme, true);
        }
    }

    private void applyDarkProgressDrawables() {
        String theme = Utility.getCurrentTheme(getActivity());
        // Only the yellow and orange themes swap in progress_bar_dark. All other themes keep the
        // progress drawable from the layout.
        if (theme.equals("yellow") || theme.equals("orange")) {
            derivativesSeekBar.setProgressDrawable(Utility.getDrawable(getContext(), R.drawable
                    .progress_bar_dark));
            meaningSeekBar.setProgressDrawable(Utility.getDrawable(getContext(), R.drawable
                    .progress_bar_dark));
            exampleSeekBar.setProgressDrawable(Utility.getDrawable(getContext(), R.drawable
                    .progress_bar_dark));
            synonymsSeekBar.setProgressDrawable(Utility.getDrawable(getContext(), R.drawable
                    .progress_bar_dark));
            antonymsSeekBar.setProgressDrawable(Utility.getDrawable(getContext(), R.drawable
                    .progress_bar_dark));
        }
    }

    private void updateGreyPurpleRow() {
        // Listeners are attached each time the row becomes visible. A hidden row is set to GONE,
        // so its buttons cannot be tapped.
        if (Utility.config.isThemegreypurple()) {
            greyButton.setOnClickListener(this);
            purpleButton.setOnClickListener(this);
            purpleGreyRow.setVisibility(View.VISIBLE);
        }
        else
            purpleGreyRow.setVisibility(View.GONE);
    }

    private void updateYellowOrangeRow() {
        if (Utility.config.isThemeyelloworange()) {
            yellowButton.setOnClickListener(this);
            orangeButton.setOnClickListener(this);
            yellowOrangeRow.setVisibility(View.VISIBLE);
        }
        else
            yellowOrangeRow.setVisibility(View.GONE);
    }

    private void updateTealBrownRow() {
        if (Utility.config.isThemetealbrown()) {
            tealButton.setOnClickListener(this);
            brownButton.setOnClickListener(this);
            tealBrownRow.setVisibility(View.VISIBLE);
        }
        else
            tealBrownRow.setVisibility(View.GONE);
    }


    /**
     * Applies the colour as given. It does not resolve a colour resource id.
     */
    public void setTextColor(TextView textView, int colorCompat) {
        textView.setTextColor(colorCompat);
    }

    private void tintSeekBarThumbs(int colorAccent) {

        // Below Lollipop the thumbs keep their default look. MULTIPLY scales each colour channel,
        // so a white thumb turns exactly the accent colour, while darker pixels stay darker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            derivativesSeekBar.getThumb().setColorFilter(colorAccent, PorterDuff.Mode.MULTIPLY);
            meaningSeekBar.getThumb().setColorFilter(colorAccent, PorterDuff.Mode.MULTIPLY);
            exampleSeekBar.getThumb().setColorFilter(colorAccent, PorterDuff.Mode.MULTIPLY);
            synonymsSeekBar.getThumb().setColorFilter(colorAccent, PorterDuff.Mode.MULTIPLY);
            antonymsSeekBar.getThumb().setColorFilter(colorAccent, PorterDuff.Mode.MULTIPLY);
        }
    }

    private void updateDonateView() {
        if (Utility.config.isDonation()) {
            // When shown, the link gets the current theme's drawable as its background.
            donateTextView.setBackground(Utility.getThemeDrawable(getActivity()));
            donateTextView.setVisibility(View.VISIBLE);
        } else
            donateTextView.setVisibility(View.GONE);
    }

    /**
     * Runs the same visibility updates as onResume for a fragment held elsewhere. onCreateView
     * must have run first, because these methods use the bound views.
     */
    public static void refreshAll(SettingsFragment settingsFragment){

        settingsFragment.updateDonateView();
        settingsFragment.updateGreyPurpleRow();
        settingsFragment.updateYellowOrangeRow();
        settingsFragment.updateTealBrownRow();

    }

}

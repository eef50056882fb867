/*
 * Shows a list of WordEntry objects read from a file named in the arguments, with a mode number
 * that decides which controls appear and what a left swipe does. onCreate loads the list on a
 * worker thread and hands it to the main thread through onWordsLoaded, which fills the
 * RecyclerView through updateView once the host is a resumed ActivityHome. Modes other than 1 and
 * 5 get an input form whose save path inserts a row through Utility.getDatabase and appends to the
 * same List object that CustomWordAdapter holds, so the fragment and adapter always see one shared
 * list. The dirty flag records that this list no longer matches the file, and reloadAndOpen then
 * writes it to a file on a worker thread before starting ActivityViewPager at the tapped position.
 */
package com.syritix.vocabularybuilder.custom;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syritix.vocabularybuilder.ActivityHome;
import com.syritix.vocabularybuilder.R;
import com.syritix.vocabularybuilder.alert.AlertDialogFragment;
import com.syritix.vocabularybuilder.alert.Utility;
import com.syritix.vocabularybuilder.alert.WordEntry;
import com.syritix.vocabularybuilder.viewpager.ActivityViewPager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomFragment extends Fragment implements View.OnClickListener, CustomFragmentHost, AlertDialogFragment.AlertDialogListener {

    /**
     * Mode number from the arguments: 1 and 5 hide the input form, 4 shows the add button and the
     * swipe tutorial and never turns on the shuffle button here, 5 gets no swipe handling, and in
     * 1 a swipe writes a state instead of deleting a row.
     */
    private int mode;

    /**
     * Set when words has changed since it was read or last written (save, shuffle, delete,
     * setWords); reloadAndOpen clears it when it starts a write.
     */
    private boolean dirty;
    /**
     * True while the input card is visible; it is saved under "visible" so a recreated view
     * reopens the form, and updateView resets it to false in mode 4.
     */
    private boolean inputShown;

    /**
     * File the list was read from; replaced by the name writeObjectToFile returns after a dirty
     * list is written, and passed on to ActivityViewPager.
     */
    private String fileName;

    /**
     * Null until the loader thread assigns it; afterwards it is the same List object the adapter
     * holds, so adapter removals and fragment additions change both.
     */
    private List<WordEntry> words;

    private CardView inputCard;
    private RecyclerView recyclerView;
    private TextInputLayout wordLayout;
    private TextInputLayout meaningLayout;
    private TextInputLayout exampleLayout;
    private TextView saveButton;
    private TextView clearButton;
    private TextView noDataText;
    private FloatingActionButton fabAdd;
    private FloatingActionButton fabShuffle;
    private RelativeLayout tutDeleteLayout;
    private LinearLayout tutSwipeLayout;

    /**
     * Held as the base adapter type, so this class only calls notify methods on it; the swipe
     * callback casts the RecyclerView's adapter to CustomWordAdapter instead.
     */
    private RecyclerView.Adapter adapter;

    /**
     * The file goes under the key "mastered_word_file" and the mode under "mode"; onCreate reads
     * both back with the same keys.
     */
    public static Fragment newInstance(int mode, String fileName) {
        Fragment fragment = new CustomFragment();
        Bundle bundle = new Bundle();
        bundle.putString("mastered_word_file", fileName);
        Utility.logDebug("CustomFragment", "fileName " + fileName + ", mode " + mode);
        bundle.putInt("mode", mode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle args = getArguments();
        mode = args.getInt("mode");
        if (args != null) {
            this.fileName = args.getString("mastered_word_file");
            // The progress view only appears if the host is a resumed ActivityHome; otherwise the
            // load runs without one.
            showProgress();
            // Load words in worker thread
            new Thread() {
                @Override
                public void run() {
                    // The file is read off the main thread, and the views are only touched after
                    // onWordsLoaded posts the result to the main looper.
                    words = Utility.readObjectFromFile(fileName);
                    onWordsLoaded(words);
                }
            }.start();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom, container, false);
        this.inputCard = (CardView) view.findViewById(R.id.inputCardView);
        this.wordLayout = (TextInputLayout) view.findViewById(R.id.tilEnterWord);
        this.meaningLayout = (TextInputLayout) view.findViewById(R.id.tilEnterMeaning);
        this.exampleLayout = (TextInputLayout) view.findViewById(R.id.tilEnterExample);
        this.saveButton = (TextView) view.findViewById(R.id.saveButton);
        this.clearButton = (TextView) view.findViewById(R.id.clearButton);
        this.fabAdd = (FloatingActionButton) view.findViewById(R.id.fabb);
        this.fabShuffle = (FloatingActionButton) view.findViewById(R.id.fab_random);
        this.tutDeleteLayout = (RelativeLayout) view.findViewById(R.id.tutDelete);
        tutDeleteLayout.setOnClickListener(this);
        this.tutSwipeLayout = (LinearLayout) view.findViewById(R.id.tutSwipeRightLayout);
        this.noDataText = (TextView) view.findViewById(R.id.textNoData);
        this.recyclerView = (RecyclerView) view.findViewById(R.id.customRecyclerView);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        if (mode == 1 || mode == 5) {
            // these modes have no input form
            hideInput();
            // updateView still runs for these modes, showing the list if it is already loaded or
            // the empty text if it is not.
            updateView();
        } else {
            saveButton.setOnClickListener(this);
            clearButton.setOnClickListener(this);
            this.fabAdd.setOnClickListener(this);
            // inputShown is restored before showInput/updateView run, so a recreated view shows
            // the form that was open.
            if (savedInstanceState != null) {
                inputShown = savedInstanceState.getBoolean("visible");
            }
            if (inputShown) {
                showInput();
            } else {
                updateView();
            }
        }

        return view;
    }

    /**
     * Switches between the list and the empty text by whether words has entries. It can run before
     * the load finishes (from onCreateView) and again from onWordsLoaded, saveWord, setWords and
     * removeWord, so the adapter, swipe helper and divider are each added only when the view is
     * new.
     */
    public void updateView() {
        if (recyclerView != null && words != null && words.size() > 0) {
            // In mode 4 the swipe-to-delete overlay appears when isFirstSwipeDelTut reports true,
            // and markSwipeDelTutShown is called before it is shown; tapping the overlay or the
            // add button hides it again.
            if (mode == 4 && Utility.isFirstSwipeDelTut(getContext())) {
                Utility.markSwipeDelTutShown(getContext());
                tutDeleteLayout.setVisibility(View.VISIBLE);
                tutSwipeLayout.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.tut_swipe_left_delete));
            }
            recyclerView.setVisibility(View.VISIBLE);
            noDataText.setVisibility(View.GONE);
            // The adapter is created once and keeps the same list object, so later changes use
            // notify calls instead of a new adapter. A new view (also one recreated while this
            // fragment is kept) gets the adapter, one ItemTouchHelper and one item decoration.
            boolean newView = recyclerView.getAdapter() == null;
            if (adapter == null) {
                this.adapter = new CustomWordAdapter(this, words);
            }
            if (newView) {
                recyclerView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            // Mode 5 lists get no ItemTouchHelper, so their rows cannot be swiped away.
            if (mode != 5 && newView) {
                attachSwipeHelper();
            }
            if (mode != 4) {
                fabShuffle.setVisibility(View.VISIBLE);
                fabShuffle.setImageResource(R.drawable.shuffle);
                // Each updateView call sets a new listener that replaces the last one. Shuffling
                // reorders the shared list in place and sets dirty, so the next tap writes the new
                // order to a file before the viewer opens.
                fabShuffle.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utility.notifyActivityTab(R.string.firebase_event_shuffle_cta, Integer.toString(mode), getActivity());
                        Collections.shuffle(words);
                        adapter.notifyDataSetChanged();
                        dirty = true;
                    }
                });
            }
            // An error while adding the divider is reported through Utility.reportException
            // instead of leaving updateView.
            try {
                if (newView) addDividerDecoration();
            } catch (Exception e) {
                Utility.reportException(e, "CustomFragment", "Exception setUpAnimationDecoratorHelper " + e.getMessage());
            }
        } else {
            // Also reached while words is still null, for example when onCreateView runs before
            // the loader thread has finished.
            showEmpty();
        }
        // Mode 4 always ends with the add button shown and the form closed, even if it was open;
        // this is why onCreateView and saveWord skip updateView while the form is open.
        if (mode == 4) {
            fabAdd.setVisibility(View.VISIBLE);
            inputCard.setVisibility(View.GONE);
            inputShown = false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mastered_word_file", fileName);
        outState.putBoolean("visible", inputShown);
        outState.putInt("mode", mode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.saveButton:
                saveWord();
                dirty = true;
                break;

            case R.id.fabb:
                // Hides the tutorial overlay and opens the form, which also hides the list and
                // both buttons.
                Utility.notifyActivityTab(R.string.firebase_event_custom_fab, "CustomFragment", getActivity());
                tutDeleteLayout.setVisibility(View.GONE);
                showInput();
                break;

            case R.id.clearButton:
                Utility.notifyActivityTab(R.string.firebase_event_custom_fab_clear, "CustomFragment", getActivity());
                clearInputs();
                break;

            case R.id.tutDelete:
                // The tutorial-dismiss, empty-list and empty-input events are skipped when
                // Utility.config.isStopalltracking() is true; the other events in this class are
                // sent without that check.
                if (!Utility.config.isStopalltracking()) {
                    Utility.notifyActivityTab(R.string.firebase_event_custom_hide_tut, "CustomFragment", getActivity());
                }
                tutDeleteLayout.setVisibility(View.GONE);
                break;
        }
    }

    private void onWordsLoaded(List list) {
        // Handler bound to the main looper so UI work runs on the UI thread; the looper is not
        // taken from getContext(), which is null once the fragment is detached.
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                words = list;
                // If the host is not a resumed ActivityHome, words is set but the views are left
                // alone; the list then appears on the next updateView call, such as the one from
                // onCreateView.
                if (isHostReady()) {
                    updateView();
                    hideProgress();
                }
            }
        }.sendEmptyMessage(0);
    }

    /**
     * Called from the writer thread in reloadAndOpen; it posts to the main looper so the progress
     * view and the activity start run on the UI thread.
     */
    private void onFileReady(String fileName, int position) {
        new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                hideProgress();
                openViewer(fileName, position);
            }
        }.sendEmptyMessage(0);
    }

    /**
     * Does nothing unless the host is a resumed ActivityHome and a list is loaded. It passes the
     * priority of the first word and a 1-based position to ActivityViewPager.createIntent (row 3
     * is sent as 4), and the mode doubles as the request code.
     */
    private void openViewer(String fileName, int position) {
        if (isHostReady() && words != null) {
            hideProgress();
            Intent intent = ActivityViewPager.createIntent(getContext(), words.get(0).getPriority(), -1, mode, -1, -1, position + 1, false, null, fileName);
            getActivity().startActivityForResult(intent, mode);
            getActivity().overridePendingTransition(R.anim.activity_on_from_right, R.anim.activity_off_to_left);
        }
    }

    public boolean isInputShown() {
        return inputShown;
    }

    /**
     * Hides the list, the empty text and both buttons while the form is visible; the card is
     * closed again by updateView in mode 4 or by hideInput.
     */
    private void showInput() {
        this.inputShown = true;
        inputCard.setVisibility(View.VISIBLE);
        noDataText.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        fabAdd.setVisibility(View.GONE);
        fabShuffle.setVisibility(View.GONE);
    }

    /**
     * Also hides the add button; it is used for modes 1 and 5, whose lists never show the form.
     */
    private void hideInput() {
        this.inputShown = false;
        inputCard.setVisibility(View.GONE);
        fabAdd.setVisibility(View.GONE);
    }

    /**
     * Logs an empty-list event only for modes 1 and 4, then shows the no-data text in place of the
     * list and the shuffle button.
     */
    private void showEmpty() {
        if (!Utility.config.isStopalltracking()) {
            if (mode == 1) {
                Utility.notifyActivityTab(R.string.firebase_event_fav_no_data, "CustomFragment_ModeFav", getActivity());
            } else if (mode == 4) {
                Utility.notifyActivityTab(R.string.firebase_event_custom_no_data, "CustomFragment", getActivity());
            }
        }
        recyclerView.setVisibility(View.GONE);
        noDataText.setVisibility(View.VISIBLE);
        fabShuffle.setVisibility(View.GONE);
    }

    /**
     * Checks run in order. An empty word or meaning, or an apostrophe in any of the three fields,
     * shows dialog 104, so "don't" as the word fails here. A word that customWordExists reports
     * shows dialog 105, whose positive button leads to updateWord. Otherwise the entry is inserted
     * and added to the list.
     */
    private void saveWord() {

        String word = readText(wordLayout);
        String meaning = readText(meaningLayout);
        String example = readText(exampleLayout);

        Utility.logDebug("CustomFragment", "word " + word + ", meaning " + meaning + ", example " + example);

        if (TextUtils.isEmpty(word) || TextUtils.isEmpty(meaning) || word.contains("'")
                || meaning.contains("'") || example.contains("'")) {
            if (!Utility.config.isStopalltracking()) {
                Utility.notifyActivityTab(R.string.firebase_event_custom_fab_save_error_empty, "CustomFragment", getActivity());
            }
            Utility.showDialog(getActivity(), getFragmentManager(), getString(R.string.error),
                    getString(R.string.word_or_meaning_empty), getString(R.string.ok), null, 104);

        } else if (Utility.getDatabase(getContext()).customWordExists(word)) {
            Utility.notifyActivityTab(R.string.firebase_event_custom_fab_save_error_dup, "CustomFragment", getActivity());

            Utility.showDialog(getActivity(), getFragmentManager(), getString(R.string.word_duplicate_error),
                    getString(R.string.word_exist_body), getString(R.string.yes), getString(R.string.no), 105);
        } else {
            Utility.notifyActivityTab(R.string.firebase_event_custom_fab_save, "CustomFragment", getActivity());
            WordEntry entry = new WordEntry();
            entry.setWord(word);
            entry.setMeaning(meaning);
            if(!TextUtils.isEmpty(readText(exampleLayout))) {
                entry.setExample(example);
            }
            long rowId = Utility.getDatabase(getContext()).insertCustom(entry);
            // A row id of 0 or less counts as a failed insert: nothing is cleared or added, and no
            // message is shown.
            if (rowId > 0L) {
                Utility.showToast(getContext(), getString(R.string.word_saved));
                Utility.refreshUserIfOnline(getActivity());
                clearInputs();
                // Appends to the shared list; while no adapter exists yet (the list was empty)
                // only the list changes.
                addWord(entry);
                // For the first word of an empty list, updateView is needed to create the adapter,
                // but it runs only when the form is closed, since in mode 4 updateView would close
                // the form.
                if (words.size() == 1 && !inputShown) {
                    updateView();
                }
            }
        }
    }

    private void updateWord() {
        // The word as typed, as customWordExists found it; updateCustom matches it exactly.
        String word = readText(wordLayout);
        String meaning = readText(meaningLayout);
        String example = readText(exampleLayout);
        WordEntry entry = new WordEntry();
        entry.setWord(word);
        entry.setExample(example);
        entry.setMeaning(meaning);
        // A count of 0 means no row matched, and both the form and the list are left unchanged.
        long rowCount = Utility.getDatabase(getContext()).updateCustom(entry);
        if (rowCount > 0L) {
            Utility.showToast(getContext(), getString(R.string.word_saved));
            Utility.refreshUserIfOnline(getActivity());
            clearInputs();
            // Changes the matching row in memory so the list agrees with the database without a
            // reload.
            updateWordInList(entry);
        }
    }

    /**
     * Surrounding whitespace is trimmed, so a field that holds only spaces counts as empty in
     * saveWord.
     */
    private String readText(TextInputLayout layout) {
        return layout.getEditText().getText().toString().trim();
    }

    private void clearInputs() {
        wordLayout.getEditText().setText("");
        meaningLayout.getEditText().setText("");
        exampleLayout.getEditText().setText("");
    }

    /**
     * Called from the adapter's row click with the adapter position. It logs an event chosen by
     * mode, then saves the list if needed and opens the viewer.
     */
    @Override
    public void onWordClick(int position) {
        if (mode == 1) {
            Utility.notifyActivityTab(R.string.firebase_event_fav_cta, "CustomFragment_ModeFav", getActivity());
        } else if (mode == 5) {
            Utility.notifyActivityTab(R.string.firebase_event_mastered_cta, "CustomFragment_ModeMastered", getActivity());
        } else {
            Utility.notifyActivityTab(R.string.firebase_event_custom_cta, "CustomFragment", getActivity());
        }
        reloadAndOpen(position);
        getActivity().overridePendingTransition(R.anim.activity_on_from_right, R.anim.activity_off_to_left);
    }

    private void reloadAndOpen(final int position) {
        // if any change is made to the word list then save it to the file first
        if (dirty) {
            // Cleared before the thread starts, so a second tap while this write is running does
            // not start another write.
            dirty = false;
            // show progress view
            showProgress();
            new Thread() {
                @Override
                public void run() {
                    // write word list to file
                    fileName = Utility.writeObjectToFile("custom", getContext(), words);
                    // on file ready call back
                    onFileReady(fileName, position);
                }
            }.start();
        } else {
            // else open the viewer directly and pass the same file name
            openViewer(fileName, position);
        }
    }

    /**
     * Creates the list if none was loaded; the adapter, if there is one, is told only about the
     * new last row.
     */
    private void addWord(WordEntry entry) {
        if (this.words == null) {
            this.words = new ArrayList<>();
        }
        this.words.add(entry);
        if (this.adapter != null) {
            this.adapter.notifyItemInserted(words.size() - 1);
        }
    }

    /**
     * Matches the word ignoring case, so an entry for "apple" updates the row "Apple".
     */
    private void updateWordInList(WordEntry entry) {
        int size = this.words.size();
        for (int i = 0; i < size; ++i) {
            // Updates only the first match; the adapter is still missing while the input card
            // shows the first words added to an empty list.
            if (this.words.get(i).getWord().equalsIgnoreCase(entry.getWord())) {
                this.words.get(i).setMeaning(entry.getMeaning());
                this.words.get(i).setExample(entry.getExample());
                if (this.adapter != null) this.adapter.notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Clears and refills the same List object the adapter holds, rather than assigning a new one,
     * so the adapter keeps showing this list.
     */
    public void setWords(List list) {
        // An empty list was opened without a file, so words may still be null.
        if (words == null) words = new ArrayList<>();
        words.clear();
        // The reloaded list is not in this fragment's file (none when it opened empty).
        dirty = true;
        if (list != null && list.size() > 0) {
            words.addAll(list);
            updateView();
        } else {
            showEmpty();
        }
    }

    /**
     * Upper-cases the first character and lower-cases the rest, so "hELLO" becomes "Hello"; an
     * empty or null word gives an empty string.
     */
    private String capitalize(String word) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(word)) {
            builder.append(word.substring(0, 1).toUpperCase());
            builder.append(word.substring(1).toLowerCase());
        }
        return builder.toString();
    }

    @Override
    public void onPositiveClick(int dialogId) {
        updateWord();
    }

    @Override
    public void onNegativeClick(int dialogId) {
    }

    @Override
    public void onPositiveWordClick(int dialogId) {
    }

    /**
     * Adds left-swipe handling. A swiped row is either scheduled for delayed removal in the
     * adapter or removed at once and passed to removeWord, and while it moves a red area with a
     * white close icon is drawn behind it.
     */
    private void attachSwipeHelper() {
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            Drawable background;
            Drawable deleteIcon;
            int iconWidth;
            boolean initiated;

            // The drawables and the icon inset are built on the first onChildDraw, because they
            // need getContext(), and then reused for later frames.
            private void prepareToDraw() {
                background = new ColorDrawable(Color.RED);
                deleteIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_close);
                deleteIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                iconWidth = (int) getContext().getResources().getDimension(R.dimen.dimen_play_icon);
                initiated = true;
            }

            @Override
            public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                int position = viewHolder.getAdapterPosition();
                CustomWordAdapter wordAdapter = (CustomWordAdapter) recyclerView.getAdapter();
                if (wordAdapter.isUndoEnabled() && wordAdapter.isPending(position)) {
                    return 0;
                } else {
                    return super.getSwipeDirs(recyclerView, viewHolder);
                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                return false; // Disables default drag and drop
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // Uses the fragment's recyclerView field, not a parameter. Without undo,
                // removeItem shortens the shared list before removeWord updates the database, so
                // removeWord already sees the new size.
                int position = viewHolder.getAdapterPosition();
                CustomWordAdapter customWordAdapter = (CustomWordAdapter) recyclerView.getAdapter();
                if (customWordAdapter.isUndoEnabled()) {
                    customWordAdapter.scheduleRemoval(position);
                } else {
                    removeWord(customWordAdapter.removeItem(position));
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                    float dX, float dY, int actionState, boolean isCurrentlyActive) {
                try {
                    View itemView = viewHolder.itemView;
                    int position = viewHolder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (!initiated) {prepareToDraw();}
                    // The red area runs from the row's right edge back by the swipe distance; dX
                    // is negative for a left swipe, so with the right edge at 1080 and dX at -300
                    // it covers x from 780 to 1080.
                    background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                    background.draw(c);
                    int itemHeight = itemView.getBottom() - itemView.getTop();
                    int intrinsicWidth = deleteIcon.getIntrinsicWidth();
                    int intrinsicHeight = deleteIcon.getIntrinsicHeight();
                    // The icon sits iconWidth in from the right edge and is centred vertically:
                    // for a row 200 px tall and an icon 48 px tall, its top is the row top plus
                    // 76.
                    int deleteIconLeft = itemView.getRight() - iconWidth - intrinsicWidth;
                    int deleteIconRight = itemView.getRight() - iconWidth;
                    int deleteIconTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
                    int deleteIconBottom = deleteIconTop + intrinsicHeight;
                    deleteIcon.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom);
                    deleteIcon.draw(c);
                    // The super call applies the swipe offset to the row itself, which is then
                    // drawn over the background painted above.
                    super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                } catch (Exception e) {
                    Utility.reportException(e, "CustomFragment", "Exception onChildDraw " + e.getMessage());
                }
            }
        };

        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Paints, in the same red, the gap that opens while rows animate after a removal, until the
     * rows around it close the gap.
     */
    private void addDividerDecoration() {
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            Drawable background;
            boolean initiated;

            private void prepareDivider() {
                background = new ColorDrawable(Color.RED);
                initiated = true;
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                // The ColorDrawable is made on the first draw and kept for later frames.
                if (!initiated) {
                    prepareDivider();
                }
                // only if animation is in progress
                if (parent.getItemAnimator().isRunning()) {
                    // some items might be animating down and some items might be animating up to close the gap left by the removed item
                    // this is not exclusive, both movement can be happening at the same time

                    // find first child with translationY > 0
                    // and last one with translationY < 0
                    // we're after a rect that is not covered in recycler-view views at this point in time
                    View lastViewComingDown = null;
                    View firstViewComingUp = null;

                    // this is fixed
                    int canvasLeft = 0;
                    int canvasRight = parent.getWidth();

                    int top = 0;
                    int bottom = 0;

                    // Children are visited in layout order, so lastViewComingDown ends as the
                    // lowest row with a negative translation and firstViewComingUp as the highest
                    // row with a positive translation.
                    for (int i = 0, childCount = parent.getLayoutManager().getChildCount(); i < childCount; ++i) {
                        View child = parent.getLayoutManager().getChildAt(i);
                        if (child.getTranslationY() < 0) {
                            // view is coming down
                            lastViewComingDown = child;
                        } else if (child.getTranslationY() > 0) {
                            // view is coming up
                            if (firstViewComingUp == null) {
                                firstViewComingUp = child;
                            }
                        }
                    }

                    if (lastViewComingDown != null && firstViewComingUp != null) {
                        // views are coming down AND going up to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    } else if (lastViewComingDown != null) {
                        // views are going down to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = lastViewComingDown.getBottom();
                    } else if (firstViewComingUp != null) {
                        // views are coming up to fill the void
                        top = firstViewComingUp.getTop();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    }

                    // When no child is translated, top and bottom stay 0 and an empty rectangle is
                    // drawn.
                    background.setBounds(canvasLeft, top, canvasRight, bottom);
                    background.draw(c);

                }
                super.onDraw(c, parent, state);
            }

        });
    }

    /**
     * Mode 1 keeps the row in the database and writes state 0 through updateWordHeart; other modes
     * delete the custom row and set dirty so the next open rewrites the file. The adapter has
     * already shortened the list, so an empty list here switches to the empty view.
     */
    private void removeWord(WordEntry entry) {
        if (mode == 1) {
            entry.setState(0);
            Utility.getDatabase(getContext()).updateWordHeart(entry);
        } else {
            Utility.getDatabase(getContext()).deleteCustom(entry);
            dirty = true;
        }
        if (this.words.size() == 0) {
            updateView();
        }
    }

    /**
     * The adapter reads this to decide whether to set the level label.
     */
    @Override
    public int getMode() {
        return mode;
    }

    /**
     * Reads the resumed field of ActivityHome; any other host, or no host once detached, counts as
     * not ready.
     */
    private boolean isHostReady() {
        return getActivity() instanceof ActivityHome && ((ActivityHome) getActivity()).resumed;
    }

    /**
     * Both progress methods do nothing unless the same check as isHostReady holds.
     */
    private void showProgress() {
        if (getActivity() instanceof ActivityHome && ((ActivityHome) getActivity()).resumed) {
            ((ActivityHome) getActivity()).showProgress(R.string.progress_title_setup);
        }
    }

    private void hideProgress() {
        if (getActivity() instanceof ActivityHome && ((ActivityHome) getActivity()).resumed) {
            ((ActivityHome) getActivity()).hideProgress();
        }
    }
}

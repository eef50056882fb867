/*
 * Shows a dialog that signs the user in with Google, exchanges the Google id token for a Firebase
 * credential, and then syncs progress with a per-email file in Firebase Storage. The int mode
 * argument picks the flow in onStart: for a signed-in user 5 signs out and wipes local data while
 * other values sync, and for a signed-out user 10 starts sign-in at once. A sync downloads the
 * stored snapshot and hands it to UpdateDBTask, or, when the download fails, serializes local
 * progress and starts MyUploadService. Upload results come back as local broadcasts, and
 * dismissAndDisconnect closes the dialog and releases the Google client and receiver.
 */
package com.syritix.vocabularybuilder.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.syritix.vocabularybuilder.ActivityHome;
import com.syritix.vocabularybuilder.R;
import com.syritix.vocabularybuilder.alert.Utility;

/**
 * Dialog that signs the user in with Google and syncs vocabulary progress through
 * Firebase storage.
 */
public class SignInFragment extends DialogFragment implements View.OnClickListener,
        GoogleApiClient.OnConnectionFailedListener {

    //  BroadCast Receiver to handle intents from MyUploadService.
    private BroadcastReceiver syncReceiver;
    /**
     * Set when syncReceiver is registered and cleared in onStop after unregistering it.
     */
    private boolean receiverRegistered;

    /**
     * Largest download accepted from storage: 10 * 1024 * 1024 = 10,485,760 bytes; a bigger file
     * makes getBytes fail and so takes the upload path.
     */
    private final long maxFileSize = 10 * 1024 * 1024;

    private FirebaseAuth firebaseAuth;

    /**
     * Built only when no Firebase user exists at view creation, or later by signIn; otherwise it
     * stays null, which the disconnect code checks.
     */
    private GoogleApiClient apiClient;

    //views
    private SignInButton signInButton;
    private TextView titleView;
    private ProgressBar progressBar;

    /**
     * Empty constructor required for fragment re-creation.
     */
    public SignInFragment() {
    }

    /**
     * The mode is read back in onStart, so the fragment must be created here for getArguments to
     * hold it.
     */
    public static SignInFragment newInstance(int mode) {
        SignInFragment frag = new SignInFragment();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // remove dialog title and background container
        Dialog dialog = getDialog();
        // getDialog is null when the fragment is not shown as a dialog, so the window changes are
        // skipped then.
        if (dialog != null) {
            // requestFeature has to happen before the dialog's content is set, which is why it
            // runs here ahead of returning the inflated view.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setCanceledOnTouchOutside(false);
        }
        View rootView = inflater.inflate(R.layout.fragment_google_sign_in, container,
                false);

        signInButton = (SignInButton) rootView.findViewById(R.id.sign_in_button);
        titleView = (TextView) rootView.findViewById(R.id.auth_dialog_title);

        progressBar = (ProgressBar) rootView.findViewById(R.id.sign_in_progress_bar);

        firebaseAuth = FirebaseAuth.getInstance();

        // The sign-in button and Google client are set up only for a signed-out user; a signed-in
        // user goes straight to sync or sign-out in onStart.
        if (firebaseAuth.getCurrentUser() == null) {
            signInButton.setOnClickListener(this);
            signInButton.setVisibility(View.VISIBLE);
            //google client
            initGoogleClient();
        }


        String theme = Utility.getCurrentTheme(getActivity());
        // Only these four themes get an accent-coloured divider; any other theme keeps the
        // layout's colour.
        if (theme.equals("yellow") || theme.equals("orange") || theme.equals("red") ||
                theme.equals("purple")) {
            rootView.findViewById(R.id.divider1).setBackgroundColor(
                    Utility.getAccentColorForTheme(getActivity(), theme));
        }

        Utility.applyCardBackground(getActivity(), rootView);

        return rootView;
    }

    private void initGoogleClient() {
        try {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build();

            // enableAutoManage ties the client's connect and disconnect to the activity's
            // lifecycle and sends connection errors to onConnectionFailed.
            apiClient = new GoogleApiClient.Builder(getContext())
                    .enableAutoManage(getActivity(), this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        } catch (Exception e) {
            // A failure here leaves apiClient null, and signIn calls initGoogleClient again when
            // it finds it null.
            e.printStackTrace();
            Utility.logError("GoogleSingInFragment", e.getMessage());
            Utility.reportException(e, "GoogleSingInFragment", e.getMessage() + ", init error mGoogleApiClient");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        FirebaseUser currentUser = firebaseAuth.getCurrentUser();
        Bundle args = getArguments();
        //mode 5 signs the user out, mode 10 starts sign in right away
        if (currentUser != null) {
            Utility.logDebug("GoogleSingInFragment", "onStart mode = " + args.getInt("mode"));

            // The button is hidden before signOut so it cannot be pressed while the sign-out runs.
            if (args.getInt("mode") == 5) {
                signInButton.setVisibility(View.GONE);
                signOut();
            } else {
                startSync(currentUser);
            }
            // The spinner shows for both the sign-out and the sync path; both end in
            // dismissAndDisconnect.
            showProgress();
        } else {
            // The upload receiver is registered only for a signed-out user, whose later sign-in
            // can end in an upload.
            initBroadcastReceiver();
            if (args.getInt("mode") == 10) {
                signIn();
            }

        }


    }

    /**
     * Lock the dialog and start searching firebase storage bucket for progress
     * file associated with this user.
     *
     * @param currentUser - Firebase signed in user
     */
    private void startSync(FirebaseUser currentUser) {
        Utility.logDebug("GoogleSingInFragment", "startSync");
        ((ActivityHome) getActivity()).refreshDrawer();
        // Not cancelable, so the user cannot close the dialog while the download or the database
        // update is running.
        this.setCancelable(false);
        signInButton.setVisibility(View.GONE);

        titleView.setText(R.string.sync_in_progress);
        // The outcome of the download decides between restoring from storage and uploading the
        // local progress.
        checkForSavedProgress(currentUser);
    }

    /**
     * Check if file for the current sign in user exists in firebase storage bucket.
     *
     * @param currentUser - Firebase signed in user
     */
    private void checkForSavedProgress(final FirebaseUser currentUser) {
        String saveEmail = currentUser.getEmail();
        String fileName = saveEmail + ".txt";
        String path = "vocabprogress/" + fileName;

        // Same path that MyUploadService writes to, so what one device uploads is what a later
        // sign-in downloads.
        com.google.firebase.storage.StorageReference downloadRef = com.google.firebase.storage.FirebaseStorage.getInstance().getReference().child(path);

        // getBytes loads the whole file into memory, up to maxFileSize, and calls back on the main
        // thread.
        downloadRef.getBytes(maxFileSize)
                .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        // Download successful, save file to local database
                        try {
                            // Decoded with the platform default charset, the same one used when
                            // MyUploadService encoded the upload.
                            String savedProgress = new String(bytes);
                            Utility.logDebug("GoogleSingInFragment", "checkForSavedProgress savedProgress " + savedProgress);
                            Gson gson = new Gson();
                            // Gson fills the private fields directly, so any list missing from the
                            // JSON stays null; empty content gives a null snapshot, handled below.
                            ProgressSnapshot firebaseProgress = gson.fromJson(savedProgress, ProgressSnapshot.class);
                            if (firebaseProgress != null) {
                                // The database writes run off the main thread, and UpdateDBTask
                                // closes this dialog when it finishes, so there is no dismiss on
                                // this path.
                                new UpdateDBTask(getContext(), SignInFragment.this).execute(firebaseProgress);
                            } else {
                                Utility.showToast(getContext(), getString(R.string.sync_fail));
                                dismissAndDisconnect();
                            }
                        } catch (Exception e) {
                            Utility.reportException(e, "GoogleSingInFragment", "Exception in checkForSavedProgress onSuccess");
                            Utility.logError("GoogleSingInFragment", e.getMessage());
                            dismissAndDisconnect();
                        }
                    }
                }).addOnFailureListener(new com.google.android.gms.tasks.OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                // Either no file on the bucket related to this user or something went
                // wrong reading the file.
                // Get progress from current phone and save to firebase storage
                readProgressAndStartService(currentUser, getActivity());
                Utility.logDebug("GoogleSingInFragment",
                        "checkForSavedProgress probably first time user " + exception.getMessage());

                dismissAndDisconnect();
            }
        });
    }

    /**
     * Show the sync group on the home screen.
     */
    void showSyncUi() {
        //sync group
        ((ActivityHome) getActivity()).stopLoader(2);
        ((ActivityHome) getActivity()).startLoader(2);
    }

    /**
     * Serialize the local progress and start MyUploadService to upload it for this user.
     *
     * @param currentUser - Firebase signed in user
     */
    public static void readProgressAndStartService(FirebaseUser currentUser, Activity activity) {
        // Static, so it needs only an activity and a user and can run outside this dialog.
        ProgressSnapshot progressSnapshot = new ProgressSnapshot();
        String progressJson = progressSnapshot.toJson(activity);
        Utility.logDebug("GoogleSingInFragment", "readProgressAndStartService progressJson " + progressJson);
        if (TextUtils.isEmpty(progressJson)) {
            Utility.logError("GoogleSingInFragment", "something is wrong with progress is null");
        } else {
            // MyUploadService reads the JSON from extra_file_uri and builds the storage path from
            // EXTRA_EMAIL, and it ignores intents without ACTION_UPLOAD.
            activity.startService(new Intent(activity, MyUploadService.class)
                    .putExtra("extra_file_uri", progressJson)
                    .putExtra(Intent.EXTRA_EMAIL, currentUser.getEmail())
                    .setAction(MyUploadService.ACTION_UPLOAD));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utility.logDebug("GoogleSingInFragment", "onActivityResult " + requestCode +
                ", resultCode " + resultCode + ", data " + (data == null ? "null" : data.toString()));
        // 3 is the request code signIn uses when it starts the Google sign-in activity.
        if (requestCode == 3) {
            try {
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                // A null or failed result, for example when the user cancels, shows an error and
                // brings back the sign-in button.
                if (result != null && result.isSuccess()) {
                    // Google Sign In was successful, authenticate with Firebase
                    GoogleSignInAccount account = result.getSignInAccount();
                    firebaseAuthWithGoogle(account);
                } else {
                    showError(getString(R.string.login_fail));

                }
            } catch (Exception e) {
                Utility.reportException(e, "GoogleSingInFragment", "onActivityResult " + e.getMessage());
                Utility.logErrorWithThrowable("GoogleSingInFragment", "onActivityResult " + e.getMessage(), e);

            }
        }
    }

    /**
     * Start Google sign in if the network is available.
     */
    private void signIn() {
        // Without a network only a toast is shown and the dialog stays open so the user can try
        // again.
        if (Utility.isNetworkAvailable(getContext())) {
            showProgress();
            try {
                if (apiClient == null) {
                    Utility.logDebug("GoogleSingInFragment", "signIn mGoogleApiClient is null");
                    initGoogleClient();
                }

                Utility.logDebug("GoogleSingInFragment", "signIn mGoogleApiClient = " + apiClient);

                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
                // The result comes back in onActivityResult with request code 3.
                startActivityForResult(signInIntent, 3);
            } catch (Exception e) {
                Utility.showToast(getContext(), getString(R.string.sync_try_again));
                Utility.logError("GoogleSingInFragment", e.getMessage());
                Utility.reportException(e, "GoogleSingInFragment", e.getMessage() + ", signIn");
                e.printStackTrace();
                dismissAndDisconnect();
            }
        } else {
            Utility.showToast(getContext(), getString(R.string.no_internet));
        }
    }

    /**
     * Sign out from Firebase and Google and clear the synced local data.
     */
    public void signOut() {
        Utility.logDebug("GoogleSingInFragment", "signOut ");
        if (firebaseAuth != null) {
            // Signing out of Firebase first means getCurrentUser is null for everything that
            // follows.
            firebaseAuth.signOut();
        }


        ((ActivityHome) getActivity()).refreshDrawer();

        Utility.showToast(getContext(), getString(R.string.drawer_log_out));
        try {
            // Progress, custom words and starred words are all wiped locally, since a later
            // sign-in restores them from storage.
            Utility.getDatabase(getContext()).resetProgress();
            Utility.getDatabase(getContext()).resetCustomWords();
            Utility.getDatabase(getContext()).resetStarWords();
            //If Google API client is still connected, then sign out
            if (apiClient != null && apiClient.isConnected()) {
                Utility.logDebug("GoogleSingInFragment", "signOut mGoogleApiClient.isConnected() = " + apiClient.isConnected());
                // Signs out of the Google account too, so the next sign-in can offer the account
                // choice again.
                Auth.GoogleSignInApi.signOut(apiClient);
            }
        } catch (Exception e) {
            Utility.logError("GoogleSingInFragment", e.getMessage());
            Utility.reportException(e, "GoogleSingInFragment", e.getMessage() + ", signOut");
            e.printStackTrace();
        } finally {

            //recreate UI
            showSyncUi();
        }
        hideProgress();
        // Hides the spinner and closes the dialog whether or not the resets succeeded.
        dismissAndDisconnect();
    }

    /**
     * Authenticate Firebase with the id token of the Google account.
     * @param account - Google authenticated user
     */
    private void firebaseAuthWithGoogle(final GoogleSignInAccount account) {
        Utility.logDebug("GoogleSingInFragment", "firebaseAuthWithGoogle:" + account.getId());

        try {

            // Only the id token requested through requestIdToken in initGoogleClient is passed;
            // the access token argument is null.
            AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);

            firebaseAuth.signInWithCredential(credential)
                    .addOnCompleteListener(getActivity(), new com.google.android.gms.tasks.OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(com.google.android.gms.tasks.Task<AuthResult> task) {
                            //If account is successfully authenticated, proceed with sync. Else, show error
                            if (task.isSuccessful()) {
                                // The two Utility calls record the sign-in before the sync starts.
                                Utility.setMasteredFixed(getContext(), true);

                                Utility.showToast(getContext(), getString(R.string.drawer_item6));

                                FirebaseUser user = firebaseAuth.getCurrentUser();
                                // Firebase now has a user, so the sync runs in this same dialog.
                                startSync(user);
                            } else {
                                showError(getString(R.string.auth_failed));
                            }
                        }
                    });
        } catch (Exception e) {
            Utility.logError("GoogleSingInFragment", e.getMessage());
            Utility.reportException(e, "GoogleSingInFragment", e.getMessage() + ", firebaseAuthWithGoogle");
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.sign_in_button) {
            signIn();
        }
    }

    /**
     * Show error message and let the user retry sign in.
     * @param errorMessage - error message to show
     */
    private void showError(String errorMessage) {
        Utility.showToast(getContext(), errorMessage);
        // The sign-in button comes back so the user can retry; the dialog stays open.
        signInButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        super.show(fragmentManager, tag);
    }

    private void initBroadcastReceiver() {
        // Local broadcast receiver
        Utility.logDebug("GoogleSingInFragment", "initBroadCastReceiver:");
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Utility.logDebug("GoogleSingInFragment", "onReceive:" + intent);
                // The spinner is hidden for every broadcast received, before the action is
                // checked.
                hideProgress();

                switch (intent.getAction()) {
                    case MyUploadService.UPLOAD_COMPLETED:
                    case MyUploadService.UPLOAD_ERROR:
                        onUploadResult(intent);
                        break;
                }
            }
        };
        // Lets onStop unregister the receiver exactly once.
        receiverRegistered = true;

        // Register receiver for upload results
        android.support.v4.content.LocalBroadcastManager.getInstance(getContext())
                .registerReceiver(syncReceiver, MyUploadService.getIntentFilter());
    }


    /**
     * Disconnect the Google Api client, unregister the upload receiver and dismiss the dialog.
     */
    void dismissAndDisconnect() {
        try {
            if (apiClient != null) {
                // Releases the activity's auto-management so a new client can be auto-managed by
                // the same activity later.
                apiClient.stopAutoManage(getActivity());
                apiClient.disconnect();
            }

            if (syncReceiver != null) {
                android.support.v4.content.LocalBroadcastManager.getInstance(getContext())
                        .unregisterReceiver(syncReceiver);
            }

            if (getActivity() instanceof ActivityHome) {
                // dismiss is called only while the home activity's resumed flag is set; otherwise
                // the dialog is left showing.
                if (((ActivityHome) getActivity()).resumed) {

                    dismiss();
                }
            }

        } catch (Exception e) {
            // Any error while disconnecting or dismissing is reported rather than thrown to the
            // caller.
            Utility.reportException(e, "GoogleSingInFragment", "dismissAndDisconnect " + e.getMessage());
        }
    }


    /**
     * When upload to firebase storage bucket is done.
     * @param intent - from MyUploadService
     */
    private void onUploadResult(Intent intent) {

        try {
            // The failure broadcast from MyUploadService carries a null URL, which leads to the
            // failure toast below.
            Uri downloadUri = intent.getParcelableExtra("extra_download_url");
            Utility.logDebug("GoogleSingInFragment", String.valueOf(downloadUri));
            // A URI with an empty authority is treated as a failure as well.
            if (downloadUri != null && !TextUtils.isEmpty(downloadUri.getAuthority())) {
                Utility.saveProgressUrl(getContext(), downloadUri.toString());
                Utility.showToast(getContext(), getString(R.string.sync_successful));
            } else {
                Utility.showToast(getContext(), getString(R.string.sync_fail));
            }

            dismissAndDisconnect();
        } catch (Exception e) {
            Utility.reportException(e, "GoogleSingInFragment", "Exception in onUploadResultIntent ");
            Utility.logError("GoogleSingInFragment", e.getMessage());
        }
    }

    /**
     * Connection failures of the auto-managed client are ignored; sign-in errors surface through
     * onActivityResult instead.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Do nothing
    }

    public void showProgress() {
        signInButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
    }

    public void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Guarded by the flag so a receiver registered once is unregistered once.
        if (receiverRegistered && syncReceiver != null) {
            android.support.v4.content.LocalBroadcastManager.getInstance(getContext())
                    .unregisterReceiver(syncReceiver);
            receiverRegistered = false;
        }
        // Disconnects the Google client whenever the dialog stops, whichever flow was running.
        if (apiClient != null) {
            apiClient.stopAutoManage(getActivity());
            apiClient.disconnect();
        }
    }

    /**
     * super is not called, so the dialog's own state is not written to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // do not save state
    }
}

/*
 * Collects static helpers shared across the vocabulary app: lazily created singletons for the word
 * database and the decryptor, preference getters and setters kept in one "vocab_pref" file, theme
 * selection and colors, quiz question building, search cursors, text formatting for word cards and
 * sharing, object file storage, intents for store, browser and settings screens, ad binding, and
 * error reporting. Word entries pass through decryptWords or decryptWord, which do nothing until
 * getCipher has created the decryptor. They then go through the format methods into
 * bindWordDetails or wordToText. getCurrentTheme returns "black" whenever night mode is on, and
 * the color, drawable and style lookups except getAccentColorForTheme all read that value.
 * closeDatabase drops both singletons, so getCipher must run again before decryption works.
 */
package com.syritix.vocabularybuilder.alert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.syritix.vocabularybuilder.ActivityHome;
import com.syritix.vocabularybuilder.R;
import com.syritix.vocabularybuilder.auth.SignInFragment;
import com.syritix.vocabularybuilder.fcm.Config;
import com.syritix.vocabularybuilder.notification.NotificationHelper;
import com.syritix.vocabularybuilder.search.SearchCursorAdapter.SearchWordItem;
import com.syritix.vocabularybuilder.test.Question;
import com.syritix.vocabularybuilder.viewpager.WordCardView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

public class Utility {

	public static int minChoices = 2;
	public static int maxChoices = 3;
	
	/**
	 * Shared helper, built on first getDatabase call from the application context and set back to
	 * null by closeDatabase.
	 */
	private static DatabaseHelper database;
	/**
	 * Set by the first getCipher call and read directly by decryptWords and decryptWord; while it
	 * is null, for example before that call or after closeDatabase, both methods leave text as
	 * stored.
	 */
	private static AesDecryptor cipher;
	/**
	 * Bold HTML labels for the word card rows, filled once by loadLabels and reused by every later
	 * bindWordDetails call.
	 */
	private static String derivativesLabel;
	private static String phoneticsLabel;
	private static String meaningLabel;
	private static String exampleLabel;
	private static String synonymsLabel;
	private static String antonymsLabel;
	private static String firstUseLabel;
	
	/**
	 * Remote-config values such as the trim limits, the share short URL and the tracking switch;
	 * created when the class loads and replaced by updateConfig.
	 */
	public static Config config = Config.getInstance();

	/**
	 * Double-checked lazy creation: the outer null test avoids locking on every call, and the
	 * inner test stops two threads that both saw null from each building a helper.
	 */
	public static DatabaseHelper getDatabase(Context context) {
		if (database == null) {
			synchronized ("vocab_pref") {
				if (database == null) {
					database = new DatabaseHelper(context.getApplicationContext());
				}
			}
		}
		return database;
	}
	
	/**
	 * Returns the one shared decryptor. The key is used only when none exists yet, so a later call
	 * with a different key still gets the instance built from the first key, until closeDatabase
	 * clears it.
	 */
	public static AesDecryptor getCipher(String key) {
		Utility.logDebug("Utility", "getMyCipher ");
		if (cipher == null) {
			Utility.logDebug("Utility", "getMyCipher myCipher == null");
			synchronized ("current_position") {
				Utility.logDebug("Utility", "getMyCipher synchronized");
				if (cipher == null) {
					cipher = new AesDecryptor(key);
				} else {
					Utility.logDebug("Utility", "getMyCipher wasn't null");
				}
			}
		}
		return cipher;
	}
	
	/**
	 * A null remote config leaves config untouched. When config is null, a fresh instance is
	 * updated in place and the return value of updateDefaultConfig is dropped; otherwise config is
	 * replaced by what updateDefaultConfig returns.
	 */
	public static void updateConfig(com.google.firebase.remoteconfig.FirebaseRemoteConfig firebaseRemoteConfig) {
		if (firebaseRemoteConfig != null) {
			if (config == null) {
				Utility.config = Config.getInstance();
				config.updateDefaultConfig(firebaseRemoteConfig);
			} else {
				Utility.config = Utility.config.updateDefaultConfig(firebaseRemoteConfig);
			}
		}
	}

	/**
	 * Decrypts five text fields of each entry in place and returns the same list. Each field has
	 * its own try block, so a field that fails to decrypt keeps its stored text while the other
	 * fields and later entries still decrypt. Empty fields are skipped. A null cipher, a null list
	 * and an empty list all return null, not the input, so callers must handle null even when
	 * there was simply nothing to decrypt.
	 */
	public static List<WordEntry> decryptWords(List<WordEntry> list) {
		if (cipher != null && list != null && list.size() > 0) {
			Utility.logDebug("Utility", "en crypt text = , total size " +list.size());
			for (WordEntry word : list) {
				try {
					if (!TextUtils.isEmpty(word.getDerivatives())) {
						word.setDerivatives(cipher.decrypt(word.getDerivatives()));
					}
				} catch (Exception e) {
					logDebug("Utility", "deriDe " + word.toString());
					e.printStackTrace();
				}
				try {
					if (!TextUtils.isEmpty(word.getMeaning())) {
						word.setMeaning(cipher.decrypt(word.getMeaning()));
					}
				} catch (Exception e) {
					logDebug("Utility", "meaningDe " + word.toString());
					e.printStackTrace();
				}
				try {
					if (!TextUtils.isEmpty(word.getExample())) {
						word.setExample(cipher.decrypt(word.getExample()));
					}
				} catch (Exception e) {
					logDebug("Utility","exampleDe " + word.toString());
					e.printStackTrace();
				}
				try {
					if (!TextUtils.isEmpty(word.getSynonyms())) {
						word.setSynonyms(cipher.decrypt(word.getSynonyms()));
					}
				} catch (Exception e) {
					logDebug("Utility", "synonymsDe " + word.toString());
					e.printStackTrace();
				}
				try {
					if (!TextUtils.isEmpty(word.getAntonyms())) {
						word.setAntonyms(cipher.decrypt(word.getAntonyms()));
					}
				} catch (Exception e) {
					logDebug("Utility", "antonymsDe " + word.toString());
					e.printStackTrace();
				}
			}
			logDebug("Utility", "Encryption/Decryption complete");
			return list;
		} else {
			logError("Utility", "decipher is null");
			return null;
		}
	}
	
	/**
	 * Single-entry form of decryptWords with the same five fields and the same per-field error
	 * handling, but with no cipher the entry comes back unchanged instead of null. Word,
	 * pronunciation, variant and first use are never passed to the cipher.
	 */
	public static WordEntry decryptWord(WordEntry word) {
		if (cipher != null) {
			try {
				if (!TextUtils.isEmpty(word.getDerivatives())) {
					word.setDerivatives(cipher.decrypt(word.getDerivatives()));
				}
			} catch (Exception e) {
				logDebug("Utility", "deriDe " + word.toString());
				e.printStackTrace();
			}
			try {
				if (!TextUtils.isEmpty(word.getMeaning())) {
					word.setMeaning(cipher.decrypt(word.getMeaning()));
				}
			} catch (Exception e) {
				logDebug("Utility", "meaningDe " + word.toString());
				e.printStackTrace();
			}
			try {
				if (!TextUtils.isEmpty(word.getExample())) {
					word.setExample(cipher.decrypt(word.getExample()));
				}
			} catch (Exception e) {
				logDebug("Utility","exampleDe " + word.toString());
				e.printStackTrace();
			}
			try {
				if (!TextUtils.isEmpty(word.getSynonyms())) {
					word.setSynonyms(cipher.decrypt(word.getSynonyms()));
				}
			} catch (Exception e) {
				logDebug("Utility", "synonymsDe " + word.toString());
				e.printStackTrace();
			}
			try {
				if (!TextUtils.isEmpty(word.getAntonyms())) {
					word.setAntonyms(cipher.decrypt(word.getAntonyms()));
				}
			} catch (Exception e) {
				logDebug("Utility", "antonymsDe " + word.toString());
				e.printStackTrace();
			}
		}
		return word;
	}
	
	/**
	 * A null view has no window token to give, so the call is skipped.
	 */
	public static void hideKeyboard(Context context, View view) {
		if (view != null) {
			InputMethodManager inputManager = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	public static void openNotificationSettings(Context context) {
		Intent intent = new Intent();

		// Three branches by API level. Above 25 the settings screen takes the package from the
		// platform's app package extra. From 21 to 25 it takes the app_package and app_uid extras.
		// Below 21 there is no per-app notification screen, so the app details page opens instead.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
			intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
			intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
			intent.putExtra("app_package", context.getPackageName());
			intent.putExtra("app_uid", context.getApplicationInfo().uid);
		} else {
			intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setData(Uri.parse("package:" + context.getPackageName()));
		}

		context.startActivity(intent);
	}
	
	/**
	 * Clears both singletons together: after this, decryption quietly does nothing until getCipher
	 * runs again, and the next getDatabase opens a new helper.
	 */
	public static void closeDatabase() {
		if (database != null) {
			database.close();
		}
		database = null;
		cipher = null;
	}

	/**
	 * Shows the dialog only when the caller says it is active and the activity is not finishing.
	 * Every dialog helper here uses the same "dialog_fragment" tag.
	 */
	public static void showDialogIfActive(boolean isActive, Activity activity, FragmentManager fragmentManager, String title, String body, String yesText, String noText, int requestCode) {
		if (!activity.isFinishing() && isActive) {
			AlertDialogFragment alertDialogFragment;
			alertDialogFragment = AlertDialogFragment.newInstance(title,
					body, yesText, noText, requestCode);
			alertDialogFragment.show(fragmentManager,
					"dialog_fragment");
		}
	}
	
	public static void showDialog(Activity activity, FragmentManager fragmentManager, String title, String body, String yesText, String noText, int requestCode) {
		if (!activity.isFinishing()) {
			AlertDialogFragment alertDialogFragment;
			alertDialogFragment = AlertDialogFragment.newInstance(title,
					body, yesText, noText, requestCode);
			alertDialogFragment.show(fragmentManager,
					"dialog_fragment");
		}
	}
	
	/**
	 * Both branches use yes and no buttons and the same request code; only the title and body
	 * differ between the pro-feature text and the remove-ads text.
	 */
	public static void showProDialog(Activity activity, FragmentManager fragmentManager,
	                                 boolean isProFeature) {
		if (!activity.isFinishing()) {
			AlertDialogFragment alertDialogFragment;
			if (isProFeature) {
				alertDialogFragment = AlertDialogFragment.newInstance(activity.
								getString(R.string.pro_feature),
						activity.getString(R.string.pro_feature_body),
						activity.getString(R.string.yes),
						activity.getString(R.string.no),
						129);
			} else {
				alertDialogFragment = AlertDialogFragment.newInstance(activity.
								getString(R.string.remove_ads),
						activity.getString(R.string.remove_ads_body),
						activity.getString(R.string.yes),
						activity.getString(R.string.no),
						129);
			}
			alertDialogFragment.show(fragmentManager,
					"dialog_fragment");
		}
	}

	// Picks n distinct random values in [1, totalCount), none equal to skip.
	public static int[] randomIndexes(int n, int totalCount, int skip) {
		// Rejection sampling. randomInt yields 1 to totalCount, and a draw is dropped if it was
		// already picked, equals skip or equals totalCount. The loop repeats until n draws are
		// kept, so n=3, totalCount=10, skip=4 could give {7, 2, 9}.
		int[] indexes = new int[n];
		List<Integer> picked = new ArrayList<Integer>();
		int count = 0;
		while (count < n) {
			int next = randomInt(totalCount);
			if (!picked.contains(next)) {
				if (next != skip && next != totalCount) {
					picked.add(next);
					// picked.get(count) is the value just added, so indexes holds the kept draws
					// in the order they were drawn.
					indexes[count] = picked.get(count);
					count ++;
				}
			}
		}
		return indexes;
	}

	/**
	 * Any failure, such as no installed app able to open the URL, is logged and sent to
	 * Crashlytics rather than reaching the caller.
	 */
	public static void launchUrl(String url, Activity activity) {
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(browserIntent);
		} catch (Exception e) {
			Utility.logDebug("Utility", "url " + url + ", error msg " + e.getMessage());
			reportException(e, "Utility", "Exception during launchURL " + url);
		}
	}

	public static Drawable getDrawable(Context context, int drawableId) {
		return ContextCompat.getDrawable(context, drawableId);
	}

	/**
	 * Builds one question per entry, in list order. For entry i, three distractors come from other
	 * positions, since randomIndexes skips i and never picks position 0. Every draw can only
	 * finish if the list holds at least five entries. The answer and each distractor use the
	 * meaning, or the synonyms when the synonym-test setting is on and that entry has synonyms.
	 * All of them are shortened against the question's own word, so parts containing it are
	 * dropped.
	 */
	public static List<Question> createQuestions(List<WordEntry> words, Context context) {
		List<Question> questions = new ArrayList<Question>();
		boolean synonymsTest = Utility.isSynonymsDuringTest(context);
		try {
			int size = words.size();
			int[] distractorIndexes = null;
			for (int i = 0; i < size; i++) {
				distractorIndexes = Utility.randomIndexes(3,
						size, i);
				WordEntry word = words.get(i);
				Question question = new Question();
				question.setWord(word.getWord());
				// The entry's flags value becomes the question's score.
				question.setScore(word.getFlags());
				question.setWordId(word.getWordId());
				String answer = word.getMeaning();
				if (synonymsTest && !TextUtils.isEmpty(word.getSynonyms())) {
					answer = word.getSynonyms();
				}

				question.setAnswer(shortenOptions(answer, word.getWord().toLowerCase(),
						synonymsTest));

				List<String> choices = new ArrayList<>();
				for (int distractorIndex : distractorIndexes) {
					String meaningToAdd = words.get(distractorIndex).getMeaning();
					if (synonymsTest && !TextUtils.isEmpty(words
							.get(distractorIndex).getSynonyms())) {
						meaningToAdd = words
								.get(distractorIndex).getSynonyms();
					}
					choices.add(shortenOptions(meaningToAdd, word.getWord().toLowerCase(),
							synonymsTest));
				}
				// The correct answer is appended after the three distractors, so in this list it
				// is always the fourth choice.
				choices.add(question.getAnswer());
				question.setChoices(choices);
				questions.add(question);
			}
		} catch (final Exception e) {
			Utility.reportException(e, "Utility","Exception in randomizeAnswer ");
			Utility.logError("Utility", e.getMessage());
		}
		return questions;
	}

	/**
	 * Cuts a semicolon-separated answer for display. With lengthyOptions false and word "big", "a;
	 * big; bigger; c" keeps "a" and " c" and gives "a;  c", since parts are not trimmed. When
	 * every part contains the word, the first two parts are used anyway. A value with no semicolon
	 * comes back unchanged. The contains test is case-sensitive, which is why createQuestions
	 * passes the word in lower case.
	 */
	public static String shortenOptions(String option, String word, boolean lengthyOptions) {
        String[] splits = option.split(";");
		// show at most 2 (or 3 for lengthy options) parts, skipping parts that contain the word itself
		int countMaxOption = lengthyOptions?3:2;
        if (splits.length > 1) {
			StringBuilder stringBuilder = new StringBuilder();
			int shownOptions = 0;
			for (int i = 0; i < splits.length; i++) {
				if (!splits[i].contains(word)) {
					if (shownOptions < countMaxOption) {
						shownOptions++;
						stringBuilder.append(splits[i] + "; ");
					}
				}
			}
			// Removes the "; " left after the last kept part.
			if (shownOptions > 0) {
				return stringBuilder.substring(0, stringBuilder.length() - 2);
			} else {
				return splits[0] + "; " + splits[1];
			}
        } else {
            return option;
        }
	}
	
	/**
	 * Builds a cursor of search rows. With an empty term every word is listed, empty ones
	 * included. Otherwise only non-empty words that start with the term are listed, compared in
	 * lower case, so "Ab" matches "abate". The _id column is a running count of added rows, not
	 * the word id, which goes in the third column; the fourth column holds the favorite value.
	 */
	public static MatrixCursor getSearchCursor(List<SearchWordItem> copyList,
			String searchTerm) {
		MatrixCursor cursor = new MatrixCursor(new String[] {
				"_id", "SearchWord",
				"SearchWordid",
				"SearchWorddisplayed" });
		if (TextUtils.isEmpty(searchTerm)) {
			int i = 0;
			for (SearchWordItem word : copyList) {
				cursor.addRow(new Object[] { i, word.getWord(), word.getId(),
						word.getFavoriteValue() });
				i++;
			}
		} else {
			int i = 0;
			for (SearchWordItem word : copyList) {
				if (!TextUtils.isEmpty(word.getWord())) {
					if (word.getWord().toLowerCase()
							.startsWith(searchTerm.toLowerCase())) {
						cursor.addRow(new Object[] { i, word.getWord(),
								word.getId(), word.getFavoriteValue() });
						i++;
					}
				}
			}
		}
		return cursor;
	}
	
	/**
	 * Each phrase becomes a row with a running _id and -1 in the word id column; a failure
	 * mid-list returns the rows added so far.
	 */
	public static MatrixCursor getSpeakCursor(List<String> resultsFromSpeech) {
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id",
				"SearchWord", "SearchWordid" });
		try {
			int i = 0;
			for (String word : resultsFromSpeech) {
				cursor.addRow(new Object[] { i, word, -1 });
				i++;
			}
		} catch (Exception e) {
			Utility.reportException(e, "Utility", "exception in getCursorForSpeakResult size " + resultsFromSpeech.size());
		}
		return cursor;
	}
	
	public static boolean isPremiumUser(Context context) {
		return getPrefs(context).getBoolean("premium_user", false);
	}

	public static void setPremiumUser(Context context, boolean isPremiumUser) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("premium_user", isPremiumUser);
		editor.apply();
	}
	
	public static boolean isNotConfigured(Context context) {
		return getPrefs(context).getBoolean("not_config",
				false);
	}

	public static void setNotConfigured(Context context, boolean notConfigured) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("not_config", notConfigured);
		editor.apply();
	}
	
	/**
	 * Returns false only when premium_user and not_config are both true; every other combination
	 * shows ads.
	 */
	public static boolean shouldShowAds(Context context) {
		return (!isPremiumUser(context) || !isNotConfigured(context)) ? true : false;
	}

	public static boolean isAdFree(Context context) {
		return false;
	}

	/**
	 * Loads the animation resource again on each call and starts it on the view at once.
	 */
	public static void animateView(Context context, View view, int animation) {
		Animation anim = AnimationUtils.loadAnimation(context,
				animation);
		view.startAnimation(anim);
	}

	/**
	 * Returns 1 to max, not 0 to max-1: Math.random() lies in [0,1), so for max 5 the product plus
	 * one lies in [1,6) and truncates to 1 through 5.
	 */
	public static int randomInt(int max) {
		return (int) (Math.random() * max + 1);
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	public static int getColorCompat(Context context, int resColor) {
		return ContextCompat.getColor(context, resColor);
	}
	
    public static void shareApp(Activity activity) {
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    activity.getString(R.string.app_name));
            String shortUrl = Utility.config.getShortUrl();
            Utility.logDebug("Utility", "getShortUrl = " + shortUrl);
            String shareBody = activity.getString(R.string.share_text) + shortUrl;
            intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            activity.startActivity(Intent.createChooser(intent,
                    activity.getString(R.string.choose_title)));
        } catch (Exception e) {
            Utility.reportException(e, "Utility", "Exception shareApp");
            Utility.logError("Utility", e.getMessage());
        }
    }
	
	/**
	 * Saves the theme, then restarts the same activity class so the new style is applied when it
	 * is created. The database is closed first, which also clears the decryptor, so the restarted
	 * screen has to call getCipher again before decrypting. The extra tells the new instance
	 * whether the switch came from settings.
	 */
	public static void changeTheme(Activity activity, String theme,
			boolean comingFromSettings) {
		saveTheme(activity, theme);
		Intent intent = new Intent(activity, activity.getClass());
		intent.putExtra("SettingsFragment",
				comingFromSettings);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			Utility.closeDatabase();
			activity.finish();
			activity.startActivity(intent);
			activity.overridePendingTransition(R.anim.activity_on_from_right,
					R.anim.activity_off_to_left);
		} catch (Exception e) {
			Utility.logError("Utility", e.getMessage());
			Utility.reportException(e, "Utility", "Exception changeTheme");
		}
	}
	
	/**
	 * setTheme only affects views inflated afterwards, so this must run before the activity sets
	 * its content view. "blue" and any unknown name fall to the blue style. Orientation is then
	 * locked to portrait or landscape according to the portrait_only resource, which can differ by
	 * device configuration.
	 */
	public static void applyTheme(Activity activity) {
		String currentTheme = Utility.getCurrentTheme(activity);
		switch (currentTheme) {
			case "pink":
				activity.setTheme(R.style.MyMaterialThemePink);
				break;
			case "green":
				activity.setTheme(R.style.MyMaterialThemeGreen);
				break;
			case "grey":
				activity.setTheme(R.style.MyMaterialThemeGrey);
				break;
			case "red":
				activity.setTheme(R.style.MyMaterialThemeRed);
				break;
			case "purple":
				activity.setTheme(R.style.MyMaterialThemePurple);
				break;
			case "teal":
				activity.setTheme(R.style.MyMaterialThemeTeal);
				break;
			case "yellow":
				activity.setTheme(R.style.MyMaterialThemeYellow);
				break;
			case "orange":
				activity.setTheme(R.style.MyMaterialThemeOrange);
				break;
			case "brown":
				activity.setTheme(R.style.MyMaterialThemeBrown);
				break;
			case "blue_grey":
				activity.setTheme(R.style.MyMaterialThemeBlueGrey);
				break;
			case "pink_blue_grey":
				activity.setTheme(R.style.MyMaterialThemePinkBlueGrey);
				break;
			case "black":
				activity.setTheme(R.style.MyMaterialThemeBlack);
				break;
			default:
				activity.setTheme(R.style.MyMaterialThemeBlue);
				break;
		}

		if(activity.getResources().getBoolean(R.bool.portrait_only)){
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}else{
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
	}
	
	/**
	 * Same theme names as applyTheme, mapped to colors: "pink_blue_grey" uses dark pink, "black"
	 * uses the night mode background, and anything else uses primary blue.
	 */
	public static int getPrimaryColor(Context context){
		int primary;
		String currentTheme = Utility.getCurrentTheme(context);
		switch (currentTheme) {
			case "pink_blue_grey":
				primary = Utility.getColorCompat(context,
						R.color.primary_dark_pink);
				break;
			case "pink":
				primary = Utility.getColorCompat(context,
						R.color.primary_pink);
				break;
			case "green":
				primary = Utility.getColorCompat(context,
						R.color.primary_green);
				break;
			case "grey":
				primary = Utility.getColorCompat(context,
						R.color.primary_grey);
				break;
			case "red":
				primary = Utility.getColorCompat(context,
						R.color.primary_red);
				break;
			case "purple":
				primary = Utility.getColorCompat(context,
						R.color.primary_purple);
				break;
			case "teal":
				primary = Utility.getColorCompat(context,
						R.color.primary_teal);
				break;
			case "yellow":
				primary = Utility.getColorCompat(context,
						R.color.primary_yellow);
				break;
			case "orange":
				primary = Utility.getColorCompat(context,
						R.color.primary_orange);
				break;
			case "brown":
				primary = Utility.getColorCompat(context,
						R.color.primary_brown);
				break;
			case "blue_grey":
				primary = Utility.getColorCompat(context,
						R.color.primary_blue_grey);
				break;
			case "black":
				primary = Utility.getColorCompat(context,
						R.color.night_mode_bg);
				break;
			default:
				primary = Utility.getColorCompat(context,
						R.color.primary_blue);
				break;
		}
		return primary;
	}
	
	/**
	 * Only the orange and yellow themes swap in the dark progress drawable; every other theme
	 * keeps the bar's existing drawable.
	 */
	public static void styleProgressBar(Context context, ProgressBar progressBar) {
		String currentTheme= getCurrentTheme(context);
		switch (currentTheme) {
			case "orange":
			case "yellow":
				Drawable drawable = getDrawable(context, R.drawable.progress_bar_dark);
				progressBar.setProgressDrawable(drawable);
				break;
		}
	}

	/**
	 * The eight radii are the x and y values for each of the four corners, all 10 px. The fill and
	 * the 3 px stroke share the primary color, so the border matches the fill.
	 */
	public static void applyCardBackground(Activity activity, View view) {
		GradientDrawable gd = new GradientDrawable();
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setCornerRadii(new float[] { 10, 10, 10, 10, 10, 10, 10, 10 });
		int primary = getPrimaryColor(activity);
		gd.setColor(primary);
		gd.setStroke(3, primary);
		view.setBackground(gd);
	}
	
	/**
	 * Yellow and orange use the dark accent; every other theme, black in night mode included, uses
	 * the standard accent.
	 */
	public static int getAccentColor(Context context){
		int accentColor;
		String currentTheme = Utility.getCurrentTheme(context);
		if (currentTheme == null) {
			accentColor = Utility.getColorCompat(context,
					R.color.accent);
		} else {
			switch (currentTheme) {
				case "yellow":
				case "orange":
					accentColor = Utility.getColorCompat(context,
							R.color.accent_dark);
					break;
				default:
					accentColor = Utility.getColorCompat(context,
							R.color.accent);
					break;
			}
		}
		return accentColor;
	}

	/**
	 * Unlike getAccentColor, takes the theme name from the caller instead of preferences, and also
	 * maps red and purple to white.
	 */
	public static int getAccentColorForTheme(Activity activity, String currentTheme){
		int accentColor;
		if (currentTheme == null) {
			accentColor = Utility.getColorCompat(activity,
					R.color.accent);
		} else {
			switch (currentTheme) {
				case "red":
				case "purple":
					accentColor = Utility.getColorCompat(activity,
							R.color.white);
					break;
				case "yellow":
				case "orange":
					accentColor = Utility.getColorCompat(activity,
							R.color.accent_dark);
					break;
				default:
					accentColor = Utility.getColorCompat(activity,
							R.color.accent);
					break;
			}
		}
		return accentColor;
	}
	
	/**
	 * Same theme mapping as getPrimaryColor but loads the color resources as drawables; "black"
	 * uses plain black here instead of the night mode background.
	 */
	public static Drawable getThemeDrawable(Activity activity) {
		Drawable d;
		String currentTheme = Utility.getCurrentTheme(activity);
		switch (currentTheme) {
			case "pink_blue_grey":
				d = ContextCompat.getDrawable(activity, R.color.primary_dark_pink);
				break;
			case "pink":
				d = ContextCompat.getDrawable(activity, R.color.primary_pink);
				break;
			case "green":
				d = ContextCompat.getDrawable(activity, R.color.primary_green);
				break;
			case "grey":
				d = ContextCompat.getDrawable(activity, R.color.primary_grey);
				break;
			case "red":
				d = ContextCompat.getDrawable(activity, R.color.primary_red);
				break;
			case "purple":
				d = ContextCompat.getDrawable(activity, R.color.primary_purple);
				break;
			case "teal":
				d = ContextCompat.getDrawable(activity, R.color.primary_teal);
				break;
			case "yellow":
				d = ContextCompat.getDrawable(activity, R.color.primary_yellow);
				break;
			case "orange":
				d = ContextCompat.getDrawable(activity, R.color.primary_orange);
				break;
			case "brown":
				d = ContextCompat.getDrawable(activity, R.color.primary_brown);
				break;
			case "blue_grey":
				d = ContextCompat.getDrawable(activity, R.color.primary_blue_grey);
				break;
			case "black":
				d = ContextCompat.getDrawable(activity, R.color.colorBlack);
				break;
			default:
				d = ContextCompat.getDrawable(activity, R.color.primary_blue);
				break;

		}
		return d;
	}
	
	/**
	 * Night mode overrides the stored theme and reports "black" without touching preferences, so
	 * turning night mode off brings back the earlier theme.
	 */
	public static String getCurrentTheme(Context context) {
		String theme = "blue";
		if (Utility.isNightMode(context)) {
			theme = "black";
		} else {
			theme = getPrefs(context).getString(
					"theme", "blue");
		}
		Utility.logDebug("Utility", "getCurrentTheme " + theme);
		return theme;
	}

	/**
	 * Refuses "black" and empty names, so the stored theme is always a day theme; night mode is
	 * kept under its own flag.
	 */
	public static void saveTheme(Activity activity, String theme) {
		if (!"black".equals(theme) && !TextUtils.isEmpty(theme)) {
			SharedPreferences.Editor editor = getPrefs(activity).edit();
			editor.putString("theme", theme);
			editor.apply();
		}
	}

	/**
	 * Acts only when online and signed in, passing the current user to SignInFragment to read
	 * progress and start its service.
	 */
	public static void refreshUserIfOnline(Activity activity) {
		if (isNetworkAvailable(activity)) {
			FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
			if (currentUser != null) {
				SignInFragment.readProgressAndStartService(currentUser,
						activity);
			}
		}
	}

	public static boolean isDbExist(Context context) {
		return getPrefs(context).getBoolean("dbExist", false);
	}
	
	public static void setDbExist(Context context, boolean exist) {
		SharedPreferences.Editor edit = getPrefs(context).edit();
		edit.putBoolean("dbExist", exist);
		edit.apply();
	}
	
	/**
	 * Defaults to true, so a fresh install counts as fixed until something writes false.
	 */
	public static boolean isMasteredFixed(Context context) {
		return (getPrefs(context).getBoolean("mastered_fix", true));
	}
	
	public static void setMasteredFixed(Context context, boolean fixed) {
		SharedPreferences.Editor edit = getPrefs(context).edit();
		edit.putBoolean("mastered_fix", fixed);
		edit.apply();
	}

	public static int getVersion(Context context) {
		return getPrefs(context).getInt("version", 0);
	}

	public static void setVersion(Context context, int version) {
		SharedPreferences.Editor edit = getPrefs(context).edit();
		edit.putInt("version", version);
		edit.apply();
	}

	public static boolean isForceUpdate(Context context) {
		return getPrefs(context).getBoolean("force_update", false);
	}

	public static void setForceUpdate(Context context, boolean forceUpdate) {
		SharedPreferences.Editor edit = getPrefs(context).edit();
		edit.putBoolean("force_update", forceUpdate);
		edit.apply();
	}

	/**
	 * Stores level and category as one "level#category" string, so level 4 in category 2 gives
	 * "4#2"; getLastLevel returns it unparsed, or null if none was saved.
	 */
	public static void saveLastLevel(Context context,
	                                 int levelNum, int category) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putString("last_complete_level", levelNum + "#" + category);
		editor.apply();
	}

	public static String getLastLevel(Context context) {
		return getPrefs(context).getString("last_complete_level", null);
	}

	public static boolean isLoggedIn() {
		return FirebaseAuth.getInstance().getCurrentUser() != null;
	}
	
	public static boolean isVibrationOn(Context context){
		return getPrefs(context).getBoolean("vibration_on_off", true);
	}
	
	public static void setVibrationOn(Context context,boolean vibrationOnOff) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("vibration_on_off", vibrationOnOff);
		editor.apply();
	}
	
	public static boolean isWordSuggestionOn(Context context){
		return getPrefs(context).getBoolean("word_suggestion_on_off", true);
	}
	
	/**
	 * Brings the daily alarm in line with the saved flag; call it after setWordSuggestionOn
	 * changes the flag.
	 */
	public static void updateWordSuggestionNotification(Context context) {
		if (isWordSuggestionOn(context)) {
			NotificationHelper.scheduleDailyAlarm(context);
		} else {
			NotificationHelper.cancelDailyAlarm(context);
		}
		
	}
	
	public static void setWordSuggestionOn(Context context,
			boolean wordSuggestionOnOff) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("word_suggestion_on_off", wordSuggestionOnOff);
		editor.apply();
	}

	public static boolean isSynonymsDuringTest(Context context) {
		return getPrefs(context).getBoolean("synonyms_during_test", false);
	}

	public static void setSynonymsDuringTest(Context context, boolean synonymsDuringTest) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("synonyms_during_test", synonymsDuringTest);
		editor.apply();
	}

	public static boolean isJumpAutoNext(Context context) {
		return getPrefs(context).getBoolean("jump_auto_next", false);
	}

	public static void setJumpAutoNext(Context context, boolean autoNext) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("jump_auto_next", autoNext);
		editor.apply();
	}
	
	public static boolean isNightMode(Context context){
		return getPrefs(context).getBoolean("night_mode_on_off", false);
	}
	
	public static void setNightMode(Context context, boolean nightMode) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("night_mode_on_off", nightMode);
		editor.apply();
	}

	public static boolean isSearchedFavorite(Context context){
		return getPrefs(context).getBoolean("add_searched_favorite", false);
	}

	public static void setSearchedFavorite(Context context, boolean favoriteSearched) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("add_searched_favorite", favoriteSearched);
		editor.apply();
	}

	/**
	 * A missing key reads as 3, whatever the key is.
	 */
	public static int getIntPref(Context context, String key) {
		return getPrefs(context).getInt(key, 3);
	}

	public static void setIntPref(Context context, String key, int value) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putInt(key, value);
		editor.apply();
	}

	/**
	 * Empty URLs are ignored; a stored URL is saved together with the current time in milliseconds
	 * under a second key.
	 */
	public static void saveShortUrl(Context context, String shortUrl) {
		if (!TextUtils.isEmpty(shortUrl)) {
			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.putString("short_url", shortUrl);
			editor.putLong("short_url_time", System.currentTimeMillis());
			editor.apply();
		}
	}

	/**
	 * Each tutorial flag reads true until its mark method writes false, so each tutorial is
	 * offered until marked shown.
	 */
	public static boolean isFirstShareTut(Context context) {
		return getPrefs(context).getBoolean("first_time_share_tut", true);
	}

	public static void markShareTutShown(Context context) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("first_time_share_tut", false);
		editor.apply();
	}

	public static boolean isFirstSearchTut(Context context) {
		return getPrefs(context).getBoolean("first_time_search_tut", true);
	}

	public static void markSearchTutShown(Context context) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("first_time_search_tut", false);
		editor.apply();
	}

	public static boolean isFirstLearnTut(Context context) {
		return getPrefs(context).getBoolean("first_time_learn_tut", true);
	}

	public static void markLearnTutShown(Context context) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("first_time_learn_tut", false);
		editor.apply();
	}

	public static boolean isFirstLearnTutInSearch(Context context) {
		return getPrefs(context).getBoolean("first_time_learn_tut_in_search", true);
	}

	public static void markLearnTutInSearchShown(Context context) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("first_time_learn_tut_in_search", false);
		editor.apply();
	}

	public static boolean isFirstSwipeDelTut(Context context) {
		return getPrefs(context).getBoolean("first_time_swipe_del_tut", true);
	}

	public static void markThemeChanged(Context context) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("theme_changed_once", true);
		editor.apply();
	}

	public static boolean isThemeChangedOnce(Context context) {
		return getPrefs(context).getBoolean("theme_changed_once", false);
	}

	public static void markSwipeDelTutShown(Context context) {
		SharedPreferences.Editor editor = getPrefs(context).edit();
		editor.putBoolean("first_time_swipe_del_tut", false);
		editor.apply();
	}

	public static void saveProgressUrl(Context context, String progressUrl) {
		if (!TextUtils.isEmpty(progressUrl)) {
			SharedPreferences.Editor editor = getPrefs(context).edit();
			editor.putString("progress_url", progressUrl);
			editor.apply();
		}
	}

    /**
     * Empty titles are not saved, so the earlier title stays.
     */
    public static void saveLastShownMessage(Context context, String messageTitle) {
        if (!TextUtils.isEmpty(messageTitle)) {
            SharedPreferences.Editor editor = getPrefs(context).edit();
            editor.putString("last_shown_message", messageTitle);
            editor.apply();
        }
    }

    public static String getLastShownMessage(Context context) {
        return getPrefs(context).getString("last_shown_message", null);
    }
	
	/**
	 * Every preference helper in this class reads and writes this one file; MODE_MULTI_PROCESS
	 * asks the platform to reload it when another process has changed it.
	 */
	public static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences("vocab_pref",
				Context.MODE_MULTI_PROCESS);
	}
	
    /**
     * A network that is still connecting counts as available.
     */
    public static boolean isNetworkAvailable(Context context) {
    	ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    	boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    	return isConnected;
    }

    /**
     * Read, increment and write back with apply, which writes in the background; returns the new
     * count, so a stored 0 gives 1.
     */
    public static int incrementLaunches(SharedPreferences prefs) {
        int launches = getLaunches(prefs);
        launches = launches + 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("launches", launches);
        editor.apply();
        return launches;
    }

    public static int getLaunches(SharedPreferences prefs) {
        return prefs.getInt("launches", 0);
    }

    /**
     * Same read-increment-write pattern as incrementLaunches, for the rating_yes counter.
     */
    public static int incrementRatingYes(SharedPreferences prefs) {
        int ratingYes = getRatingYes(prefs);
        ratingYes = ratingYes + 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("rating_yes", ratingYes);
        editor.apply();
        return ratingYes;
    }

    public static int getRatingYes(SharedPreferences prefs) {
        return prefs.getInt("rating_yes", 0);
    }

	/**
	 * Sorts in place by word text ignoring case, so "apple" comes before "Banana".
	 */
	public static void sortByWord(List<WordEntry> entries) {
		Collections.sort(entries, new Comparator<WordEntry>() {
			@Override
			public int compare(WordEntry o1, WordEntry o2) {
				return compareWords(o1, o2);
			}

			public int compareWords(WordEntry first, WordEntry second) {
				return first.getWord().compareToIgnoreCase(second.getWord());
			}
		});
	}

	/**
	 * Tries the store app through the market scheme first. If no activity handles it, the store
	 * web page opens and the miss is reported. The new-task flag lets this start from a context
	 * that is not an activity.
	 */
	public static void openPlayStore(Context context) {
		try {
			Uri marketUri = Uri.parse("market://details?id=" + context.getPackageName());
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
			marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			try {
				context.startActivity(marketIntent);
			} catch (android.content.ActivityNotFoundException anfe) {
				Intent webIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName()));
				webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				webIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				context.startActivity(webIntent);
				reportException(anfe, "Utility", "Exception launchGooglePlayStore");
				Utility.logError("Utility", anfe.getMessage());
			}
		} catch (Exception e) {
			reportException(e, "Utility", "Exception during launchGooglePlayStore");
			Utility.logError("Utility", e.getMessage());
		}
	}

	/**
	 * API 24 and later require a mode flag; legacy mode gives the same result as the older
	 * one-argument call.
	 */
	public static Spanned fromHtml(String html) {
		Spanned result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		} else {
			result = Html.fromHtml(html);
		}
		return result;
	}

	/**
	 * The body is the share_word text filled with the plain-text entry from wordToText, followed
	 * by the config short URL.
	 */
	public static void shareWord(Context context, WordEntry wordEntry) {
		try {
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					context.getString(R.string.app_name));
			String shortUrl = config.getShortUrl();
			String shareBody = context.getString(R.string.share_word,
					wordToText(wordEntry)) + shortUrl;
			Utility.logDebug("Utility", shareBody);
			intent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
			context.startActivity(Intent.createChooser(intent,
					context.getString(R.string.share_word_title)));
		} catch (Exception e) {
			Utility.reportException(e, "Utility", "Exception shareWord");
			Utility.logError("Utility", e.getMessage());
		}

	}

	/**
	 * Starts the app when it is installed, otherwise opens its store page; any exception while
	 * launching also falls back to the store page.
	 */
	public static void openApp(Context context, String packageName) {
		try {
			PackageManager manager = context.getPackageManager();
			Intent launchIntent = manager.getLaunchIntentForPackage(packageName);
			if (launchIntent == null) {
				openPlayStoreApp(context,packageName);
			} else {
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(launchIntent);
			}
		} catch (Exception e) {
			Utility.logErrorWithThrowable("Utility", "error in open", e);
			openPlayStoreApp(context,packageName);
		}
	}

	public static void openPlayStoreApp(Context context, String packageName) {
		try {
			Uri marketUri = Uri.parse("market://details?id=" + packageName);
			Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
			marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			marketIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			try {
				context.startActivity(marketIntent);
			} catch (android.content.ActivityNotFoundException anfe) {
				Intent webIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
				webIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				webIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
				context.startActivity(webIntent);
				Utility.logError("Utility", anfe.getMessage());
			}
		} catch (Exception e) {
			Utility.logError("Utility", e.getMessage());
		}
	}

	/**
	 * Builds a plain-text version of an entry for sharing. Empty optional fields are left out
	 * entirely, while word and meaning are always present. Meanings and examples use the same-line
	 * limit of two parts and pass through fromHtml, so their <br/> separators become line breaks;
	 * examples lose their strong tags first. Derivatives, synonyms and antonyms are limited to two
	 * parts as well.
	 */
	public static String wordToText(WordEntry wordEntry) {
		return "Word='" + wordEntry.getWord() + '\'' +
			(TextUtils.isEmpty(wordEntry.getPronunciation()) ? ""
			: "; Pronunciation ='" + wordEntry.getPronunciation() + '\'') +
			(TextUtils.isEmpty(wordEntry.getDerivatives()) ? ""
			: "; Derivatives ='" + Utility.formatDerivatives(wordEntry.getDerivatives(), true) + '\'') +
			", Meaning ='" + Utility.fromHtml(formatMeanings(wordEntry.getMeaning(), true)) + '\'' +
			(TextUtils.isEmpty(wordEntry.getExample()) ? "" : "; Example ='" +
				Utility.fromHtml(formatExamples(
					wordEntry.getExample(), true)
					.replace("<strong>", "")
					.replace("</strong>", "")) + '\'') +
			(TextUtils.isEmpty(wordEntry.getSynonyms()) ? ""
			: "; Synonyms ='" + Utility.formatSynonyms(wordEntry.getSynonyms(), true) + '\'') +
			(TextUtils.isEmpty(wordEntry.getAntonyms()) ? ""
			: "; Antonyms ='" + Utility.formatAntonyms(wordEntry.getAntonyms(), true) + '\'') +
			(TextUtils.isEmpty(wordEntry.getFirstUse()) ? ""
			: "; First Use ='" + wordEntry.getFirstUse() + '\'');
	}

	/**
	 * Numbers and capitalizes the first maxShow parts: 2 for same-line output, otherwise the
	 * config limit, capped at the part count. With sameLine true, "to run; to flee; to hurry"
	 * gives "1. To run<br/> 2. To flee". A value without a semicolon comes back as it is,
	 * unnumbered.
	 */
	public static String formatMeanings(String meaning, boolean sameLine) {
	    int maxShow = sameLine ? 2 :config.getMaxtrimmeaning();
		StringBuilder finalValue;
		String[] meanArray = meaning.split(";");
		if (meanArray.length > 1) {
			if (meanArray.length < maxShow) {
				maxShow = meanArray.length;
			}
			finalValue = new StringBuilder();
			int count = 1;
			for (int i = 0; i < maxShow; i++) {
				String value = meanArray[i].trim();
				finalValue.append(count).append(". ").append(value.substring(0, 1).toUpperCase()).
						append(value.substring(1)).append("<br/> ");
				count++;
			}
			// strip the trailing "<br/> "
			return finalValue.toString().substring(0,
					finalValue.length() - 6);
		} else {
			return meaning;
		}
	}

	/**
	 * Same numbering, trimming and capitalizing as formatMeanings, using the config example limit
	 * when not on one line.
	 */
	public static String formatExamples(String example, boolean sameLine) {
        int maxShow = sameLine? 2 : config.getMaxtrimexample();
		StringBuilder finalValue;
        String[] exampleArray = example.split(";");
		if (exampleArray.length > 1) {
			if (exampleArray.length < maxShow) {
				maxShow = exampleArray.length;
			}
			finalValue = new StringBuilder();
			int count = 1;
			for (int i = 0; i < maxShow; i++) {
				String value = exampleArray[i].trim();
				finalValue.append(count).append(". ").append(value.substring(0, 1).toUpperCase()).
						append(value.substring(1)).append("<br/> ");
				count++;
			}
			// strip the trailing "<br/> "
			return finalValue.toString().substring(0,
					finalValue.length() - 6);
		} else {
			return example;
		}
    }

    /**
     * Keeps the first maxShow parts, trimmed and joined with ";" without spaces, so with maxShow
     * 2, "x ; y ; z" gives "x;y". Unlike formatSynonyms, a value within the limit is also trimmed
     * and rejoined, so "a ; b" becomes "a;b".
     */
    public static String formatDerivatives(String derivatives, boolean sameLine) {
        int maxShow = sameLine? 2 : config.getMaxtrimderivatives();
        StringBuilder stringBuilder;
        String[] derivativesArray = derivatives.split(";");
        if (derivativesArray.length > maxShow) {
            stringBuilder = new StringBuilder();
            for (int i = 0; i < maxShow; i++) {
                String value = derivativesArray[i].trim();
                stringBuilder.append(value + ";");
            }
            // Removes the ";" added after the last kept part.
            return stringBuilder.toString().substring(0, stringBuilder.length() - 1);
        } else {
			stringBuilder = new StringBuilder();
			for (String value : derivatives.split(";")) {
				stringBuilder.append(value.trim() + ";");
			}
			return stringBuilder.toString().substring(0, stringBuilder.length() - 1);
        }
    }

    /**
     * Cuts to the first maxShow parts, trimmed and joined by ";"; at or under the limit the
     * original string comes back untouched, spaces included.
     */
    public static String formatSynonyms(String synonyms, boolean sameLine) {
        int maxShow = sameLine? 2 : config.getMaxtrimsynonyms();
        StringBuilder stringBuilder;
        String[] synonymsArray = synonyms.split(";");
        if (synonymsArray.length > maxShow) {
            stringBuilder = new StringBuilder();
            for (int i = 0; i < maxShow; i++) {
                String value = synonymsArray[i].trim();
                stringBuilder.append(value + ";");
            }
            return stringBuilder.toString().substring(0, stringBuilder.length() - 1);
        } else {
            return synonyms;
        }
    }

    /**
     * Same rule as formatSynonyms, using the config antonym limit.
     */
    public static String formatAntonyms(String antonyms, boolean sameLine) {
        int maxShow = sameLine? 2 : config.getMaxtrimantonyms();
        StringBuilder stringBuilder;
        String[] antonymsArray = antonyms.split(";");
        if (antonymsArray.length > maxShow) {
            stringBuilder = new StringBuilder();
            for (int i = 0; i < maxShow; i++) {
                String value = antonymsArray[i].trim();
                stringBuilder.append(value + ";");
            }
            return stringBuilder.toString().substring(0, stringBuilder.length() - 1);
        } else {
            return antonyms;
        }
    }

	/**
	 * Adds an HTML line break after each semicolon, so each part shows on its own line once passed
	 * through fromHtml.
	 */
	public static String addLineBreaks(String spacedDerivatives) {
		return spacedDerivatives.replaceAll(";", ";<br>");
	}

	/**
	 * Only the exact codes n, v, adj and adverb get a name; anything else gives an empty string.
	 */
	private static String partOfSpeechName(String part) {
		String posName = "";
		if (part.equals("n")) {
			posName = "Noun";
		} else if (part.equals("v")) {
			posName = "Verb";
		} else if (part.equals("adj")) {
			posName = "Adjective";
		} else if (part.equals("adverb")) {
			posName = "Adverb";
		}
		return posName;
	}

	/**
	 * For a variant with several parts, a noun wins if it appears anywhere; otherwise the first
	 * verb, adjective or adverb in list order wins. So "v;n" gives "Noun" and "adj;v" gives
	 * "Adjective". A single part is looked up directly, and unknown codes give "".
	 */
	public static String getPartOfSpeech(WordEntry word) {
		String posName = "";
		String[] partsSplit = word.getVariant().split(";");
		if (partsSplit != null) {
			if (partsSplit.length == 1) {
				posName = partOfSpeechName(word.getVariant());
			} else {

				// a noun takes precedence over every other part of speech
				for (int i = 0; i < partsSplit.length; i++) {
					if (partsSplit[i].equals("n")) {
						posName = partOfSpeechName("n");
						return posName;
					}
				}

				for (int i = 0; i < partsSplit.length; i++) {
					if (partsSplit[i].equals("v")) {
						posName = partOfSpeechName("v");
						return posName;
					} else if (partsSplit[i].equals("adj")) {
						posName = partOfSpeechName("adj");
						return posName;
					} else if (partsSplit[i].equals("adverb")) {
						posName = partOfSpeechName("adverb");
						return posName;
					}
				}
			}
		}
		return posName;
	}

	/**
	 * Loads a banner only when ads should show and the network is up; otherwise the view is set to
	 * GONE so it takes no space. A null view is ignored.
	 */
	public static void loadBannerAd(final Context context, final AdView adView) {
		if (adView != null) {
			try {
				if (shouldShowAds(context) && isNetworkAvailable(context)) {
					AdRequest adRequest = new AdRequest.Builder().build();
					adView.loadAd(adRequest);
					adView.setVisibility(View.VISIBLE);
				} else {
					adView.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				Utility.reportException(e, "Utility", "loadBannerAd");
			}
		}
	}

	
	/**
	 * Reads back a list written by writeObjectToFile, taking the full path that method returned.
	 * Returns null for an empty name, for a file holding null, and for any failure while reading,
	 * which is logged, not thrown.
	 */
	public static List<WordEntry> readObjectFromFile(String filename) {
		logDebug("Utility", "readFile fileName " + filename);
        if (TextUtils.isEmpty(filename)) {
            return null;
        }
		ObjectInputStream input;
		try (FileInputStream fis = new FileInputStream(filename)) {
			long startTime = System.currentTimeMillis();
            input = new ObjectInputStream(fis);
			List<WordEntry> entries = (List<WordEntry>) input.readObject();
            fis.close();
			input.close();
			if (entries != null) {
				logDebug("Utility","time to read file " + (System.currentTimeMillis() - startTime) + ", readFile success " + entries.size());
				return entries;
			} else {
				logError("Utility", "readFile ERROR " + filename);
			}
		} catch (Exception e) {
			logError("Utility", "exception in readfile " + e.getMessage());
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Serializes the list into the app's private files directory and returns the absolute path
	 * that readObjectFromFile takes. Returns null on any failure, so null means nothing usable was
	 * written. The list and its elements must be serializable for ObjectOutputStream to write
	 * them.
	 */
	public static String writeObjectToFile(String filename, Context context,
					List results) {
		long startTime;
		String finalName = null;
		ObjectOutputStream output;
		try {
			startTime = System.currentTimeMillis();
			finalName = context.getApplicationContext().getFilesDir()
					.getAbsolutePath()
					+ "/" + filename;
			// Deleting first means a failed write leaves no old data under that name.
			deleteFile(finalName);
			try (FileOutputStream fos = new FileOutputStream(finalName)) {
				output = new ObjectOutputStream(fos);
				output.writeObject(results);
				fos.flush();
				fos.close();
				output.close();
			}
			logDebug("Utility","time to write file " + (System.currentTimeMillis() - startTime));
		} catch (Exception e) {
			e.printStackTrace();
			Utility.reportException(e, "Utility", "exception in writeToFile " + filename);
			finalName = null;
		}
		return finalName;
	}

	/**
	 * Missing files are skipped; failures are reported, not thrown.
	 */
	public static void deleteFile(String fileName) {
		try {
			File file = new File(fileName);
			if (file.exists()) {
				file.delete();
				logDebug("Utility", "deleteFile deleted.");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utility.reportException(e, "Utility", "deleteFile " + fileName);
		}
	}

	/**
	 * Opens a chooser of mail apps with the subject and a placeholder body filled in; the mailto
	 * scheme limits the chooser to apps that handle email.
	 */
	public static void sendFeedbackEmail(Context context) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
				"mailto", "feedback@vocab.example", null));
		intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback: " + context
				.getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, "Enter your feedback here");
		context.startActivity(Intent.createChooser(intent,
				context.getString(R.string.send_feedback_email_text)));
	}

	/**
	 * Works like launchUrl, but failures are only logged, not sent to Crashlytics.
	 */
	public static void openUrl(Context context, String url) {
		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			context.startActivity(browserIntent);
		} catch (Exception e) {
			logErrorWithThrowable("Utility", " error in open line " + e.getMessage(), e);
		}
	}

	public static void showNoInternetToast(Context context) {
		Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_LONG).show();
	}

	/**
	 * Nothing is sent when analytics is missing or the remote config turns tracking off.
	 */
	public static void logContentSelected(FirebaseAnalytics firebaseAnalytics,
										  String contentId, String contentName, String contentType) {
		if (firebaseAnalytics != null && !Utility.config.isStoptracking()) {
				Bundle params = new Bundle();
				params.putString(FirebaseAnalytics.Param.ITEM_ID, contentId);
				params.putString(FirebaseAnalytics.Param.ITEM_NAME, contentName);
				params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
				firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
			}
	}

	/**
	 * Forwards the event only when the host is ActivityHome; other activities are ignored.
	 */
	public static void notifyActivityTab(int tabId, String moduleName, FragmentActivity activity) {
		if (activity != null && activity instanceof ActivityHome) {
			((ActivityHome) activity).logEvent(tabId, moduleName);
		}
	}

	public static void logScreen(FirebaseAnalytics firebaseAnalytics, Activity activity,
	                             String screenName, String className) {
		if (firebaseAnalytics != null) {
			firebaseAnalytics.setCurrentScreen(activity, screenName,
					className);
		}
	}


	/**
	 * The throwable is logged and recorded only when present, but the message always goes into the
	 * Crashlytics log, with "<>" and the signed-in user's email added when a user is signed in.
	 */
	public static void reportException(Exception e, String logTag, String message) {
		if (e != null) {
			Utility.logErrorWithThrowable(logTag,
					message, e);
			Crashlytics.logException(e);
		}
		FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
		if (currentUser != null) {
			Crashlytics.log(Log.ERROR, logTag, message + "<>" + currentUser.getEmail());
		} else {
			Crashlytics.log(Log.ERROR, logTag, message);
		}
	}

	/**
	 * Argument-order variant that forwards to the method above.
	 */
	public static void reportException(String logTag, String message, Exception e) {
		reportException(e, logTag, message);
	}

	/**
	 * Every error line gets the same prefix, so these lines can be filtered together in logcat.
	 */
	public static void logError(String tag, String errorMsg) {
		Log.e(tag,  "manvocab :::  " + errorMsg);
	}

	public static void logErrorWithThrowable(String tag, String errorMsg, Throwable throwable) {
		Log.e(tag,  "manvocab :::  " + errorMsg, throwable);
	}

	public static void logDebug(final String tag, final String message) {
	}

	/**
	 * Builds all seven bold labels once; later calls find them set and return at once, so the
	 * labels keep the language of the first context passed in.
	 */
	private static void loadLabels(Context context) {
		if (derivativesLabel == null || firstUseLabel == null) {
			derivativesLabel = "<b>" + context.getString(
					R.string.dictionary_derivatives) + "</b>";
			phoneticsLabel = "<b>" + context.getString(
					R.string.dictionary_phonetics) + "</b>";
			meaningLabel = "<b>" + context.getString(
					R.string.dictionary_meaning) + "</b>";
			exampleLabel = "<b>" + context.getString(
					R.string.dictionary_example) + "</b>";
			synonymsLabel = "<b>" + context.getString(
					R.string.dictionary_synonyms) + "</b>";
			antonymsLabel = "<b>" + context.getString(
					R.string.dictionary_antonyms) + "</b>";
			firstUseLabel = "<b>" + context.getString(
					R.string.dictionary_first_use) + "</b>";
		}
	}
	
	/**
	 * Adds a card's rows in a fixed order: part of speech, pronunciation, derivatives, a native ad
	 * when ads are allowed and loaded, then meaning, example, synonyms, antonyms and first use.
	 * Empty fields add no row. isZebra flips after each added row, so consecutive rows get
	 * opposite values whichever fields were skipped. An exception stops the remaining rows and is
	 * reported.
	 */
	public static void bindWordDetails(Context context,
			LinearLayout containerLayout, WordEntry word, List<UnifiedNativeAd> ads, int position) {
		boolean isZebra = true;
		loadLabels(context);
		try {
			WordCardView cardView = new WordCardView(context,
					containerLayout);

			if (!TextUtils.isEmpty(word.getVariant())) {
				cardView.addText(isZebra, true, getPartOfSpeech(word));
				isZebra = !isZebra;
			}

			if (!TextUtils.isEmpty(word.getPronunciation())) {
				cardView.addSpannedText(isZebra, false,
						fromHtml(phoneticsLabel.concat(addLineBreaks(word.getPronunciation()))));
				isZebra = !isZebra;
			}
			
			if (!TextUtils.isEmpty(word.getDerivatives())) {
                String value = formatDerivatives(word.getDerivatives(), false);
				cardView.addSpannedText(isZebra, false,
						fromHtml(derivativesLabel.concat(addLineBreaks(value))));
				isZebra = !isZebra;
			}

			// The ad is added to containerLayout directly, not through cardView; the size check
			// keeps addNativeAd from indexing an empty list.
			if (Utility.shouldShowAds(context) && ads.size() > 0) {
				addNativeAd(containerLayout, ads, position);
			}

			// Meaning gets a row for every entry, with no emptiness check like the other fields.
			cardView.addSpannedText(isZebra, false, fromHtml(meaningLabel.concat(formatMeanings(word.getMeaning(), false))));
			isZebra = !isZebra;
			
			if (!TextUtils.isEmpty(word.getExample())) {
                String value = formatExamples(
                        word.getExample(), false);
                cardView.addSpannedText(isZebra, false,
						fromHtml(exampleLabel.concat(value)));
                isZebra = !isZebra;
			}
			
			if (!TextUtils.isEmpty(word.getSynonyms())) {
                String value = formatSynonyms(word.getSynonyms(), false);
                cardView.addSpannedText(isZebra, false,
						fromHtml(synonymsLabel.concat(addLineBreaks(value))));
				isZebra = !isZebra;
			}
			
			if (!TextUtils.isEmpty(word.getAntonyms())) {
                String value = formatAntonyms(word.getAntonyms(), false);
                cardView.addSpannedText(isZebra, false,
						fromHtml(antonymsLabel.concat(addLineBreaks(value))));
				isZebra = !isZebra;
			}
			
			if (!TextUtils.isEmpty(word.getFirstUse())) {
				cardView.addSpannedText(isZebra, false,
						fromHtml(firstUseLabel + word.getFirstUse()));
			}
		} catch (Exception e) {
			Utility.reportException(e, "Utility", "exception in bind");
		}
	}

	/**
	 * Uses the ad at position when one exists there, otherwise a random loaded ad: with 2 ads and
	 * position 5, countAds is 1 and nextInt(2) picks index 0 or 1. The ad view is added at full
	 * width with a top margin of margin_small.
	 */
	private static void addNativeAd(LinearLayout containerLayout, List<UnifiedNativeAd> ads, int position) {
		try {
			LayoutInflater inflater = (LayoutInflater) containerLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so its layout parameters come from the explicit params
			// built below.
			UnifiedNativeAdView adView = (UnifiedNativeAdView) inflater.inflate(R.layout.ad_native, null);
			int countAds = ads.size() - 1;
			if (countAds < 0) {
				countAds = 0;
			}
			// positions beyond the loaded ads get a random ad
			if (position > countAds) {
				position = new Random().nextInt(countAds + 1);
			}
			bindNativeAd(ads.get(position), adView);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.setMargins(0,
					(int) containerLayout.getContext().getResources().getDimension(R.dimen.margin_small),
					0, 0);
			containerLayout.addView(adView, layoutParams);
		} catch (Exception e) {
			Utility.logErrorWithThrowable("Utility", "addNativeAds " + e.getMessage(), e);
			Utility.reportException(e, "Utility", "addNativeAds " + e.getMessage());
		}
	}

	/**
	 * Registers each asset view with the ad view, fills the assets the ad supplies, and attaches
	 * the ad with setNativeAd only after that. Missing optional assets become INVISIBLE, keeping
	 * their space, except the icon, which becomes GONE.
	 */
	private static void bindNativeAd(UnifiedNativeAd nativeAd, UnifiedNativeAdView adView) {
		// Set the media view.
		MediaView mediaView = (MediaView) adView.findViewById(R.id.ad_media);
		adView.setMediaView(mediaView);

		// Set other ad assets.
		adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
		adView.setBodyView(adView.findViewById(R.id.ad_body));
		adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
		adView.setIconView(adView.findViewById(R.id.ad_app_icon));
		adView.setPriceView(adView.findViewById(R.id.ad_price));
		adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
		adView.setStoreView(adView.findViewById(R.id.ad_store));
		adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

		((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());

		// Hide the optional assets the ad does not provide.
		if (nativeAd.getBody() == null) {
			adView.getBodyView().setVisibility(View.INVISIBLE);
		} else {
			adView.getBodyView().setVisibility(View.VISIBLE);
			((TextView) adView.getBodyView()).setText(nativeAd.getBody());
		}

		if (nativeAd.getCallToAction() == null) {
			adView.getCallToActionView().setVisibility(View.INVISIBLE);
		} else {
			adView.getCallToActionView().setVisibility(View.VISIBLE);
			((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
		}

		if (nativeAd.getIcon() == null) {
			adView.getIconView().setVisibility(View.GONE);
		} else {
			((ImageView) adView.getIconView()).setImageDrawable(
					nativeAd.getIcon().getDrawable());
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

		if (nativeAd.getStarRating() == null) {
			adView.getStarRatingView().setVisibility(View.INVISIBLE);
		} else {
			((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
			adView.getStarRatingView().setVisibility(View.VISIBLE);
		}

		if (nativeAd.getAdvertiser() == null) {
			adView.getAdvertiserView().setVisibility(View.INVISIBLE);
		} else {
			((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
			adView.getAdvertiserView().setVisibility(View.VISIBLE);
		}

		adView.setNativeAd(nativeAd);

		// Get the video controller for the ad.
		VideoController vc = nativeAd.getVideoController();

		if (vc.hasVideoContent()) {
			vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
				@Override
				public void onVideoEnd() {
					super.onVideoEnd();
				}
			});
		}
	}

	/**
	 * Maps screen ids to fragment tags: -1 gives "invalid", 2 and 3 give the two CustomFragment
	 * tags, 15 LevelFragment, 16 the home test tag and 10 SettingsFragment. Any other id, 0
	 * included, gives "HomeFragment".
	 */
	public static String getFragmentTag(int fragmentId) {
		String tag = "HomeFragment";
		switch (fragmentId) {
			case -1:
				tag = "invalid";
				break;
			case 3:
				tag = "CustomFragment";
				break;
			case 2:
				tag = "CustomFragment_ModeFav";
				break;
			case 16:
				tag = "HomeFragment_ModeTest";
				break;
			case 15:
				tag = "LevelFragment";
				break;
			case 10:
				tag = "SettingsFragment";
				break;
		}
		return tag;
	}
}

/*
 * Holds the app's tunable settings in one shared object that starts from hard-coded values and is
 * then overwritten from Firebase Remote Config and from local preferences. getInstance builds the
 * object once, applying the constructor defaults and then getDefaultConfig. updateDefaultConfig
 * later copies every remote key it knows into the fields, and setConfig merges a chosen subset
 * from another Config. updateMaxSettings separately loads the per-word trim limits from
 * preferences, which no remote path touches. Getters expose the fields, two of them clamping to a
 * minimum, and toMap and toString export subsets.
 */
package com.syritix.vocabularybuilder.fcm;

import android.content.Context;
import android.text.TextUtils;

import com.syritix.vocabularybuilder.alert.Utility;

import java.util.HashMap;
import java.util.Map;

public class Config {
  private static final String TAG = "Config";
  private String donatetext;
  private boolean donation;
  private boolean fcupdate;
  private int fcupdateversion;
  private int firstLaunch;
  private boolean forcedtheme;
  private int frequencyLaunch;
  private int maxvibrationduration;
  private int maxwrongtest;
  private boolean searchenable;
  private boolean stopalltracking;
  private boolean stoptracking;
  private boolean themegreypurple;
  private boolean themetealbrown;
  private boolean themeyelloworange;
  private String decipherkey_new;
  /**
   * The single shared object. Every update method mutates it in place, so callers holding the
   * reference from getInstance see later changes without fetching it again.
   */
  private static Config instance;
  private String forcedthemecolor;
  private boolean disabledbconfig;
  private boolean masteredcardview;
  private int levellistscrollamount;
  private boolean showcustommessagealways;
  private boolean showcustommessage;
  private String custommessagetitle;
  private String custommessage;
  private boolean googleadenable;
  private boolean googlerewardadenable;
  private int adposition;
  private int adrepeatposition;
  private int maxtrimexample;
  private int maxtrimsynonyms;
  private int maxtrimantonyms;
  /**
   * Starts at 3, and maxtrimmeaning at 4, until updateMaxSettings replaces both with stored
   * preference values.
   */
  private int maxtrimderivatives = 3;
  private int maxtrimmeaning = 4;
  private int custommessagetargetversion;
  private boolean enable_idioms;
  private boolean billing_enabled;
  private boolean facebook_ads_enabled;

  public boolean isActivity_main_ban_adv_enable() {
    return activity_main_ban_adv_enable;
  }

  private boolean activity_main_ban_adv_enable;

  private String short_url;

  /**
   * Private, so outside code reaches an instance only through getInstance. It seeds the values
   * getDefaultConfig leaves alone: trim limits of 3 and a custom message target version of -1. The
   * adposition of 3 set here is replaced by 4 when getInstance chains getDefaultConfig.
   */
  private Config() {
    maxtrimexample = 3;
    maxtrimsynonyms = 3;
    maxtrimantonyms = 3;
    custommessagetargetversion = -1;
    adposition = 3;
    adrepeatposition = 5;
  }

  /**
   * Merges selected fields from another Config into this one, and a null argument changes nothing.
   * Only the key, donate text, donation, update flags, launch counts, forced theme, mastered card
   * view and the three theme flags are considered, so ad, tracking, message and trim settings keep
   * their current values.
   */
  public void setConfig(Config config) {
    if (config == null) return;
    // String fields are replaced only when both the held and the incoming value are non-empty and
    // differ. An empty or null held value is therefore never filled here, and an empty incoming
    // value never clears a held one.
    if(!TextUtils.isEmpty(decipherkey_new) &&
        !TextUtils.isEmpty(config.getDecipherKey()) &&
        !decipherkey_new.equals(config.getDecipherKey())) {
      decipherkey_new = config.getDecipherKey();
    }
    if (!TextUtils.isEmpty(donatetext) &&
        !TextUtils.isEmpty(config.getDonatetext()) &&
        !donatetext.equals(config.getDonatetext())) {
      donatetext = config.getDonatetext();
    }
    // Primitive fields are copied whenever they differ, which leaves the field equal to the
    // incoming value in every case.
    if (donation != config.isDonation()) {
      donation = config.isDonation();
    }
    if (fcupdate != config.isFcupdate()) {
      fcupdate = config.isFcupdate();
    }
    if (fcupdateversion != config.getFcupdateversion()) {
      fcupdateversion = config.getFcupdateversion();
    }
    if (firstLaunch != config.getFirstLaunch()) {
      firstLaunch = config.getFirstLaunch();
    }
    if (forcedtheme != config.isForcedtheme()) {
      forcedtheme = config.isForcedtheme();
    }
    if (!TextUtils.isEmpty(forcedthemecolor) &&
        !TextUtils.isEmpty(config.getForcedthemecolor()) &&
        !forcedthemecolor.equals(config.getForcedthemecolor())) {
      forcedthemecolor = config.getForcedthemecolor();
    }
    if (frequencyLaunch != config.getFrequencyLaunch()) {
      frequencyLaunch = config.getFrequencyLaunch();
    }
    if (masteredcardview != config.isMasteredcardview()) {
      masteredcardview = config.isMasteredcardview();
    }
    if (themegreypurple != config.isThemegreypurple()) {
      themegreypurple = config.isThemegreypurple();
    }
    if (themetealbrown != config.isThemetealbrown()) {
      themetealbrown = config.isThemetealbrown();
    }
    if (themeyelloworange != config.isThemeyelloworange()) {
      themeyelloworange = config.isThemeyelloworange();
    }
  }

  /**
   * Reads every remote key this class knows from the fetched Remote Config object into the fields,
   * and returns this for chaining. It doesn't touch masteredcardview or the trim limits.
   */
  public Config updateDefaultConfig(com.google.firebase.remoteconfig.FirebaseRemoteConfig mFirebaseRemoteConfig) {
    try {
      setDecryptionkey(mFirebaseRemoteConfig);
      donatetext = mFirebaseRemoteConfig.getString("donate_text");
      donation = mFirebaseRemoteConfig.getBoolean("donation");
      fcupdate = mFirebaseRemoteConfig.getBoolean("fcupdate");
      // Remote numbers come back as long, and the cast keeps only the low 32 bits, so values
      // outside the int range wrap.
      fcupdateversion = (int) mFirebaseRemoteConfig.getLong("fcupdate_version");
      firstLaunch = (int) mFirebaseRemoteConfig.getLong("firstLaunch");
      forcedtheme = mFirebaseRemoteConfig.getBoolean("forced_theme");
      forcedthemecolor = mFirebaseRemoteConfig.getString("forced_theme_color");
      frequencyLaunch = (int) mFirebaseRemoteConfig.getLong("frequencyLaunch");
      maxvibrationduration = (int) mFirebaseRemoteConfig.getLong("max_vibration_duration");
      maxwrongtest = (int) mFirebaseRemoteConfig.getLong("max_wrong_test");
      searchenable = mFirebaseRemoteConfig.getBoolean("search_enable");
      stopalltracking = mFirebaseRemoteConfig.getBoolean("stop_all_tracking");
      stoptracking = mFirebaseRemoteConfig.getBoolean("stop_tracking");
      themegreypurple = mFirebaseRemoteConfig.getBoolean("theme_grey_purple");
      themetealbrown = mFirebaseRemoteConfig.getBoolean("theme_teal_brown");
      themeyelloworange = mFirebaseRemoteConfig.getBoolean("theme_yellow_orange");
      disabledbconfig = mFirebaseRemoteConfig.getBoolean("disable_db_config");
      levellistscrollamount = (int) mFirebaseRemoteConfig.getLong("level_list_scroll_amount");
      showcustommessage = mFirebaseRemoteConfig.getBoolean("show_custom_message");
      showcustommessagealways = mFirebaseRemoteConfig.getBoolean("show_custom_message_always");
      custommessage = mFirebaseRemoteConfig.getString("custom_message");
      custommessagetitle = mFirebaseRemoteConfig.getString("custom_message_title");
      custommessagetargetversion = (int) mFirebaseRemoteConfig.getLong("custom_message_target_version");
      googleadenable = mFirebaseRemoteConfig.getBoolean("google_ad_enable");
      googlerewardadenable = mFirebaseRemoteConfig.getBoolean("google_reward_ad_enable");
      adposition = (int) mFirebaseRemoteConfig.getLong("ad_position");
      adrepeatposition = (int) mFirebaseRemoteConfig.getLong("ad_repeat_position");
      enable_idioms = mFirebaseRemoteConfig.getBoolean("enable_idioms");
      short_url = mFirebaseRemoteConfig.getString("short_url");
      activity_main_ban_adv_enable = mFirebaseRemoteConfig.getBoolean("activity_main_ban_adv_enable");
      billing_enabled = mFirebaseRemoteConfig.getBoolean("billing_enabled");
      facebook_ads_enabled = mFirebaseRemoteConfig.getBoolean("facebook_ads_enabled");
      Utility.logDebug(TAG, "showcustommessage " + showcustommessage +
          ", custommessage " + custommessage +
          ", custommessagetitle " + custommessagetitle +
          ", custommessagetargetversion " + custommessagetargetversion);
    } catch (Exception e) {
      // Any exception is logged and reported rather than thrown. Fields assigned before the
      // failing read keep their new values, the rest keep their old ones, and this is still
      // returned.
      Utility.logError(TAG, e.getMessage());
      Utility.reportException(e, TAG, "getDefaultConfig " + e.getMessage());
    }
    return this;
  }

  /**
   * Replaces the held key with the remote decipherkey_new value. The field becomes null only when
   * the remote value and the held key are both empty. If the remote value is empty but a key is
   * held, the empty remote value still overwrites it.
   */
  public void setDecryptionkey(com.google.firebase.remoteconfig.FirebaseRemoteConfig mFirebaseRemoteConfig) {
    String decipher = mFirebaseRemoteConfig.getString("decipherkey_new");
    if(TextUtils.isEmpty(decipher) && TextUtils.isEmpty(decipherkey_new)) {
      decipherkey_new = null;
    } else {
      decipherkey_new = decipher;
    }
  }

  public String getShortUrl() {
    return short_url;
  }

  public int getAdPosition() {
    return adposition;
  }

  public int getAdRepeatPosition() {
    return adrepeatposition;
  }

  public boolean isGoogleAdEnable() {
    return googleadenable;
  }

  public boolean isGoogleRewardadenable() {
    return googlerewardadenable;
  }

  public String getDecipherKey() {
    return decipherkey_new;
  }

  public boolean isMasteredcardview() {
    return masteredcardview;
  }

  public String getDonatetext() {
    return donatetext;
  }

  public boolean isDonation() {
    return donation;
  }

  public boolean isFcupdate() {
    return fcupdate;
  }

  public int getFcupdateversion() {
    return fcupdateversion;
  }

  public int getFirstLaunch() {
    return firstLaunch;
  }

  public boolean isForcedtheme() {
    return forcedtheme;
  }

  public String getForcedthemecolor() {
    return forcedthemecolor;
  }

  public int getFrequencyLaunch() {
    return frequencyLaunch;
  }

  public int getMaxtrimderivatives() {
    return maxtrimderivatives;
  }

  public int getMaxtrimmeaning() {
    // Never below 1: a stored preference of 0 or -2 yields 1. getMaxtrimsynonyms applies the same
    // floor, while the other trim getters return the raw value.
    return maxtrimmeaning >= 1 ? maxtrimmeaning : 1;
  }

  public int getMaxtrimsynonyms() {
    return maxtrimsynonyms >= 1 ? maxtrimsynonyms : 1;
  }

  public int getMaxvibrationduration() {
    return maxvibrationduration;
  }

  public int getMaxwrongtest() {
    return maxwrongtest;
  }

  public boolean isSearchenable() {
    return searchenable;
  }

  public boolean isStopalltracking() {
    return stopalltracking;
  }

  public boolean isStoptracking() {
    return stoptracking;
  }

  public boolean isThemegreypurple() {
    return themegreypurple;
  }

  public boolean isThemetealbrown() {
    return themetealbrown;
  }

  public boolean isThemeyelloworange() {
    return themeyelloworange;
  }

  public boolean isDisabledbconfig() {
    return disabledbconfig;
  }

  public int getLevellistscrollamount() {
    return levellistscrollamount;
  }

  public int getMaxtrimexample() {
    return maxtrimexample;
  }

  public int getMaxtrimantonyms() {
    return maxtrimantonyms;
  }

  public boolean isShowcustommessage() {
    return showcustommessage;
  }

  public boolean isShowcustommessagealways() {
    return showcustommessagealways;
  }

  public String getCustommessage() {
    return custommessage;
  }

  public String getCustommessagetitle() {
    return custommessagetitle;
  }

  public int getCustommessagetargetversion() {
    return custommessagetargetversion;
  }

  public boolean isBillingEnabled() {
    return billing_enabled;
  }

  public boolean isFacebookAdsEnabled() {
    return facebook_ads_enabled;
  }

  /**
   * Builds a new HashMap from a subset of the fields, with booleans and ints boxed. Its keys
   * differ from the Remote Config keys read in updateDefaultConfig, and the key, ad, message,
   * billing, example and antonym settings are absent.
   */
  public Map<String, Object> toMap() {
    HashMap<String, Object> defaultconfig = new HashMap<>();
    defaultconfig.put("donatetext", donatetext);
    defaultconfig.put("donation", donation);
    defaultconfig.put("fcupdate", fcupdate);
    defaultconfig.put("fcupdateversion", fcupdateversion);
    defaultconfig.put("firstLaunch", firstLaunch);
    defaultconfig.put("forcedtheme", forcedtheme);
    defaultconfig.put("forcedthemecolor", forcedthemecolor);
    defaultconfig.put("frequencyLaunch", frequencyLaunch);
    defaultconfig.put("maxtrimderivatives", maxtrimderivatives);
    defaultconfig.put("maxtrimmeaning", maxtrimmeaning);
    defaultconfig.put("maxtrimsynonyms", maxtrimsynonyms);
    defaultconfig.put("maxvibrationduration", maxvibrationduration);
    defaultconfig.put("maxwrong_test", maxwrongtest);
    defaultconfig.put("searchenable", searchenable);
    defaultconfig.put("stopalltracking", stopalltracking);
    defaultconfig.put("stoptracking", stoptracking);
    defaultconfig.put("themegreypurple", themegreypurple);
    defaultconfig.put("themetealbrown", themetealbrown);
    defaultconfig.put("themeyelloworange", themeyelloworange);
    defaultconfig.put("disabledbconfig", disabledbconfig);
    defaultconfig.put("levellistscrollamount", levellistscrollamount);
    defaultconfig.put("enable_idioms", enable_idioms);
    return defaultconfig;
  }

  /**
   * Overwrites this object's flags, counts and ad settings with fixed values and returns this.
   * Text fields other than forcedthemecolor, the trim limits and the custom message settings are
   * left as they are, so on a fresh object they stay at their constructor or Java defaults.
   */
  public Config getDefaultConfig() {
    donation = false;
    fcupdate = false;
    fcupdateversion = 83;
    firstLaunch = 2;
    forcedtheme = false;
    forcedthemecolor = "blue";
    frequencyLaunch = 2;
    maxvibrationduration = 200;
    maxwrongtest = 2;
    searchenable = false;
    stopalltracking = false;
    stoptracking = false;
    themegreypurple = false;
    themetealbrown = false;
    themeyelloworange = false;
    disabledbconfig = false;
    levellistscrollamount = 40;
    googleadenable = true;
    googlerewardadenable = true;
    adposition = 4;
    adrepeatposition = 5;
    enable_idioms = false;
    activity_main_ban_adv_enable = true;
    billing_enabled = true;
    facebook_ads_enabled = false;
    return this;
  }

  /**
   * Lazily creates the shared object with double-checked locking. The unlocked test skips the lock
   * once an instance exists, and the second test inside the lock keeps two racing callers from
   * each building one.
   */
  public static Config getInstance() {
    if (instance == null) {
      // The lock is the TAG string constant, shared by every caller of this method.
      synchronized (TAG) {
        if (instance == null) {
          instance = new Config().getDefaultConfig();
        }
      }
    }
    return instance;
  }

  /**
   * Loads the five trim limits from int preferences through Utility.getIntPref, replacing the
   * constructor and field defaults. The getters see stored values only after this runs.
   */
  public void updateMaxSettings(Context context) {
    maxtrimderivatives = Utility.getIntPref(context, "max_derivatives");
    maxtrimmeaning = Utility.getIntPref(context, "max_meanings");
    maxtrimexample = Utility.getIntPref(context, "max_examples");
    maxtrimsynonyms = Utility.getIntPref(context, "max_synonyms");
    maxtrimantonyms = Utility.getIntPref(context, "max_antonyms");
  }


  /**
   * Lists only a subset of the fields, leaving out the launch counts, texts other than the theme
   * color, ad settings and the key.
   */
  @Override
  public String toString() {
    return "Config{" +
        "donation=" + donation +
        ", fcupdate=" + fcupdate +
        ", fcupdateversion=" + fcupdateversion +
        ", forcedtheme=" + forcedtheme +
        ", forcedthemecolor='" + forcedthemecolor +
        '\'' +
        ", searchenable=" + searchenable +
        ", stopalltracking=" + stopalltracking +
        ", themegreypurple=" + themegreypurple +
        ", themetealbrown=" + themetealbrown +
        ", themeyelloworange=" + themeyelloworange +
        ", masteredcardview=" + masteredcardview +
        ", disabledbconfig=" + disabledbconfig +
        ", billing_enabled=" + billing_enabled +
        ", facebook_ads_enabled=" + facebook_ads_enabled +
        '}';
  }
}

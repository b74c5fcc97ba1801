/*
 * Holds the logged-in session for the whole process and mirrors each piece of it in the default
 * SharedPreferences as Gson JSON, so it survives restarts. Each getter decodes its key into a
 * cached field only while that field is null, and each setter updates the field and then writes or
 * removes the key with an asynchronous apply, so memory and storage change together. Entry-point
 * links from a login response are flattened into the static entryPointArrayList, which the parse
 * and process methods scan to fill static URL fields in Constants and URLConstants.
 * onApplicationWentToBackground records a timestamp, and onApplicationCameToForeground compares
 * against it to clear the whole session and reopen login after more than ten minutes away.
 * onCreate must run before any accessor, since it creates the preferences instance they all read.
 */
package com.ixnotec.powershare;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixnotec.powershare.api.Constants;
import com.ixnotec.powershare.api.URLConstants;
import com.ixnotec.powershare.model.AuthorizationCode;
import com.ixnotec.powershare.model.Credentials;
import com.ixnotec.powershare.model.Link;
import com.ixnotec.powershare.model.LoginResponse;
import com.ixnotec.powershare.model.OAuthTokenResponse;
import com.ixnotec.powershare.model.Sso;
import com.ixnotec.powershare.model.Terms;
import com.ixnotec.powershare.model.User;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class PowerShareApplication extends Application {
    private static final String TAG = PowerShareApplication.class.getSimpleName();
    /**
     * Keys in the default SharedPreferences; each holds one JSON-encoded model except
     * PREFS_PASSCODE, which stores the raw string, and renaming a key orphans values already saved
     * on the device.
     */
    private static final String PREFS_POWERSHARE_ACCOUNT = "PREFS_POWERSHARE_ACCOUNT";
    private static final String PREFS_TOKEN_DETAILS = "PREFS_TOKEN_DETAILS";
    private static final String PREFS_TERMS_AND_CONDITIONS = "PREFS_TERMS_AND_CONDITIONS";
    private static final String PREFS_SSO_DETAILS = "PREFS_SSO_DETAILS";
    private static final String PREFS_AUTHORIZATION_CODE = "PREFS_AUTHORIZATION_CODE";
    private static final String PREFS_USER_DETAILS = "PREFS_USER_DETAILS";
    private static final String PREFS_ENTRYPOINTLINKS = "PREFS_ENTRYPOINT_LINKS";
    private static final String PREFS_PASSCODE = "PREFS_PASSCODE";
    // The shared preferences used in this application.
    private SharedPreferences preferences;
    /**
     * Caches of stored values; a null field means not yet read or already cleared, so the matching
     * getter goes back to preferences.
     */
    private Sso userSsoDetails;
    private AuthorizationCode userAuthCode;
    private LoginResponse entryPointLinks;

    /**
     * Assigned in onCreate and returned by getInstance, so it is null until the framework has
     * created the application.
     */
    private static PowerShareApplication app = null;
    private Credentials credentials;
    private User loggedInUser;
    private OAuthTokenResponse loggedInOAuthTokenResponse;
    private Terms loggedInTerms;
    private Date backgroundDate;
    /**
     * 600000 ms; the foreground check logs out only when the gap is strictly greater, so a gap of
     * exactly ten minutes keeps the session.
     */
    private final int backgroundLogoutTime = 10 * 60 * 1000; // 10 mins
    private String passcode;
    /**
     * Held only in memory: null until onCreate sets it to false and never written to preferences,
     * so it starts as false in each new process.
     */
    private Boolean loggedIn;
    /**
     * Static and public, so it is shared beyond this instance; the methods here add to it only
     * while it is empty, and setEntryPointLinks(null) sets it to null.
     */
    public static ArrayList<Link> entryPointArrayList;
    private Gson gson;

    public PowerShareApplication() {
        // One default-configured Gson instance serves every encode and decode of the stored
        // models.
        gson = new GsonBuilder().create();
        // Runs at construction, before onCreate, so the static list starts empty in each new
        // process.
        entryPointArrayList = new ArrayList<>();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here, before onCreate and before classes from secondary dex
        // files are needed; installing it later can make class loading fail on platforms without
        // native multidex support.
        MultiDex.install(this);
    }

    /**
     * Returns the cached credentials, decoding PREFS_POWERSHARE_ACCOUNT only while the cache is
     * null, and null when nothing is stored; once cached, the stored JSON is not reread until
     * setCredentials replaces the field.
     */
    public Credentials getCredentials() {
        if (credentials == null) {
            String json = preferences.getString(PREFS_POWERSHARE_ACCOUNT, null);
            if (json != null) {
                credentials = gson.fromJson(json, Credentials.class);
            }
        }

        return credentials;
    }

    /**
     * To get the OAuth token details stored in the App shared preferences.
     */
    public OAuthTokenResponse getTokens() {
        // Same lazy pattern as getCredentials: a non-null cache wins over storage, and a missing
        // key leaves the result null.
        if (loggedInOAuthTokenResponse == null) {
           String json = preferences.getString(PREFS_TOKEN_DETAILS, null);
           if (json != null) {
               loggedInOAuthTokenResponse = gson.fromJson(json, OAuthTokenResponse.class);
           }
        }
        return loggedInOAuthTokenResponse;
    }

    /**
     * To get user detail information.
     */
    public User getUserDetails() {
        if (loggedInUser == null) {
            String loggedInUserJson = preferences.getString(PREFS_USER_DETAILS, null);
            if (loggedInUserJson != null) {
                loggedInUser = gson.fromJson(loggedInUserJson, User.class);
            }
        }
        return loggedInUser;
    }

    /**
     * To get the stored Terms and Conditions.
     */
    public Terms getTermsAndConditions() {
        if (loggedInTerms == null) {
            String loggedInTermsAndConditionsJson = preferences.getString(PREFS_TERMS_AND_CONDITIONS,
                    null);
            if (loggedInTermsAndConditionsJson != null) {
                loggedInTerms = gson.fromJson(loggedInTermsAndConditionsJson, Terms.class);
            }
        }
        return loggedInTerms;
    }

    public Sso getUserSsoDetails() {
        if (userSsoDetails == null) {
            String userSsoDetailsJson = preferences.getString(PREFS_SSO_DETAILS, null);
            if (userSsoDetailsJson != null) {
                userSsoDetails = gson.fromJson(userSsoDetailsJson, Sso.class);
            }
        }
        return userSsoDetails;
    }

    public AuthorizationCode getUserAuthCodeDetails() {
        if (userAuthCode == null) {
            String userAuthCodeDetailsJson = preferences.getString(PREFS_AUTHORIZATION_CODE, null);
            if (userAuthCodeDetailsJson != null) {
                userAuthCode = gson.fromJson(userAuthCodeDetailsJson, AuthorizationCode.class);
            }
        }
        return userAuthCode;
    }
    /**
     * Decodes the stored LoginResponse once, then copies its links into the static list only if
     * that list is null or empty, so links already present are neither duplicated nor replaced.
     * Example: with two stored links and an empty list the first call returns a list of size two;
     * a second call skips decoding because entryPointLinks is cached and returns the same list.
     */
    public ArrayList<Link> getEntryPointLinks() {

        if (entryPointLinks == null) {
            String loggedInEntryPointLinksJson = preferences.getString(PREFS_ENTRYPOINTLINKS, null);
            if (loggedInEntryPointLinksJson != null) {
                entryPointLinks = gson.fromJson(loggedInEntryPointLinksJson, LoginResponse.class);
                // Stored JSON that decodes to null leaves the list untouched.
                if (entryPointLinks !=null) {
                    if (entryPointArrayList != null) {
                        if (entryPointArrayList.size() == 0) {
                            entryPointArrayList.addAll(Arrays.asList(entryPointLinks.links));
                        }
                    } else {
                        entryPointArrayList = new ArrayList<>();
                        entryPointArrayList.addAll(Arrays.asList(entryPointLinks.links));
                    }
                }
            }
        }
        // Returns null when setEntryPointLinks(null) has cleared the list and the key holds no
        // JSON.
        return entryPointArrayList;
    }

    /**
     * To save the user credentials into the App shared preferences
     */
    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
        // Encoded before the null check; for a null argument this JSON is unused because the key
        // is removed instead.
        String json = gson.toJson(credentials);
        SharedPreferences.Editor editor = preferences.edit();
        if (credentials == null) {
            editor.remove(PREFS_POWERSHARE_ACCOUNT);
        } else {
            editor.putString(PREFS_POWERSHARE_ACCOUNT, json);
        }
        // apply writes in the background, but the cached field is already updated, so getters in
        // this process see the new value at once.
        editor.apply();
    }

    /**
     * To save the authorization code into the App shared preferences
     */
    public void setAuthCode(AuthorizationCode authCode){
        this.userAuthCode = authCode;
        SharedPreferences.Editor editor = preferences.edit();
        if (authCode == null) {
            editor.remove(PREFS_AUTHORIZATION_CODE);
        } else {
            final String authCodeJson = gson.toJson(authCode);
            editor.putString(PREFS_AUTHORIZATION_CODE, authCodeJson);
        }
        editor.apply();
    }

    /**
     * To save the Terms and Conditions into the App shared preferences
     */
    public void setTermsAndConditions(Terms terms) {
        this.loggedInTerms = terms;
        SharedPreferences.Editor editor = preferences.edit();
        if (terms == null) {
            editor.remove(PREFS_TERMS_AND_CONDITIONS);
        } else {
            final String termsAndConditionsJson = gson.toJson(terms);
            editor.putString(PREFS_TERMS_AND_CONDITIONS, termsAndConditionsJson);
        }
        editor.apply();
    }

    /**
     * To save the SSO detail into the App shared preferences
     */
    public void setUserSsoDetails(Sso sso) {
        this.userSsoDetails = sso;
        SharedPreferences.Editor editor = preferences.edit();
        if (sso == null) {
            editor.remove(PREFS_SSO_DETAILS);
        } else {
            final String ssoDetailsJson = gson.toJson(sso);
            editor.putString(PREFS_SSO_DETAILS, ssoDetailsJson);
        }
        editor.apply();
    }

    /**
     * To save the OAuth token details into the App shared preferences.
     */
    public void setUserTokenDetails(OAuthTokenResponse tokens) {
        this.loggedInOAuthTokenResponse = tokens;
        SharedPreferences.Editor editor = preferences.edit();
        if (tokens == null) {
            editor.remove(PREFS_TOKEN_DETAILS);
        } else {
            final String tokenDetailsJson = gson.toJson(tokens);
            editor.putString(PREFS_TOKEN_DETAILS, tokenDetailsJson);
        }
        editor.apply();
    }

    /**
     * To save user detail information.
     */
    public void setUserDetails(User user) {
        this.loggedInUser = user;
        SharedPreferences.Editor editor = preferences.edit();
        if (user == null) {
            editor.remove(PREFS_USER_DETAILS);
        } else {
            final String loggedInUserJson = gson.toJson(user);
            editor.putString(PREFS_USER_DETAILS, loggedInUserJson);
        }
        editor.apply();
    }

    public void setEntryPointLinks(LoginResponse links) {
        SharedPreferences.Editor editor = preferences.edit();

        // A response with an empty links array is kept in memory but not written, so any earlier
        // stored JSON stays in preferences and is what getEntryPointLinks decodes after a restart.
        if (links != null) {
            if (links.links.length != 0) {
                final String loggedInEntryPointLinksJson = gson.toJson(links, LoginResponse.class);
                editor.putString(PREFS_ENTRYPOINTLINKS, loggedInEntryPointLinksJson);
            }
            // The in-memory response is replaced even when nothing was written, so the rest of
            // this call works from the new, possibly empty, links.
            entryPointLinks = links;
        } else {
            editor.remove(PREFS_ENTRYPOINTLINKS);
            entryPointLinks = null;
        }

        // The list is filled only when null or empty, so passing new links while it still holds
        // older ones leaves the older ones in place; passing null first, as resetToDefault does,
        // clears the way.
        if (entryPointLinks != null) {
            if (entryPointArrayList != null) {
                if (entryPointArrayList.size() == 0) {
                    entryPointArrayList.addAll(Arrays.asList(entryPointLinks.links));
                }
            } else {
                entryPointArrayList = new ArrayList<>();
                entryPointArrayList.addAll(Arrays.asList(entryPointLinks.links));
            }
        } else {
            // With a null argument the static list is set to null whatever its size, and the key
            // removal is queued again on the same editor.
            if (entryPointArrayList != null) {
                if (entryPointArrayList.size() != 0 || entryPointArrayList.size() == 0) {
                    entryPointArrayList = null;
                    editor.remove(PREFS_ENTRYPOINTLINKS);
                }
            }
        }

        editor.apply();
    }

    /**
     * Reads the raw stored string while the cache is null, so after setPasscode(null) each call
     * goes back to preferences.
     */
    public String getPasscode() {
        if (passcode == null) {
            passcode = preferences.getString(PREFS_PASSCODE, null);
        }
        return passcode;
    }

    public void setPasscode(String passcode) {
        this.passcode = passcode;

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREFS_PASSCODE, passcode);
        editor.apply();
    }

    /**
     * Returns null before onCreate has run, so unboxing the result that early fails.
     */
    public Boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(Boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Crash reporting is started before the rest of onCreate, so failures in the following
        // steps can be reported.
        Fabric.with(this, new Crashlytics());
        loggedIn = false;
        app = this;
        // Public static field for other classes; it stays null until this line runs.
        powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // From here on LifecycleHandler receives the activity lifecycle callbacks of the whole
        // process.
        registerActivityLifecycleCallbacks(new LifecycleHandler());

        // Every getter and setter reads this field, so none may be called before onCreate reaches
        // this line.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static PowerShareApplication getInstance() {
        return app;
    }

    public String getVersion() {
        final PackageManager packageManager = getPackageManager();

        PackageInfo info = null;
        try {
            info = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.wtf(TAG, e);
        }

        // Falls back to an empty string when the package lookup fails, after logging the exception
        // through Log.wtf.
        return info != null? info.versionName : "";
    }

    public static PowerManager powerManager;

    public void onApplicationWentToBackground() {
        // Records only the moment; onApplicationCameToForeground measures the time away from it.
        backgroundDate = new Date();
    }

    public void onApplicationCameToForeground() {
        // A null date means there has been no background event since start or since the last
        // timed-out logout, so nothing is checked.
        if (backgroundDate != null) {
            final Date currentDate = new Date();
            Log.i(TAG, "Time In Background = " + (currentDate.getTime() - backgroundDate.getTime())
                    + " /// Time To Logout = " + backgroundLogoutTime );

            // Example: backgrounded at time t and foregrounded at t plus 700000 ms gives 700000 >
            // 600000, so the session is cleared; after 300000 ms the date is kept, and the next
            // check still measures from t unless a new background event records a later time.
            if ((currentDate.getTime() - backgroundDate.getTime()) > backgroundLogoutTime) {

                // Cleared first so a repeated foreground event cannot run this logout again.
                backgroundDate = null;
                
                //To clear the cached entry point URLs
                Constants.URL_SHARED_WITH_ME_IMAGES = "";
                Constants.URL_SHARED_WITH_GROUP_IMAGES = "";
                Constants.URL_USER_PROFILE = "";
                Utils.saveBoolValueForName("UPLOAD_IMAGES_URL_PRESENT",false);

                // Each setter given null removes its key and nulls its cache, so later getters
                // return null.
                setCredentials(null);
                setPasscode(null);
                setUserDetails(null);
                setTermsAndConditions(null);
                // These three getters reload from storage when their cache is empty, so the checks
                // reflect stored values and the setters run only when something is there to
                // remove.
                if (getUserSsoDetails() != null) {
                    setUserSsoDetails(null);
                }
                if (getUserAuthCodeDetails() != null) {
                    setAuthCode(null);
                }
                if (getTokens() != null) {
                    setUserTokenDetails(null);
                }

                Utils.saveBoolValueForName("TERMS_AND_CONDITIONS",false);
                Utils.saveBoolValueForName("USER_SSO_ENABLED",false);

                // Ends by clearing entry-point links and opening login over a cleared task.
                showLoginActivity();
            }
        }
    }

    /**
     * To show login screen
     */
    public void showLoginActivity() {
        // Drops cached and stored entry-point links so the next login can fill the static list
        // afresh.
        resetToDefault();
        //clear/cancel the passcode lock before log out
        Utils.saveBoolValueForName("APPLICATION_LOCKED", false);

        final Intent loginActivityIntent = new Intent(this, LoginActivity.class);
        // NEW_TASK is needed because an Application context has no task of its own, and with
        // CLEAR_TASK the existing activities are finished, so Back cannot return to logged-in
        // screens.
        loginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginActivityIntent);
    }
    /**
     * Opens the same login screen with the same flags, but unlike showLoginActivity leaves the
     * entry-point links and the lock flag untouched.
     */
    public void showPasscodeFragment() {
        final Intent loginActivityIntent = new Intent(this, LoginActivity.class);
        loginActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(loginActivityIntent);
    }

    private void resetToDefault() {
        setEntryPointLinks(null);
    }

    /**
     * Scans the given list for rel "user profile", ignoring case, and the last match decides the
     * result: a later match with a null href resets it to null. A non-empty result is also copied
     * into Constants.URL_USER_PROFILE, while an empty href is returned but not stored. Example:
     * matches with hrefs "a" then null return null and leave the constant as it was.
     */
    public String parseUserProfile(ArrayList<Link> links) {
        String urlUserProfile = null;
        ArrayList<Link> userProfileParsing;
        userProfileParsing = links;
        if (userProfileParsing != null) {
            for (int i = 0; i < userProfileParsing.size(); i++) {
                Link tempLink = userProfileParsing.get(i);
                if (tempLink.rel.equalsIgnoreCase("user profile")) {
                    if (tempLink.href != null) {
                        urlUserProfile = tempLink.href;
                    } else {
                        urlUserProfile = null;
                    }
                }
            }
        }
        if (urlUserProfile != null) {
            if (!(urlUserProfile.equalsIgnoreCase("")))
                Constants.URL_USER_PROFILE = urlUserProfile;
        }
        return urlUserProfile;
    }

    /**
     * Unlike parseUserProfile, reads the static entryPointArrayList rather than an argument and
     * also requires the type to contain "study+json"; the same last-match and empty-string rules
     * decide what reaches Constants.URL_SHARED_WITH_ME_IMAGES.
     */
    public String parseSharedWithMeImagesURL() {
        String urlSharedWithMe = null;
        ArrayList<Link> userSharedWithMeImagesParsing;
        userSharedWithMeImagesParsing = entryPointArrayList;
        if (userSharedWithMeImagesParsing != null) {
            for (int i = 0; i < userSharedWithMeImagesParsing.size(); i++) {
                Link tempLink = userSharedWithMeImagesParsing.get(i);
                if (tempLink.rel.equalsIgnoreCase("studies shared with me") && tempLink.type.contains("study+json")) {
                    if (tempLink.href != null) {
                        urlSharedWithMe = tempLink.href;
                    } else {
                        urlSharedWithMe = null;
                    }
                }
            }
        }
        if (urlSharedWithMe != null) {
            if (!(urlSharedWithMe.equalsIgnoreCase("")))
                Constants.URL_SHARED_WITH_ME_IMAGES = urlSharedWithMe;
        }
        return urlSharedWithMe;
    }

    /**
     * Same scan as parseSharedWithMeImagesURL for rel "studies shared with group", storing a
     * non-empty result in Constants.URL_SHARED_WITH_GROUP_IMAGES.
     */
    public String parseSharedWithGroupImagesURL() {
        String urlSharedWithGroup = null;
        ArrayList<Link> userSharedWithGroupImagesParsing;
        userSharedWithGroupImagesParsing = entryPointArrayList;
        if (userSharedWithGroupImagesParsing != null) {
            for (int i = 0; i < userSharedWithGroupImagesParsing.size(); i++) {
                Link tempLink = userSharedWithGroupImagesParsing.get(i);
                if (tempLink.rel.equalsIgnoreCase("studies shared with group") && tempLink.type.contains("study+json")) {
                    if (tempLink.href != null) {
                        urlSharedWithGroup = tempLink.href;
                    } else {
                        urlSharedWithGroup = null;
                    }
                }
            }
        }
        if (urlSharedWithGroup != null) {
            if (!(urlSharedWithGroup.equalsIgnoreCase("")))
                Constants.URL_SHARED_WITH_GROUP_IMAGES = urlSharedWithGroup;
        }
        return urlSharedWithGroup;
    }

    /**
     * Matches rel "upload image" with a type containing "multipart/form-data"; a non-empty result
     * goes to Constants.URL_UPLOAD_IMAGES under the same last-match rule.
     */
    public String parseUploadImagesURL() {
        String urlUploadImages = null;
        ArrayList<Link> userUploadImagesParsing;
        userUploadImagesParsing = entryPointArrayList;
        if (userUploadImagesParsing != null) {
            for (int i = 0; i < userUploadImagesParsing.size(); i++) {
                Link tempLink = userUploadImagesParsing.get(i);
                if (tempLink.rel.equalsIgnoreCase("upload image") && tempLink.type.contains("multipart/form-data")) {
                    if (tempLink.href != null) {
                        urlUploadImages = tempLink.href;
                    } else {
                        urlUploadImages = null;
                    }
                }
            }
        }
        if (urlUploadImages != null) {
            if (!(urlUploadImages.equalsIgnoreCase("")))
                Constants.URL_UPLOAD_IMAGES = urlUploadImages;
        }
        return urlUploadImages;
    }

    /**
     * Maps each link to one static field in URLConstants by rel, ignoring case, but only when its
     * type equals the expected media type apart from case, unlike the contains checks in the parse
     * methods. Links with an unknown rel or a mismatched type are skipped, and when several
     * qualify for one field the last in list order wins. Nothing is returned or persisted, so the
     * fields hold these values only for the current process.
     */
    public void processEntryPointLinks(ArrayList<Link> links) {
        ArrayList<Link> entryPointLinksParsing = links;
        if (entryPointLinksParsing != null) {
            for (int i = 0; i < entryPointLinksParsing.size(); i++) {
                Link tempLink = entryPointLinksParsing.get(i);
                // The else-if chain lets each link set at most one field, and a qualifying link
                // with a null href still overwrites a URL set earlier in the loop.
                if (tempLink.rel.equalsIgnoreCase("my studies")) {
                    if (tempLink.type.equalsIgnoreCase("application/json")) {
                        URLConstants.URL_MY_IMAGES = tempLink.href;
                    }
                } else if (tempLink.rel.equalsIgnoreCase("shared studies")) {
                    if (tempLink.type.equalsIgnoreCase("application/json")) {
                        URLConstants.URL_SHARED_IMAGES = tempLink.href;
                    }
                } else if (tempLink.rel.equalsIgnoreCase("studies shared with me")) {
                    if (tempLink.type.equalsIgnoreCase("application/vnd.accelarad.study+json")) {
                        URLConstants.URL_SHARED_WITH_ME_IMAGES = tempLink.href;
                    }
                } else if (tempLink.rel.equalsIgnoreCase("studies shared with group")) {
                    if (tempLink.type.equalsIgnoreCase("application/vnd.accelarad.study+json")) {
                        URLConstants.URL_SHARED_WITH_GROUP_IMAGES = tempLink.href;
                    }
                } else if (tempLink.rel.equalsIgnoreCase("patient")) {
                    if (tempLink.type.equalsIgnoreCase("application/vnd.accelarad.patient.dicom+json")) {
                        URLConstants.URL_PATIENT = tempLink.href;
                    }
                } else if (tempLink.rel.equalsIgnoreCase("avatar")) {
                    if (tempLink.type.equalsIgnoreCase("image/jpeg")) {
                        URLConstants.URL_UPLOAD_AVATAR = tempLink.href;
                    }
                } else if (tempLink.rel.equalsIgnoreCase("upload image")) {
                    if (tempLink.type.equalsIgnoreCase("multipart/form-data")) {
                        URLConstants.URL_UPLOAD_IMAGES = tempLink.href;
                    }
                } else if (tempLink.rel.equalsIgnoreCase("my repositories")) {
                    if (tempLink.type.equalsIgnoreCase("application/json")) {
                        URLConstants.URL_OTHER_REPOSITORIES = tempLink.href;
                    }
                } else if (tempLink.rel.equalsIgnoreCase("my contacts")) {
                    if (tempLink.type.equalsIgnoreCase("application/vnd.accelarad.contact+json")) {
                        URLConstants.URL_MY_CONTACTS = tempLink.href;
                    }
                } else if (tempLink.rel.equalsIgnoreCase("search contacts")) {
                    if (tempLink.type.equalsIgnoreCase("application/vnd.accelarad.contact+json")) {
                        URLConstants.URL_SEARCH_CONTACTS = tempLink.href;
                    }
                } else if (tempLink.rel.equalsIgnoreCase("share image")) {
                    if (tempLink.type.equalsIgnoreCase("application/vnd.accelarad.imageshare+json")) {
                        URLConstants.URL_IMAGES_SHARED = tempLink.href;
                    }
                } else if (tempLink.rel.equalsIgnoreCase("invite")) {
                    if (tempLink.type.equalsIgnoreCase("application/vnd.accelarad.invitation+json")) {
                        URLConstants.URL_INVITE_CONTACTS = tempLink.href;
                    }
                } else if (tempLink.rel.equalsIgnoreCase("has terms accepted")) {
                    if (tempLink.type.equalsIgnoreCase("text/plain")) {
                        URLConstants.URL_TERMS_AND_CONDITIONS_HAS_ACCEPTED = tempLink.href;
                    }
                } else if (tempLink.rel.equalsIgnoreCase("terms")) {
                    if (tempLink.type.equalsIgnoreCase("application/vnd.nuance.powershare.terms+json")) {
                        URLConstants.URL_TERMS_AND_CONDITIONS = tempLink.href;
                    }
                } else if (tempLink.rel.equalsIgnoreCase("accept terms")) {
                    if (tempLink.type.equalsIgnoreCase("application/vnd.nuance.powershare.terms+json")) {
                        URLConstants.URL_TERMS_AND_CONDITIONS_ACCEPT = tempLink.href;
                    }
                }
            }
        }
    }
}

/*
 * Stores and reads the app's settings, sign-in tokens, user details, purchase data and playback
 * choices in several named SharedPreferences files, with DEFAULT as the main one. Every accessor
 * goes through getPreferences, which returns null when no Context is available; the typed get and
 * put overloads then return the supplied default or do nothing. Writes use apply, so a value is
 * visible to the next read at once while the disk write follows in the background. Storing an
 * OAuth token also re-initialises the shared VHXClient player client with the winning token,
 * private before public. clearAll and clearPersistentSettings wipe separate groups of files, so
 * some settings survive a clearAll.
 */
package tv.vhx;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.vimeo.player.core.Subtitle;
import com.vimeo.player.core.TextTrack;
import com.vimeo.player.vhx.VHXClient;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import tv.vhx.api.Obfuscator;
import tv.vhx.api.RestClient;
import tv.vhx.api.analytics.AnalyticsClient;
import tv.vhx.api.client.VimeoOTTApiClient;
import tv.vhx.api.client.remote.interceptors.VimeoOttHeadersInterceptor;
import tv.vhx.api.models.Customer;
import tv.vhx.api.models.User;
import tv.vhx.api.models.authentication.AuthenticationUser;
import tv.vhx.api.models.authentication.OAuthToken;
import tv.vhx.api.models.subscription.SubscriptionUser;
import tv.vhx.api.models.video.Video;
import tv.vhx.inapp.PurchaseData;
import tv.vhx.util.Branded;
import tv.vhx.util.Device;

/**
 * Utility class to manage user preferences.
 */
public class Preferences {

    /**
     * DEFAULT, SUBS, TEXT_TRACK, CUSTOMER_ID and NAVBAR_NOTIFICATION name files, not keys;
     * clearAll empties them together with PUBLIC_TOKEN.
     */
    private static final String DEFAULT = "default";
    private static final String SUBS = "subtitles";
    private static final String TEXT_TRACK = "text_track";
    private static final String CUSTOMER_ID = "customer_id";
    private static final String NAVBAR_NOTIFICATION = "navbar_notification";

    /**
     * Value stored when no theme has been chosen.
     */
    public static final int NO_THEME = -1;

    /**
     * QA_SERVER, NOTIFICATIONS, SEASONS and PERSISTENT_SETTINGS also name files, and only
     * clearPersistentSettings empties them.
     */
    public static final String QA_SERVER = "QA_server";
    private static final String PUBLIC_TOKEN = "public_token";
    public static final String NOTIFICATIONS = "notifications";
    public static final String SEASONS = "seasons";
    /**
     * Both keys are stored in the CUSTOMER_ID file.
     */
    public static final String USER_ID_KEY = "X-User-Id";
    public static final String PENDING_USER_ID_KEY = "pending_user_id";
    public static final String PERSISTENT_SETTINGS = "persistent_settings";
    /**
     * Keys from HAS_PASSWORD to DATABASE_NAME are stored in the PERSISTENT_SETTINGS file, except
     * PURCHASES_TIP, which goes to DEFAULT, so a clearAll leaves them in place.
     */
    public static final String HAS_PASSWORD = "has_password";
    public static final String IS_AVOD = "is_avod";
    public static final String SIGN_IN_ONLY = "sign_in_only";
    public static final String ENABLE_ANALYTICS = "enable_analytics";
    public static final String ALLOW_PIP_MODE = "allow_pip_mode";
    public static final String DETECTED_PIP_ERROR = "detected_pip_error";
    public static final String PURCHASES_TIP = "purchases_tip";
    public static final String SWITCH_THEME_TIP = "light_theme_tip";
    public static final String USE_LIGHT_THEME = "use_light_theme";
    public static final String DATABASE_NAME = "database_name";
    public static final String LOOP_VIDEOS = "loop_videos";
    public static final String HIDE_CONTINUE_WATCHING = "hide_continue_watching";
    /**
     * Key under which a token is kept as one JSON string: in DEFAULT for the private token and in
     * the PUBLIC_TOKEN file for the public one.
     */
    private final String OAUTH_TOKEN_KEY = "OAuthToken";

    /**
     * These keys, and MARKETING_OPT_IN_DEFAULT, are kept in PERSISTENT_SETTINGS.
     */
    public static final String CONTACT_FORM_OPT_OUT = "contact_form_opt_out";
    public static final String SIGN_UP_EVEN_WITH_SUBSCRIPTION = "sign_up_even_with_subscription";
    public static final String SUBSCRIPTION_PURCHASE_DATA = "subscription_purchase_data";
    public static final String SUBSCRIPTION_PURCHASE_USER = "subscription_purchase_user";
    public static final String SUBSCRIPTION_FAILURE_REASON = "subscription_failure_reason";
    public static final String HIDE_SUBSCRIPTION_WELCOME_GATE = "hide_subscription_welcome_gate";

    public static final String MARKETING_OPT_IN_DEFAULT = "marketing_opt_in_default";

    /**
     * Rate App Feature:
     * The review is offered once per app version, after the logged in user watched enough distinct videos.
     */
    private final int MAX_VIDEO_VIEWS_UNTIL_REVIEW = 3;
    /**
     * Holds the distinct watched video ids as one comma-joined string, capped at
     * MAX_VIDEO_VIEWS_UNTIL_REVIEW entries.
     */
    private final String VIDEO_VIEWS_COUNT_KEY = "video_views";
    /**
     * Holds the version code saved by saveAppReviewVersion, or 0 after getLastAppReviewVersion
     * resets it.
     */
    private final String REVIEWED_APP_VERSION_KEY = "app_review_version";
    private final String VIDEO_VIEWS_LIST_SEPARATOR = ",";
    private final String APP_STORE_VERSION_KEY = "app_store_version";

    /**
     * Each USER_CHOICE_ flag records that the user has set the matching value, so an explicit
     * false can be told apart from a value never set.
     */
    private final String AUTOPLAY = "AUTOPLAY";
    private final String USER_CHOICE_AUTOPLAY = "USER_CHOICE_AUTOPLAY";

    private final String BACKGROUND_AUDIO = "BACKGROUND_AUDIO";
    private final String USER_CHOICE_BACKGROUND_AUDIO = "USER_CHOICE_BACKGROUND_AUDIO";

    /**
     * Key for a step string stored as given; a null step removes it.
     */
    private final String SUBSCRIPTION_STEP_KEY = "subscriptionStepJson";
    private final String CUSTOMER_INFO_KEY = "CustomerInfo";
    private final String CHOSEN_THEME_KEY = "CHOSEN_THEME";

    /**
     * Set only from getApplicationContext() in the constructor; getContext covers the case where
     * that returned null.
     */
    private final Context context;

    private Preferences(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Builds a new instance on every call; nothing is cached, since all state lives in the
     * preference files, so any two instances see the same values.
     */
    public static Preferences with(Context context) {
        return new Preferences(context);
    }

    /**
     * Falls back to the application-wide context held by VHXApplication when the stored one is
     * null; every file lookup goes through this.
     */
    public Context getContext() {
        if (context == null) {
            return VHXApplication.Companion.getContext();
        }
        return context;
    }

    /**
     * Empties the per-user files: default settings and the private token, subtitle choices, text
     * tracks, user ids, the public token and tab badges. The QA server, persistent settings,
     * seasons and notifications files are left untouched.
     */
    public void clearAll() {
        clear(DEFAULT);
        clear(SUBS);
        clear(TEXT_TRACK);
        clear(CUSTOMER_ID);
        clear(PUBLIC_TOKEN);
        clear(NAVBAR_NOTIFICATION);
    }

    /**
     * Empties the files that clearAll leaves alone. Because the QA_SERVER file also holds the base
     * URL and the sent_installed flag, getBaseUrl afterwards returns its built-in default and
     * firstTimeLaunchingApp reports true once more.
     */
    public void clearPersistentSettings() {
        clear(QA_SERVER);
        clear(PERSISTENT_SETTINGS);
        clear(SEASONS);
        clear(NOTIFICATIONS);
    }

    /**
     * Removes every key in the named file; without a context it does nothing.
     */
    private void clear(String fileName) {
        SharedPreferences sharedPreferences = getPreferences(fileName);
        if (sharedPreferences != null) {
            sharedPreferences.edit().clear().apply();
        }
    }

    public Resources getResources() {
        if (getContext() == null) {
            return null;
        }
        return getContext().getResources();
    }

    /**
     * Preferences helper methods
     */

    private SharedPreferences getPreferences(String preferencesFileName) {
        // Without a context there is no file, so every get overload returns its default and every
        // put does nothing.
        if (getContext() == null) {
            return null;
        }
        // A null file name is treated as DEFAULT.
        if (preferencesFileName == null) {
            return getContext().getSharedPreferences(DEFAULT, Context.MODE_PRIVATE);
        }
        return getContext().getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
    }

    private String get(String key, String defVal) {
        return get(DEFAULT, key, defVal);
    }

    /**
     * Shared pattern of all typed getters: the default is returned when the file is unavailable,
     * and SharedPreferences returns it again when the key is absent. A key stored with another
     * type makes SharedPreferences throw ClassCastException.
     */
    private String get(String file, String key, String defVal) {
        SharedPreferences preferences = getPreferences(file);
        if (preferences == null) {
            return defVal;
        }

        return preferences.getString(key, defVal);
    }

    private boolean get(String file, String key, boolean defVal) {
        SharedPreferences preferences = getPreferences(file);
        if (preferences == null) {
            return defVal;
        }

        return preferences.getBoolean(key, defVal);
    }

    private int get(String file, String key, int defVal) {
        SharedPreferences preferences = getPreferences(file);
        if (preferences == null) {
            return defVal;
        }

        return preferences.getInt(key, defVal);
    }

    private long get(String file, String key, long defVal) {
        SharedPreferences preferences = getPreferences(file);
        if (preferences == null) {
            return defVal;
        }

        return preferences.getLong(key, defVal);
    }

    private int get(String key, int defVal) {
        return get(DEFAULT, key, defVal);
    }

    private long get(String key, long defVal) {
        return get(DEFAULT, key, defVal);
    }

    private boolean get(String key, boolean defVal) {
        return get(DEFAULT, key, defVal);
    }

    /**
     * Removes the key from DEFAULT only.
     */
    private void remove(String key) {
        SharedPreferences preferences = getPreferences(DEFAULT);
        if (preferences == null) {
            return;
        }
        preferences.edit().remove(key).apply();
    }

    /**
     * All put overloads commit with apply, so the in-memory value changes at once. Putting a null
     * String removes the key, as SharedPreferences treats putString(key, null) like remove.
     */
    private void put(String file, String key, String val) {
        SharedPreferences preferences = getPreferences(file);
        if (preferences == null) {
            return;
        }

        preferences.edit().putString(key, val).apply();
    }

    private void put(String key, String val) {
        put(DEFAULT, key, val);
    }

    private void put(String file, String key, int val) {
        SharedPreferences preferences = getPreferences(file);
        if (preferences == null) {
            return;
        }

        preferences.edit().putInt(key, val).apply();
    }

    private void put(String key, int val) {
        put(DEFAULT, key, val);
    }

    private void put(String file, String key, long val) {
        SharedPreferences preferences = getPreferences(file);
        if (preferences == null) {
            return;
        }

        preferences.edit().putLong(key, val).apply();
    }

    private void put(String key, long val) {
        put(DEFAULT, key, val);
    }

    private void put(String file, String key, boolean val) {
        SharedPreferences preferences = getPreferences(file);
        if (preferences == null) {
            return;
        }

        preferences.edit().putBoolean(key, val).apply();
    }

    private void put(String key, boolean val) {
        put(DEFAULT, key, val);
    }

    /**
     *  User access/token methods
     */

    public void setBrowsingEnabled(boolean browsing) {
        put("browsingEnabled", browsing);
    }

    public boolean isBrowsingEnabled() {
        // Any exception while reading, such as a value stored with another type, is turned into
        // false.
        try {
            return get("browsingEnabled", false);
        } catch (Exception e) {
            return false;
        }
    }

    public void setStatusUrl(String statusUrl) {
        put("status_url", statusUrl);
    }

    public String getStatusUrl() {
        return get("status_url", null);
    }

    /**
     * Reads a one-time subtitle choice, saved per video as a list position in the SUBS file, and
     * maps it to a track id. Positions are stored shifted by 1 except on TV, where the offset is
     * 0.
     */
    private String getTrackIdFromIndex(long videoId, java.util.List<Subtitle> tracks, TextTrack customSubtitles) {
        int offset = 1;
        if (Device.INSTANCE.getType() == Device.Type.TV) {
            offset = 0;
        }

        SharedPreferences prefs = getPreferences(SUBS);
        String key = String.valueOf(videoId);
        if (prefs != null && prefs.contains(key)) {
            // Example on a phone (offset 1): stored 1 gives index 0, the first track; stored 3
            // gives index 2; stored -1 gives index -2, which picks customSubtitles; stored 0 gives
            // -1 and matches nothing. On TV, stored 0 is the first track and -2 the custom track.
            int index = prefs.getInt(key, offset - 1) - offset;
            // The entry is removed as soon as it is read, whether or not it matched, so this
            // lookup happens once per video and later calls fall through to the TEXT_TRACK file.
            prefs.edit().remove(key).apply();

            if (index >= 0 && index < tracks.size()) {
                return tracks.get(index).getId();
            } else if (index == -2 && customSubtitles != null) {
                return customSubtitles.getId();
            }
        }
        return null;
    }

    /**
     * Prefers a pending position from SUBS; when one resolves, it is saved as a track id in
     * TEXT_TRACK, so the next call reads the id directly. Returns null when neither file has an
     * entry.
     */
    public String getTextTrackId(long videoId, java.util.List<Subtitle> tracks, TextTrack customSubtitles) {
        String trackId = getTrackIdFromIndex(videoId, tracks, customSubtitles);
        if (trackId != null) {
            setTextTrackId(videoId, trackId);
            return trackId;
        }

        return getTextTrackId(videoId);
    }

    public String getTextTrackId(long videoId) {
        SharedPreferences prefs = getPreferences(TEXT_TRACK);
        if (prefs != null) {
            return prefs.getString(String.valueOf(videoId), null);
        }
        return null;
    }

    public void setTextTrackId(long videoId, String textTrackId) {
        SharedPreferences prefs = getPreferences(TEXT_TRACK);
        if (prefs != null) {
            prefs.edit().putString(String.valueOf(videoId), textTrackId).apply();
        }
    }

    /**
     * When hd_downloads has been stored it decides directly; otherwise sync_quality_index is read,
     * where 0 means HD and the default is 1, so an install with neither key gets false.
     */
    public boolean isHdDownloadsEnabled() {
        SharedPreferences prefs = getPreferences(DEFAULT);
        if (prefs == null) {
            return false;
        } else if (!prefs.contains("hd_downloads")) {
            return get("sync_quality_index", 1) == 0;
        } else {
            return prefs.getBoolean("hd_downloads", false);
        }
    }

    public void setUserEmail(String email) {
        put("email", email);
    }

    /**
     * The "@" default keeps toLowerCase off null; setUserEmail(null) removes the key, so this
     * returns "@" in that case too.
     */
    public String getUserEmail() {
        return get("email", "@").toLowerCase();
    }

    /**
     * Returns the stored address as saved, without lowercasing.
     */
    public String getUserEmail( String defaultEmail ) {
        return get("email", defaultEmail);
    }

    public void setSubscriptionName(String name) {
        put("subscription_name", name);
    }

    public String getSubscriptionName() {
        return get("subscription_name", "");
    }

    public void setSubscriptionEmail(String email) {
        put("subscription_email", email);
    }

    public String getSubscriptionEmail() {
        return get("subscription_email", "").toLowerCase();
    }

    /**
     * Overwrites name, email and the three thumbnail sizes. The user must carry a thumbnail
     * object, since getThumbnail() is dereferenced with no check.
     */
    public void setUserDetails(User user) {
        put("user_name", user.getName());
        setUserEmail(user.getEmail());

        put("thumb_small", user.getThumbnail().getSmall());
        put("thumb_medium", user.getThumbnail().getMedium());
        put("thumb_large", user.getThumbnail().getLarge());
    }

    /**
     * Same as the User overload but leaves the stored email unchanged.
     */
    public void setUserDetails(AuthenticationUser user) {
        put("user_name", user.getName());

        put("thumb_small", user.getThumbnail().getSmall());
        put("thumb_medium", user.getThumbnail().getMedium());
        put("thumb_large", user.getThumbnail().getLarge());
    }

    public String getUserName() {
        return get("user_name", "");
    }

    public String getValidUserName() {
        String userName = getUserName();
        // When no name is stored, the part of the email before the first @ is used: "name@host"
        // gives "name". The default "@" has nothing before the @, so the pattern does not match
        // and "@" itself is returned.
        return userName == null || userName.isEmpty() ? getUserEmail().replaceFirst("([^@]+)@.*", "$1") : userName;
    }

    public void setUserName(String name) {
        put("user_name", name);
    }

    /**
     * Only the medium thumbnail size is read back here.
     */
    public String getThumbnail() {
        return get("thumb_medium", null);
    }

    public void setPrivateOAuthToken(OAuthToken token) {
        setToken(DEFAULT, token);
    }

    public void setPublicOAuthToken(OAuthToken token) {
        setToken(PUBLIC_TOKEN, token);
    }

    /**
     * Writes the token as JSON (null removes the key) and drops the per-field token keys in the
     * same edit, so after a write the file holds only the JSON form. The player client is then
     * re-initialised with the priority token, which may come from the other file if the token just
     * written was null.
     */
    private void setToken(String file, OAuthToken token) {
        SharedPreferences prefs = getPreferences(file);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (token == null) {
                editor.putString(OAUTH_TOKEN_KEY, null);
            } else {
                editor.putString(OAUTH_TOKEN_KEY, token.toJsonFormat());
            }
            clearLegacyToken(editor);
            editor.apply();
        }

        // apply has already updated the in-memory values, so this read sees the token written
        // above.
        OAuthToken priorityToken = getPriorityOAuthToken();
        if (priorityToken != null) {
            // The refresh callback calls RestClient.refreshToken with the token captured here and
            // hands the player only the new access token.
            VHXClient.initWithAccessToken(
                    priorityToken.getAccessToken(),
                    getBaseUrl(),
                    () -> RestClient.refreshToken(context, priorityToken).getAccessToken(),
                    VimeoOttHeadersInterceptor.Companion.getXOttHeaderValue());
            VHXClient.getInstance().setUserAgent(VimeoOttHeadersInterceptor.Companion.getVimeoOttUserAgent());
            // The user id from CUSTOMER_ID is attached too; it is null until setUserId has stored
            // one.
            VHXClient.getInstance().setVhxUserId(getUserId());
        }
    }

    public OAuthToken getPrivateOAuthToken() {
        return getOAuthToken(DEFAULT);
    }

    public OAuthToken getPublicOAuthToken() {
        return getOAuthToken(PUBLIC_TOKEN);
    }

    /**
     * Private token first; the public token is used only when no private one exists.
     */
    public OAuthToken getPriorityOAuthToken() {
        OAuthToken token = getPrivateOAuthToken();
        if (token == null) {
            token = getPublicOAuthToken();
        }
        return token;
    }

    /**
     * When no JSON is stored, the per-field keys are tried, which also converts them.
     */
    private OAuthToken getOAuthToken(String file) {
        SharedPreferences prefs = getPreferences(file);
        if (prefs != null) {
            String token = prefs.getString(OAUTH_TOKEN_KEY, null);
            if (token != null) {
                Gson gson = new Gson();
                return gson.fromJson(token, OAuthToken.class);
            }
        }
        return getLegacyOAuthToken(file);
    }

    /**
     * Rebuilds a token from separate access_token, token_type, token_expires_in, refresh_token and
     * token_scope keys; only access_token is required, and the others default to "", 0, null and
     * "".
     */
    private OAuthToken getLegacyOAuthToken(String file) {
        String accessToken = get(file, "access_token", null);
        if (accessToken != null) {
            String tokenType = get(file, "token_type", "");
            int expiresIn = get(file, "token_expires_in", 0);
            String refreshToken = get(file, "refresh_token", null);
            String tokenScope = get(file, "token_scope", "");

            // setToken below rewrites this token as JSON and removes the separate fields, so the
            // next getOAuthToken call reads the JSON and does not come back here. That call also
            // re-initialises the player client.
            OAuthToken token = new OAuthToken(
                    accessToken,
                    tokenType,
                    expiresIn,
                    refreshToken,
                    tokenScope,
                    null
            );

            // Save token as new format.
            setToken(file, token);

            return token;
        }
        return null;
    }

    private void clearLegacyToken(SharedPreferences.Editor editor) {
        editor.remove("access_token");
        editor.remove("refresh_token");
        editor.remove("token_scope");
        editor.remove("token_type");
        editor.remove("token_expires_in");
    }

    /**
     * Depends only on the private token; a public token alone does not count as logged in.
     */
    public boolean isLoggedIn() {
        return getPrivateOAuthToken() != null;
    }

    /**
     * QA: spoils the stored access tokens, so the next calls get a 401 and go through the refresh.
     */
    public void invalidateTokens() {
        // Each set call stores the spoiled token, keeps refresh token, type, expiry and scope, and
        // re-initialises the player client.
        OAuthToken token = getPrivateOAuthToken();
        if (token != null) {
            setPrivateOAuthToken(new OAuthToken("invalid_access_token", token.getTokenType(), token.getExpiresIn(), token.getRefreshToken(), token.getScope(), null));
        }
        token = getPublicOAuthToken();
        if (token != null) {
            setPublicOAuthToken(new OAuthToken("invalid_access_token", token.getTokenType(), token.getExpiresIn(), token.getRefreshToken(), token.getScope(), null));
        }
    }

    /**
     * QA: makes the TVOD purchases expire now (PurchaseApiClient applies it on the QA server only).
     */
    public void forceTvodExpire() {
        VimeoOTTApiClient.PurchaseApiClient.INSTANCE.setForceExpiresAt(new Date());
    }

    /**
     * Network methods
     */

    public void setSyncOverWifiOnly(boolean syncOverWifiOnly) {
        put("sync_over_wifi_only", syncOverWifiOnly);
    }

    public boolean getSyncOverWifiOnly() {
        // Defaults to true, so syncing is limited to Wi-Fi until the user turns that off.
        return get("sync_over_wifi_only", true);
    }

    /**
     * Transition
     */

    public void updatePreferenceValues() {
        // Moves notification settings from DEFAULT into the NOTIFICATIONS file. Because of the
        // else-if, one call moves at most one of the two keys; a second call handles the other.
        SharedPreferences prefs = getPreferences(Preferences.DEFAULT);
        if (prefs == null) {
            return;
        } else if (prefs.contains("receive_notifications")) {
            // The fallback matches the one in getReceiveNotifications: on by default only below
            // Lollipop.
            setReceiveNotifications(prefs.getBoolean("receive_notifications", Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP));
            prefs.edit().remove("receive_notifications").apply();
        } else if (prefs.contains("closed_notification_timestamp")) {
            // setClosedNotificationTime stamps the current time, so the stored timestamp value is
            // replaced rather than copied.
            setClosedNotificationTime();
            prefs.edit().remove("closed_notification_timestamp").apply();
        }
    }

    public void setReceiveNotifications(boolean receiveNotifications) {
        SharedPreferences prefs = getPreferences(Preferences.NOTIFICATIONS);
        if (prefs != null) {
            prefs.edit().putBoolean("receive_notifications", receiveNotifications).apply();
        }
    }

    public boolean getReceiveNotifications() {
        return get(NOTIFICATIONS, "receive_notifications", Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP);
    }

    /**
     * Null ids and ids of length 0 or 1 remove the stored id instead of saving it. Saving also
     * calls AnalyticsClient.identify and passes the id to the player client.
     */
    public void setUserId(String userId) {
        SharedPreferences prefs = getPreferences(CUSTOMER_ID);
        if (prefs != null) {
            if (userId != null && userId.length() > 1) {
                prefs.edit().putString(USER_ID_KEY, userId).apply();

                AnalyticsClient client = AnalyticsClient.INSTANCE;
                client.identify();

                VHXClient.getInstance().setVhxUserId(userId);
            } else {
                prefs.edit().remove(USER_ID_KEY).apply();
            }
        }
    }

    public String getUserId() {
        SharedPreferences prefs = getPreferences(CUSTOMER_ID);
        if (prefs != null) {
            return prefs.getString(USER_ID_KEY, null);
        }
        return null;
    }

    /**
     * Same length rule as setUserId, without the analytics or player calls.
     */
    public void setPendingUserId(String userId) {
        SharedPreferences prefs = getPreferences(CUSTOMER_ID);
        if (prefs != null) {
            if (userId != null && userId.length() > 1) {
                prefs.edit().putString(PENDING_USER_ID_KEY, userId).apply();
            } else {
                prefs.edit().remove(PENDING_USER_ID_KEY).apply();
            }
        }
    }

    public String getPendingUserId() {
        SharedPreferences prefs = getPreferences(CUSTOMER_ID);
        if (prefs != null) {
            return prefs.getString(PENDING_USER_ID_KEY, null);
        }
        return null;
    }

    public String getUserIdOrNone() {
        String userId = getUserId();
        return userId == null ? "0" : userId;
    }

    /**
     * Reads and bumps a counter: the first call returns 0 and stores 1, the next returns 1 and
     * stores 2. Without a context it returns 0 and stores nothing.
     */
    public int getDownloadCount() {
        SharedPreferences prefs = getPreferences(DEFAULT);
        if (prefs != null) {
            int count = prefs.getInt("download_count", 0);
            prefs.edit().putInt("download_count", count + 1).apply();
            return count;
        } else {
            return 0;
        }
    }

    /**
     * True only when the user can browse or is signed in, notifications are off, the device runs
     * Lollipop or later, and the cell was not closed within the last 30 days.
     */
    public boolean shouldShowNotificationCell() {
        boolean showCell = isBrowsingEnabled() || isLoggedIn();
        if (showCell && !getReceiveNotifications() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (!userClosedNotificationRecently()) {
                return true;
            }
        }
        return false;
    }

    private boolean userClosedNotificationRecently() {
        // Times are whole seconds since the epoch. With no stored timestamp the default -1 makes
        // the difference larger than 30 days (2,592,000 seconds), so the method returns false.
        long period = TimeUnit.DAYS.toSeconds(30);
        long currentTime = System.currentTimeMillis() / 1000;
        long closedTime = getClosedNotificationTime();
        return currentTime - closedTime < period;
    }

    private Set<String> getVideoViewsList() {
        String viewsString = get(VIDEO_VIEWS_COUNT_KEY, "");
        // TextUtils.split returns an empty array for an empty string, so a cleared list yields an
        // empty set rather than one holding "".
        return new HashSet<>(Arrays.asList(TextUtils.split(viewsString, VIDEO_VIEWS_LIST_SEPARATOR)));
    }

    public void clearVideoViews() {
        put(VIDEO_VIEWS_COUNT_KEY, "");
    }

    public void increaseVideoViews(long videoId) {
        Set<String> views = getVideoViewsList();
        String id = Long.toString(videoId);
        // Duplicates are ignored and this method never grows the set past three ids; join order
        // follows the HashSet, and only the size is read back.
        if (!views.contains(id) && views.size() < MAX_VIDEO_VIEWS_UNTIL_REVIEW) {
            views.add(id);
            put(VIDEO_VIEWS_COUNT_KEY, TextUtils.join(VIDEO_VIEWS_LIST_SEPARATOR, views));
        }
    }

    private int getVideoViewsCount() {
        return getVideoViewsList().size();
    }

    public boolean showAppReview() {
        // Offered only to a logged-in user whose last saved review value is not this version's code and who has
        // watched at least MAX_VIDEO_VIEWS_UNTIL_REVIEW distinct videos.
        return isLoggedIn() && getLastAppReviewVersion() != BuildConfig.VERSION_CODE && getVideoViewsCount() >= MAX_VIDEO_VIEWS_UNTIL_REVIEW;
    }

    /**
     * Stores the current version code, which keeps showAppReview false until a build with a higher
     * code resets it in getLastAppReviewVersion.
     */
    public void saveAppReviewVersion() {
        put(REVIEWED_APP_VERSION_KEY, BuildConfig.VERSION_CODE);
    }

    /**
     * A stored value from 1 to below BuildConfig.VERSION_CODE is reset to 0 and clears the counted views, so the review can
     * be offered again. 0 and values of that code or more are returned as stored.
     */
    private int getLastAppReviewVersion() {
        int lastReviewed = get(REVIEWED_APP_VERSION_KEY, 0);
        // Example with version code 12: a stored 10 is reset to 0, the view list is cleared and 0
        // is returned, so three new distinct videos are needed; a stored 12 is returned and blocks
        // the review.
        if (lastReviewed > 0 && lastReviewed < BuildConfig.VERSION_CODE) {
            put(REVIEWED_APP_VERSION_KEY, 0);
            clearVideoViews();
            return 0;
        } else {
            return get(REVIEWED_APP_VERSION_KEY, 0);
        }
    }

    public void saveAppStoreVersion(String versionCode) {
        put(APP_STORE_VERSION_KEY, versionCode);
    }

    public String getAppStoreVersion() {
        return get(APP_STORE_VERSION_KEY, null);
    }

    /**
     * Off the QA server this is true; on it, the accept_canceled flag decides, defaulting to true.
     */
    public boolean acceptCanceled() {
        return !VHXApplication.Companion.isUsingQaServer() || get("accept_canceled", true);
    }

    /**
     * Stored in seconds to match the comparison in userClosedNotificationRecently.
     */
    public void setClosedNotificationTime() {
        SharedPreferences prefs = getPreferences(NOTIFICATIONS);
        if (prefs != null) {
            prefs.edit().putLong("closed_notification_timestamp", System.currentTimeMillis() / 1000).apply();
        }
    }

    private long getClosedNotificationTime() {
        return get(NOTIFICATIONS, "closed_notification_timestamp", -1L);
    }

    public void setContinuousPlayback(boolean continuousPlaybackEnabled) {
        put("continuous_playback", continuousPlaybackEnabled);
    }

    public boolean getContinuousPlayback() {
        // Falls back to the brand's SVOD continuous-playback default until a value is stored.
        return get("continuous_playback", Branded.INSTANCE.getSvodContinuousPlaybackEnabled());
    }

    /**
     * Saving a URL also re-initialises Sentry reporting with it through
     * AnalyticsClient.initSentry.
     */
    public void setBaseUrl(String baseUrl) {
        SharedPreferences prefs = getPreferences(QA_SERVER);
        if (prefs != null) {
            prefs.edit().putString("base_url", baseUrl).apply();
            AnalyticsClient analytics = AnalyticsClient.INSTANCE;
            analytics.initSentry(baseUrl);
        }
    }

    /**
     * Returns true once, then false, because the flag is set on the first call. The flag lives in
     * the QA_SERVER file, so clearPersistentSettings makes it true again while clearAll does not.
     */
    public boolean firstTimeLaunchingApp() {
        SharedPreferences prefs = getPreferences(QA_SERVER);
        if (prefs == null) {
            return false;
        }

        boolean sentInstalled = prefs.getBoolean("sent_installed", false);
        if (sentInstalled) {
            return false;
        }

        prefs.edit().putBoolean("sent_installed", true).apply();
        return true;
    }

    /**
     * The literal default URL is used until setBaseUrl stores another one.
     */
    public String getBaseUrl() {
        return get(QA_SERVER, "base_url", "https://api.vhx.tv");
    }

    /**
     * Tracks which was the last season the user selected for the specified show
     *
     * @param showId show id
     * @return season index
     */
    public int getSelectedSeason(long showId) {
        // Keys are show ids as strings; shows with no entry start at season index 0.
        SharedPreferences preferences = getPreferences(Preferences.SEASONS);
        if (preferences != null) {
            return preferences.getInt(String.valueOf(showId), 0);
        }
        return 0;
    }

    /**
     * Keeps track of the season selected for this show
     *
     * @param showId show id
     * @param index season index
     */
    public void setSelectedSeason(long showId, int index) {
        SharedPreferences preferences = getPreferences(Preferences.SEASONS);
        if (preferences != null) {
            preferences.edit().putInt(String.valueOf(showId), index).apply();
        }
    }

    public void setAdsEnabled(boolean enabled) {
        put("ads_enabled", enabled);
    }

    public boolean getAdsEnabled() {
        // A stored true still yields false unless the brand is AVOD.
        return get("ads_enabled", false) && Branded.INSTANCE.isAvod();
    }

    public boolean getAutoplay() {
        // The stored AUTOPLAY value counts only once setAutoplay has run; before that the brand
        // default is returned.
        if (get(USER_CHOICE_AUTOPLAY, false)) {
            return get(AUTOPLAY, false);
        }
        return Branded.INSTANCE.getDefaultAutoPlayVideos();
    }

    /**
     * Both keys are written, so any call, even with false, overrides the brand default from then
     * on.
     */
    public void setAutoplay(boolean autoplay) {
        put(AUTOPLAY, autoplay);
        put(USER_CHOICE_AUTOPLAY, true);
    }

    /**
     * Same scheme as autoplay: the brand default applies until setBackgroundAudio has been called
     * once.
     */
    public boolean getBackgroundAudio() {
        if (get(USER_CHOICE_BACKGROUND_AUDIO, false)) {
            return get(BACKGROUND_AUDIO, false);
        }
        return Branded.INSTANCE.getDefaultBackgroundAudio();
    }

    public void setBackgroundAudio(boolean backgroundAudio) {
        put(BACKGROUND_AUDIO, backgroundAudio);
        put(USER_CHOICE_BACKGROUND_AUDIO, true);
    }

    public boolean getLoopVideos() {
        return get("loop_videos", false);
    }

    public void setLoopVideos(boolean loopVideos) {
        put("loop_videos", loopVideos);
    }

    public boolean getHideContinueWatching() {
        // When hide_continue_watching has never been set, the inverse of show_continue_watching is
        // used; with neither key the result is false.
        return get("hide_continue_watching", !get("show_continue_watching", true));
    }

    public void setHideContinueWatching(boolean hide) {
        put("hide_continue_watching", hide);
    }

    /**
     * A null step removes the key, so getSubscriptionStep returns null again.
     */
    public void setSubscriptionStep(String step) {
        if (step != null) {
            put(SUBSCRIPTION_STEP_KEY, step);
        } else {
            remove(SUBSCRIPTION_STEP_KEY);
        }
    }

    public String getSubscriptionStep() {
        try {
            // Any exception while reading, such as a non-String value under the key, is turned
            // into null.
            return get(SUBSCRIPTION_STEP_KEY, null);
        } catch (Exception e) {
            return null;
        }
    }

    public void setCustomer(Customer customerInfo) {
        if (customerInfo != null) {
            // The date pattern must match the one in getCustomer, or stored dates cannot be parsed
            // back.
            put(CUSTOMER_INFO_KEY, new GsonBuilder().setDateFormat("MMM' 'dd', 'yyyy' 'HH':'mm':'ss").create().toJson(customerInfo));
        } else {
            remove(CUSTOMER_INFO_KEY);
        }
    }

    public Customer getCustomer() {
        // Returns null when nothing is stored; parsing uses the same date pattern as setCustomer.
        String jsonCustomer = get(CUSTOMER_INFO_KEY, null);
        if (jsonCustomer != null) {
            Gson gson = new GsonBuilder()
                    .setDateFormat("MMM' 'dd', 'yyyy' 'HH':'mm':'ss")
                    .create();
            return gson.fromJson(jsonCustomer, Customer.class);
        }
        return null;
    }

    public void setPreviousEmail(String previousEmail) {
        put("previous_email", previousEmail);
    }

    public String getPreviousEmail() {
        return get("previous_email", "");
    }

    /**
     * Stores NO_THEME (-1) rather than removing the key; getChosenTheme returns the same value
     * either way.
     */
    public void clearTheme() {
        setChosenTheme(NO_THEME);
    }

    public void setChosenTheme(int themeId) {
        put(CHOSEN_THEME_KEY, themeId);
    }

    public int getChosenTheme() {
        return get(CHOSEN_THEME_KEY, NO_THEME);
    }

    public boolean getUseLightTheme() {
        // Kept in PERSISTENT_SETTINGS, so the choice survives clearAll; the brand default applies
        // until a value is stored.
        return get(PERSISTENT_SETTINGS, USE_LIGHT_THEME, Branded.INSTANCE.isLightThemeDefault());
    }

    public void setUseLightTheme(boolean useLightTheme) {
        put(PERSISTENT_SETTINGS, USE_LIGHT_THEME, useLightTheme);
    }

    public static final String STREAM_QUALITY = "stream_quality";
    public Video.StreamQuality getStreamQuality() {
        // Missing values default to HIGH; the stored text is parsed back with
        // StreamQuality.Companion.from, so it must keep the toString form written by
        // setStreamQuality.
        String quality = get(STREAM_QUALITY, Video.StreamQuality.HIGH.toString());
        return Video.StreamQuality.Companion.from(quality);
    }

    public void setStreamQuality(Video.StreamQuality quality) {
        put(STREAM_QUALITY, quality.toString());
    }

    public static final String DOWNLOAD_QUALITY = "download_quality";
    public Video.DownloadQuality getDownloadQuality() {
        // An explicit choice wins; otherwise the HD flag picks HIGH or LOW, including its
        // sync_quality_index fallback.
        String quality = get(DOWNLOAD_QUALITY, null);
        if (quality != null) {
            return Video.DownloadQuality.Companion.from(quality);
        }

        return isHdDownloadsEnabled() ? Video.DownloadQuality.HIGH : Video.DownloadQuality.LOW;
    }

    public void setDownloadQuality(Video.DownloadQuality quality) {
        put(DOWNLOAD_QUALITY, quality.toString());
    }

    public void setShowBadgeForTab(String title, boolean val) {
        // One boolean per tab title, in a file that clearAll empties.
        SharedPreferences preferences = getPreferences(NAVBAR_NOTIFICATION);
        if (preferences != null) {
            preferences.edit().putBoolean(title, val).apply();
        }
    }

    public boolean getShowBadgeForTab(String title) {
        return get(NAVBAR_NOTIFICATION, title, false);
    }

    /**
     * The force and get pairs below share a pattern: the getter returns the caller's default until
     * a force call stores a value in PERSISTENT_SETTINGS.
     */
    public void forceHasPassword(boolean val) {
        put(PERSISTENT_SETTINGS, HAS_PASSWORD, val);
    }

    public boolean getHasPassword(boolean defaultVal) {
        return get(PERSISTENT_SETTINGS, HAS_PASSWORD, defaultVal);
    }

    public void forceIsAvod(boolean val) {
        put(PERSISTENT_SETTINGS, IS_AVOD, val);
    }

    public boolean getIsAvod(boolean defaultVal) {
        return get(PERSISTENT_SETTINGS, IS_AVOD, defaultVal);
    }

    public void forceIsSignInOnly(boolean val) {
        put(PERSISTENT_SETTINGS, SIGN_IN_ONLY, val);
    }

    public boolean getIsSignInOnly(boolean defaultVal) {
        return get(PERSISTENT_SETTINGS, SIGN_IN_ONLY, defaultVal);
    }

    public void forceEnableAnalytics(boolean val) {
        put(PERSISTENT_SETTINGS, ENABLE_ANALYTICS, val);
    }

    public boolean getEnableAnalytics(boolean defaultVal) {
        return get(PERSISTENT_SETTINGS, ENABLE_ANALYTICS, defaultVal);
    }

    public void setIsPipModeAllowed(boolean val) {
        put(PERSISTENT_SETTINGS, ALLOW_PIP_MODE, val);
    }

    public boolean getIsPipModeAllowed() {
        // A recorded picture-in-picture error turns the feature off whatever the stored or brand
        // setting says.
        return !getDetectedPipError() && get(PERSISTENT_SETTINGS, ALLOW_PIP_MODE, Branded.INSTANCE.getPipEnabledByDefault());
    }

    public void setDetectedPipError(boolean val) {
        put(PERSISTENT_SETTINGS, DETECTED_PIP_ERROR, val);
    }

    public boolean getDetectedPipError() {
        return get(PERSISTENT_SETTINGS, DETECTED_PIP_ERROR, false);
    }

    public void setShowPurchasesTip(boolean val) {
        put(PURCHASES_TIP, val);
    }

    public boolean getShowPurchasesTip() {
        // Shown only while the flag is still true (its default), the user is signed in and no
        // Customer is stored.
        return get(PURCHASES_TIP, true) && isLoggedIn() && getCustomer() == null;
    }

    public boolean getShowSwitchThemeTip() {
        return false;
    }

    public void setShowSwitchThemeTip(boolean val) {
        put(PERSISTENT_SETTINGS, SWITCH_THEME_TIP, val);
    }

    public String getDatabaseName() {
        // Null until setDatabaseName stores a name.
        return get(PERSISTENT_SETTINGS, DATABASE_NAME, null);
    }

    public void setDatabaseName(String name) {
        put(PERSISTENT_SETTINGS, DATABASE_NAME, name);
    }

    public boolean getContactFormOptOut(boolean defaultVal) {
        return get(PERSISTENT_SETTINGS, CONTACT_FORM_OPT_OUT, defaultVal);
    }

    public void forceContactFormOptOut(boolean val) {
        put(PERSISTENT_SETTINGS, CONTACT_FORM_OPT_OUT, val);
    }

    public boolean getSignUpEvenWithSubscription() {
        return get(PERSISTENT_SETTINGS, SIGN_UP_EVEN_WITH_SUBSCRIPTION, false);
    }

    public void setSignUpEvenWithSubscription(boolean val) {
        put(PERSISTENT_SETTINGS, SIGN_UP_EVEN_WITH_SUBSCRIPTION, val);
    }

    public void setPendingSubscriptionPurchaseData(PurchaseData data) {
        String dataString = data != null ? Obfuscator.INSTANCE.strEncrypt(data.toJsonFormat()) : null;
        put(PERSISTENT_SETTINGS, SUBSCRIPTION_PURCHASE_DATA, dataString);
    }

    public PurchaseData getPendingSubscriptionPurchaseData() {
        String dataString = get(PERSISTENT_SETTINGS, SUBSCRIPTION_PURCHASE_DATA, null);
        // Missing or empty values give null before any decrypting or parsing is attempted.
        if (dataString == null || dataString.isEmpty())
            return null;
        // strDecrypt has to reverse the strEncrypt call used by the setter for the JSON to parse.
        String jsonStr = Obfuscator.INSTANCE.strDecrypt(dataString);
        Gson gson = new Gson();
        return gson.fromJson(jsonStr, PurchaseData.class);
    }

    public void setPendingSubscriptionUser(SubscriptionUser user) {
        // Same storage scheme as the pending purchase data, under its own key.
        String dataString = user != null ? Obfuscator.INSTANCE.strEncrypt(user.toJsonFormat()) : null;
        put(PERSISTENT_SETTINGS, SUBSCRIPTION_PURCHASE_USER, dataString);
    }

    public SubscriptionUser getPendingSubscriptionUser() {
        String dataString = get(PERSISTENT_SETTINGS, SUBSCRIPTION_PURCHASE_USER, null);
        if (dataString == null || dataString.isEmpty())
            return null;
        String jsonStr = Obfuscator.INSTANCE.strDecrypt(dataString);
        Gson gson = new Gson();
        return gson.fromJson(jsonStr, SubscriptionUser.class);
    }

    public void setFailSubscription(String reason) {
        // Null is stored as "", which the getter returns as it is.
        put(PERSISTENT_SETTINGS, SUBSCRIPTION_FAILURE_REASON, reason == null ? "" : reason);
    }

    public String getFailSubscription() {
        // Off the QA server this returns null whatever is stored; on it, a reason that was never
        // set reads as "".
        return VHXApplication.Companion.isUsingQaServer() ? get(PERSISTENT_SETTINGS, SUBSCRIPTION_FAILURE_REASON, "") : null;
    }

    public void forceHideWelcomeGate(boolean val) {
        put(PERSISTENT_SETTINGS, HIDE_SUBSCRIPTION_WELCOME_GATE, val);
    }

    public boolean getHideWelcomeGate(boolean defaultVal) {
        return get(PERSISTENT_SETTINGS, HIDE_SUBSCRIPTION_WELCOME_GATE, defaultVal);
    }

    public void setMarketingOptInDefault(boolean val) {
        put(PERSISTENT_SETTINGS, MARKETING_OPT_IN_DEFAULT, val);
    }

    public boolean getMarketingOptInDefault() {
        // Defaults to true when never set.
        return get(PERSISTENT_SETTINGS, MARKETING_OPT_IN_DEFAULT, true);
    }
}

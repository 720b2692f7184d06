/*
 * Singleton that holds the Google OAuth credential for the YouTube Data API and the stream
 * settings kept in default preferences: account name, rtmp url and key, a prebuilt tube link, the
 * watch url and the chat id. getInstance builds the credential with the profile and YouTube scopes
 * and restores the saved account. fetchComments and startStatusCheck store a listener on the
 * session and then start a worker thread that reads its fields. getPublishUrl builds the publish
 * url from the rtmp url and key when both are set, otherwise it uses the stored tube link.
 */
package com.nornezo.billing;

import android.app.Activity;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.youtube.YouTube;
import com.nornezo.App;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class YouTubeSession {
    private static final String[] scopes = { "profile", "https://www.googleapis.com/auth/youtube" };
    GoogleAccountCredential credential;
    final HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = new GsonFactory();

    int retryCount;

    AuthResultListener resultListener;
    /**
     * Set by fetchComments and cleared by CommentsFetcher after its single callback.
     */
    CommentsCallback commentsListener;

    int commentsStatus;
    /**
     * Replaced by CommentsFetcher on a worker thread; getChatMessages hands out this same list.
     */
    ArrayList<ChatMessage> chatMessages = new ArrayList<>();
    private static YouTubeSession instance;

    /**
     * The first call needs App.instance and restores the account saved by setAccountName.
     */
    public static YouTubeSession getInstance() {
        if (instance == null) {
            YouTubeSession res = new YouTubeSession();
            instance = res;
            res.credential = GoogleAccountCredential.usingOAuth2(App.instance, Arrays.asList(scopes));
            res.credential.setBackOff(new ExponentialBackOff());
            String accountName = App.getStringPref("prefs_account_name");
            res.credential.setSelectedAccountName(accountName);
        }
        return instance;
    }

    /** The YouTube API's root URL: the "youtube.root_url" setting, else the library's own. */
    static String rootUrl() {
        return System.getProperty("youtube.root_url", YouTube.DEFAULT_ROOT_URL);
    }

    // Stores the full rtmp publish link when both the url and the key are known.
    static void saveTubeLink(YouTubeSession session, String rtmpUrl, String rtmpKey) {
        String url = rtmpUrl;
        if (url == null) {
            url = "";
        }
        if (rtmpKey == null) {
            rtmpKey = "";
        }
        // Nothing is saved when either part is empty, so any earlier link stays.
        if (!url.isEmpty() && !rtmpKey.isEmpty()) {
            String link = url;
            if (!link.endsWith("/")) {
                link += "/";
            }
            link += rtmpKey;
            if (link.indexOf("rtmp://") != 0) {
                link = "rtmp://" + link;
            }
            App.saveString("prefs_tube_link", link);
        }
    }

    /**
     * Both values are stored as given; normalization happens only when buildRtmpUrl reads them.
     */
    public static void setRtmpUrlAndKey(String rtmpUrl, String rtmpKey) {
        App.saveString("rtmp_url", rtmpUrl);
        App.saveString("rtmp_key", rtmpKey);
    }

    /**
     * Afterwards hasRtmpConfig is false, so getPublishUrl falls back to prefs_tube_link.
     */
    public static void clearRtmp() {
        App.saveString("rtmp_url", "");
        App.saveString("rtmp_key", "");
    }

    public static String getRtmpUrl() {
        return App.getStringPref("rtmp_url");
    }

    public static String getRtmpKey() {
        return App.getStringPref("rtmp_key");
    }

    public static void clearWatchInfo() {
        App.saveString("prefs_watch_url", "");
        App.saveString("prefs_chat_id", "");
    }

    public static String getChatId() {
        return App.getStringPref("prefs_chat_id");
    }

    public static String getWatchUrl() {
        return App.getStringPref("prefs_watch_url");
    }

    /**
     * Resets prefs_fetch_mils to 0 and opens the account picker; the choice arrives in the
     * activity's onActivityResult under request code 54322.
     */
    public final void chooseAccount(Activity act) {
        App.saveLong("prefs_fetch_mils", 0);
        act.startActivityForResult(credential.newChooseAccountIntent(), 54322);
    }

    private String buildRtmpUrl() {
        String putUrl = App.getStringPref("rtmp_url");
        if (!putUrl.endsWith("/")) {
            putUrl += "/";
        }
        putUrl += App.getStringPref("rtmp_key");

        if (putUrl.indexOf("rtmp://") != 0) {
            putUrl = "rtmp://" + putUrl;
        }
        return putUrl;
    }

    public final void fetchComments(CommentsCallback l) {
        commentsListener = l;
        CommentsFetcher commentsFetcher = new CommentsFetcher(this);
        commentsFetcher.start();
    }

    /**
     * Clears the watch url and chat id and stamps prefs_fetch_mils with the current time before
     * StatusChecker starts with this session.
     */
    public final void startStatusCheck(AuthResultListener l) {
        resultListener = l;
        clearWatchInfo();
        App.saveLong("prefs_fetch_mils", System.currentTimeMillis());
        StatusChecker statusChecker = new StatusChecker(this);
        statusChecker.start();
    }

    /**
     * Persisted so that getInstance restores it, and applied to the live credential at once.
     */
    public final void setAccountName(String accountName) {
        App.saveString("prefs_account_name", accountName);
        credential.setSelectedAccountName(accountName);
    }

    public final boolean hasAccount() {
        String accountName = getAccountName();
        boolean res = !accountName.isEmpty();
        return res;
    }

    /**
     * True only when both the url and the key are non-empty.
     */
    public final boolean hasRtmpConfig() {
        String rtmpUrl = App.getStringPref("rtmp_url");
        boolean res = !rtmpUrl.isEmpty();
        if (res) {
            String rtmpKey = App.getStringPref("rtmp_key");
            res = !rtmpKey.isEmpty();
        }
        return res;
    }

    public final String getChannelDomain() {
        String res = "";
        String url = buildRtmpUrl();
        String host = "";
        try {
            URI rtmpUri = new URI(url);
            host = rtmpUri.getHost();
        } catch (URISyntaxException e) {

        }
        if (host == null) {
            res = "";
        } else {
            String dmnNames[] = host.split("\\.");
            if (dmnNames.length < 2) {
                res = "";
            } else {
                String dmnName = "";
                dmnName += dmnNames[dmnNames.length - 2];
                dmnName += ".";
                dmnName += dmnNames[dmnNames.length - 1];
                res = dmnName;
            }
        }
        return res;
    }

    public final String getPublishUrl() {
        String res = "";
        if (this.hasRtmpConfig()) {
            res = buildRtmpUrl();
        } else {
            res = App.getStringPref("prefs_tube_link");
        }
        return res;
    }

    /**
     * A credential with no selected account yields "", which hasAccount treats as none.
     */
    public final String getAccountName() {
        String accountName = credential.getSelectedAccountName();
        if (accountName == null) {
            accountName = "";
        }
        return accountName;
    }

    public final List<ChatMessage> getChatMessages() {
        return chatMessages;
    }
}

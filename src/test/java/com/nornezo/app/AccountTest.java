/*
 * Robolectric tests of the YouTube account flow: sign-in and sign-out, fetching stream details and
 * their one-minute cache, the authorization prompt, a channel without live streaming, sharing the
 * watch link, live chat and the notification's chat button. Each test boots a fresh TestHost with
 * one device account, starts a local YouTubeApiServer and puts its root URL in the
 * youtube.root_url system property. Helpers drive the account chooser and the "Get ready" button,
 * then read back the title and the latest alert dialog.
 */
package com.nornezo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.*;
import android.app.*;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveChatMessage;
import com.google.api.services.youtube.model.LiveChatMessageSnippet;
import com.google.api.services.youtube.model.LiveChatTextMessageDetails;
import com.nornezo.*;
import com.nornezo.billing.YouTubeSession;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.*;

import nornezo.live.screen.stream.foryoutube.R;
import stubs.YouTubeApiServer;

/**
 * The YouTube account's jobs, against the YouTube API stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Token type that signIn stores tokens under; signIn(null) stores none, which the
     * authorization test relies on to get the GRANT intent.
     */
    private static final String SCOPE = "oauth2: profile https://www.googleapis.com/auth/youtube";
    /**
     * Maps each access token to the stream key the server gives its channel; tok2 maps to
     * NOT_ENABLED for a channel without live streaming. The server is restarted whenever a test
     * changes it.
     */
    private final Map<String, String> channels = new HashMap<>();
    private YouTubeApiServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Account account;

    @Before
    public void start() throws Exception {
        channels.put("tok1", "key1");
        channels.put("tok2", YouTubeApiServer.NOT_ENABLED);
        server = YouTubeApiServer.start(0, channels);
        System.setProperty("youtube.root_url", server.rootUrl());
        TestHost.boot();
        account = TestHost.addAccount("me@example.com");
        controller = TestHost.launch();
        activity = controller.get();
    }

    @After
    public void stop() {
        server.stop();
        // Clearing the property keeps one test's server address from reaching the next test in the
        // same JVM.
        System.clearProperty("youtube.root_url");
    }

    /**
     * Signs in as a user would: click the button, take the chooser started for a result, then
     * return the account name from it between pause and resume, as a real return from another
     * activity happens.
     */
    private void signIn(String token) {
        if (token != null) AccountManager.get(activity).setAuthToken(account, SCOPE, token);
        activity.findViewById(R.id.main_signin_button).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The chooser also sits in the general started-activity queue; popping it keeps getReady
        // from taking it for the next screen.
        shadowOf(activity).getNextStartedActivity();
        controller.pause();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name));
        controller.resume();
    }

    private String title() {
        return ((TextView) activity.findViewById(R.id.main_title)).getText().toString();
    }

    private static String lastMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** "Get ready", then what the app starts once the fetch is done. */
    private Intent getReady() throws InterruptedException {
        // Reset first so a dialog left from an earlier step cannot end the wait at once.
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.main_get_ready_button).performClick();
        // ProgressDialog extends AlertDialog, so it is excluded; only a started activity or a
        // finished alert dialog ends the wait.
        TestHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null
                || ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // Null when the fetch ended in an error dialog instead of a new screen.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void signInAndOut() {
        signIn(null);
        assertEquals("Signed in", title());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_signout_button).getVisibility());
        activity.findViewById(R.id.main_signout_button).performClick();
        assertEquals("Not signed in", title());

        // With no active network, the sign-in button shows the offline dialog and starts no
        // chooser.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.main_signin_button).performClick();
        assertEquals("You are offline!", lastMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void getReadyFetchesStreamInfoAndCachesItForAMinute() throws Exception {
        signIn("tok1");
        assertEquals(GoliveActivity.class.getName(), getReady().getComponent().getClassName());
        // The publish URL, watch id and chat id are all built from the channel's key, here key1.
        assertEquals("rtmp://127.0.0.1:1935/live/key1", YouTubeSession.getInstance().getPublishUrl());
        assertEquals("https://www.youtube.com/watch?v=bc-key1", YouTubeSession.getWatchUrl());
        assertEquals("chat-key1", YouTubeSession.getChatId());

        // With tok1 now mapped to key2, a second Get ready within a minute still gives key1,
        // showing the cached result was used.
        server.stop();
        channels.put("tok1", "key2");
        server = YouTubeApiServer.start(0, channels);
        System.setProperty("youtube.root_url", server.rootUrl());
        assertEquals(GoliveActivity.class.getName(), getReady().getComponent().getClassName());
        assertEquals("rtmp://127.0.0.1:1935/live/key1", YouTubeSession.getInstance().getPublishUrl());

        // Backdating the saved fetch time to 61 seconds ago puts it past the one-minute window, so
        // the next Get ready fetches key2.
        App.saveLong("prefs_fetch_mils", System.currentTimeMillis() - 61000);
        assertEquals(GoliveActivity.class.getName(), getReady().getComponent().getClassName());
        assertEquals("rtmp://127.0.0.1:1935/live/key2", YouTubeSession.getInstance().getPublishUrl());
    }

    @Test
    public void authorizationIsAskedForAndItsAnswerHandled() throws Exception {
        signIn(null);
        // With no stored token the fetch starts the GRANT authorization intent instead of a
        // screen.
        Intent grant = getReady();
        assertEquals("com.google.android.gms.auth.GRANT", grant.getAction());

        shadowOf(activity).receiveResult(grant, Activity.RESULT_CANCELED, null);
        // A cancelled grant shows a denial dialog naming the account.
        assertEquals("Authorization was denied for account me@example.com", lastMessage());

        // Once a token is stored, an OK answer retries the fetch, which then opens GoliveActivity.
        AccountManager.get(activity).setAuthToken(account, SCOPE, "tok1");
        ShadowAlertDialog.reset();
        shadowOf(activity).receiveResult(grant, Activity.RESULT_OK, null);
        TestHost.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(GoliveActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void channelWithoutLiveStreamingOpensAccountScreenAndNoticeOnNextStart() throws Exception {
        signIn("tok2");
        // tok2's channel has live streaming off, so Get ready opens AccountActivity instead of
        // GoliveActivity.
        assertEquals(AccountActivity.class.getName(), getReady().getComponent().getClassName());

        // The verification notice shows on the next launch and not again on the one after.
        TestHost.launch();
        assertTrue(lastMessage().startsWith("YouTube requires your account to be verified"));
        ShadowAlertDialog.reset();
        TestHost.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With the server down and the saved fetch time at 0, the cache is stale and the fetch
        // fails: no activity starts and the error dialog shows.
        server.stop();
        App.saveLong("prefs_fetch_mils", 0);
        assertNull(getReady());
        assertEquals("Error fetching stream url", lastMessage());
    }

    @Test
    public void shareLinkSharesTheWatchUrlOnlyForAYouTubeChannel() throws Exception {
        signIn("tok1");
        getReady();
        GoliveActivity golive = Robolectric.buildActivity(GoliveActivity.class).setup().get();
        View share = golive.findViewById(R.id.watch_share_url);
        // For a YouTube stream the share button is visible and puts the watch URL inside a chooser
        // intent.
        assertEquals(View.VISIBLE, share.getVisibility());
        share.performClick();
        Intent chooser = shadowOf(golive).getNextStartedActivity();
        assertEquals("https://www.youtube.com/watch?v=bc-key1",
                chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        // After a custom RTMP URL and key are set, a fresh GoliveActivity hides the share button.
        YouTubeSession.setRtmpUrlAndKey("rtmp://live.example.com/app", "key");
        golive = Robolectric.buildActivity(GoliveActivity.class).setup().get();
        assertEquals(View.GONE, golive.findViewById(R.id.watch_share_url).getVisibility());
    }

    @Test
    public void chatListsMessagesFetchedAtMostEveryFiveSeconds() throws Exception {
        signIn("tok1");
        getReady();
        // Chat is tested with the capture in the recording state, as during a live stream.
        TestHost.captureState("IS_RECORDING");
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
        // Waits for the first fetch to set an adapter; no message exists yet, so the empty-list
        // text is visible.
        TestHost.await(() -> chat.get().chatList.getAdapter() != null);
        assertEquals(View.VISIBLE, chat.get().noMessageText.getVisibility());

        // Posts a message with the public client directly to the server, bearing tok1 so it lands
        // in chat-key1.
        YouTube youtube = new YouTube.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(),
                request -> request.getHeaders().setAuthorization("Bearer tok1"))
                .setRootUrl(server.rootUrl()).setApplicationName("test").build();
        youtube.liveChatMessages().insert("snippet", new LiveChatMessage().setSnippet(new LiveChatMessageSnippet()
                .setLiveChatId("chat-key1").setType("textMessageEvent")
                .setTextMessageDetails(new LiveChatTextMessageDetails().setMessageText("Hello")))).execute();
        // This resume comes within five seconds of the first fetch, so nothing is fetched and the
        // list stays empty even after 300 ms.
        chat.pause().resume();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, chat.get().chatList.getAdapter().getCount());

        // Moving lastFetchTime back 5000 ms lets the next resume fetch, and the message then shows
        // with author, text and a time.
        TestHost.set("com.nornezo.app.ChatActivity", "lastFetchTime", System.currentTimeMillis() - 5000);
        chat.pause().resume();
        ListView list = chat.get().chatList;
        TestHost.await(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, new FrameLayout(activity));
        assertEquals("Channel tok1", ((TextView) row.findViewById(R.id.chat_row_author)).getText().toString());
        assertEquals("Hello", ((TextView) row.findViewById(R.id.chat_row_text)).getText().toString());
        assertFalse(((TextView) row.findViewById(R.id.chat_row_time)).getText().toString().isEmpty());
        assertEquals(View.GONE, chat.get().noMessageText.getVisibility());
    }

    @Test
    public void notificationHidesChatForACustomChannel() {
        // The notification shows its chat button for a YouTube stream and hides it once a custom
        // RTMP URL and key are set.
        AppService service = Robolectric.buildService(AppService.class).create().get();
        assertEquals(View.VISIBLE, chatButton(service.buildNotification("a", "b")));
        YouTubeSession.setRtmpUrlAndKey("rtmp://live.example.com/app", "key");
        assertEquals(View.GONE, chatButton(service.buildNotification("a", "b")));
    }

    /**
     * Inflates the notification's RemoteViews into a throwaway parent to read the chat button's
     * visibility.
     */
    private int chatButton(Notification notification) {
        return notification.contentView.apply(activity, new FrameLayout(activity))
                .findViewById(R.id.notice_chat).getVisibility();
    }
}

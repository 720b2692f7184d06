/*
 * Background thread that asks the YouTube Data API about the signed-in account and stores what
 * streaming needs later. run builds a client from the session's transport, JSON factory and
 * credential, lists the account's streams, then its persistent broadcasts, saving the first of
 * each. Success marks the account verified; each failure kind maps to its own result code.
 */
package com.nornezo.billing;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveStream;
import com.nornezo.App;

import java.util.List;

/**
 * Fetches the channel's ingest address and stream name and its persistent broadcast, then reports
 * 0 (done), 1 (authorization needed, with its intent), 2 (live streaming not enabled) or 3 (other
 * failure) to the session's result listener.
 */
final class StatusChecker extends Thread {
    private YouTubeSession session;

    StatusChecker(YouTubeSession session) {
        this.session = session;
    }

    @Override
    public final void run() {
        // Read once at the start, so every outcome below reports to the same listener.
        AuthResultListener listener = session.resultListener;
        try {
            YouTube youtube = new YouTube.Builder(session.httpTransport, session.jsonFactory, session.credential)
                    .setRootUrl(YouTubeSession.rootUrl())
                    .setApplicationName("LiViStCh").build();
            // Only the cdn part is requested; with no stream at all, saveTubeLink is not called
            // and nothing is saved here.
            List<LiveStream> streams = youtube.liveStreams().list("cdn").setMine(true).execute().getItems();
            if (streams != null && !streams.isEmpty()) {
                LiveStream stream = streams.get(0);
                YouTubeSession.saveTubeLink(session, stream.getCdn().getIngestionInfo().getIngestionAddress(),
                        stream.getCdn().getIngestionInfo().getStreamName());
            }
            // The first persistent broadcast supplies the watch URL, built from its id, and the
            // live chat id, both stored as app strings.
            List<LiveBroadcast> broadcasts = youtube.liveBroadcasts().list("id,snippet")
                    .setBroadcastType("persistent").setMine(true).execute().getItems();
            if (broadcasts != null && !broadcasts.isEmpty()) {
                LiveBroadcast broadcast = broadcasts.get(0);
                App.saveString("prefs_watch_url", "https://www.youtube.com/watch?v=" + broadcast.getId());
                App.saveString("prefs_chat_id", broadcast.getSnippet().getLiveChatId());
            }
            // Reached only when both list calls succeeded; any exception above skips the flag and
            // the code 0.
            App.accountVerified = true;
            listener.onResult(0, null);
        } catch (UserRecoverableAuthIOException e) {
            listener.onResult(1, e.getIntent());
        } catch (GoogleJsonResponseException e) {
            // Code 2 needs a 403 whose first error reason is liveStreamingNotEnabled; each null or
            // empty step short-circuits to false, so any other JSON error reports 3.
            boolean notEnabled = e.getStatusCode() == 403 && e.getDetails() != null
                    && e.getDetails().getErrors() != null && !e.getDetails().getErrors().isEmpty()
                    && "liveStreamingNotEnabled".equals(e.getDetails().getErrors().get(0).getReason());
            if (notEnabled) App.verificationRequired = true;
            listener.onResult(notEnabled ? 2 : 3, null);
        } catch (Exception e) {
            // Covers network failures and also a stream without ingestion info, whose null access
            // throws here.
            listener.onResult(3, null);
        }
    }
}

/*
 * Pushes Screener's current stats to the AppService notification as two lines, only while
 * AppService.notifying is set.
 */
package com.nornezo.app;

import com.nornezo.coders.Releasable;
import com.nornezo.coders.Screener;
import com.nornezo.coders.StreamStats;

import bolts.Helpers;

public final class StatsUpdater implements Releasable {
    @Override
    public final void release() {
        if (AppService.notifying) {
            StreamStats stats = Screener.getInstance().getStats();
            // Line one is width x height and bitrate, for example 1280x720 plus the formatted
            // bitrate, with fps added only when above zero.
            String clientStats = stats.resolution.width + "x" + stats.resolution.height +
                    " " + Helpers.formatBitrate(stats.bitrate);
            if (stats.fps > 0) {
                clientStats += ("  " + Helpers.formatFps(stats.fps));
            }
            // Line two starts as sent/captured frames, for example 95/100, then gains the duration
            // and the buffer used/size only when each is positive.
            String frameStats = stats.sentFrames + "/" + stats.capturedFrames;
            if (stats.duration > 0) {
                frameStats += ("  " + Helpers.formatDuration(stats.duration));
            }
            if (stats.bufferSize > 0) {
                frameStats += ("  " + stats.bufferUsed + "/" + stats.bufferSize);
            }
            this.service.updateNotification(clientStats, frameStats);
        }
    }

    public StatsUpdater(AppService service) {
        this.service = service;
    }

    private AppService service;
}

/*
 * RtmpListener that mirrors the connection state into Screener.connected. On disconnect, close or
 * failure it calls stopCapture, which returns the screener to IS_IDLE.
 */
package com.nornezo.coders;

import com.nornezo.rtmp.RtmpListener;

final class StreamCallbacks implements RtmpListener {

  private Screener screener;
  StreamCallbacks(Screener screener) {
    super();
    this.screener = screener;
  }
  @Override public void onStreamConnected() {
    screener.connected = true;
  }
  @Override public void onStreamDisconnected() {
    screener.connected = false;
    screener.stopCapture();
    if (!screener.isIdle()) screener.state = Screener.MyState.IS_IDLE;
  }
  @Override public void onStreamClosed() {
    screener.connected = false;
    screener.stopCapture();
  }
  @Override public void onStreamFailed() {
    screener.connected = false;
    screener.stopCapture();
  }

}

package com.nornezo.rtmp;

/** Stream state callbacks of {@link Rtmper}; at most one of the three end callbacks fires per connection. */
public interface RtmpListener {
  /** The server accepted the publish (NetStream.Publish.Start); frames are being sent. */
  void onStreamConnected();

  /** An I/O error broke the connection while streaming. */
  void onStreamDisconnected();

  /** The server ended the stream while streaming (connection closed or unpublished). */
  void onStreamClosed();

  /** Connecting or publishing failed before the stream started. */
  void onStreamFailed();
}

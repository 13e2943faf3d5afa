/*
 * Stand-in for libwebrtc (io.github.webrtc-sdk:android:125.6422.07), which cannot load under
 * Robolectric: only the members this project calls, with the library's signatures. It moves no
 * media.
 */
package org.webrtc;

public class VideoFrame implements RefCounted {
  public interface Buffer extends RefCounted {}

  private final Buffer buffer;
  private final long timestampNs;

  public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
    this.buffer = buffer;
    this.timestampNs = timestampNs;
  }

  public long getTimestampNs() {
    return timestampNs;
  }

  @Override
  public void retain() {
    buffer.retain();
  }

  @Override
  public void release() {
    buffer.release();
  }
}

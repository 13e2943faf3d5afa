/*
 * Stand-in for libwebrtc (io.github.webrtc-sdk:android:125.6422.07), which cannot load under
 * Robolectric: only the members this project calls, with the library's signatures. It moves no
 * media.
 */
package org.webrtc;

public class MediaStreamTrack {
  public static final String AUDIO_TRACK_KIND = "audio";
  public static final String VIDEO_TRACK_KIND = "video";

  private final String id;
  private final String kind;

  MediaStreamTrack(String id, String kind) {
    this.id = id;
    this.kind = kind;
  }

  public String id() {
    return id;
  }

  public String kind() {
    return kind;
  }
}

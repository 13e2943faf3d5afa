/*
 * Stand-in for libwebrtc (io.github.webrtc-sdk:android:125.6422.07), which cannot load under
 * Robolectric: only the members this project calls, with the library's signatures. It moves no
 * media.
 */
package org.webrtc;

/** Runs the primary decoder, and the fallback once the primary asks for it at initDecode. */
public class VideoDecoderFallback implements VideoDecoder {
  private final VideoDecoder fallback;
  private final VideoDecoder primary;
  private VideoDecoder current;

  public VideoDecoderFallback(VideoDecoder fallback, VideoDecoder primary) {
    this.fallback = fallback;
    this.primary = primary;
    this.current = primary;
  }

  @Override
  public VideoCodecStatus initDecode(Settings settings, Callback callback) {
    current = primary;
    VideoCodecStatus status = primary.initDecode(settings, callback);
    if (status != VideoCodecStatus.FALLBACK_SOFTWARE) return status;
    current = fallback;
    return fallback.initDecode(settings, callback);
  }

  @Override
  public VideoCodecStatus release() {
    return current.release();
  }

  @Override
  public VideoCodecStatus decode(EncodedImage frame, DecodeInfo info) {
    return current.decode(frame, info);
  }

  @Override
  public String getImplementationName() {
    return current.getImplementationName();
  }
}

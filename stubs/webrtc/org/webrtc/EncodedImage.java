/*
 * Stand-in for libwebrtc (io.github.webrtc-sdk:android:125.6422.07), which cannot load under
 * Robolectric: only the members this project calls, with the library's signatures. It moves no
 * media.
 */
package org.webrtc;

import java.nio.ByteBuffer;

public class EncodedImage implements RefCounted {
  public final ByteBuffer buffer;
  public final long captureTimeNs;
  private final Runnable releaseCallback;

  private EncodedImage(ByteBuffer buffer, Runnable releaseCallback, long captureTimeNs) {
    this.buffer = buffer;
    this.releaseCallback = releaseCallback;
    this.captureTimeNs = captureTimeNs;
  }

  /**
   * Retain counts nothing here, and every release runs the callback; libwebrtc counts references
   * and runs it only at the last release.
   */
  @Override
  public void retain() {}

  @Override
  public void release() {
    if (releaseCallback != null) releaseCallback.run();
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private ByteBuffer buffer;
    private Runnable releaseCallback;
    private long captureTimeNs;

    private Builder() {}

    public Builder setBuffer(ByteBuffer buffer, Runnable releaseCallback) {
      this.buffer = buffer;
      this.releaseCallback = releaseCallback;
      return this;
    }

    public Builder setCaptureTimeNs(long captureTimeNs) {
      this.captureTimeNs = captureTimeNs;
      return this;
    }

    public EncodedImage createEncodedImage() {
      return new EncodedImage(buffer, releaseCallback, captureTimeNs);
    }
  }
}

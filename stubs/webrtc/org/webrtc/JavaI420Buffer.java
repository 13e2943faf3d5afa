/*
 * Stand-in for libwebrtc (io.github.webrtc-sdk:android:125.6422.07), which cannot load under
 * Robolectric: only the members this project calls, with the library's signatures. It moves no
 * media.
 */
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/** A reference-counted I420 picture in heap memory; freed when the last reference goes. */
public class JavaI420Buffer implements VideoFrame.Buffer {
  private final AtomicInteger refs = new AtomicInteger(1);
  private ByteBuffer data;

  private JavaI420Buffer(int width, int height) {
    int chroma = ((width + 1) / 2) * ((height + 1) / 2);
    this.data = ByteBuffer.allocateDirect(width * height + 2 * chroma);
  }

  public static JavaI420Buffer allocate(int width, int height) {
    return new JavaI420Buffer(width, height);
  }

  @Override
  public void retain() {
    refs.incrementAndGet();
  }

  @Override
  public void release() {
    if (refs.decrementAndGet() == 0) data = null;
  }
}

/*
 * Stand-in for libwebrtc (io.github.webrtc-sdk:android:125.6422.07), which cannot load under
 * Robolectric: only the members this project calls, with the library's signatures. It moves no
 * media.
 */
package org.webrtc;

/** No GPU here: the context is the library's NO_CONTEXT, which renderers accept. */
public interface EglBase {
  interface Context {
    long NO_CONTEXT = 0;

    long getNativeEglContext();
  }

  static EglBase create() {
    Context context = () -> Context.NO_CONTEXT;
    return new EglBase() {
      @Override
      public Context getEglBaseContext() {
        return context;
      }

      @Override
      public void release() {}
    };
  }

  Context getEglBaseContext();

  void release();
}

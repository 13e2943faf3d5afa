/*
 * Stand-in for libwebrtc (io.github.webrtc-sdk:android:125.6422.07), which cannot load under
 * Robolectric: only the members this project calls, with the library's signatures. It moves no
 * media.
 */
package org.webrtc;

import android.content.Context;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Makes peer connections whose callbacks come on one signaling thread, as libwebrtc's do. */
public class PeerConnectionFactory {
  public static class InitializationOptions {
    final Context applicationContext;

    private InitializationOptions(Context applicationContext) {
      this.applicationContext = applicationContext;
    }

    public static Builder builder(Context applicationContext) {
      return new Builder(applicationContext);
    }

    public static class Builder {
      private final Context applicationContext;

      Builder(Context applicationContext) {
        this.applicationContext = applicationContext;
      }

      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions(applicationContext);
      }
    }
  }

  public static class Builder {
    private VideoDecoderFactory videoDecoderFactory;

    private Builder() {}

    public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
      this.videoDecoderFactory = videoDecoderFactory;
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
      return new PeerConnectionFactory(videoDecoderFactory);
    }
  }

  private static volatile boolean initialized;

  private final VideoDecoderFactory videoDecoderFactory;
  private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "signaling_thread");
    t.setDaemon(true);
    return t;
  });

  private PeerConnectionFactory(VideoDecoderFactory videoDecoderFactory) {
    this.videoDecoderFactory = videoDecoderFactory;
  }

  /**
   * This stub ignores the options and only sets the flag that createPeerConnectionFactory checks,
   * while libwebrtc uses the context and loads its native library here.
   */
  public static void initialize(InitializationOptions options) {
    initialized = true;
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * rtcConfig is ignored in this stub, unlike libwebrtc, which configures the new connection from
   * it.
   */
  public PeerConnection createPeerConnection(
      PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    if (signalingThread.isShutdown()) return null;
    return new PeerConnection(observer, signalingThread);
  }

  public void dispose() {
    signalingThread.shutdown();
  }
}

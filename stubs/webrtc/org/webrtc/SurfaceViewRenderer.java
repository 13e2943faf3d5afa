/*
 * Stand-in for libwebrtc (io.github.webrtc-sdk:android:125.6422.07), which cannot load under
 * Robolectric: only the members this project calls, with the library's signatures. It moves no
 * media.
 */
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** A SurfaceView that takes frames as a sink; with no GPU it draws nothing. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
  public SurfaceViewRenderer(Context context) {
    super(context);
  }

  public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {}

  public void release() {}

  public void setEnableHardwareScaler(boolean enabled) {}

  public void setScalingType(RendererCommon.ScalingType scalingType) {}

  @Override
  public void onFrame(VideoFrame frame) {}
}

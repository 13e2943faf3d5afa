/*
 * Stand-in for libwebrtc (io.github.webrtc-sdk:android:125.6422.07), which cannot load under
 * Robolectric: only the members this project calls, with the library's signatures. It moves no
 * media.
 */
package org.webrtc;

/** The hardware decoders' list; no decoder of its own, as no media reaches it. */
public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
  private final HardwareVideoDecoderFactory hardware;

  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    hardware = new HardwareVideoDecoderFactory(eglContext);
  }

  @Override
  public VideoDecoder createDecoder(VideoCodecInfo info) {
    return hardware.createDecoder(info);
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    return hardware.getSupportedCodecs();
  }
}

/*
 * Stand-in for libwebrtc (io.github.webrtc-sdk:android:125.6422.07), which cannot load under
 * Robolectric: only the members this project calls, with the library's signatures. It moves no
 * media.
 */
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Lists the hardware video decoders that Android's MediaCodecList reports; it creates none. */
public class HardwareVideoDecoderFactory implements VideoDecoderFactory {
  public HardwareVideoDecoderFactory(EglBase.Context sharedContext) {}

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    List<VideoCodecInfo> codecs = new ArrayList<>();
    List<String> names = new ArrayList<>();
    for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
      if (info.isEncoder() || !info.isHardwareAccelerated()) continue;
      for (String type : info.getSupportedTypes()) {
        String name = codecName(type);
        if (name == null || names.contains(name)) continue;
        names.add(name);
        codecs.add(new VideoCodecInfo(name, Collections.emptyMap(), Collections.emptyList()));
      }
    }
    return codecs.toArray(new VideoCodecInfo[0]);
  }

  @Override
  public VideoDecoder createDecoder(VideoCodecInfo info) {
    return null;
  }

  private static String codecName(String mimeType) {
    switch (mimeType.toLowerCase()) {
      case "video/avc":
        return "H264";
      case "video/hevc":
        return "H265";
      case "video/x-vnd.on2.vp8":
        return "VP8";
      case "video/x-vnd.on2.vp9":
        return "VP9";
      case "video/av01":
        return "AV1";
      default:
        return null;
    }
  }
}

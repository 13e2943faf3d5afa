/*
 * Stand-in for libwebrtc (io.github.webrtc-sdk:android:125.6422.07), which cannot load under
 * Robolectric: only the members this project calls, with the library's signatures. It moves no
 * media.
 */
package org.webrtc;

import java.util.List;
import java.util.Map;

public class VideoCodecInfo {
  public final String name;
  public final Map<String, String> params;
  public final List<String> scalabilityModes;

  public VideoCodecInfo(String name, Map<String, String> params, List<String> scalabilityModes) {
    this.name = name;
    this.params = params;
    this.scalabilityModes = scalabilityModes;
  }
}

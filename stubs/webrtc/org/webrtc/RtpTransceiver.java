/*
 * Stand-in for libwebrtc (io.github.webrtc-sdk:android:125.6422.07), which cannot load under
 * Robolectric: only the members this project calls, with the library's signatures. It moves no
 * media.
 */
package org.webrtc;

public class RtpTransceiver {
  private final String mid;
  private final RtpReceiver receiver;

  RtpTransceiver(String mid, RtpReceiver receiver) {
    this.mid = mid;
    this.receiver = receiver;
  }

  public String getMid() {
    return mid;
  }

  public RtpReceiver getReceiver() {
    return receiver;
  }
}

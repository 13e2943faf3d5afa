/*
 * Stand-in for libwebrtc (io.github.webrtc-sdk:android:125.6422.07), which cannot load under
 * Robolectric: only the members this project calls, with the library's signatures. It moves no
 * media.
 */
package org.webrtc;

import java.nio.ByteBuffer;

/** A data channel the PC opened; with no transport behind it, what is sent goes nowhere. */
public class DataChannel {
  public static class Buffer {
    public final ByteBuffer data;
    public final boolean binary;

    public Buffer(ByteBuffer data, boolean binary) {
      this.data = data;
      this.binary = binary;
    }
  }

  public interface Observer {
    void onBufferedAmountChange(long previousAmount);

    void onStateChange();

    void onMessage(Buffer buffer);
  }

  public enum State {
    CONNECTING,
    OPEN,
    CLOSING,
    CLOSED;
  }

  private final String label;
  private volatile State state = State.OPEN;
  private volatile Observer observer;

  DataChannel(String label) {
    this.label = label;
  }

  public void registerObserver(Observer observer) {
    this.observer = observer;
  }

  public void unregisterObserver() {
    observer = null;
  }

  public String label() {
    return label;
  }

  public State state() {
    return state;
  }

  public boolean send(Buffer buffer) {
    return state == State.OPEN;
  }

  void closed() {
    state = State.CLOSED;
    Observer o = observer;
    if (o != null) o.onStateChange();
  }
}

/*
 * Stand-in for libwebrtc (io.github.webrtc-sdk:android:125.6422.07), which cannot load under
 * Robolectric: only the members this project calls, with the library's signatures. It moves no
 * media.
 */
package org.webrtc;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * Answers an offer from its own sections. Once both descriptions are set it reports a connected
 * state, a track for each audio and video section the PC sends and a data channel for an
 * application section. Its stats name the inbound tracks and count nothing, as nothing arrives.
 */
public class PeerConnection {
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public enum SignalingState {
    STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
  }

  public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  public static class IceServer {
    public final List<String> urls;
    public final String username;
    public final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(List<String> urls) {
      return new Builder(urls);
    }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      private Builder(List<String> urls) {
        if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
        this.urls = urls;
      }

      public Builder setUsername(String username) {
        this.username = username;
        return this;
      }

      public Builder setPassword(String password) {
        this.password = password;
        return this;
      }

      public IceServer createIceServer() {
        return new IceServer(urls, username, password);
      }
    }
  }

  public static class RTCConfiguration {
    public IceTransportsType iceTransportsType = IceTransportsType.ALL;
    public List<IceServer> iceServers;
    public int audioJitterBufferMaxPackets = 200;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

    public RTCConfiguration(List<IceServer> iceServers) {
      this.iceServers = iceServers;
    }
  }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    default void onConnectionChange(PeerConnectionState newState) {}

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onTrack(RtpTransceiver transceiver) {}
  }

  /** One m= section of a description: its media line and its attribute lines. */
  private static final class Section {
    final String[] media;
    final List<String> lines = new ArrayList<>();
    String mid;

    Section(String mediaLine) {
      media = mediaLine.substring(2).split(" ");
    }

    String kind() {
      return media[0];
    }

    String direction() {
      for (String l : lines) {
        if (l.equals("a=sendrecv") || l.equals("a=sendonly") || l.equals("a=recvonly") || l.equals("a=inactive")) {
          return l.substring(2);
        }
      }
      return "sendrecv";
    }
  }

  private static final SecureRandom RANDOM = new SecureRandom();

  private final Observer observer;
  private final ExecutorService signalingThread;
  private final List<RtpTransceiver> transceivers = new ArrayList<>();
  private volatile boolean closed;
  private SessionDescription remote;
  private volatile List<Section> remoteSections;
  private volatile DataChannel dataChannel;

  PeerConnection(Observer observer, ExecutorService signalingThread) {
    this.observer = observer;
    this.signalingThread = signalingThread;
  }

  public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    run(() -> {
      // Anything but an offer is refused here; libwebrtc also applies a remote answer or pranswer
      // to a local offer.
      if (sdp.type != SessionDescription.Type.OFFER) {
        sdpObserver.onSetFailure("this peer answers; it cannot apply a remote " + sdp.type);
        return;
      }
      List<Section> sections = parse(sdp.description);
      if (sections == null) {
        sdpObserver.onSetFailure("Failed to parse SessionDescription: " + sdp.description);
        return;
      }
      remote = sdp;
      remoteSections = sections;
      observer.onSignalingChange(SignalingState.HAVE_REMOTE_OFFER);
      sdpObserver.onSetSuccess();
    });
  }

  public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    run(() -> {
      if (remote == null) {
        sdpObserver.onCreateFailure("CreateAnswer called without a remote offer");
        return;
      }
      sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, answer()));
    });
  }

  public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
    run(() -> {
      // Only an answer to an applied remote offer is taken; libwebrtc also lets the local side set
      // its own offer.
      if (remote == null || sdp.type != SessionDescription.Type.ANSWER) {
        sdpObserver.onSetFailure("no remote offer to answer with " + sdp.type);
        return;
      }
      observer.onSignalingChange(SignalingState.STABLE);
      sdpObserver.onSetSuccess();
      connect();
    });
  }

  /** True when the candidate names a section of the remote description. */
  public boolean addIceCandidate(IceCandidate candidate) {
    if (closed || remoteSections == null || candidate.sdp == null || !candidate.sdp.startsWith("candidate:")) {
      return false;
    }
    if (candidate.sdpMid != null) {
      for (Section s : remoteSections) if (candidate.sdpMid.equals(s.mid)) return true;
      return false;
    }
    return candidate.sdpMLineIndex >= 0 && candidate.sdpMLineIndex < remoteSections.size();
  }

  public void getStats(RTCStatsCollectorCallback callback) {
    run(() -> {
      long now = System.currentTimeMillis() * 1000;
      Map<String, RTCStats> stats = new LinkedHashMap<>();
      for (RtpTransceiver t : transceivers) {
        // Each entry names only kind, mid and track; libwebrtc's inbound-rtp stats also carry
        // counters such as bytesReceived, packetsLost and framesDecoded.
        Map<String, Object> members = new LinkedHashMap<>();
        members.put("kind", t.getReceiver().track().kind());
        members.put("mid", t.getMid());
        members.put("trackIdentifier", t.getReceiver().track().id());
        String id = "IT" + t.getMid();
        stats.put(id, new RTCStats(now, "inbound-rtp", id, members));
      }
      callback.onStatsDelivered(new RTCStatsReport(now, stats));
    });
  }

  public void dispose() {
    closed = true;
    if (dataChannel != null) dataChannel.closed();
  }

  /**
   * Reports gathering complete and a connected peer at once, with no local candidates and no
   * connectivity checks. libwebrtc calls onIceCandidate for each gathered candidate and connects
   * only after ICE checks succeed.
   */
  private void connect() {
    observer.onIceGatheringChange(IceGatheringState.GATHERING);
    observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    observer.onConnectionChange(PeerConnectionState.CONNECTING);
    for (Section s : remoteSections) {
      boolean sends = s.direction().equals("sendrecv") || s.direction().equals("sendonly");
      if (!sends || s.media[1].equals("0")) continue;
      String trackId = s.kind() + s.mid;
      MediaStreamTrack track;
      if (s.kind().equals(MediaStreamTrack.VIDEO_TRACK_KIND)) {
        track = new VideoTrack(trackId);
      } else if (s.kind().equals(MediaStreamTrack.AUDIO_TRACK_KIND)) {
        track = new MediaStreamTrack(trackId, MediaStreamTrack.AUDIO_TRACK_KIND);
      } else {
        continue;
      }
      RtpTransceiver transceiver = new RtpTransceiver(s.mid, new RtpReceiver(track));
      transceivers.add(transceiver);
      observer.onTrack(transceiver);
    }
    observer.onConnectionChange(PeerConnectionState.CONNECTED);
    for (Section s : remoteSections) {
      if (s.kind().equals("application") && !s.media[1].equals("0")) {
        dataChannel = new DataChannel(s.mid);
        observer.onDataChannel(dataChannel);
      }
    }
  }

  /** The answer: each offered section accepted with the same formats, receiving what the PC sends. */
  private String answer() {
    StringBuilder sb = new StringBuilder();
    sb.append("v=0\r\no=- ").append(Math.abs(RANDOM.nextLong())).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    for (String l : remote.description.split("\r?\n")) {
      if (l.startsWith("a=group:BUNDLE")) sb.append(l).append("\r\n");
      if (l.startsWith("m=")) break;
    }
    String ufrag = token(4);
    String pwd = token(24);
    for (Section s : remoteSections) {
      sb.append("m=").append(String.join(" ", s.media).replaceFirst(" [0-9]+ ", s.media[1].equals("0") ? " 0 " : " 9 "));
      sb.append("\r\nc=IN IP4 0.0.0.0\r\n");
      if (s.mid != null) sb.append("a=mid:").append(s.mid).append("\r\n");
      sb.append("a=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd).append("\r\n");
      sb.append("a=setup:active\r\n");
      if (!s.kind().equals("application")) {
        String d = s.direction();
        sb.append(d.equals("sendrecv") || d.equals("sendonly") ? "a=recvonly" : "a=inactive").append("\r\n");
      }
      for (String l : s.lines) {
        if (l.startsWith("a=rtpmap:") || l.startsWith("a=fmtp:") || l.startsWith("a=rtcp-fb:")
            || l.startsWith("a=extmap:") || l.equals("a=rtcp-mux") || l.startsWith("a=sctp-port:")
            || l.startsWith("a=max-message-size:")) {
          sb.append(l).append("\r\n");
        }
      }
    }
    return sb.toString();
  }

  /** The sections of an SDP text, or null when it is not one. */
  private static List<Section> parse(String sdp) {
    if (sdp == null || !sdp.startsWith("v=0")) return null;
    List<Section> sections = new ArrayList<>();
    Section current = null;
    for (String l : sdp.split("\r?\n")) {
      if (l.startsWith("m=")) {
        current = new Section(l);
        if (current.media.length < 4) return null;
        sections.add(current);
      } else if (current != null) {
        current.lines.add(l);
        if (l.startsWith("a=mid:")) current.mid = l.substring(6);
      }
    }
    for (int i = 0; i < sections.size(); i++) if (sections.get(i).mid == null) sections.get(i).mid = String.valueOf(i);
    return sections;
  }

  private static String token(int length) {
    String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    StringBuilder sb = new StringBuilder(length);
    for (int i = 0; i < length; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
    return sb.toString();
  }

  /** Runs a step on the signaling thread, unless the connection is closed by then. */
  private void run(Runnable step) {
    signalingThread.execute(() -> {
      if (!closed) step.run();
    });
  }
}

/*
 * Tests the media-side helpers directly, without the activity. The direct H.264 decoder factory
 * feeds a shadow MediaCodec, and its frame callback, error codes and active flag are checked.
 * readStats is given a hand-built RTCStatsReport. AudioControl maps percentage levels onto the
 * music stream. FramePacer and AvSync are driven with exact nanosecond and millisecond sequences,
 * so their timing rules can be read from the asserted numbers.
 */
package pro.zalvidor.screencast.tv.android

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.webrtc.EncodedImage
import org.webrtc.RTCStats
import org.webrtc.RTCStatsReport
import org.webrtc.VideoCodecInfo
import org.webrtc.VideoCodecStatus
import org.webrtc.VideoDecoder
import org.webrtc.VideoDecoderFactory
import pro.zalvidor.screencast.protocol.ControlCmd
import pro.zalvidor.screencast.protocol.ControlStatus
import pro.zalvidor.screencast.tv.core.RawStats

/** Job 13, the direct H.264 path, and the rules of the media side: stats, volume, pacing, lip sync. */
@RunWith(RobolectricTestRunner::class)
class MediaPathTest {
    /**
     * The Robolectric application context backs every helper here, including the shadowed
     * AudioManager.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Calls surfaceCreated with a holder that returns a real Surface over a SurfaceTexture and
     * delegates everything else to the view's holder. Without this call the factory has no
     * surface, as the noSurface case shows.
     */
    private fun surfaceOf(view: SurfaceView): DirectVideoSurface = DirectVideoSurface(view).apply {
        val holder = view.holder
        val surface = Surface(SurfaceTexture(0))
        surfaceCreated(object : SurfaceHolder by holder {
            override fun getSurface() = surface
        })
    }

    @Test
    fun directDecoderRendersToTheSurfaceAndFlagsItselfActive() {
        val name = "c2.vendor.avc.decoder"
        // The decoder is registered twice: in MediaCodecList so it is listed as a hardware AVC
        // decoder, and as a shadow codec so MediaCodec can create it by that name.
        addHardwareAvcDecoder(name)
        val fed = AtomicInteger()
        // The shadow codec copies each input buffer to output unchanged and counts the buffers it
        // receives. 1024 is both the input and the output buffer size.
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(1024, 1024) { input, output ->
            fed.incrementAndGet()
            output.put(input)
        })
        // This regular factory returns null for every codec, so nothing outside the direct path
        // gets a decoder.
        val regular = VideoDecoderFactory { null }
        val noSurface = DirectDecoderFactory(DirectVideoSurface(SurfaceView(context)), regular)
        // Without a surface, H.264 initDecode returns FALLBACK_SOFTWARE. VP8 yields null, just as
        // the regular factory gives.
        assertEquals(VideoCodecStatus.FALLBACK_SOFTWARE, noSurface.createDecoder(VideoCodecInfo("H264", emptyMap(), emptyList()))!!
            .initDecode(VideoDecoder.Settings(1, 0, 0), null))
        assertNull(noSurface.createDecoder(VideoCodecInfo("VP8", emptyMap(), emptyList())))

        val factory = DirectDecoderFactory(surfaceOf(SurfaceView(context)), regular)
        val decoder = factory.createDecoder(VideoCodecInfo("H264", emptyMap(), emptyList()))!!
        val frames = mutableListOf<Long>()
        // The callback records each delivered frame's timestamp. A successful init sets the
        // factory's direct-active flag, which the activity watches to hide its renderer.
        assertEquals(VideoCodecStatus.OK, decoder.initDecode(VideoDecoder.Settings(1, 0, 0)) { frame, _, _ -> frames += frame.timestampNs })
        assertTrue(factory.directActive)
        assertEquals("direct:$name", decoder.implementationName)
        // A five-byte sample access unit with capture time 1000 ns, which should come back as the
        // frame timestamp.
        val image = EncodedImage.builder().setBuffer(ByteBuffer.wrap(byteArrayOf(0, 0, 0, 1, 0x65)), null).setCaptureTimeNs(1_000).createEncodedImage()
        assertEquals(VideoCodecStatus.OK, decoder.decode(image, VideoDecoder.DecodeInfo(false, 0)))
        // An empty buffer is refused with ERR_PARAMETER and delivers no frame.
        val empty = EncodedImage.builder().setBuffer(ByteBuffer.allocate(0), null).createEncodedImage()
        assertEquals(VideoCodecStatus.ERR_PARAMETER, decoder.decode(empty, VideoDecoder.DecodeInfo(false, 0)))
        // frames already holds exactly one timestamp, 1000, before the codec has been fed. The
        // buffer reaches the shadow codec later, which is why the wait below is needed.
        assertEquals(listOf(1_000L), frames)
        until("frame fed to the codec") { fed.get() == 1 }
        // release clears direct-active, and any decode after it returns UNINITIALIZED.
        assertEquals(VideoCodecStatus.OK, decoder.release())
        assertFalse(factory.directActive)
        assertEquals(VideoCodecStatus.UNINITIALIZED, decoder.decode(image, VideoDecoder.DecodeInfo(false, 0)))
    }

    @Test
    fun readStatsTakesInboundVideoAndTheSucceededPair() {
        // The values come in mixed boxed types (BigInteger, Int, Long, Double), so readStats must
        // convert each one to the RawStats field type.
        val video = mapOf<String, Any>(
            "kind" to "video", "bytesReceived" to java.math.BigInteger.valueOf(1_000), "packetsLost" to 2, "packetsReceived" to 98L,
            "frameWidth" to 1280L, "frameHeight" to 720L, "framesPerSecond" to 30.0, "decoderImplementation" to "MediaCodec",
        )
        // Only the succeeded pair counts. Its RTT of 0.045 s becomes 45.0 ms, and its
        // localCandidateId "lc" leads to type srflx. The in-progress pair with a 1.0 s RTT is
        // ignored, and so is the audio inbound-rtp entry.
        val stats = listOf(
            RTCStats(4_000_000, "candidate-pair", "cp", mapOf("state" to "succeeded", "currentRoundTripTime" to 0.045, "localCandidateId" to "lc")),
            RTCStats(4_000_000, "candidate-pair", "cp2", mapOf("state" to "in-progress", "currentRoundTripTime" to 1.0, "localCandidateId" to "x")),
            RTCStats(4_000_000, "local-candidate", "lc", mapOf("candidateType" to "srflx")),
            RTCStats(4_000_000, "inbound-rtp", "a", mapOf("kind" to "audio", "bytesReceived" to 5L)),
            RTCStats(3_000_000, "inbound-rtp", "v", video),
        ).associateBy { it.id }
        assertEquals(RawStats(45.0, 1_000, 3_000.0, 2, 98, "MediaCodec", 1280, 720, 30.0, "srflx"), readStats(RTCStatsReport(5_000_000, stats)))
        // With no inbound video entry in the report, readStats returns null.
        assertNull(readStats(RTCStatsReport(5_000_000, stats.filterKeys { it != "v" })))
    }

    @Test
    fun audioControlMapsLevelsOntoTheStreamRange() {
        val control = AudioControl(context)
        val audio = context.getSystemService(AudioManager::class.java)!!
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // The level arrives as text and is a percentage of the stream maximum. With a maximum of
        // 15, for example, 50 sets round(7.5) = 8, and volumePercent then gives 8 * 100 / 15 = 53
        // by integer division.
        assertEquals(ControlStatus.OK, control.handle(ControlCmd.VOLUME_SET, mapOf("level" to "50")))
        assertEquals(Math.round(max * 0.5).toInt(), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / max, control.volumePercent())
        // Both 100.5 and non-numeric text are refused with ERROR.
        assertEquals(ControlStatus.ERROR, control.handle(ControlCmd.VOLUME_SET, mapOf("level" to "100.5")))
        assertEquals(ControlStatus.ERROR, control.handle(ControlCmd.VOLUME_SET, mapOf("level" to "loud")))
        // Level 0 sets the stream volume to 0. A command the control does not handle, such as
        // STANDBY, returns UNSUPPORTED rather than ERROR.
        assertEquals(ControlStatus.OK, control.handle(ControlCmd.VOLUME_SET, mapOf("level" to "0")))
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(ControlStatus.UNSUPPORTED, control.handle(ControlCmd.STANDBY, emptyMap()))
    }

    @Test
    fun framePacerShowsColdFramesAtOnceThenAtTheLatenessQuantile() {
        val pacer = FramePacer()
        val ms = 1_000_000L
        var now = 1_000 * ms
        // The first 19 frames arrive 16 ms apart, each with a second argument 10 ms behind
        // arrival, and each is presented at its arrival time.
        repeat(19) {
            assertEquals(now, pacer.presentAt(now, now - 10 * ms))
            now += 16 * ms
        }
        // The 20th frame is the first one delayed: it is shown 2 ms after arrival, and bufferNs
        // reports that same 2 ms.
        assertEquals(now + 2 * ms, pacer.presentAt(now, now - 10 * ms))
        assertEquals(2 * ms, pacer.bufferNs)
        // A second call at the same now is placed at now + 14 ms, 12 ms after the previous frame's
        // presentation time.
        assertEquals(now + 14 * ms, pacer.presentAt(now, now - 10 * ms))
        now += 100 * ms
        // After a 100 ms gap, a frame whose second argument lies 200 ms past arrival is presented
        // at once.
        assertEquals(now, pacer.presentAt(now, now + 200 * ms))
    }

    @Test
    fun avSyncDelaysVideoInStepsOfTenMillisecondsUpToTheCap() {
        // AvSync is a single shared object, so reset clears state left by earlier calls.
        // presentBufferMs is set to 0 so only the stats fed below set the delay.
        AvSync.reset()
        AvSync.presentBufferMs = 0.0
        AvSync.onVideoStats(0.0, 0.0, 0.0)
        AvSync.onVideoStats(0.01, 10.0, 0.0)
        var delay = 0.0
        // The audio delay rises 10 ms per round. In rounds 1 to 3 the video delay grows by exactly
        // 10,000,000 ns per call, and after 40 rounds it holds at 300 ms.
        repeat(40) {
            val before = AvSync.videoExtraNs
            delay += 10.0
            AvSync.onAudioStats(delay, it * 10.0)
            if (it in 1..3) assertEquals(before + 10_000_000, AvSync.videoExtraNs)
        }
        assertEquals(300_000_000L, AvSync.videoExtraNs)
        // A reset followed by a zero audio reading leaves videoExtraNs at 300 ms.
        AvSync.reset()
        AvSync.onAudioStats(0.0, 0.0)
        assertEquals(300_000_000L, AvSync.videoExtraNs)
    }
}

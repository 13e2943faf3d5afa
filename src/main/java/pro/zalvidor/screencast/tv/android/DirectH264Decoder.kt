package pro.zalvidor.screencast.tv.android

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log
import java.nio.Buffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.max
import org.webrtc.EncodedImage
import org.webrtc.JavaI420Buffer
import org.webrtc.VideoCodecStatus
import org.webrtc.VideoDecoder
import org.webrtc.VideoFrame

/**
 * H.264 decoder that renders straight to the [DirectVideoSurface] with a hardware
 * [MediaCodec]. libwebrtc receives a small placeholder frame for every frame it passes in.
 */
class DirectH264Decoder(
    private val output: DirectVideoSurface,
    private val factory: DirectDecoderFactory,
) : VideoDecoder {

    private var codec: MediaCodec? = null
    private var callback: VideoDecoder.Callback? = null
    @Volatile
    private var running = false

    /** Stand-in buffer handed to libwebrtc for every frame. */
    private var placeholder: JavaI420Buffer? = null
    private var codecName = "?"

    // PTS in microseconds -> (capture time, time queued into the codec) of frames inside the codec.
    private val pending = ConcurrentHashMap<Long, Pair<Long, Long>>()
    private val pacer = FramePacer()
    private val held = LinkedBlockingQueue<Held>(MAX_HELD)
    private val trace = PaceTrace()
    // Monotonic deadline of the previous frame, for the cushion (see AvSync.videoExtraNs).
    private var lastDueNs = 0L

    private var inputThread: Thread? = null
    private var outputThread: Thread? = null

    override fun initDecode(settings: VideoDecoder.Settings, callback: VideoDecoder.Callback?): VideoCodecStatus {
        val target = output.surface
        // No surface yet means nowhere to render; libwebrtc switches to the fallback decoder.
        if (target == null) {
            return VideoCodecStatus.FALLBACK_SOFTWARE
        }
        val info = findAvcDecoder()
        if (info == null) {
            return VideoCodecStatus.FALLBACK_SOFTWARE
        }

        // Zero or negative settings sizes fall back to 1920x1080; the codec adapts to the real
        // stream size from the SPS.
        val width = if (settings.width > 0) settings.width else 1920
        val height = if (settings.height > 0) settings.height else 1080
        return try {
            val c = MediaCodec.createByCodecName(info.name)
            // Held at once, so a failing configure or start still reaches releaseCodec.
            codec = c
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
            val keys = lowLatencyKeys(info.name)
            for ((k, v) in keys) format.setInteger(k, v)
            // The surface is passed here, so decoded frames never come back as byte buffers.
            c.configure(format, target, null, 0)
            c.setVideoScalingMode(MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT)
            c.start()

            // A tiny 2x2 buffer; the real picture goes to the surface.
            placeholder?.release()
            placeholder = JavaI420Buffer.allocate(2, 2)
            codecName = info.name

            this.callback = callback
            // running must be true before the threads start, or their loops exit at once.
            running = true
            outputThread = Thread({ drainOutput() }, "direct-decoder-out").apply { start() }
            inputThread = Thread({ feedInput() }, "direct-decoder-in").apply { start() }
            factory.setDirectActive(true)
            Log.i(TAG, "прямой вывод: ${info.name} ${width}x$height, ключи $keys")
            VideoCodecStatus.OK
        } catch (e: Exception) {
            Log.w(TAG, "прямой вывод не поднялся (${info.name}): $e — обычный декодер libwebrtc")
            // Undoes a partly configured or started codec so a later initDecode starts clean.
            releaseCodec()
            VideoCodecStatus.FALLBACK_SOFTWARE
        }
    }

    // jitter-buffer thread
    override fun decode(frame: EncodedImage, info: VideoDecoder.DecodeInfo?): VideoCodecStatus {
        if (codec == null) return VideoCodecStatus.UNINITIALIZED
        // An image with no buffer or an empty one is rejected instead of being queued.
        val buffer = frame.buffer ?: return VideoCodecStatus.ERR_PARAMETER
        if (buffer.remaining() == 0) return VideoCodecStatus.ERR_PARAMETER
        // Copy the frame out: the buffer belongs to the EncodedImage.
        val data = ByteArray(buffer.remaining()).also { buffer.get(it) }

        // Due time: now plus the extra video delay, never earlier than the previous frame's.
        val dueNs = max(lastDueNs, System.nanoTime() + AvSync.videoExtraNs).also { lastDueNs = it }
        // A full queue (64 frames) means the input thread is not keeping up; the frame is refused
        // rather than blocking the jitter-buffer thread.
        if (!held.offer(Held(data, frame.captureTimeNs, dueNs))) {
            return VideoCodecStatus.ERROR
        }

        // libwebrtc still gets a frame for each input, carrying the capture time.
        val token = placeholder?.let {
            // The VideoFrame takes this reference; it is released below.
            it.retain()
            VideoFrame(it, 0, frame.captureTimeNs)
        } ?: return VideoCodecStatus.UNINITIALIZED
        // The callback runs synchronously, so the token can be released right after it returns.
        callback?.onDecodedFrame(token, 0, null)
        token.release()
        return VideoCodecStatus.OK
    }

    // Input thread: waits for each frame's due time and feeds it to the codec,
    // so decode() never blocks on the codec.
    private fun feedInput() {
        while (running) {
            // The 50 ms poll timeout lets the loop notice running == false within that time.
            val next = held.poll(50, TimeUnit.MILLISECONDS) ?: continue
            // Hold the frame until its due time.
            val waitNs = next.dueNs - System.nanoTime()
            // Example: waitNs = 3_500_000 sleeps 3 ms plus 500_000 ns.
            if (waitNs > 0) Thread.sleep(waitNs / 1_000_000, (waitNs % 1_000_000).toInt())
            val c = codec ?: break
            try {
                var index = MediaCodec.INFO_TRY_AGAIN_LATER
                // Retries until an input buffer frees up, checking running every 100 ms so
                // release() is not held up.
                while (running && index < 0) {
                    index = c.dequeueInputBuffer(INPUT_TIMEOUT_US)
                }
                if (index < 0) break
                val input = c.getInputBuffer(index)
                // A frame with no buffer or too big for it is dropped; the slot goes back empty.
                if (input == null || input.capacity() < next.data.size) {
                    c.queueInputBuffer(index, 0, 0, 0, 0)
                    continue
                }
                (input as Buffer).clear()
                input.put(next.data)
                // The PTS in microseconds keys the frame's times for the output thread.
                val ptsUs = next.captureNs / 1_000
                pending[ptsUs] = next.captureNs to System.nanoTime()
                c.queueInputBuffer(index, 0, next.data.size, ptsUs, 0)
            } catch (_: IllegalStateException) {
                // release() stops and releases the codec from another thread, which surfaces here
                // as IllegalStateException.
                break // codec was released
            } catch (e: Exception) {
                Log.w(TAG, "подача кадра: $e")
            }
        }
    }

    // Output thread: releases each decoded buffer to the surface at the time chosen by the pacer.
    private fun drainOutput() {
        val info = MediaCodec.BufferInfo()
        while (running) {
            val c = codec ?: break
            val index = try {
                c.dequeueOutputBuffer(info, OUTPUT_TIMEOUT_US)
            } catch (_: IllegalStateException) {
                break
            }
            // Negative indices also cover format and buffer changes, which need no handling when
            // rendering to a surface.
            if (index < 0) continue
            val stamp = pending.remove(info.presentationTimeUs)
            // When no entry is found, the capture time is rebuilt from the PTS, losing the
            // sub-microsecond part.
            val captureNs = stamp?.first ?: (info.presentationTimeUs * 1_000)
            val queuedNs = stamp?.second ?: System.nanoTime()
            val nowNs = System.nanoTime()
            val presentNs = pacer.presentAt(nowNs, captureNs)
            // The timestamp form of releaseOutputBuffer renders the frame to the surface at
            // presentNs on the System.nanoTime clock.
            c.releaseOutputBuffer(index, presentNs)
            trace.pacerBuffer = pacer.bufferNs
            AvSync.presentBufferMs = pacer.bufferNs / 1_000_000.0
            trace.add(nowNs, presentNs, captureNs)
            AvSync.onDecoded((System.nanoTime() - queuedNs) / 1_000_000.0)
        }
    }

    override fun release(): VideoCodecStatus {
        // Clearing running first lets both threads leave their loops before the codec is stopped.
        running = false
        inputThread?.join(1_000)
        inputThread = null
        outputThread?.join(1_000)
        outputThread = null
        // Frames left in the queue are dropped; they would never be fed.
        held.clear()
        releaseCodec()
        placeholder?.release()
        placeholder = null
        factory.setDirectActive(false)
        return VideoCodecStatus.OK
    }

    private fun releaseCodec() {
        try {
            codec?.stop()
        } catch (_: Exception) {
        }
        try {
            codec?.release()
        } catch (_: Exception) {
        }
        // Nulling codec makes decode() return UNINITIALIZED and makes the threads exit.
        codec = null
        pending.clear()
    }

    override fun getImplementationName() = "direct:$codecName"

    private class Held(val data: ByteArray, val captureNs: Long, val dueNs: Long)

    private companion object {
        const val TAG = "ScreenCastDecoder"
        const val INPUT_TIMEOUT_US = 100_000L
        const val OUTPUT_TIMEOUT_US = 50_000L

        // Capacity of the queue of frames waiting for the input thread
        const val MAX_HELD = 64
    }
}

/*
 * Connects the shared Receiver core to Android TV: the remote, the screen, Wi-Fi and the system
 * media session. onCreate stacks the direct-decoder SurfaceView, the WebRTC renderer, the pairing
 * screen and the diagnostics overlay. It then starts the PIN rotation, the invite server and the
 * NSD announcement, and connects if the launching intent carries parameters. Each connect builds a
 * fresh Receiver, whose events drive onState and switch between the pairing screen and video.
 * Pairing-screen visibility is the shared "no stream" flag that the Back key and the
 * decoder-change callback both read, and onDestroy tears everything down.
 */
package pro.zalvidor.screencast.tv.android

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.SurfaceView
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import pro.zalvidor.screencast.protocol.AudioCodec
import pro.zalvidor.screencast.protocol.Capabilities
import pro.zalvidor.screencast.protocol.ControlCap
import pro.zalvidor.screencast.protocol.Transport
import pro.zalvidor.screencast.protocol.VideoCodec
import pro.zalvidor.screencast.tv.core.ConnectParams
import pro.zalvidor.screencast.tv.core.InviteDecision
import pro.zalvidor.screencast.tv.core.InviteServer
import pro.zalvidor.screencast.tv.core.LostLinkWatch
import pro.zalvidor.screencast.tv.core.PairingCode
import pro.zalvidor.screencast.tv.core.ParamsSource
import pro.zalvidor.screencast.tv.core.Receiver
import pro.zalvidor.screencast.tv.core.ReceiverEvent
import pro.zalvidor.screencast.tv.core.ReceiverOptions
import pro.zalvidor.screencast.tv.core.ReceiverState
import pro.zalvidor.screencast.tv.core.connectParams
import pro.zalvidor.screencast.tv.core.connectParamsFromManual
import pro.zalvidor.screencast.tv.core.connectParamsFromUri
import pro.zalvidor.screencast.tv.core.decideInvite
import pro.zalvidor.screencast.tv.core.lastPc
import pro.zalvidor.screencast.tv.core.pairLink
import pro.zalvidor.screencast.tv.core.rememberPc
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.HashMap

/*
 * Holds the app version constant and a helper that lists the device's IPv4 addresses.
 */
const val APP_VERSION = "0.1.0"

/** IPv4 addresses of all interfaces that are up and not loopback; empty if they can't be read. */
fun localAddresses(): List<String> = try {
    NetworkInterface.getNetworkInterfaces().iterator().asSequence()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.iterator().asSequence() }
        .filterIsInstance<Inet4Address>()
        .map { it.hostAddress ?: "" }
        .filter { it.isNotEmpty() }
        .toList()
} catch (e: Exception) {
    // Any failure while enumerating interfaces yields an empty list instead of an exception.
    emptyList()
}

/**
 * Ресивер Android TV: связывает [Receiver] с живыми движками.
 *
 * Жизненный цикл — под пульт, без тачскрина:
 *  - экран не гаснет;
 *  - картинка показывается через `SurfaceView` (прямой путь декодера) или
 *    `SurfaceViewRenderer` (см. [WebRtcEngine]);
 *  - громкость — через [AudioControl];
 *  - точка входа — экран пейринга с ручным подключением ([PairingView]).
 * Назад = стоп текущей трансляции, следующий Назад — выход (стандарт Android).
 */
class ReceiverActivity : Activity() {

    /**
     * All lateinit fields are assigned in onCreate; the scheduler comes first because the pin
     * ticker, the sockets and the lazy lostLink watch all capture it.
     */
    private lateinit var scheduler: MainScheduler
    private lateinit var engine: WebRtcEngine
    private lateinit var renderer: SurfaceViewRenderer
    private lateinit var videoView: SurfaceView
    private lateinit var control: AudioControl
    private lateinit var pairing: PairingView
    private lateinit var diagnostics: DiagnosticsOverlay
    /**
     * Null whenever no session exists; connect replaces it and stopStreaming clears it, which also
     * silences the lost-link callback.
     */
    private var receiver: Receiver? = null
    private var invites: InviteServer? = null
    private var nsd: NsdAnnouncer? = null
    private val code: PairingCode = PairingCode()
    /**
     * Handle of the most recently scheduled pin tick; every tick overwrites it, so onDestroy
     * always cancels the pending one.
     */
    private var pinTicker: Any? = null
    /**
     * Parameters of the latest connect attempt; read for the media-session title and saved as the
     * last PC once streaming starts.
     */
    private var current: ConnectParams? = null
    private lateinit var store: PrefsStore
    /** Wi-Fi-лок во время трансляции — см. [LowLatencyWifi]. */
    private val wifi: LowLatencyWifi by lazy { LowLatencyWifi(this) }
    /** Системный плеер с кнопкой «Стоп» — см. [PlaybackSession]. */
    private lateinit var playback: PlaybackSession

    /**
     * Страховка от «подвисшей» трансляции: если связь с компьютером пропала,
     * а ресивер ещё жив, возвращаемся на экран пейринга.
     */
    private val lostLink: LostLinkWatch by lazy {
        // Lazy, so it is first built inside onState, after onCreate has assigned the scheduler;
        // the null check makes a firing after stopStreaming do nothing.
        LostLinkWatch(scheduler) {
            if (receiver != null) showPairing("Компьютер не отвечает. Ждём его или подключите заново.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The TV is driven only by the remote, so the screen must not dim during a cast or while
        // the PIN is displayed.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        scheduler = MainScheduler()
        store = PrefsStore(this)
        control = AudioControl(this)

        videoView = SurfaceView(this)
        // The engine draws decoded frames into videoView when the direct decoder path is active;
        // otherwise frames go through the renderer below.
        engine = WebRtcEngine.create(this, DirectVideoSurface(videoView))
        // Сменился активный декодер — при живой трансляции пересчитываем, какой путь показывать.
        engine.decoders?.active?.onChange = { runOnUiThread { if (pairing.visibility != View.VISIBLE) showVideo() } }
        // Uses the engine's EGL context so WebRTC frames can reach this view; it starts hidden and
        // only showVideo reveals it.
        renderer = SurfaceViewRenderer(this).apply {
            init(engine.egl.eglBaseContext, null)
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT)
            setEnableHardwareScaler(true)
            visibility = View.GONE
        }
        pairing = PairingView(this) { host, room -> connectManual(host, room) }
        diagnostics = DiagnosticsOverlay(this)

        // Insertion order is z-order: videoView at the bottom, renderer above it, pairing covering
        // both, so hiding the renderer exposes the direct path.
        val root = FrameLayout(this)
        root.addView(videoView, fill())
        root.addView(renderer, fill())
        root.addView(pairing, fill())
        // Диагностика поверх всего, в правом верхнем углу; переключается с пульта.
        root.addView(diagnostics, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.END or Gravity.TOP
        ).apply {
            // Converts 24 dp to pixels for the overlay margin; at density 2.0 this gives 48 px on
            // each side.
            val m = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, resources.displayMetrics).toInt()
            setMargins(m, m, m, m)
        })
        setContentView(root)

        // Must exist before any receiver event arrives, because onState calls it; its stop button
        // ends the cast like the Back key does.
        playback = PlaybackSession(this) { stopStreaming("остановлено с пульта") }

        // Discovery starts before any connect so the PIN and the invite port are ready even when
        // the intent already names a PC.
        startDiscovery()
        showPairing("Ожидание компьютера")
        pairing.focusFirst()
        // Only fills in the manual fields; nothing connects until the user confirms or an intent
        // or invite arrives.
        lastPc(store)?.let { pairing.prefill(it.host, it.room) }

        // An intent with usable parameters connects right away, overriding the prefilled last PC.
        val fromIntent = handleIntent(intent)
        if (fromIntent != null) connect(fromIntent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Intents without parameters are ignored; otherwise connect replaces whatever session is
        // running.
        val p = handleIntent(intent) ?: return
        connect(p)
    }

    /** Параметры подключения из intent: data-URI приоритетнее extras. */
    private fun handleIntent(intent: Intent?): ConnectParams? {
        // A data URI that fails to parse falls through to extras. Extra values are stringified,
        // and null values stay null in the map.
        if (intent == null) return null
        intent.dataString?.let { data ->
            connectParamsFromUri(data)?.let { return it }
        }
        val extras = intent.extras ?: return null
        val raw = HashMap<String, String?>()
        for (key in extras.keySet()) raw[key] = extras.get(key)?.toString()
        return connectParams(raw, ParamsSource.EXTRAS)
    }

    private fun startDiscovery() {
        // Seeds the code with the current time, shows it and starts the one-second countdown
        // before the network side opens.
        code.regenerate(System.currentTimeMillis())
        refreshPin()
        schedulePinTick()

        val server = InviteServer { invite ->
            val d = decideInvite(invite, code, System.currentTimeMillis())
            // Only accepted invites connect, and that connect is posted through the scheduler
            // rather than run inline; the decision is returned to the server in every case.
            if (d is InviteDecision.Accept) scheduler.post { connect(d.params) }
            d
        }
        // If the port cannot be opened, the method returns before NSD: the PIN and manual entry
        // still work, but the receiver is not announced.
        val port = try {
            server.start()
        } catch (e: Exception) {
            Log.w(TAG, "не удалось открыть порт приглашений: ${e.message}")
            invites = null
            return
        }
        invites = server
        // For example, hardware codecs ["H264","HEVC"] produce "webrtc,h264,hevc".
        val caps = "webrtc," + engine.hardwareCodecs.joinToString(",") { it.lowercase() }
        nsd = NsdAnnouncer(this).also { n -> n.start(deviceName(), port, APP_VERSION, caps) }
    }

    private fun schedulePinTick() {
        // Every 1000 ms: when tick reports a new code, the full PIN and link are redrawn;
        // otherwise only the countdown changes. Each run schedules the next, until onDestroy
        // cancels it.
        pinTicker = scheduler.postDelayed(1000) {
            val now = System.currentTimeMillis()
            if (code.tick(now)) refreshPin() else pairing.setSecondsLeft(code.secondsLeft(now))
            schedulePinTick()
        }
    }

    /**
     * Addresses are re-read on every rotation; the first one goes into the pairing link, or an
     * empty host if none is found.
     */
    private fun refreshPin() {
        val now = System.currentTimeMillis()
        val addresses = localAddresses()
        pairing.setAddresses(addresses)
        val host = addresses.firstOrNull() ?: ""
        pairing.setPin(code.pin(), code.secondsLeft(now),
            pairLink(host, code.pin(), version = APP_VERSION))
    }

    /**
     * Ручное подключение (запасной путь): адрес и код разбираются в [ConnectParams].
     */
    private fun connectManual(host: String, room: String) {
        // Unparseable input only sets a BAD status; the current session, if any, is left
        // untouched.
        val params = connectParamsFromManual(host, room)
        if (params == null) {
            pairing.setStatus("Проверьте адрес ПК и код", StatusLevel.BAD)
            return
        }
        connect(params)
    }

    private fun connect(params: ConnectParams) {
        // Stops the previous receiver before replacing it, so at most one session talks to a PC at
        // a time.
        receiver?.stop("новый адрес")
        current = params
        showPairing("Подключение к ${params.host}…")

        // Socket and peer factories share the UI scheduler; every receiver event comes back
        // through onReceiverEvent.
        val r = Receiver(
            options = ReceiverOptions(
                url = params.signalingUrl(),
                room = params.room,
                deviceName = deviceName(),
                appVersion = APP_VERSION,
                osVersion = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})",
                capabilities = capabilities()
            ),
            sockets = OkHttpSocketFactory(scheduler),
            peers = WebRtcPeerFactory(engine, renderer, scheduler),
            scheduler = scheduler,
            onControl = control,
            onEvent = { onReceiverEvent(it) }
        )
        receiver = r
        r.start()
    }

    private fun onReceiverEvent(event: ReceiverEvent) {
        when (event) {
            is ReceiverEvent.State -> onState(event.state, event.detail)
            is ReceiverEvent.Failure -> {
                // showPairing sets a neutral status, so the BAD status must be applied after it or
                // it would be overwritten.
                showPairing(event.message)
                pairing.setStatus(event.message, StatusLevel.BAD)
            }
            is ReceiverEvent.SessionStopped -> showPairing("Трансляция остановлена: ${event.reason}")
            is ReceiverEvent.Stats -> {
                // Session label is the receiver's current state lowercased, or "-" when there is
                // no receiver.
                val sess = receiver?.currentState()?.name?.lowercase() ?: "-"
                diagnostics.update(event.stats, sess, "громкость: ${control.volumePercent()} %")
            }
            is ReceiverEvent.Log -> Log.d(TAG, event.line)
            else -> Unit
        }
    }

    private fun onState(state: ReceiverState, detail: String?) {
        // Страховой таймер следит за состоянием связи (см. [LostLinkWatch]).
        lostLink.onState(state)
        when (state) {
            ReceiverState.STREAMING -> {
                // Wi-Fi-лок держим только пока идёт трансляция.
                wifi.acquire()
                // Рендерер виден, только если прямой путь декодера не активен.
                showVideo()
                pairing.visibility = View.GONE
                // Subtitle falls back from the PC name to its host, then to an empty string.
                playback.setTitle("Трансляция с компьютера", current?.name ?: current?.host ?: "")
                playback.playing()
                // Запоминаем удачный адрес для подстановки при следующем запуске.
                current?.let { rememberPc(store, it, System.currentTimeMillis()) }
            }
            ReceiverState.RECONNECTING -> pairing.setStatus(
                "Связь потеряна, переподключаемся" + (detail?.let { " ($it)" } ?: ""),
                StatusLevel.WARN
            )
            ReceiverState.REGISTERED -> pairing.setStatus("Компьютер найден, ждём трансляцию")
            else -> Unit
        }
        // Any state other than STREAMING, RECONNECTING included, marks the media session as
        // stopped.
        if (state != ReceiverState.STREAMING) playback.stopped()
    }

    /** Видеопоток: показываем путь, который реально что-то рисует. */
    private fun showVideo() {
        // When the direct path is active, the renderer is hidden so the SurfaceView beneath shows
        // through.
        renderer.visibility = if (engine.directActive) View.GONE else View.VISIBLE
    }

    /** Стоп текущей трансляции → назад к ожиданию, ресивер живёт и ждёт снова. */
    private fun stopStreaming(reason: String) {
        // Cancels the watch and clears the receiver before showing pairing, so no late callback
        // reopens the screen. Invite server and NSD stay up, so the TV can be invited again.
        lostLink.cancel()
        receiver?.stop(reason)
        receiver = null
        showPairing(reason)
    }

    private fun showPairing(message: String) {
        // Трансляции нет — Wi-Fi-лок отпускаем.
        wifi.release()
        // Only the renderer is hidden; the opaque pairing view covers videoView.
        renderer.visibility = View.GONE
        pairing.visibility = View.VISIBLE
        pairing.setStatus(message)
    }

    // ---- возможности и пульт --------------------------------------------

    /**
     * Возможности ресивера: кодеки — только аппаратные (без них — H.264),
     * транспорт — WebRTC, звук — Opus, управление — громкость и mute.
     */
    private fun capabilities(): Capabilities {
        // Unknown names are dropped and duplicates merged: ["HEVC","H265","VP8"] gives [HEVC]. If
        // nothing matches, H264 is offered.
        val codecs = engine.hardwareCodecs
            .mapNotNull { name ->
                when (name) {
                    "H264" -> VideoCodec.H264
                    "HEVC", "H265" -> VideoCodec.HEVC
                    "VP9" -> VideoCodec.VP9
                    "AV1" -> VideoCodec.AV1
                    else -> null
                }
            }.distinct().ifEmpty { listOf(VideoCodec.H264) }
        return Capabilities(
            transports = listOf(Transport.WEBRTC),
            codecs = codecs,
            audioCodecs = listOf(AudioCodec.OPUS),
            control = listOf(ControlCap.VOLUME, ControlCap.MUTE),
            maxWidth = 1920,
            maxHeight = 1080,
            maxFps = displayRefreshRate()
        )
    }

    /** Частота обновления экрана ТВ; вне 24..240 Гц — 60. */
    private fun displayRefreshRate(): Long {
        // From API 30 the activity's display is used; it can be null, and then 60 applies.
        val hz = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display?.refreshRate
        } else {
            @Suppress("DEPRECATION") windowManager.defaultDisplay.refreshRate
        }
        // For example, 59.94 Hz rounds to 60 and 23.976 Hz to 24, while 300 Hz falls outside
        // 24..240 and becomes 60.
        val rounded = hz?.let { Math.round(it).toLong() } ?: 60L
        return rounded.takeIf { it in 24..240 } ?: 60L
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // Any of these three remote keys toggles the diagnostics overlay and consumes the key.
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_INFO, KeyEvent.KEYCODE_PROG_BLUE -> {
                diagnostics.toggle()
                return true
            }
            KeyEvent.KEYCODE_BACK -> {
                // Back during a cast stops only the cast; once the pairing screen is visible it
                // falls through to the default handling.
                if (pairing.visibility != View.VISIBLE) {
                    stopStreaming("остановлено кнопкой «Назад»")
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onDestroy() {
        // Stops the tick and the receiver before closing network announcers. The engine is
        // released last, after the renderer that was initialised with its EGL context.
        wifi.release()
        pinTicker?.let { scheduler.cancel(it) }
        receiver?.stop("закрытие приложения")
        receiver = null
        nsd?.stop()
        invites?.close()
        playback.release()
        renderer.release()
        engine.release()
        super.onDestroy()
    }

    /**
     * trim removes stray spaces when the manufacturer or model string is empty.
     */
    private fun deviceName(): String =
        (Build.MANUFACTURER + " " + Build.MODEL).trim()

    /**
     * Returns a new instance on each call, so every view added to the root gets its own layout
     * params.
     */
    private fun fill(): FrameLayout.LayoutParams =
        FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

    companion object {
        private const val TAG = "ScreenCast"
    }
}

/*
 * Runs the whole ReceiverActivity under Robolectric against a real PcRelay on a free local port,
 * with PcClient acting as the PC in the same room. Each test gets a fresh relay, launches the
 * activity with a plain, link or extras intent, then exchanges protocol messages and inspects
 * on-screen text, private fields and system services. The tests cover the PIN and QR, manual and
 * link connects, invites, NSD, reconnects, streaming, controls, stats and shutdown. Every wait
 * goes through until or PcClient.await, which advance the main looper alongside real time.
 * tearDown ends the activity and stops the relay so its port is released.
 */
package pro.zalvidor.screencast.tv.android

import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.media.session.MediaSession
import android.net.Uri
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.net.Socket
import java.time.Duration
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import pro.zalvidor.screencast.protocol.Body
import pro.zalvidor.screencast.protocol.CapabilitiesPayload
import pro.zalvidor.screencast.protocol.ControlCap
import pro.zalvidor.screencast.protocol.ControlCmd
import pro.zalvidor.screencast.protocol.ControlPayload
import pro.zalvidor.screencast.protocol.ControlStatus
import pro.zalvidor.screencast.protocol.ErrorPayload
import pro.zalvidor.screencast.protocol.IceCandidatePayload
import pro.zalvidor.screencast.protocol.OfferPayload
import pro.zalvidor.screencast.protocol.SessionStopPayload
import pro.zalvidor.screencast.protocol.VideoCodec
import pro.zalvidor.screencast.launcher.texts
import pro.zalvidor.screencast.relay.PcRelay
import pro.zalvidor.screencast.tv.core.InviteServer
import pro.zalvidor.screencast.tv.core.connectParamsFromManual
import pro.zalvidor.screencast.tv.core.lastPc
import pro.zalvidor.screencast.tv.core.rememberPc

/** Jobs 1 to 11: the app as the host launches it, with the PC played through the relay stand-in. */
@RunWith(RobolectricTestRunner::class)
class ReceiverActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit creates a new instance per test, so each test gets its own port and its own relay
     * already started. relay is nullable because the lost-link test stops it and starts a new one.
     */
    private val port = freePort()
    private var relay: PcRelay? = startRelay(port)
    private lateinit var controller: ActivityController<ReceiverActivity>
    private val activity get() = controller.get()
    /**
     * Reads all texts currently shown in the window's view tree, so assertions match visible
     * strings.
     */
    private val screen get() = texts(activity.window.decorView)
    /**
     * Read by reflection from the activity's private field on every access.
     */
    private val pairing get() = activity.field<PairingView>("pairing")

    @After
    fun tearDown() {
        // The lifecycle calls are skipped when a test has already destroyed the activity.
        if (!activity.isDestroyed) controller.pause().stop().destroy()
        relay?.stop()
    }

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ReceiverActivity {
        // setup() runs the activity through create, start and resume, so the UI, signaling and
        // invite server are running when it returns.
        controller = Robolectric.buildActivity(ReceiverActivity::class.java, intent).setup()
        return activity
    }

    /**
     * The link's query carries host, port, room and the name Desk, using the keys that
     * connectParams reads.
     */
    private fun link(room: String = ROOM) = Intent(Intent.ACTION_VIEW, Uri.parse("screencast://connect?host=127.0.0.1&port=$port&room=$room&name=Desk"))

    private fun pin() = pairing.field<android.widget.TextView>("pinText").text.toString()

    /**
     * The app sends Hello once it is in the room. The PC then sends OFFER and waits for the
     * answer. The pairing view going away marks the start of streaming.
     */
    private fun streaming(pc: PcClient) {
        pc.await<Body.Hello>()
        pc.send(Body.Offer(OfferPayload(OFFER)))
        pc.await<Body.Answer>()
        until("streaming") { pairing.visibility == View.GONE }
    }

    @Test
    fun launchShowsPinQrAddressesStatusAndLastPc() {
        // rememberPc stores a previous manual connection, so the launched app prefills hostField
        // and roomField from it.
        rememberPc(PrefsStore(context), connectParamsFromManual("10.0.0.7", "4321")!!, 1)
        launch()
        // The PIN must be six digits, and the countdown must start at 120 s.
        assertTrue(pin().matches(Regex("\\d{6}")))
        assertTrue(screen.contains("код действует ещё 120 с"))
        assertTrue(screen.any { it.startsWith("Адрес телевизора") })
        assertTrue(screen.contains("Ожидание компьютера"))
        val fields = listOf("hostField", "roomField").map { pairing.field<EditText>(it).text.toString() }
        assertEquals(listOf("10.0.0.7", "4321"), fields)
        val qr = (pairing.field<ImageView>("qrImage").drawable as BitmapDrawable).bitmap
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // The QR bitmap is decoded with ZXing to check that it encodes a pair link carrying the
        // shown PIN, platform and version.
        val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels)))).text
        assertTrue(text, text.startsWith("screencast://pair?host=") && text.contains("&code=${pin()}&platform=androidtv&ver=0.1.0"))
    }

    @Test
    @Config(instrumentedPackages = ["pro.zalvidor.screencast.tv"]) // the app's clock follows the looper's
    fun pinCountsDownEachSecondAndRotatesWhenExpired() {
        launch()
        val first = pin()
        // One looper second moves the countdown from 120 to 119. Another 121 s pass the code's
        // lifetime, so a new PIN replaces the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(screen.contains("код действует ещё 119 с"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121))
        assertNotEquals(first, pin())
    }

    @Test
    fun manualConnectRejectsBadInputAndConnectsGoodInput() {
        val pc = PcClient(port, ROOM)
        launch()
        // An empty host fails parsing, so the check message is shown with an error text colour.
        pairing.field<EditText>("hostField").setText("")
        pairing.field<Button>("connectButton").performClick()
        assertTrue(screen.contains("Проверьте адрес ПК и код"))
        assertEquals(0xFFFF9A92.toInt(), pairing.field<android.widget.TextView>("statusText").currentTextColor)
        // Host and port typed together as host:port are split by connectParams, and the connect
        // reaches the waiting PC.
        pairing.field<EditText>("hostField").setText("127.0.0.1:$port")
        pairing.field<EditText>("roomField").setText(ROOM)
        pairing.field<Button>("connectButton").performClick()
        pc.await<Body.Hello>()
    }

    @Test
    fun connectsFromLaunchUriAndFromExtras() {
        // The PC registers before launch so the link finds it in the room.
        val pc = PcClient(port, ROOM)
        launch(link())
        pc.await<Body.Hello>()
        val other = PcClient(port, "777777")
        // newIntent delivers host, port and room as extras to the running activity, and it
        // connects to the second PC's room.
        controller.newIntent(Intent().putExtra("host", "127.0.0.1").putExtra("port", port).putExtra("room", "777777"))
        other.await<Body.Hello>()
    }

    @Test
    fun inviteWithPinConnectsAndWrongCodeIsRejected() {
        val pc = PcClient(port, ROOM)
        launch()
        // Opens a TCP connection to the port announced over NSD, writes one JSON line with the
        // code and the PC's address, and returns the single reply line.
        fun invite(code: String): String = Socket("127.0.0.1", invitePort()).use { s ->
            s.getOutputStream().write("{\"code\":\"$code\",\"host\":\"127.0.0.1\",\"port\":$port,\"room\":\"$ROOM\"}\n".toByteArray())
            s.getInputStream().bufferedReader().readLine()
        }
        // A wrong code is refused and the reply has no platform. The shown PIN is accepted, the
        // reply names the platform, and the app then connects to the relay and greets the PC.
        assertEquals("{\"ok\":false,\"platform\":null,\"name\":null,\"error\":\"неверный код\"}", invite("000000x"))
        assertEquals("{\"ok\":true,\"platform\":\"androidtv\",\"name\":null,\"error\":null}", invite(pin()))
        pc.await<Body.Hello>()
    }

    private fun registeredService(): NsdServiceInfo {
        // The key's serviceName and serviceType must match the app's registration, or the shadow
        // cannot find the registration listener.
        val nsd = shadowOf(context.getSystemService(NsdManager::class.java)!!)
        val key = NsdServiceInfo().apply { serviceName = "robolectric robolectric"; serviceType = NSD_SERVICE_TYPE }
        return nsd.getRegisteredServiceInfo(nsd.getRegistrationListener(key))!!
    }

    private fun invitePort() = registeredService().port

    @Test
    fun announcesInvitePortOverNsd() {
        // A hardware AVC decoder is listed before launch. The announced port must equal the one
        // InviteServer actually bound, and the service attributes carry platform, version and
        // caps.
        addHardwareAvcDecoder("c2.vendor.avc.decoder")
        launch()
        val info = registeredService()
        assertEquals(activity.field<InviteServer>("invites").boundPort(), info.port)
        assertEquals("androidtv", String(info.attributes["platform"]!!))
        assertEquals("0.1.0", String(info.attributes["ver"]!!))
        assertEquals("webrtc,h264", String(info.attributes["caps"]!!))
    }

    @Test
    fun signalingSessionHelloErrorsStopAndLostLink() {
        val pc = PcClient(port, ROOM)
        launch(link())
        val hello = pc.await<Body.Hello>().payload
        // Hello advertises volume and mute control, and H.264 as its only codec.
        assertEquals(listOf(ControlCap.VOLUME, ControlCap.MUTE), hello.capabilities.control)
        assertEquals(listOf(VideoCodec.H264), hello.capabilities.codecs)
        until("registered status") { screen.contains("Компьютер найден, ждём трансляцию") }
        // The relay connection that is not the PC's belongs to the app. Closing it with a normal
        // close frame makes the app reconnect and send a second Hello within 3 s.
        relay!!.connections.single { it.remoteSocketAddress != pc.localSocketAddress }.close(1000, "bye")
        until("hello after the PC's close frame", 3_000) { pc.count<Body.Hello>() == 2 }
        pc.send(Body.Capabilities(CapabilitiesPayload(hello.capabilities)))
        // An Error message's text is shown on screen, and SessionStop shows its reason. An offer
        // sent after the stop still starts streaming.
        pc.send(Body.Error(ErrorPayload("busy", "ПК занят")))
        until("error shown") { screen.contains("ПК занят") }
        pc.send(Body.SessionStop(SessionStopPayload("done")))
        until("stopped") { screen.contains("Трансляция остановлена: done") }
        pc.send(Body.Offer(OfferPayload(OFFER)))
        until("streaming") { pairing.visibility == View.GONE }
        // Stopping the relay cuts the link. The media session deactivates first, and the pairing
        // view stays hidden for a further 4.9 s. The lost-link message appears after that.
        relay!!.stop()
        relay = null
        until("reconnecting") { activity.field<PlaybackSession>("playback").field<MediaSession>("session").isActive.not() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4_900))
        assertEquals(View.GONE, pairing.visibility)
        until("lost link shown") { screen.contains("Компьютер не отвечает. Ждём его или подключите заново.") }
        // A new relay on the same port lets the app reconnect by itself and greet a fresh PC.
        relay = startRelay(port)
        val again = PcClient(port, ROOM)
        again.await<Body.Hello>()
    }

    @Test
    fun offerIsAnsweredAndStreamingShowsVideoPlaysAndRemembersPc() {
        val pc = PcClient(port, ROOM)
        launch(link())
        streaming(pc)
        // The answer contains the offer's video section. An IceCandidate with an empty candidate
        // marks the end of gathering.
        assertTrue(pc.await<Body.Answer>().payload.sdp.contains("a=mid:0"))
        assertEquals("", pc.await<Body.IceCandidate>().payload.candidate)
        // A remote host candidate from the PC is delivered during streaming, and the checks that
        // follow must still hold.
        pc.send(Body.IceCandidate(IceCandidatePayload("candidate:1 1 udp 2122260223 127.0.0.1 50000 typ host", "0", 0)))
        // Streaming shows the renderer, activates the media session, holds the Wi-Fi lock and
        // remembers the PC under the link's name.
        assertEquals(View.VISIBLE, activity.field<View>("renderer").visibility)
        assertTrue(activity.field<PlaybackSession>("playback").field<MediaSession>("session").isActive)
        // wifi is a by-lazy property, so its backing field is named wifi$delegate. Reading value
        // creates the object if it does not exist yet.
        val wifi = activity.field<Lazy<LowLatencyWifi>>("wifi\$delegate").value
        assertTrue(wifi.field<android.net.wifi.WifiManager.WifiLock>("lock").isHeld)
        assertEquals("Desk", lastPc(PrefsStore(context))!!.name)
    }

    @Test
    fun rendererHidesWhileTheDirectDecoderIsActive() {
        addHardwareAvcDecoder("c2.vendor.avc.decoder")
        val pc = PcClient(port, ROOM)
        launch(link())
        streaming(pc)
        // decoders is non-null only because a hardware AVC decoder was listed. Toggling
        // direct-active by hand hides and then shows the renderer without decoding any frame.
        val decoders = activity.field<WebRtcEngine>("engine").decoders!!
        decoders.setDirectActive(true)
        until("renderer hidden") { activity.field<View>("renderer").visibility == View.GONE }
        decoders.setDirectActive(false)
        until("renderer shown") { activity.field<View>("renderer").visibility == View.VISIBLE }
    }

    @Test
    fun volumeControlIsAckedAndUnadvertisedCommandIsUnsupported() {
        val pc = PcClient(port, ROOM)
        launch(link())
        pc.await<Body.Hello>()
        val audio = activity.getSystemService(AudioManager::class.java)!!
        val level = buildJsonObject { put("level", JsonPrimitive(100)) }
        // r1 sets level 100, r2 is a command the app did not advertise, and r3 has no level
        // argument.
        pc.send(Body.Control(ControlPayload(ControlCmd.VOLUME_SET, "r1", level)))
        pc.send(Body.Control(ControlPayload(ControlCmd.STANDBY, "r2")))
        pc.send(Body.Control(ControlPayload(ControlCmd.VOLUME_SET, "r3")))
        // The test waits for all three acks and matches them by requestId, because their order is
        // not asserted.
        pc.await<Body.ControlAck>(3)
        val acks = pc.received.map { it.body }.filterIsInstance<Body.ControlAck>().associate { it.payload.requestId to it.payload.status }
        assertEquals(mapOf("r1" to ControlStatus.OK, "r2" to ControlStatus.UNSUPPORTED, "r3" to ControlStatus.ERROR), acks)
        // Level 100 maps to the stream's maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun statsGoToThePcEverySecondAndToTheOverlay() {
        val pc = PcClient(port, ROOM)
        launch(link())
        streaming(pc)
        val overlay = activity.field<DiagnosticsOverlay>("diagnostics")
        // The MENU key makes the diagnostics overlay visible.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        assertEquals(View.VISIBLE, overlay.visibility)
        // Counting before advancing the looper one second proves that a new Stats message is sent,
        // not an earlier one counted again.
        val before = pc.count<Body.Stats>()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        pc.await<Body.Stats>(before + 1)
        // The overlay text starts with the session state.
        until("overlay text") { overlay.text.startsWith("состояние: streaming") }
    }

    @Test
    fun backStopsTheCastThenLeavesAndMediaStopEndsIt() {
        val pc = PcClient(port, ROOM)
        launch(link())
        streaming(pc)
        // The first BACK while streaming stops the cast: SessionStop goes to the PC and the
        // pairing view returns, but the activity stays open.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        pc.await<Body.SessionStop>()
        assertEquals(View.VISIBLE, pairing.visibility)
        // A new link reconnects, and a second Hello and offer start streaming again.
        controller.newIntent(link())
        pc.await<Body.Hello>(2)
        pc.send(Body.Offer(OfferPayload(OFFER)))
        until("streaming again") { pairing.visibility == View.GONE }
        val session = activity.field<PlaybackSession>("playback").field<MediaSession>("session")
        // The session's callback is reached through two nested private mCallback fields to
        // simulate a media STOP. This also sends SessionStop and returns to pairing.
        session.field<Any>("mCallback").field<MediaSession.Callback>("mCallback").onStop()
        pc.await<Body.SessionStop>(2)
        until("pairing again") { pairing.visibility == View.VISIBLE }
        // With no cast running, a BACK down and up finishes the activity.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
        // invites is read before destroy. A boundPort of -1 afterwards shows the invite server was
        // closed on destroy.
        val invites = activity.field<InviteServer>("invites")
        controller.pause().stop().destroy()
        assertEquals(-1, invites.boundPort())
    }

    private companion object {
        /**
         * Six digits, inside the 4 to 64 characters that connectParams accepts for a room.
         */
        const val ROOM = "123456"
    }
}

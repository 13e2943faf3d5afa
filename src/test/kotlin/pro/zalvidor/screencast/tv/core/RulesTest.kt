/*
 * Checks the receiver's plain rules. It covers reading connection parameters from maps, links and
 * manual input, query and percent coding, and the parsing and judging of invites. It also covers
 * the attempt limit of InviteServer and InviteGuard, the pairing code's lifetime, the stored list
 * of known PCs, and the LostLinkWatch grace timer run on a ManualScheduler.
 */
package pro.zalvidor.screencast.tv.core

import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun connectParamsTakeAliasesEmbeddedPortsAndRejectBadValues() {
        // A bracketed IPv6 host keeps its embedded port, and tls=yes gives wss.
        val v6 = connectParams(mapOf("host" to "[::1]:9000", "room" to "1234", "tls" to "yes"), ParamsSource.LINK)!!
        assertEquals("wss://[::1]:9000/ws", v6.signalingUrl())
        // pcHost and pin serve as aliases, spaces are trimmed, and the port inside the host wins
        // over the port parameter.
        val alias = connectParams(mapOf("pcHost" to " pc.local:8000 ", "pin" to "4321", "port" to "1", "name" to null), ParamsSource.EXTRAS)!!
        assertEquals(ConnectParams("pc.local", 8000, "4321", false, null, ParamsSource.EXTRAS), alias)
        assertEquals("ws://pc:8443/ws", connectParamsFromManual("pc", "code")!!.signalingUrl())
        assertEquals("fe80::1", connectParams(mapOf("host" to "fe80::1", "code" to "1234"), ParamsSource.LINK)!!.host)
        assertNull(connectParams(mapOf("host" to "pc", "room" to "1234", "port" to "70000"), ParamsSource.LINK))
        // Codes of 3 and 65 characters and an empty host are refused, while the 4-character code
        // above passes.
        assertNull(connectParamsFromManual("pc", "123"))
        assertNull(connectParamsFromManual("pc", "x".repeat(65)))
        assertNull(connectParamsFromManual("", "1234"))
        assertNull(connectParamsFromUri("screencast://connect"))
        assertEquals(ParamsSource.LINK, connectParamsFromUri("screencast://connect?host=pc&room=1234")!!.source)
    }

    @Test
    fun queryAndPercentDecoding() {
        // The last value of a repeated key wins and empty pieces are skipped. A key without = maps
        // to an empty string, + is a space, and escapes are read as UTF-8.
        assertEquals(mapOf("a" to "2", "flag" to "", "name" to "Мой ПК"), parseQuery("a=1&&a=2&flag&name=%D0%9C%D0%BE%D0%B9+%D0%9F%D0%9A"))
        assertEquals("100%zz%", percentDecode("100%zz%"))
        assertEquals("a b/", percentDecode("a+b%2f"))
    }

    @Test
    fun invitesAreParsedThenDecidedByCodeBeforeParameters() {
        assertNull(parseInvite("{"))
        assertNull(parseInvite("""{"v":2,"code":"1","host":"h","room":"r"}"""))
        assertNull(parseInvite("""{"code":"1","host":" ","room":"r"}"""))
        val invite = parseInvite("""{"code":"111111","host":"pc","room":"1234","extra":true,"name":"Desk"}""")!!
        assertEquals(invite, parseInvite(encodeInvite(invite)))
        val code = PairingCode(Random(1)).apply { regenerate(0) }
        // A wrong code is refused though the rest is valid; with the right code, a 2-character
        // room is refused as incomplete.
        assertEquals(InviteDecision.Reject("неверный код"), decideInvite(invite, code, 1))
        val ok = invite.copy(code = code.pin())
        assertEquals(InviteDecision.Accept(ConnectParams("pc", 8443, "1234", false, "Desk", ParamsSource.INVITE)), decideInvite(ok, code, 1))
        assertEquals(InviteDecision.Reject("неполные параметры"), decideInvite(ok.copy(room = "12"), code, 1))
    }

    @Test
    fun fiveWrongInvitesBlockForAMinuteAndUnreadableLinesDoNotCount() {
        var now = 0L
        val server = InviteServer(now = { now }) { if (it.code == "good") InviteDecision.Accept(connectParamsFromManual("pc", "1234")!!) else InviteDecision.Reject("неверный код") }
        val wrong = """{"code":"bad","host":"pc","room":"1234"}"""
        val good = """{"code":"good","host":"pc","room":"1234"}"""
        repeat(4) { server.serve(wrong) }
        assertEquals(InviteReply(false, error = "неразборчивое приглашение"), server.serve("{oops"))
        assertEquals(InviteReply(false, error = "неразборчивое приглашение"), server.serve(null))
        // The fifth wrong code is still answered as wrong; the two unreadable lines before it were
        // not counted.
        assertEquals(InviteReply(false, error = "неверный код"), server.serve(wrong))
        // After five failures at time 0 even the right code is refused until 60_000 ms, as 59_999
        // shows.
        assertEquals(InviteReply(false, error = "слишком много попыток"), server.serve(good))
        now = 59_999
        assertFalse(server.serve(good).ok)
        now = 60_000
        assertEquals(InviteReply(true, platform = "androidtv"), server.serve(good))
        val guard = InviteGuard(limit = 2)
        // A success clears the count, so with limit 2 the later failure leaves the guard open.
        guard.onFailure(0); guard.onSuccess(); guard.onFailure(0)
        assertFalse(guard.blocked(0))
        // Connection threads share the guard: wrong codes sent at once must all count.
        val shared = InviteServer(guard = InviteGuard(limit = 20_000), now = { 0 }) { InviteDecision.Reject("неверный код") }
        // 20_000 failures from four threads must reach the limit of 20_000 exactly, so a single
        // lost increment would leave the guard open.
        List(4) { Thread { repeat(5_000) { shared.serve(wrong) } }.apply { start() } }.forEach { it.join() }
        assertEquals(InviteReply(false, error = "слишком много попыток"), shared.serve(good))
        assertEquals("""{"ok":true,"platform":"androidtv","name":null,"error":null}""", encodeInviteReply(server.serve(good)))
    }

    @Test
    fun pairingCodeLivesTwoMinutesAndMatchesOnlyWhileLive() {
        val code = PairingCode(Random(7))
        assertFalse(code.matches("", 0))
        // tick returns true when it makes a new code. At 1_000 it gives a six-digit pin expiring
        // at 121_000, which matches at 120_999 but not at 121_000, when the next tick replaces it
        // until 241_000.
        assertTrue(code.tick(1_000))
        val pin = code.pin()
        assertTrue(pin.matches(Regex("\\d{6}")))
        assertEquals(120, code.secondsLeft(1_000))
        assertFalse(code.tick(120_999))
        assertEquals(0, code.secondsLeft(130_000))
        assertTrue(code.matches(pin, 120_999))
        assertFalse(code.matches(pin + "0", 1_000))
        assertFalse(code.matches(pin, 121_000))
        assertTrue(code.tick(121_000))
        assertEquals(241_000, code.expiresAt())
        assertEquals("screencast://pair?host=fe80%3A%3A1&code=012345&platform=androidtv", pairLink("fe80::1", "012345"))
        assertEquals("%D0%9F~", percentEncode("П~"))
    }

    @Test
    fun knownPcsKeepFiveNewestFirstWithoutDuplicates() {
        val store = MemoryStore()
        assertNull(lastPc(store))
        // Six entries against a limit of five drop the oldest, pc1. Remembering pc3 again moves it
        // to the front with its new code rather than adding a second entry.
        for (i in 1..6) rememberPc(store, connectParamsFromManual("pc$i", "1234")!!, i.toLong())
        rememberPc(store, connectParamsFromManual("pc3", "9999")!!, 7)
        assertEquals(listOf("pc3", "pc6", "pc5", "pc4", "pc2"), loadKnownPcs(store).map { it.host })
        assertEquals(ConnectParams("pc3", 8443, "9999", false, null, ParamsSource.STORAGE), lastPc(store))
        store.putString("screencast.knownPcs", "not json")
        assertEquals(emptyList<KnownPc>(), loadKnownPcs(store))
        val broken = object : KeyValueStore {
            override fun getString(key: String): String = throw IllegalStateException()
            override fun putString(key: String, value: String) = throw IllegalStateException()
        }
        // A store that throws on every read and write still leaves rememberPc returning a list
        // holding the new entry.
        assertEquals(1, rememberPc(broken, connectParamsFromManual("pc", "1234")!!, 1).size)
    }

    @Test
    fun lostLinkFiresOnceAfterGraceUnlessTheLinkComesBack() {
        val scheduler = ManualScheduler()
        var lost = 0
        val watch = LostLinkWatch(scheduler) { lost++ }
        watch.onState(ReceiverState.RECONNECTING)
        // By 5_000 ms exactly one loss is reported, though RECONNECTING came twice with CONNECTING
        // after it.
        scheduler.advance(3_000)
        watch.onState(ReceiverState.RECONNECTING)
        watch.onState(ReceiverState.CONNECTING)
        scheduler.advance(2_000)
        assertEquals(1, lost)
        watch.onState(ReceiverState.RECONNECTING)
        watch.onState(ReceiverState.STREAMING)
        scheduler.advance(10_000)
        assertEquals(1, lost)
    }
}

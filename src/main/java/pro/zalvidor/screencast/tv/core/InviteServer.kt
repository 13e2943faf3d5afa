/*
 * Accepts invitations over TCP. start binds a socket on all interfaces, and a daemon thread
 * accepts connections, giving each one its own daemon thread. That thread reads one
 * newline-terminated line, passes it to serve and writes back one JSON reply line. serve consults
 * the guard, parses the invite, calls decide and reports the outcome to the guard. close clears
 * running and closes the socket, so the blocked accept throws and the loop ends.
 */
package pro.zalvidor.screencast.tv.core

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException

/**
 * Приём приглашения по TCP: листенер, который принимает один JSON-Invite за соединение,
 * пропускает через [InviteGuard] и передаёт разобранное приглашение в [decide].
 */
class InviteServer(
    /** Порт листенера; 0 — случайный (читается из [boundPort]). */
    private val port: Int = 0,
    private val guard: InviteGuard = InviteGuard(),
    private val now: () -> Long = { System.currentTimeMillis() },
    /** Колбэк на разобранное приглашение; возвращает решение по нему. */
    private val decide: (Invite) -> InviteDecision,
) {
    private var server: ServerSocket? = null
    private var thread: Thread? = null

    // Volatile because close writes it on the caller's thread while acceptLoop reads it on its own
    // thread.
    @Volatile private var running = false

    /** Запускает листенер; возвращает фактически занятый порт. */
    fun start(): Int {
        // A repeated start returns the existing port instead of binding a second socket.
        if (running) return boundPort()
        // The backlog of 8 limits connections that are waiting to be accepted.
        val s = ServerSocket(port, 8, InetAddress.getByName("0.0.0.0"))
        server = s
        running = true
        val t = Thread({ acceptLoop(s) }, "screencast-invite").apply { isDaemon = true }
        t.start()
        thread = t
        return s.localPort
    }

    /** Фактически занятый порт (после [start]) либо -1. */
    fun boundPort(): Int = server?.localPort ?: -1

    fun close() {
        running = false
        try {
            server?.close()
        } catch (_: IOException) {
        }
        server = null
        thread = null
    }

    private fun acceptLoop(s: ServerSocket) {
        while (running) {
            val client = try {
                s.accept()
            } catch (_: IOException) {
                // accept also throws here on other socket errors, which likewise ends the loop for
                // good.
                return // сокет закрыт (close()) — выходим
            }
            // Одно соединение — один Invite; обрабатываем в отдельном потоке, чтобы не
            // блокировать приём следующего.
            Thread({ handle(client) }, "screencast-invite-conn").apply { isDaemon = true }.start()
        }
    }

    private fun handle(client: Socket) {
        client.use { sock ->
            sock.soTimeout = 5_000 // не вешаем поток на молчащего клиента
            val reply = try {
                serve(readLine(sock))
            } catch (_: SocketTimeoutException) {
                InviteReply(ok = false, error = "таймаут")
            } catch (_: IOException) {
                // Any other read failure drops the connection without a reply.
                return
            }
            try {
                sock.getOutputStream().write((encodeInviteReply(reply) + "\n").toByteArray(Charsets.UTF_8))
                sock.getOutputStream().flush()
            } catch (_: IOException) {
                // клиент уже ушёл — ответ не критичен
            }
        }
    }

    /**
     * Чистое ядро одной попытки приглашения — без сокетов, с инжектируемым [now].
     * Зовётся [handle] после чтения строки из сокета.
     * Synchronized: each connection thread calls it, and the guard's check and count must not
     * interleave.
     */
    @Synchronized
    fun serve(line: String?): InviteReply {
        val t = now()
        // The block check comes before parsing, so while blocked even unreadable lines are
        // refused.
        if (guard.blocked(t)) return InviteReply(ok = false, error = "слишком много попыток")
        // An unreadable or missing line is not reported to the guard, so it does not count toward
        // the attempt limit.
        val inv = line?.let { parseInvite(it) } ?: return InviteReply(
            ok = false,
            error = "неразборчивое приглашение",
        )
        return when (val decision = decide(inv)) {
            is InviteDecision.Accept -> {
                guard.onSuccess()
                InviteReply(ok = true, platform = "androidtv")
            }
            is InviteDecision.Reject -> {
                // Only an explicit rejection counts as a failure, stamped with the same time t
                // that the block check used.
                guard.onFailure(t)
                InviteReply(ok = false, error = decision.error)
            }
        }
    }

    /** Читает одну строку (до \n); null, если ничего разборчивого не пришло. */
    private fun readLine(sock: Socket): String? {
        val reader = BufferedReader(InputStreamReader(sock.getInputStream(), Charsets.UTF_8))
        val sb = StringBuilder()
        while (true) {
            val ch = reader.read()
            if (ch < 0) break
            if (ch == '\n'.code) return sb.toString()
            sb.append(ch.toChar())
            // For example, 4097 characters with no newline return null, and serve answers with the
            // unreadable-invite reply.
            if (sb.length > MAX_LINE) return null // не обнаружили границу строки — не парсим
        }
        // At end of stream a non-empty line without a newline is still accepted, while empty input
        // gives null.
        return sb.toString().takeIf { it.isNotEmpty() && it.length <= MAX_LINE }
    }

    companion object {
        /** Лимит строки приглашения — защита от потока без `\n`. */
        const val MAX_LINE = INVITE_LIMIT
    }
}

package pro.zalvidor.screencast.tv.android

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import pro.zalvidor.screencast.tv.core.SignalingSocket
import pro.zalvidor.screencast.tv.core.SocketFactory
import pro.zalvidor.screencast.tv.core.SocketListener

/**
 * SocketFactory приёмника поверх OkHttp WebSocket.
 *
 * Колбэки WebSocketListener'а приходят на потоках OkHttp, поэтому события
 * для SocketListener ядра перекладываются на главный поток через MainScheduler.
 */
class OkHttpSocketFactory(
    private val scheduler: MainScheduler,
    private val client: OkHttpClient = defaultClient(),
) : SocketFactory {

    override fun open(url: String, listener: SocketListener): SignalingSocket {
        val request = Request.Builder().url(url).build()
        val ws = client.newWebSocket(request, Bridge(listener, scheduler))
        return object : SignalingSocket {
            override fun send(text: String) {
                ws.send(text)
            }

            override fun close(code: Int, reason: String) {
                // Коды вне 3000..4999 заменяются на обычное закрытие 1000.
                ws.close(if (code in 3000..4999) code else 1000, reason)
            }
        }
    }

    /**
     * Every callback is posted to the same main handler, so the core sees open, text and close
     * events in the order OkHttp delivered them.
     */
    private class Bridge(
        private val listener: SocketListener,
        private val scheduler: MainScheduler,
    ) : WebSocketListener() {
        // Ядро не должно получить терминальное событие дважды.
        private var finished = false

        override fun onOpen(webSocket: WebSocket, response: Response) {
            scheduler.post { listener.onOpen() }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            scheduler.post { listener.onText(text) }
        }

        // The server's close frame is answered, so OkHttp can finish the handshake and call
        // onClosed.
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            finish(code, reason)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // 1006 is the WebSocket abnormal-closure code. It marks failures that got no close
            // frame.
            finish(1006, t.message ?: t.toString())
        }

        private fun finish(code: Int, reason: String) {
            scheduler.post {
                // finished is read and written only inside posted tasks on the main thread, so no
                // locking is needed. onClosed and onFailure can both fire for one socket, and only
                // the first reaches the core.
                if (finished) return@post
                finished = true
                listener.onClosed(code, reason)
            }
        }
    }

    companion object {
        fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.MILLISECONDS)     // вебсокет не должен протухать таймаутом чтения
            .pingInterval(5, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build()
    }
}

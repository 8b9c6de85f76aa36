/*
 * Keeps one OkHttp web socket open to a fixed URL and passes each received text message to a
 * listener that must be set before start. A failure on the current socket records it in the
 * backoff, clears the socket and schedules a delayed reopen; a successful open resets the backoff.
 * The webSocket field doubles as the started flag, and it and the job handles change under the
 * client's own monitor.
 */
package tv.evtaro.android

import android.util.Log
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class WebSocketClient(
    private val url: String,
    private val userAgent: String,
    private val sslSocketFactory: SSLSocketFactory? = null,
    private val x509TrustManager: X509TrustManager? = null,
    private val exponentialBackoff: ExponentialBackoff = ExponentialBackoff()
) {
    /**
     * SupervisorJob keeps a failed send or reconnect coroutine from cancelling the other children,
     * such as the standby watcher.
     */
    private val scope = CoroutineScope(
        SupervisorJob() +
                Dispatchers.IO
    )
    /**
     * Non-null only while started; callbacks compare against it to tell the current socket from
     * one already stopped or replaced.
     */
    private var webSocket: WebSocket? = null
    private var reconnectJob: Job? = null
    private var standbyJob: Job? = null
    private var listener: DataListener? = null

    fun start() = synchronized(this) {
        if (isStarted()) {
            throw Exception("Client has already been started")
        }
        startWebSocket()
        standbyJob = scope.launch {
            observeStandby()
        }
        Log.i(TAG, "Web socket client $this has been started on: $url")
    }

    fun stop(): Unit = synchronized(this) {
        // Cancelled first so a pending backoff cannot reopen the socket after stop returns, and
        // the standby observer, which start() launches again, does not outlive the client.
        reconnectJob?.cancel()
        standbyJob?.cancel()
        // webSocket is also null between a failure and the delayed reopen, so stop in that window
        // only logs, but the cancellations above still prevent the reopen.
        if (!isStarted()) {
            Log.w(TAG, "Client hasn't been started yet")
        } else {
            webSocket?.close(CLOSE_NORMAL, null)
            webSocket = null
            exponentialBackoff.reset()
            Log.i(TAG, "Web socket client $this has been stopped")
        }
    }

    fun setListener(listener: DataListener) = synchronized(this) {
        if (isStarted()) {
            throw Exception("You must set listener before WebSocketClient start")
        }
        this.listener = listener
    }

    private fun reconnect() = synchronized(this) {
        reconnectJob = scope.launch {
            exponentialBackoff.delay()
            synchronized(this@WebSocketClient) {
                // isActive turns false once stop cancels this job, and the isStarted check stops a
                // second socket being opened over one a concurrent start already made.
                if (isActive && !isStarted()) {
                    startWebSocket()
                }
            }
        }
    }

    private fun isStarted() = webSocket != null

    private fun startWebSocket() {
        webSocket = buildHttpClient()
            .newWebSocket(
                Request.Builder()
                    .url(url)
                    .addHeader("User-Agent", userAgent)
                    .build(),
                WsListener()
            )
    }

    private fun buildHttpClient(): OkHttpClient {
        val httpClientBuilder = OkHttpClient.Builder()
        // Custom TLS is applied only when both the factory and the trust manager are given;
        // otherwise the builder's default TLS settings stay.
        sslSocketFactory?.let {
            x509TrustManager?.let {
                httpClientBuilder
                    .sslSocketFactory(
                        sslSocketFactory,
                        x509TrustManager
                    )
            }
        }
        return httpClientBuilder.build()
    }

    fun send(message: String) {
        Log.d(TAG, "Sending message: $message")
        scope.launch {
            runCatching {
                // A null socket, which can occur before start or between a failure and the reopen,
                // throws inside runCatching, and a false return from OkHttp fails the check; both
                // end in the error log instead of reaching the caller.
                check(webSocket!!.send(message)) { "Message wasn't sent." }
                Log.d(TAG, "Message was sent: $message")
            }.onFailure {
                Log.e(TAG, "Failed to send message: $message", it)
            }
        }
    }

    inner class WsListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Log.i(TAG, "onOpen response: $response")
            exponentialBackoff.reset()
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            Log.i(TAG, "onMessage text=$text")
            listener?.onText(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            Log.i(TAG, "onClosing code=$code, reason=$reason")
            // Echoes the peer's close code to finish the closing handshake; unlike onFailure, a
            // server-initiated close schedules no reconnect.
            webSocket.close(code, reason)
            synchronized(this@WebSocketClient) {
                if (this@WebSocketClient.webSocket == webSocket) {
                    this@WebSocketClient.webSocket = null
                }
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            Log.i(TAG, "onClosed code=$code, reason=$reason")
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.e(TAG, "onFailure: $t, response: $response")
            webSocket.cancel()
            synchronized(this@WebSocketClient) {
                // Failures reported for a socket that stop cancelled or that was already replaced
                // are only logged.
                if (this@WebSocketClient.webSocket == webSocket) {
                    exponentialBackoff.fail()
                    this@WebSocketClient.webSocket = null
                    reconnect()
                }
            }
        }
    }

    interface DataListener {
        fun onText(text: String)
    }

    companion object {
        val TAG: String = WebSocketClient::class.simpleName!!
        const val CLOSE_NORMAL = 1000
    }

    // Restarts the client when a scheduled delay took far longer than planned,
    // which indicates the device was in standby.
    @Deprecated(message = "It is not the best solution")
    private suspend fun observeStandby() {
        // Wall-clock time of the last wake-up; a 5 second delay that is seen to span more than 10
        // seconds, say 40 seconds while the device slept, counts as standby.
        var lastCallback = System.currentTimeMillis()
        delay(5.seconds)
        while (true) {
            val fromLastCallback = (System.currentTimeMillis() - lastCallback).milliseconds
            if (fromLastCallback > 10.seconds) {
                synchronized(this) {
                    if (isStarted()) {
                        // The monitor is reentrant, so stop and start can run here; stop cancels
                        // standbyJob, which is this coroutine, so this loop ends at its next delay
                        // while start launches a new watcher.
                        stop()
                        start()
                    }
                }
            }

            lastCallback = System.currentTimeMillis()
            delay(5.seconds)
        }
    }
}

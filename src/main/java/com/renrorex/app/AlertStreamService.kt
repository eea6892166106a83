/*
 * Keeps one WebSocket to the real-time quake stream open while the service lives, and turns each
 * incoming create or update message into at most one alert per quake id. Every listener callback
 * is posted to the main handler and acts only if its socket is still the current one, so a
 * replaced or cleared socket cannot change the status or fire alerts. A drop shows a reconnecting
 * status and schedules a fresh connect after a fixed delay. onDestroy clears the socket and all
 * pending posts, so no reconnect follows. The filter is read from Settings at creation and again
 * when an update-filter intent arrives.
 */
package com.renrorex.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Foreground service that holds the EMSC real-time stream open and alerts, once each, the new
 * quakes inside the watched area at or above the minimum magnitude.
 */
class AlertStreamService : Service() {

    companion object {
        private const val STREAM = "wss://www.seismicportal.eu/standing_order/websocket"
        private const val CHANNEL_ID = "monitoring"
        private const val NOTIFICATION_ID = 1
        private const val ACTION_UPDATE_FILTER = "com.renrorex.app.UPDATE_FILTER"
        /**
         * Wait between a drop and the next connect attempt, 10 s.
         */
        private const val RECONNECT_DELAY_MS = 10_000L

        /** True from the service's creation to its destruction. */
        @Volatile
        var isRunning = false
            private set

        /**
         * Starting through the foreground-start call obliges the service to call startForeground
         * soon after creation, which onCreate does before it connects.
         */
        fun start(context: Context) =
            ContextCompat.startForegroundService(context, Intent(context, AlertStreamService::class.java))

        fun stop(context: Context) {
            context.stopService(Intent(context, AlertStreamService::class.java))
        }

        /** Makes the running service apply the saved area and minimum magnitude. */
        fun updateFilter(context: Context) {
            // When the service is not running nothing is sent, so a filter change never starts it;
            // a running service reloads the filter in onStartCommand.
            if (isRunning) {
                context.startService(Intent(context, AlertStreamService::class.java).setAction(ACTION_UPDATE_FILTER))
            }
        }
    }

    /**
     * Pings every 30 s, so a silently dead link surfaces as onFailure and therefore leads to a
     * reconnect.
     */
    private val http = OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build()
    /**
     * All socket callbacks are posted here, so the socket, status and filter fields are only
     * touched on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private lateinit var settings: Settings
    private lateinit var area: Area
    private var minMagnitude = 0.0
    /**
     * The live socket, or null between a drop and the next connect; callbacks compare against it
     * by identity.
     */
    private var socket: WebSocket? = null
    /**
     * String resource of the current status, kept so that a filter update can redraw the
     * notification without changing the status.
     */
    private var status = R.string.status_connecting

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        settings = Settings(this)
        // Must come before the notification is built, because monitoringNotification reads area
        // and minMagnitude, and area is lateinit.
        loadFilter()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.monitoring_channel_name), NotificationManager.IMPORTANCE_LOW),
        )
        // Promotes the service before any network work starts.
        startForeground(NOTIFICATION_ID, monitoringNotification())
        connect()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Plain starts only return sticky; only the update action reloads the filter and repaints
        // the notification with the unchanged status.
        if (intent?.action == ACTION_UPDATE_FILTER) {
            loadFilter()
            showStatus(status)
        }
        // Sticky: if the system kills the service, it recreates it, which runs onCreate and so
        // connects again.
        return START_STICKY
    }

    /** Takes the saved area and minimum magnitude. */
    private fun loadFilter() {
        area = settings.area
        minMagnitude = settings.minMagnitude
    }

    override fun onDestroy() {
        isRunning = false
        // Removes queued posts, including a pending delayed connect, so nothing reconnects after
        // destruction.
        main.removeCallbacksAndMessages(null)
        socket?.cancel()
        // With socket null, the identity checks in any callback still in flight fail, so the
        // cancel above does not schedule a reconnect.
        socket = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun connect() {
        showStatus(R.string.status_connecting)
        // The system property renrorex.emsc.stream, when set, replaces the stream address.
        val request = Request.Builder().url(System.getProperty("renrorex.emsc.stream", STREAM)).build()
        socket = http.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // The identity check drops callbacks from a socket that has since been replaced or
                // cleared.
                main.post { if (webSocket === socket) showStatus(R.string.status_connected) }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                main.post { if (webSocket === socket) onQuakeMessage(text) }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close with the normal closure code 1000; the onClosed that
                // follows schedules the reconnect.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = reconnect(webSocket)

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = reconnect(webSocket)
        })
    }

    /** After a drop: shows reconnecting and connects again after a delay, unless stopped meanwhile. */
    private fun reconnect(dropped: WebSocket) {
        main.post {
            // A socket that is no longer current is ignored. This keeps a deliberate cancel from
            // reconnecting, and it stops a second callback for the same socket from scheduling
            // another reconnect.
            if (dropped !== socket) return@post
            socket = null
            showStatus(R.string.status_reconnecting)
            // connect runs 10 s later on the main thread and sets a new socket; onDestroy's
            // removeCallbacksAndMessages cancels it.
            main.postDelayed({ connect() }, RECONNECT_DELAY_MS)
        }
    }

    private fun onQuakeMessage(text: String) {
        val message = JSONObject(text)
        // Messages with any other action are ignored; an update of a quake already alerted keeps
        // its id and is caught by the notified-key check below.
        if (message.optString("action") !in setOf("create", "update")) return
        val quake = EmscClient.parseFeature(message.getJSONObject("data")) ?: return
        // Only strictly lower magnitudes are rejected: with a minimum of 5.0, a 4.9 quake is
        // dropped and a 5.0 quake passes.
        if (quake.magnitude < minMagnitude || !area.contains(quake.latitude, quake.longitude)) return
        // Keys kept by Settings make each quake id alert once, even when the stream sends it again
        // as an update.
        if (quake.id in settings.getNotifiedKeys()) return
        settings.addNotifiedKey(quake.id)
        Notifier.notifyQuake(this, quake)
    }

    private fun showStatus(statusRes: Int) {
        status = statusRes
        // Posting again with the same id replaces the ongoing notification instead of adding
        // another.
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, monitoringNotification())
    }

    /**
     * The title shows the current status, and the text shows the area name and minimum as last
     * loaded.
     */
    private fun monitoringNotification() = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_quake)
        .setContentTitle(getString(R.string.monitoring_title, getString(status)))
        .setContentText(getString(R.string.monitoring_watching, area.name, minMagnitude))
        .setOngoing(true)
        .build()
}

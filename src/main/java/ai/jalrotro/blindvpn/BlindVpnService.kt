/*
 * Runs the VPN as an Android foreground service whose tunnel is driven by a native library on a
 * background worker thread. onStartCommand checks the intent extras and calls startTunnel, which
 * posts the notification, tears down any earlier worker and launches runTunnelWorker. The worker
 * resolves credentials, may trade a bp1_ pass over HTTPS for L3 credentials and an endpoint, then
 * blocks in nativeStartTunnel. establishTun and protectSocket are public entry points that build
 * the TUN device and exempt sockets. Shared state sits in the companion and behind workerLock and
 * tunLock, and every stop path funnels through stopWorkerAndCloseTun.
 */
package ai.jalrotro.blindvpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import app.pricing.RunState
import app.pricing.SealedPassStore
import app.pricing.VpnServiceCompat
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

class BlindVpnService : VpnService() {

    companion object : RunState() {
        private const val TAG = "BlindVpnService"

        /**
         * Evaluated once per process; when false, startTunnel fails closed and the native stop and
         * stats calls are skipped.
         */
        private val nativeLoaded: Boolean =
            try { System.loadLibrary("blindvpn_android"); true }
            catch (_: UnsatisfiedLinkError) { false }

        @Volatile
        @JvmField
        var stateListener: ((Boolean) -> Unit)? = null

        /**
         * Set under workerLock when a worker starts, and cleared by that worker's finally block
         * only while it still points at this service.
         */
        @Volatile
        @JvmField
        var activeInstance: BlindVpnService? = null

        /**
         * True only from a successful establishTun until the worker ends or a stop is requested.
         */
        @JvmField
        val running = AtomicBoolean(false)

        const val ACTION_START = "ai.jalrotro.blindvpn.action.START"
        const val ACTION_STOP = "ai.jalrotro.blindvpn.action.STOP"
        const val EXTRA_ENDPOINT_HOST = "ai.jalrotro.blindvpn.extra.ENDPOINT_HOST"
        const val EXTRA_ENDPOINT_PORT = "ai.jalrotro.blindvpn.extra.ENDPOINT_PORT"
        const val EXTRA_L3_TOKEN = "ai.jalrotro.blindvpn.extra.L3_TOKEN"
        const val EXTRA_L3_CREDENTIALS = "ai.jalrotro.blindvpn.extra.L3_CREDENTIALS"
        const val EXTRA_DISCLOSURE_ACCEPTED = "ai.jalrotro.blindvpn.extra.DISCLOSURE_ACCEPTED"
        const val EXTRA_ROUTE = "ai.jalrotro.blindvpn.extra.ROUTE"

        const val CHANNEL_ID = "blindvpn_tunnel_status"
        const val NOTIFICATION_ID = 1001

        private const val DEFAULT_ROUTE = "New York (Live)"
        private const val MAX_ROUTE_CHARS = 48
        private const val MAX_HOST_CHARS = 128

        const val DEFAULT_ENDPOINT_HOST = "gateway.example"
        const val DEFAULT_ENDPOINT_PORT = 443

        // Tunnel packet counters, refreshed from nativeGetTunnelStats().
        @JvmField
        val lastTxPkts = AtomicLong(0)

        @JvmField
        val lastRxPkts = AtomicLong(0)

        /**
         * Upper bound on waiting for the old worker; after it the stop carries on even if that
         * thread is still alive.
         */
        private const val WORKER_JOIN_TIMEOUT_MS = 3_000L

        // HTTPS endpoint for L3 provisioning
        private const val PROVISION_URL = "https://gateway.example/vpn/api/l3/provision"
        private const val PROVISION_TIMEOUT_MS = 8_000
        /**
         * Responses longer than 16 KiB are cut off at this many bytes.
         */
        private const val MAX_PROVISION_BODY_BYTES = 16 * 1024

        /**
         * Accepts 1 to 128 printable ASCII characters without spaces; checks endpoint hosts both
         * from the intent and from the provision response.
         */
        private fun isValidToken(host: String): Boolean = RunState.isValidToken(this, host)

        /** Sets the running flag and tells the state listener. */
        private fun setRunning(value: Boolean) = RunState.setRunning(this, value)
    }

    /**
     * Set by stopTunnel, and by startTunnel while it tears down the old worker, before teardown so
     * the exiting worker does not start the native tunnel or call stopForeground and stopSelf;
     * cleared when a new worker starts.
     */
    private val stoppingRequested = AtomicBoolean(false)
    /**
     * Guards tunInterface, which establishTun and closeTunInterface may touch from different
     * threads.
     */
    private val tunLock = Any()

    /**
     * Read and written only under workerLock.
     */
    private var workerThread: Thread? = null
    private val workerLock = Any()

    private var tunInterface: ParcelFileDescriptor? = null

    /**
     * Blocks the calling worker thread for the life of the tunnel; the returned code is only
     * logged.
     */
    private external fun nativeStartTunnel(
        endpointHost: String,
        endpointPort: Int,
        l3CredentialsJson: String,
        route: String
    ): Int

    private external fun nativeStopTunnel()

    /**
     * Read as tx count at index 0 and rx count at index 1; arrays shorter than two are ignored.
     */
    private external fun nativeGetTunnelStats(): LongArray?

    private var activeRoute: String = DEFAULT_ROUTE

    private fun ensureNotificationChannel() {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created once and later calls leave it untouched.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return

        val channel = NotificationChannel(
            CHANNEL_ID,
            "Connection status",
            NotificationManager.IMPORTANCE_LOW
        )

        channel.description = "Shows while BlindVPN is protecting this phone"
        channel.setShowBadge(false)
        nm.createNotificationChannel(channel)
        // No sound/vibration; minimal UI-only notification.
    }

    private fun buildForegroundNotification(contentText: String): Notification {
        val openApp = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        val openPending = PendingIntent.getActivity(
            this,
            0,
            openApp,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // The Disconnect action re-enters onStartCommand with ACTION_STOP, the same path as an
        // explicit stop.
        val stopIntent = Intent(this, BlindVpnService::class.java).apply {
            action = ACTION_STOP
        }

        val stopPending = PendingIntent.getService(
            this,
            1,
            stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val disconnect = Notification.Action.Builder(
            null,
            "Disconnect",
            stopPending,
        ).build()

        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle("BlindVPN is on")
            .setContentText(contentText)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .setContentIntent(openPending)
            .addAction(disconnect)
            .build()
    }

    /**
     * Close errors are swallowed and the field is always nulled, so a second call finds nothing to
     * close.
     */
    private fun closeTunInterface() {
        synchronized(tunLock) {
            try {
                tunInterface?.close()
            } catch (_: Exception) {}
            tunInterface = null
        }
    }

    private fun runTunnelWorker(
        endpointHost: String,
        endpointPort: Int,
        endpointValid: Boolean,
        l3CredentialsJson: String?,
        route: String
    ) {
        try {
            // Fall back to the stored pass when no credentials were passed in.
            val priv = l3CredentialsJson ?: SealedPassStore(applicationContext).loadPass()?.trim()

            // Fail closed when no credentials or token are available.
            if (priv.isNullOrEmpty()) {
                Log.e(TAG, "No BlindPass token configured; failing closed")
                return
            }

            // bp1_ tokens are exchanged for L3 credentials at the gateway.
            var endpointH: String = endpointHost
            var endpointP: Int = endpointPort
            var token: String = priv

            if (priv.startsWith("bp1_")) {
                val provisioned = provisionL3FromGateway(priv)
                if (provisioned == null) {
                    Log.e(TAG, "L3 gateway provisioning failed; failing closed")
                    return
                }
                token = provisioned
                // The provisioned endpoint replaces the requested one only when the intent had no
                // valid host; if udp_endpoint is unusable, the default host and port stay.
                if (!endpointValid) {
                    val ep = parseEndpointFromProvision(provisioned)
                    if (ep != null) {
                        endpointH = ep.first
                        endpointP = ep.second
                    }
                }
            }

            // A stop that came while the pass was provisioned found no native tunnel to stop, so
            // the tunnel is not started after it.
            if (stoppingRequested.get()) return

            Log.i(TAG, "Starting BVPN0001 L3 tunnel to $endpointH:$endpointP route=$route")

            // Returns only when the tunnel ends, whether by native exit or through
            // nativeStopTunnel.
            val rc = nativeStartTunnel(
                endpointH,
                endpointP,
                token,
                route
            )

            // Synced here for the exit log line, and again in finally so the counters are current
            // even when the start threw.
            syncStatsFromNative()
            Log.i(TAG, "BVPN0001 L3 tunnel exited rc=$rc tx_pkts=${lastTxPkts.get()} rx_pkts=${lastRxPkts.get()}")
        } catch (e: Exception) {
            Log.e(TAG, "Tunnel worker error: ${e.message}")
        } finally {
            syncStatsFromNative()
            setRunning(false)
            closeTunInterface()

            // References are cleared only if they still belong to this run, so a worker exiting
            // late does not wipe out a newer one started in its place.
            synchronized(workerLock) {
                if (activeInstance === this) {
                    activeInstance = null
                }

                if (workerThread === Thread.currentThread()) {
                    workerThread = null
                }
            }

            // When the tunnel ended on its own rather than through stopTunnel, the worker shuts
            // the service down itself.
            if (!stoppingRequested.get()) {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    private fun parseEndpointFromProvision(jsonText: String): Pair<String, Int>? {
        // Reads "udp_endpoint" from the provision JSON as host:port.
        return try {
            val obj = org.json.JSONObject(jsonText)
            val ep = obj.optString("udp_endpoint", "").trim()
            // Parse IPv6 in brackets: [::1]:8443
            val colonIdx = ep.lastIndexOf(':')
            // Rejects a missing colon, a colon in first place (no host) or a trailing colon (no
            // port); for "[h]:80" the last colon splits "[h]" and "80", and the brackets are
            // stripped to give h and 80.
            if (colonIdx <= 0 || colonIdx >= ep.length - 1) return null
            var hostPart = ep.substring(0, colonIdx).trim()
            if (hostPart.startsWith("[")) hostPart = hostPart.substring(1)
            if (hostPart.endsWith("]")) hostPart = hostPart.substring(0, hostPart.length - 1)
            val portStr = ep.substring(colonIdx + 1)
            val port = portStr.toIntOrNull() ?: return null
            if (!isValidToken(hostPart)) return null
            // Ports outside 1..65535 make the whole endpoint null, so the caller keeps its current
            // one.
            if (port < 1 || port >= 65536) return null
            Pair(hostPart, port)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Posts a bp1_ pass to the provisioning endpoint and returns the validated L3 credentials JSON.
     * Returns null on any failure.
     */
    private fun provisionL3FromGateway(bp1Token: String): String? {
        var conn: HttpsURLConnection? = null
        return try {
            val url = URL(PROVISION_URL)
            // A connection that is not HTTPS yields null before any request is sent.
            conn = (url.openConnection() as? HttpsURLConnection) ?: return null
            conn.requestMethod = "POST"
            conn.connectTimeout = PROVISION_TIMEOUT_MS
            conn.readTimeout = PROVISION_TIMEOUT_MS
            conn.doOutput = true
            conn.useCaches = false
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Accept", "application/json")

            val body = org.json.JSONObject()
                .put("pass", bp1Token)
                .toString()
                .toByteArray(Charsets.UTF_8)

            conn.outputStream.use { out ->
                out.write(body)
                out.flush()
            }

            val code = conn.responseCode
            // Any status other than 200 counts as failure; the body is not read.
            if (code != HttpsURLConnection.HTTP_OK) return null

            val raw = conn.inputStream.use { inp ->
                val buf = ByteArray(1024)
                val acc = java.io.ByteArrayOutputStream()
                var total = 0
                // Each read takes at most 1024 bytes and is trimmed to what is left of the cap;
                // with a 20 KiB body the loop stops after 16384 bytes and the rest is never read.
                while (total < MAX_PROVISION_BODY_BYTES) {
                    val n = inp.read(buf)
                    if (n <= 0) break
                    val take = minOf(n, MAX_PROVISION_BODY_BYTES - total)
                    acc.write(buf, 0, take)
                    total += take
                }
                String(acc.toByteArray(), Charsets.UTF_8)
            }

            // Validate credential field lengths before handoff
            val v = org.json.JSONObject(raw)
            val serverPubHex = v.optString("server_pub_hex", "")
            val pqPskHex = v.optString("pq_psk_hex", "")
            val blindPassHex = v.optString("blind_pass_hex", "")
            // The three hex fields must have exactly these lengths; the full raw response, not
            // just these fields, is what the worker hands to native code.
            if (serverPubHex.length != 64 || pqPskHex.length != 64 || blindPassHex.length != 144) {
                return null
            }
            raw
        } catch (e: Exception) {
            Log.e(TAG, "HTTPS L3 provision failed: ${e.message}")
            null
        } finally {
            // Runs on every exit, including the early null returns.
            conn?.disconnect()
        }
    }

    /**
     * Stops the native tunnel, waits briefly for the worker to return, then clears the worker
     * reference and closes the TUN descriptor.
     */
    private fun stopWorkerAndCloseTun() {
        // Stop the native tunnel first so the worker thread can return.
        val worker: Thread? = synchronized(workerLock) { workerThread }

        if (nativeLoaded) {
            try {
                nativeStopTunnel()
            } catch (_: Exception) {
            }
        }

        // Joining is skipped when the worker itself calls this, since a thread cannot wait for its
        // own end.
        worker?.let { w ->
            if (Thread.currentThread() !== w) {
                try {
                    w.join(WORKER_JOIN_TIMEOUT_MS)
                } catch (_: InterruptedException) {
                    Thread.currentThread().interrupt()
                }
            }
        }

        // Cleared only if no newer worker was registered while this one was being joined.
        synchronized(workerLock) {
            if (workerThread === worker) {
                workerThread = null
            }
        }

        closeTunInterface()
    }

    private fun startTunnel(
        endpointHost: String,
        endpointPort: Int,
        endpointValid: Boolean,
        l3CredentialsJson: String?
    ) {
        // The notification goes up before any other check, because a service started in the
        // foreground must call startForeground promptly, even if it then stops at once.
        ensureNotificationChannel()

        val notification = buildForegroundNotification("Protected: $activeRoute")
        // From SDK 34 the call is delegated to VpnServiceCompat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            VpnServiceCompat.startForegroundCompat(this, notification)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }

        if (!nativeLoaded) {
            Log.e(TAG, "libblindvpn_android.so failed to load; failing closed")
            stopTunnel()
            return
        }

        // The old tunnel is torn down, marked as stopped so its worker leaves the service up,
        // before the flags and counters are reset, so the new run starts from zero.
        stoppingRequested.set(true)
        stopWorkerAndCloseTun()
        stoppingRequested.set(false)
        lastTxPkts.set(0)
        lastRxPkts.set(0)

        // Snapshot taken so the worker keeps the route it was started with even if a later command
        // changes activeRoute.
        val route = activeRoute

        val worker = Thread(
            { runTunnelWorker(endpointHost, endpointPort, endpointValid, l3CredentialsJson, route) },
            "blindvpn-l3-pump"
        ).apply {
            // Daemon, so the worker does not keep the process alive by itself.
            isDaemon = true
        }

        // Published under the lock before start, so the worker's finally block always finds its
        // own references.
        synchronized(workerLock) {
            activeInstance = this@BlindVpnService
            workerThread = worker
        }

        worker.start()
    }

    /**
     * Marks the stop first so the exiting worker skips its own stopSelf, then tears down and
     * leaves the foreground.
     */
    private fun stopTunnel() {
        stoppingRequested.set(true)
        setRunning(false)
        stopWorkerAndCloseTun()

        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /** Pull packet counters from the native tunnel into statics. */
    fun syncStatsFromNative() {
        if (!nativeLoaded) return
        try {
            val s = nativeGetTunnelStats() ?: return
            if (s.size >= 2) {
                lastTxPkts.set(s[0])
                lastRxPkts.set(s[1])
            }
        } catch (_: Exception) {}
    }

    // Builds the TUN interface and returns its file descriptor, or -1 on failure.
    @Suppress("unused")
    fun establishTun(ipv4: String, ipv6: String, dnsIpv4: String, mtu: Int): Int {
        // MTU is clamped to 1280..1500; 1000 becomes 1280 and 9000 becomes 1500.
        val effectiveMtu = if (mtu < 1280) 1280 else if (mtu > 1500) 1500 else mtu

        val builder = Builder()
            .setSession("BlindVPN ($activeRoute)")
            .setMtu(effectiveMtu)
            .addAddress(ipv4, 24)
            .addDnsServer(dnsIpv4)
            .addRoute("0.0.0.0", 0)
            .setBlocking(false)

        // IPv6 is optional; if its address or route is rejected, the tunnel carries IPv4 only.
        if (ipv6.isNotEmpty()) {
            try {
                builder.addAddress(ipv6, 64)
                builder.addRoute("::", 0)
            } catch (_: Exception) {}
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            VpnServiceCompat.disableMetering(builder)
        }

        // Keep this app's own traffic outside the VPN.
        try { builder.addDisallowedApplication(this.packageName) } catch (_: Exception) {}

        // Both an exception and a null from establish(), as when VPN permission is not granted,
        // return -1 to the caller.
        val pfd = try {
            builder.establish()
        } catch (e: Exception) {
            Log.e(TAG, "VpnService.Builder.establish() failed: ${e.message}")
            null
        } ?: return -1

        // A newer descriptor replaces and closes any earlier one.
        synchronized(tunLock) {
            try { tunInterface?.close() } catch (_: Exception) {}
            tunInterface = pfd
        }

        // running becomes true only once a descriptor exists.
        setRunning(true)
        return pfd.fd
    }

    // Exempts a socket from the VPN; false for negative descriptors or on failure.
    @Suppress("unused")
    fun protectSocket(fd: Int): Boolean {
        if (fd < 0) return false
        return try { protect(fd) } catch (_: Exception) { false }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent, as on a sticky restart, is treated as a stop.
        val action = intent?.action ?: ACTION_STOP
        if (action == ACTION_STOP) {
            stopTunnel()
            return START_NOT_STICKY
        }

        // Without the disclosure flag set to true, the service stops instead of starting.
        val accepted = intent?.getBooleanExtra(EXTRA_DISCLOSURE_ACCEPTED, false) ?: false
        if (!accepted) {
            stopTunnel()
            return START_NOT_STICKY
        }

        val requestedRoute = intent
            ?.getStringExtra(EXTRA_ROUTE)
            ?.trim()
            .orEmpty()

        // The route is trimmed and cut to 48 characters; a blank value falls back to the default
        // route name.
        activeRoute = requestedRoute
            .take(MAX_ROUTE_CHARS)
            .ifEmpty { DEFAULT_ROUTE }

        val requestedHost = intent
            ?.getStringExtra(EXTRA_ENDPOINT_HOST)
            ?.trim()
            .orEmpty()

        // An invalid host falls back to the default, and endpointValid false lets provisioning
        // supply the endpoint later.
        val endpointValid = isValidToken(requestedHost)
        val endpointHost = if (endpointValid) {
            requestedHost
        } else {
            DEFAULT_ENDPOINT_HOST
        }

        val requestedPort = intent?.getIntExtra(EXTRA_ENDPOINT_PORT, DEFAULT_ENDPOINT_PORT)
            ?: DEFAULT_ENDPOINT_PORT
        // A port outside 1..65535 is replaced by 443.
        val epPort = if (requestedPort in 1..65535) requestedPort else DEFAULT_ENDPOINT_PORT

        // EXTRA_L3_CREDENTIALS takes precedence over EXTRA_L3_TOKEN.
        val credentials = intent
            ?.getStringExtra(EXTRA_L3_CREDENTIALS)
            ?.trim()
        if (!credentials.isNullOrEmpty()) {
            startTunnel(endpointHost, epPort, endpointValid, credentials)
            return START_STICKY
        }

        val rawToken = intent
            ?.getStringExtra(EXTRA_L3_TOKEN)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }

        // A null token makes the worker fall back to the pass held by SealedPassStore.
        startTunnel(endpointHost, epPort, endpointValid, rawToken)
        return START_STICKY
    }

    override fun onDestroy() {
        stopTunnel()
        super.onDestroy()
    }

    /**
     * Called when the system takes away VPN permission; it tears the tunnel down the same way as
     * an explicit stop.
     */
    override fun onRevoke() {
        stopTunnel()
        super.onRevoke()
    }
}

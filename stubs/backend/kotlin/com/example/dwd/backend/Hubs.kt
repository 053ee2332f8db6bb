// Backend stand-in (a replacement for the app's server, which can't be had): the two SignalR hubs,
// JSON protocol over WebSockets. bookingHub?userId=GUID registers the connection under that
// customer (ReceiveBookingStatus, DriverAssignedNotification); tripHub lets a client call
// JoinTripGroup("<bookingId>") (ReceiveDriverLocation, ReceiveStatusUpdate). Negotiate, handshake,
// pings every 15 s, client close and socket failure.
package com.example.dwd.backend

import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

const val RS = '\u001e'

class Hubs : Pusher {
    class Conn(val ws: WebSocket, val hub: String, val userId: String?) {
        @Volatile var handshaken = false
        val groups: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }

    val connections = ConcurrentHashMap<WebSocket, Conn>()
    private var pinger: ScheduledExecutorService? = null

    fun negotiate(): MockResponse {
        // One UUID serves as both connectionId and connectionToken, and upgrade never checks the
        // id the client sends back, whereas ASP.NET Core SignalR hands out a separate token under
        // negotiateVersion 1 and refuses a WebSocket for an unknown id.
        val token = UUID.randomUUID().toString()
        val transports = JSONArray().put(JSONObject().put("transport", "WebSockets")
            .put("transferFormats", JSONArray().put("Text").put("Binary")))
        val body = JSONObject().put("negotiateVersion", 1).put("connectionId", token)
            .put("connectionToken", token).put("availableTransports", transports)
        return MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    }

    fun upgrade(hub: String, userId: String?): MockResponse = MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: okhttp3.Response) {
            connections[webSocket] = Conn(webSocket, hub, userId)
        }
        override fun onMessage(webSocket: WebSocket, text: String) = receive(webSocket, text)
        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = receive(webSocket, bytes.utf8())
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            connections.remove(webSocket)
            webSocket.close(1000, null)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { connections.remove(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) { connections.remove(webSocket) }
    })

    /** One frame may hold several RS-terminated records. */
    private fun receive(ws: WebSocket, frame: String) {
        val conn = connections[ws] ?: return
        for (record in frame.split(RS)) {
            if (record.isBlank()) continue
            val msg = try { JSONObject(record) } catch (e: Exception) { continue }
            if (!conn.handshaken) {
                if (msg.optString("protocol") == "json") {
                    conn.handshaken = true
                    ws.send("{}$RS")
                } else {
                    ws.send(JSONObject().put("error", "Only the json protocol is supported").toString() + RS)
                    drop(conn)
                    return
                }
                continue
            }
            when (msg.optInt("type")) {
                1 -> invoke(conn, msg)
                7 -> { drop(conn); return }
                // 6 (ping) and anything else: nothing to do
            }
        }
    }

    private fun invoke(conn: Conn, msg: JSONObject) {
        val args = msg.optJSONArray("arguments") ?: JSONArray()
        var error: String? = null
        if (conn.hub == "tripHub" && msg.optString("target") == "JoinTripGroup" && args.length() == 1) {
            conn.groups += args.get(0).toString()
        } else {
            error = "Unknown hub method '${msg.optString("target")}'"
        }
        // An invoke (with invocationId) waits for a completion; a send does not.
        val id = msg.optString("invocationId", "")
        if (id.isNotEmpty()) {
            val completion = JSONObject().put("type", 3).put("invocationId", id)
            if (error != null) completion.put("error", error)
            conn.ws.send(completion.toString() + RS)
        }
    }

    private fun drop(conn: Conn) {
        connections.remove(conn.ws)
        conn.ws.close(1000, null)
    }

    private fun sendTo(conns: List<Conn>, target: String, args: Array<out Any>) {
        val arr = JSONArray()
        args.forEach { arr.put(it) }
        val text = JSONObject().put("type", 1).put("target", target).put("arguments", arr).toString() + RS
        conns.forEach { it.ws.send(text) }
    }

    override fun toCustomer(customerGuid: String, target: String, vararg args: Any) =
        sendTo(connections.values.filter { it.handshaken && it.hub == "bookingHub" && it.userId == customerGuid }, target, args)

    override fun toGroup(group: String, target: String, vararg args: Any) =
        sendTo(connections.values.filter { it.handshaken && it.hub == "tripHub" && group in it.groups }, target, args)

    /**
     * Pings every 15 seconds, as ASP.NET Core SignalR does by default, but a silent client is
     * never timed out here, unlike that server's default 30-second client timeout.
     */
    fun startPings() {
        if (pinger != null) return
        pinger = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "hub-pings").apply { isDaemon = true } }.also {
            it.scheduleAtFixedRate({
                connections.values.filter { c -> c.handshaken }.forEach { c -> c.ws.send("{\"type\":6}$RS") }
            }, 15, 15, TimeUnit.SECONDS)
        }
    }

    fun stop() {
        pinger?.shutdownNow(); pinger = null
        connections.values.forEach { it.ws.close(1001, "Server stopping") }
        connections.clear()
    }
}

/*
 * Keeps one SignalR hub connection per process, tied to a user through the userId query parameter,
 * and relays two hub events to a single replaceable listener. The listener is read when each event
 * arrives, so initialize and setListener can be called in either order; events that arrive with no
 * listener are only logged. disconnectChannel stops and forgets the connection so that a later
 * initialize builds a fresh one.
 */
package com.example.dwd.network

import android.util.Log
import com.microsoft.signalr.HubConnection
import com.microsoft.signalr.HubConnectionBuilder
import com.microsoft.signalr.HubConnectionState

object SignalRManager {

    private var hubConnection: HubConnection? = null

    /**
     * The first argument is the event kind, StatusUpdate or DriverAssigned; the second is the raw
     * string payload from the hub.
     */
    private var uiUpdateListener: ((String, String) -> Unit)? = null

    /**
     * A dwd.hubUrl system property overrides the default address, and it is read once when the
     * object is initialized.
     */
    private var baseHubUrl = System.getProperty("dwd.hubUrl") ?: "https://rides.example/bookingHub"

    fun initialize(userGuid: String) {
        // 1. Safety check to prevent opening multiple overlapping socket layers
        if (hubConnection != null && hubConnection?.connectionState == HubConnectionState.CONNECTED) {
            Log.d("SIGNALR_ENGINE", "Socket stream channel is already initialized and active.")
            return
        }

        try {
            // Construct the hub url with the user id as a query string parameter
            hubConnection = HubConnectionBuilder.create("$baseHubUrl?userId=$userGuid").build()

            // LISTENER 1: Booking status broadcast
            hubConnection?.on("ReceiveBookingStatus", { status ->
                Log.d("SIGNALR_ENGINE", "Status parameter captured: $status")

                // Forward the update to the currently registered listener
                uiUpdateListener?.invoke("StatusUpdate", status)

            }, String::class.java)

            // LISTENER 2: Driver assignment payload
            hubConnection?.on("DriverAssignedNotification", { driverPayload ->
                Log.d("SIGNALR_ENGINE", "Driver payload packet allocated: $driverPayload")
                uiUpdateListener?.invoke("DriverAssigned", driverPayload)
            }, String::class.java)

            // Start the handshake
            startConnectionChannel()

        } catch (e: Exception) {
            Log.e("SIGNALR_ENGINE", "Socket creation validation loop failed: ${e.message}")
        }
    }

    // Registers the listener that receives hub events
    fun setListener(listener: (String, String) -> Unit) {
        this.uiUpdateListener = listener
    }

    // Clears the registered listener
    fun removeListener() {
        this.uiUpdateListener = null
    }

    private fun startConnectionChannel() {
        // start() returns an RxJava Completable that does nothing until subscribed; errors are
        // only logged, with no retry.
        if (hubConnection?.connectionState == HubConnectionState.DISCONNECTED) {
            hubConnection?.start()?.doOnComplete {
                Log.i("SIGNALR_ENGINE", "Handshake with server hub achieved successfully.")
            }?.doOnError { error ->
                Log.e("SIGNALR_ENGINE", "Hub transit handshake failed: ${error.message}")
            }?.subscribe()
        }
    }

    fun disconnectChannel() {
        try {
            // stop is subscribed but not awaited, so the reference is cleared while shutdown may
            // still be in progress.
            if (hubConnection?.connectionState != HubConnectionState.DISCONNECTED) {
                hubConnection?.stop()?.subscribe()
            }
            hubConnection = null
            Log.d("SIGNALR_ENGINE", "Socket connection layer released cleanly.")
        } catch (e: Exception) {
            Log.e("SIGNALR_ENGINE", "Failure triggered during force channel cleanup execution.")
        }
    }
}
